/*
 * Builds a laid-out document from HTML or plain text by reading tokens from a Lex scanner on its
 * own "parser" thread and turning them into boxes added to a DocContainer. Callers hand over input
 * through setLexURLLoader or setLexReader, which wakes the thread; run then calls parseNextToken
 * in a loop, which sends tags to processTag and words to addWord. processTag keeps the current
 * text style in tc and block state in bc, saves earlier values on stacks for nesting, tracks list
 * levels in list_info, and sends boxes into an open table through the document's redirect. Title,
 * frames, window type, base URL and parsing progress go to the FrameInfo, and stopThread ends the
 * loop.
 */
package ice.htmlbrowser;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.StringTokenizer;

final class Parser
    implements Runnable
{
    /**
     * Tag codes that ht returns for tag names. Paired tags have a start code and an end code one
     * higher, and processTag tests these codes in its if-chains and switch, so a new tag needs a
     * code here, an entry in hashConfig and a branch there.
     */
    private static final int IB_AREA = 1000;
    private static final int IB_BASE = 1001;
    private static final int IB_BR = 1002;
    private static final int IB_DD = 1003;
    private static final int IB_DT = 1004;
    private static final int IB_FRAME = 1005;
    private static final int IB_HR = 1006;
    private static final int IB_INPUT = 1007;
    private static final int IB_IMG = 1008;
    private static final int IB_PARAM = 1009;
    private static final int IB_A_S = 1010;
    private static final int IB_A_E = 1011;
    private static final int IB_ADDRESS_S = 1012;
    private static final int IB_ADDRESS_E = 1013;
    private static final int IB_APPLET_S = 1014;
    private static final int IB_APPLET_E = 1015;
    private static final int IB_AREA_S = 1016;
    private static final int IB_AREA_E = 1017;
    private static final int IB_B_S = 1018;
    private static final int IB_B_E = 1019;
    private static final int IB_BIG_S = 1020;
    private static final int IB_BIG_E = 1021;
    private static final int IB_BLOCKQUOTE_S = 1022;
    private static final int IB_BLOCKQUOTE_E = 1023;
    private static final int IB_BODY_S = 1024;
    private static final int IB_BODY_E = 1025;
    private static final int IB_CENTER_S = 1026;
    private static final int IB_CENTER_E = 1027;
    private static final int IB_CITE_S = 1028;
    private static final int IB_CITE_E = 1029;
    private static final int IB_CODE_S = 1030;
    private static final int IB_CODE_E = 1031;
    private static final int IB_DIR_S = 1032;
    private static final int IB_DIR_E = 1033;
    private static final int IB_DIV_S = 1034;
    private static final int IB_DIV_E = 1035;
    private static final int IB_DL_S = 1036;
    private static final int IB_DL_E = 1037;
    private static final int IB_EM_S = 1038;
    private static final int IB_EM_E = 1039;
    private static final int IB_FONT_S = 1040;
    private static final int IB_FONT_E = 1041;
    private static final int IB_FORM_S = 1042;
    private static final int IB_FORM_E = 1043;
    private static final int IB_FRAMESET_S = 1044;
    private static final int IB_FRAMESET_E = 1045;
    private static final int IB_H1_S = 1046;
    private static final int IB_H1_E = 1047;
    private static final int IB_H2_S = 1048;
    private static final int IB_H2_E = 1049;
    private static final int IB_H3_S = 1050;
    private static final int IB_H3_E = 1051;
    private static final int IB_H4_S = 1052;
    private static final int IB_H4_E = 1053;
    private static final int IB_H5_S = 1054;
    private static final int IB_H5_E = 1055;
    private static final int IB_H6_S = 1056;
    private static final int IB_H6_E = 1057;
    private static final int IB_I_S = 1058;
    private static final int IB_I_E = 1059;
    private static final int IB_KBD_S = 1060;
    private static final int IB_KBD_E = 1061;
    private static final int IB_LI_S = 1062;
    private static final int IB_LI_E = 1063;
    private static final int IB_MAP_S = 1064;
    private static final int IB_MAP_E = 1065;
    private static final int IB_MENU_S = 1066;
    private static final int IB_MENU_E = 1067;
    private static final int IB_OPTION_S = 1068;
    private static final int IB_OPTION_E = 1069;
    private static final int IB_OL_S = 1070;
    private static final int IB_OL_E = 1071;
    private static final int IB_P_S = 1072;
    private static final int IB_P_E = 1073;
    private static final int IB_PRE_S = 1074;
    private static final int IB_PRE_E = 1075;
    private static final int IB_S_S = 1076;
    private static final int IB_S_E = 1077;
    private static final int IB_SAMP_S = 1078;
    private static final int IB_SAMP_E = 1079;
    private static final int IB_SCRIPT_S = 1080;
    private static final int IB_SCRIPT_E = 1081;
    private static final int IB_SELECT_S = 1082;
    private static final int IB_SELECT_E = 1083;
    private static final int IB_SMALL_S = 1084;
    private static final int IB_SMALL_E = 1085;
    private static final int IB_STRIKE_S = 1086;
    private static final int IB_STRIKE_E = 1087;
    private static final int IB_STRONG_S = 1088;
    private static final int IB_STRONG_E = 1089;
    private static final int IB_STYLE_S = 1090;
    private static final int IB_STYLE_E = 1091;
    private static final int IB_SUB_S = 1092;
    private static final int IB_SUB_E = 1093;
    private static final int IB_SUP_S = 1094;
    private static final int IB_SUP_E = 1095;
    private static final int IB_TABLE_S = 1096;
    private static final int IB_TABLE_E = 1097;
    private static final int IB_TEXTAREA_S = 1098;
    private static final int IB_TEXTAREA_E = 1099;
    private static final int IB_TD_S = 1100;
    private static final int IB_TD_E = 1101;
    private static final int IB_TITLE_S = 1102;
    private static final int IB_TITLE_E = 1103;
    private static final int IB_TR_S = 1104;
    private static final int IB_TR_E = 1105;
    private static final int IB_TH_S = 1106;
    private static final int IB_TH_E = 1107;
    private static final int IB_TT_S = 1108;
    private static final int IB_TT_E = 1109;
    private static final int IB_U_S = 1110;
    private static final int IB_U_E = 1111;
    private static final int IB_UL_S = 1112;
    private static final int IB_UL_E = 1113;
    private static final int IB_VAR_S = 1114;
    private static final int IB_VAR_E = 1115;
    private static final int IB_META = 1116;
    private static final int IB_NOBR_S = 1117;
    private static final int IB_NOBR_E = 1118;
    private static final int IB_CAPTION_S = 1119;
    private static final int IB_CAPTION_E = 1120;
    private static final int IB_MATH_S = 1121;
    private static final int IB_MATH_E = 1122;
    /**
     * Tag names map to the codes below through ht. "AREA" appears twice, and the later entry
     * (IB_AREA_S) is the one kept, so lookups of AREA give IB_AREA_S and the area case in
     * processTag handles it. NULLTAG maps to 0, which matches no case.
     */
    private static StringCode hashConfig[] = {
        new StringCode("AREA", Integer.valueOf(IB_AREA)), new StringCode("BASE", Integer.valueOf(IB_BASE)), new StringCode("BR", Integer.valueOf(IB_BR)), new StringCode("DD", Integer.valueOf(IB_DD)), new StringCode("DT", Integer.valueOf(IB_DT)), new StringCode("FRAME", Integer.valueOf(IB_FRAME)), new StringCode("HR", Integer.valueOf(IB_HR)), new StringCode("INPUT", Integer.valueOf(IB_INPUT)), new StringCode("IMG", Integer.valueOf(IB_IMG)), new StringCode("PARAM", Integer.valueOf(IB_PARAM)), new StringCode("A", Integer.valueOf(IB_A_S)), new StringCode("/A", Integer.valueOf(IB_A_E)), new StringCode("ADDRESS", Integer.valueOf(IB_ADDRESS_S)), new StringCode("/ADDRESS", Integer.valueOf(IB_ADDRESS_E)), new StringCode("APPLET", Integer.valueOf(IB_APPLET_S)), new StringCode("/APPLET", Integer.valueOf(IB_APPLET_E)), new StringCode("AREA", Integer.valueOf(IB_AREA_S)), new StringCode("/AREA", Integer.valueOf(IB_AREA_E)), new StringCode("B", Integer.valueOf(IB_B_S)), new StringCode("/B", Integer.valueOf(IB_B_E)), 
        new StringCode("BIG", Integer.valueOf(IB_BIG_S)), new StringCode("/BIG", Integer.valueOf(IB_BIG_E)), new StringCode("BLOCKQUOTE", Integer.valueOf(IB_BLOCKQUOTE_S)), new StringCode("/BLOCKQUOTE", Integer.valueOf(IB_BLOCKQUOTE_E)), new StringCode("BODY", Integer.valueOf(IB_BODY_S)), new StringCode("/BODY", Integer.valueOf(IB_BODY_E)), new StringCode("CAPTION", Integer.valueOf(IB_CAPTION_S)), new StringCode("/CAPTION", Integer.valueOf(IB_CAPTION_E)), new StringCode("CENTER", Integer.valueOf(IB_CENTER_S)), new StringCode("/CENTER", Integer.valueOf(IB_CENTER_E)), 
        new StringCode("CITE", Integer.valueOf(IB_CITE_S)), new StringCode("/CITE", Integer.valueOf(IB_CITE_E)), new StringCode("CODE", Integer.valueOf(IB_CODE_S)), new StringCode("/CODE", Integer.valueOf(IB_CODE_E)), new StringCode("DIR", Integer.valueOf(IB_DIR_S)), new StringCode("/DIR", Integer.valueOf(IB_DIR_E)), new StringCode("DIV", Integer.valueOf(IB_DIV_S)), new StringCode("/DIV", Integer.valueOf(IB_DIV_E)), new StringCode("DL", Integer.valueOf(IB_DL_S)), new StringCode("/DL", Integer.valueOf(IB_DL_E)), 
        new StringCode("EM", Integer.valueOf(IB_EM_S)), new StringCode("/EM", Integer.valueOf(IB_EM_E)), new StringCode("FONT", Integer.valueOf(IB_FONT_S)), new StringCode("/FONT", Integer.valueOf(IB_FONT_E)), new StringCode("FORM", Integer.valueOf(IB_FORM_S)), new StringCode("/FORM", Integer.valueOf(IB_FORM_E)), new StringCode("FRAMESET", Integer.valueOf(IB_FRAMESET_S)), new StringCode("/FRAMESET", Integer.valueOf(IB_FRAMESET_E)), new StringCode("H1", Integer.valueOf(IB_H1_S)), new StringCode("/H1", Integer.valueOf(IB_H1_E)), 
        new StringCode("H2", Integer.valueOf(IB_H2_S)), new StringCode("/H2", Integer.valueOf(IB_H2_E)), new StringCode("H3", Integer.valueOf(IB_H3_S)), new StringCode("/H3", Integer.valueOf(IB_H3_E)), new StringCode("H4", Integer.valueOf(IB_H4_S)), new StringCode("/H4", Integer.valueOf(IB_H4_E)), new StringCode("H5", Integer.valueOf(IB_H5_S)), new StringCode("/H5", Integer.valueOf(IB_H5_E)), new StringCode("H6", Integer.valueOf(IB_H6_S)), new StringCode("/H6", Integer.valueOf(IB_H6_E)), 
        new StringCode("I", Integer.valueOf(IB_I_S)), new StringCode("/I", Integer.valueOf(IB_I_E)), new StringCode("KBD", Integer.valueOf(IB_KBD_S)), new StringCode("/KBD", Integer.valueOf(IB_KBD_E)), new StringCode("LI", Integer.valueOf(IB_LI_S)), new StringCode("/LI", Integer.valueOf(IB_LI_E)), new StringCode("MAP", Integer.valueOf(IB_MAP_S)), new StringCode("/MAP", Integer.valueOf(IB_MAP_E)), new StringCode("MATH", Integer.valueOf(IB_MATH_S)), new StringCode("/MATH", Integer.valueOf(IB_MATH_E)), 
        new StringCode("MENU", Integer.valueOf(IB_MENU_S)), new StringCode("/MENU", Integer.valueOf(IB_MENU_E)), new StringCode("META", Integer.valueOf(IB_META)), new StringCode("NOBR", Integer.valueOf(IB_NOBR_S)), new StringCode("/NOBR", Integer.valueOf(IB_NOBR_E)), new StringCode("OPTION", Integer.valueOf(IB_OPTION_S)), new StringCode("/OPTION", Integer.valueOf(IB_OPTION_E)), new StringCode("OL", Integer.valueOf(IB_OL_S)), new StringCode("/OL", Integer.valueOf(IB_OL_E)), new StringCode("P", Integer.valueOf(IB_P_S)), 
        new StringCode("/P", Integer.valueOf(IB_P_E)), new StringCode("PRE", Integer.valueOf(IB_PRE_S)), new StringCode("/PRE", Integer.valueOf(IB_PRE_E)), new StringCode("S", Integer.valueOf(IB_S_S)), new StringCode("/S", Integer.valueOf(IB_S_E)), new StringCode("SAMP", Integer.valueOf(IB_SAMP_S)), new StringCode("/SAMP", Integer.valueOf(IB_SAMP_E)), new StringCode("SCRIPT", Integer.valueOf(IB_SCRIPT_S)), new StringCode("/SCRIPT", Integer.valueOf(IB_SCRIPT_E)), new StringCode("SELECT", Integer.valueOf(IB_SELECT_S)), 
        new StringCode("/SELECT", Integer.valueOf(IB_SELECT_E)), new StringCode("SMALL", Integer.valueOf(IB_SMALL_S)), new StringCode("/SMALL", Integer.valueOf(IB_SMALL_E)), new StringCode("STRIKE", Integer.valueOf(IB_STRIKE_S)), new StringCode("/STRIKE", Integer.valueOf(IB_STRIKE_E)), new StringCode("STRONG", Integer.valueOf(IB_STRONG_S)), new StringCode("/STRONG", Integer.valueOf(IB_STRONG_E)), new StringCode("STYLE", Integer.valueOf(IB_STYLE_S)), new StringCode("/STYLE", Integer.valueOf(IB_STYLE_E)), 
        new StringCode("SUB", Integer.valueOf(IB_SUB_S)), new StringCode("/SUB", Integer.valueOf(IB_SUB_E)), new StringCode("SUP", Integer.valueOf(IB_SUP_S)), new StringCode("/SUP", Integer.valueOf(IB_SUP_E)), new StringCode("TABLE", Integer.valueOf(IB_TABLE_S)), new StringCode("/TABLE", Integer.valueOf(IB_TABLE_E)), new StringCode("TEXTAREA", Integer.valueOf(IB_TEXTAREA_S)), new StringCode("/TEXTAREA", Integer.valueOf(IB_TEXTAREA_E)), new StringCode("TD", Integer.valueOf(IB_TD_S)), new StringCode("/TD", Integer.valueOf(IB_TD_E)), 
        new StringCode("TITLE", Integer.valueOf(IB_TITLE_S)), new StringCode("/TITLE", Integer.valueOf(IB_TITLE_E)), new StringCode("TR", Integer.valueOf(IB_TR_S)), new StringCode("/TR", Integer.valueOf(IB_TR_E)), new StringCode("TH", Integer.valueOf(IB_TH_S)), new StringCode("/TH", Integer.valueOf(IB_TH_E)), new StringCode("TT", Integer.valueOf(IB_TT_S)), new StringCode("/TT", Integer.valueOf(IB_TT_E)), new StringCode("U", Integer.valueOf(IB_U_S)), new StringCode("/U", Integer.valueOf(IB_U_E)), 
        new StringCode("UL", Integer.valueOf(IB_UL_S)), new StringCode("/UL", Integer.valueOf(IB_UL_E)), new StringCode("VAR", Integer.valueOf(IB_VAR_S)), new StringCode("/VAR", Integer.valueOf(IB_VAR_E)), new StringCode("NULLTAG", Integer.valueOf(0))
    };
    /**
     * Filled once by the static block at the end of the class. A tag whose name is not a key here
     * reaches processTag as an unknown tag.
     */
    private static Hashtable ht = new Hashtable();
    private DocContainer doc;
    private FrameInfo frame;
    private BrowserURLLoader bl;
    /**
     * Name of the charset the current reader decodes with, or "" when the platform default is in
     * use; a META content-type passes it to setEncoding as the second choice.
     */
    private String localEncoding;
    private LexCacheCell cacheCell;
    /**
     * Expected input length passed to the frame with each progress report; it stays -1 until
     * setLexReader has installed a reader without error.
     */
    private int readerLength;
    private Lex lex;
    private Thread parserThread;
    /**
     * run waits on this lock while input_flag is false; setLexReader notifies it after installing
     * a reader.
     */
    private Object input_lock;
    /**
     * Set by setLexReader once a reader is in place; cleared at end of input by parseNextToken and
     * by stopParsing and stopThread.
     */
    private boolean input_flag;
    private boolean stop_flag;
    /**
     * Tokens parsed since the last progress report; it is reset once it passes 200.
     */
    private int counter;
    /**
     * Default target for links, image map areas, forms and applets when they give none; starts as
     * "_self" and a BASE tag with TARGET replaces it.
     */
    private String baseTargetFrame;
    /**
     * NAME values from A tags that are still waiting to be attached; the next word or image takes
     * one off.
     */
    private Queue anchors;
    /**
     * While non-null, words are appended here instead of becoming boxes, which is how TITLE, MATH,
     * OPTION and TEXTAREA text is gathered; null means words go into the normal flow.
     */
    private String wordBuffer;
    private BoxApplet appletBox;
    private BoxSelect selectBox;
    private BoxTextArea textAreaBox;
    private int appletCounter;
    private boolean flagUnderlineLinks;
    /**
     * One entry per indentation level, indexed by bc.curIndent, which changeIndent keeps within
     * 0..99 to match the 100 entries. TABLE swaps in a fresh array and /TABLE restores the saved
     * one.
     */
    private ListInfo list_info[];
    private ImageMap imageMap;
    private FormInfo formInfo;
    private TextControl tc;
    /**
     * Text styles saved by pushTC; each start tag that changes style pushes once and its end tag
     * pops once.
     */
    private Stack tcStack;
    private BlockControl bc;
    /**
     * Block states saved by pushBC; only TABLE pushes and /TABLE pops.
     */
    private Stack bcStack;
    /**
     * For each open table, the outer list_info array followed by the tcStack size at TABLE; /TABLE
     * pops them in reverse order.
     */
    private Stack tableStack;
    /**
     * True when some tag since the last word allowed a line break there; addWord lets the next
     * word start a new line on it.
     */
    private boolean prevTagBreakable;
    /**
     * Carries a space seen after one word over to the next word's leading space.
     */
    private boolean spaceAfterLastWord;
    /**
     * Starting font index for text, used again as the text style inside each table.
     */
    private int fontBase;
    private Color colorBackground;
    private Color colorText;
    private Color colorLink;
    private boolean flagFrames;
    private boolean flagStyle;
    private boolean flagScript;
    private boolean flagMath;
    private boolean flagTitle;
    /**
     * False while words are dropped: inside scripts, styles, a frameset, an applet, and a SELECT
     * before its first OPTION.
     */
    private boolean flagWord;
    /**
     * Set once the charset is settled, after which setEncoding returns without doing anything.
     */
    private boolean flagEncoding;
    /**
     * Set by the first call to setWindowType, so BODY and the end of input report a default window
     * type only when no META window-type came first.
     */
    private boolean windowTypeFound;

    /**
     * Sets up default colors, 100 list levels and the starting text style, then starts the parser
     * thread at priority 4, one below Thread.NORM_PRIORITY. All fields are set before start is
     * called, and the thread only idles until setLexReader supplies input.
     */
    Parser(FrameInfo frame, DocContainer doc)
    {
        bl = null;
        localEncoding = "";
        cacheCell = null;
        readerLength = -1;
        input_lock = new Object();
        input_flag = false;
        stop_flag = false;
        counter = 0;
        prevTagBreakable = false;
        spaceAfterLastWord = false;
        windowTypeFound = false;
        this.frame = frame;
        this.doc = doc;
        lex = new Lex();
        fontBase = FontInfo.makeFontIdx(0, 0, 2);
        list_info = new ListInfo[100];
        for(int i = 0; i < 100; i++)
            list_info[i] = new ListInfo();

        colorBackground = Document.getDefaultBackground();
        doc.setBackground(colorBackground);
        colorText = Color.black;
        colorLink = Color.blue;
        flagUnderlineLinks = true;
        baseTargetFrame = "_self";
        anchors = new Queue();
        appletCounter = 0;
        appletBox = null;
        selectBox = null;
        textAreaBox = null;
        formInfo = null;
        flagFrames = false;
        flagStyle = false;
        flagScript = false;
        flagMath = false;
        flagTitle = false;
        flagWord = true;
        flagEncoding = false;
        bc = new BlockControl();
        bcStack = new Stack();
        tc = new TextControl(fontBase, colorText, false, false);
        tcStack = new Stack();
        tableStack = new Stack();
        parserThread = new Thread(this, "parser");
        parserThread.setPriority(4);
        parserThread.start();
    }

    /**
     * Adds a line break box with the given paragraph type and attrib, first merging it with a
     * break that is the last box so repeated breaks do not stack. After a break of type 2 or 0, a
     * requested type 2 becomes 0; after a break of type 1 or 3, a requested type 1 becomes 3. A
     * request of type 0 is never changed. For example, /P followed by P asks for type 2 twice, and
     * the second break is stored as type 0.
     */
    private void addBoxBreak(int paraType, int attrib)
    {
        BoxLineBreak boxlinebreak = null;
        Box box = doc.lastBox();
        if(box != null && paraType != 0 && (box instanceof BoxLineBreak))
        {
            BoxLineBreak lastBreak = (BoxLineBreak)box;
            int lastPara = lastBreak.getPara();
            if(lastPara == 2 || lastPara == 0)
            {
                if(paraType == 2)
                    paraType = 0;
            } else
            if((lastPara == 1 || lastPara == 3) && paraType == 1)
                paraType = 3;
        }
        boxlinebreak = new BoxLineBreak(doc, paraType, tc.getFont());
        boxlinebreak.setAttrib(attrib);
        doc.addBox(boxlinebreak);
    }

    /**
     * Adds nothing for null or empty text. While wordBuffer collects, the text joins it, with a
     * space in between when the lexer marks the token breakable. In preformatted mode a lone
     * newline becomes a type 1 break. Otherwise one BoxWord is built from the current font, color,
     * underline, strikeout, link and vertical position.
     */
    private void addWord(String text)
    {
        if(text != null && text.length() >= 1)
        {
            BoxWord boxword = null;
            if(wordBuffer != null)
            {
                if(wordBuffer.length() >= 1 && lex.isTokenBreakable())
                    wordBuffer = wordBuffer + " " + text;
                else
                    wordBuffer = wordBuffer + text;
            } else
            if(lex.isPreformatted() && text.equals("\n"))
                addBoxBreak(1, 0);
            else
            {
                // The leading space is kept if the lexer saw one before this token or one after
                // the previous word; this word's trailing space is stored for the next call.
                boolean spaceBefore = lex.isSpaceBefore() || spaceAfterLastWord;
                spaceAfterLastWord = lex.isSpaceAfter();
                boxword = new BoxWord(doc, tc.getFont(), text, spaceBefore);
                // A word may start a new line when the token itself is breakable, when it follows
                // a line break box, or when a breaking tag came just before it; NOBR, PRE and
                // NOWRAP cells turn all of these off through flagNoWordBreaks.
                boolean breakable = (lex.isTokenBreakable() || (doc.lastBox() instanceof BoxLineBreak) || prevTagBreakable) && !bc.flagNoWordBreaks;
                boxword.setBreakable(breakable);
                boxword.setVerticalPosition(bc.textVerticalPosition);
                if(tc.getUnderline())
                    boxword.setUnderline();
                if(tc.getStrikeout())
                    boxword.setStrikeout();
                if(bc.link != null)
                    boxword.setLink(bc.link, bc.linkTargetFrame);
                boxword.setColor(tc.getColor());
                // At most one pending anchor name is attached per word; any further names wait for
                // later words or images.
                if(!anchors.isEmpty())
                    boxword.setAnchor((String)anchors.pop());
                doc.addBox(boxword);
            }
        }
    }

    /**
     * Moves bc.curIndent to newIndent, clamped to 0..99, adding one break per level changed:
     * attrib 9 for each level deeper, attrib 10 for each level shallower, and a single break with
     * attrib 0 when the level stays. The breaks use type 3 right after a break of type 1 or
     * higher, otherwise type 0. For example, going from level 1 to 3 adds two breaks with attrib
     * 9.
     */
    private void changeIndent(int newIndent)
    {
        int para = 0;
        Box box = doc.lastBox();
        if(box != null && (box instanceof BoxLineBreak))
        {
            BoxLineBreak boxlinebreak = (BoxLineBreak)box;
            int lastPara = boxlinebreak.getPara();
            if(lastPara >= 1)
                para = 3;
        }
        if(newIndent > list_info.length - 1)
            newIndent = list_info.length - 1;
        if(newIndent < 0)
            newIndent = 0;
        int steps = newIndent - bc.curIndent;
        if(steps > 0)
        {
            for(; steps > 0; steps--)
                addBoxBreak(para, 9);

        } else
        if(steps < 0)
        {
            for(; steps < 0; steps++)
            {
                // Leaving levels resets their list state. For example, going from curIndent 3 to 1
                // gives steps -2, which resets list_info[2] and then list_info[3], so a later list
                // at those levels starts fresh.
                list_info[bc.curIndent + steps + 1].init();
                addBoxBreak(para, 10);
            }

        } else
        {
            addBoxBreak(para, 0);
        }
        bc.curIndent = newIndent;
    }

    /**
     * Splits a list on spaces, tabs, line ends and commas, so "a.jar, b.jar" gives two items and
     * an empty string gives an empty array. The array is sized by countTokens before the loop, so
     * it fits the items exactly.
     */
    private String[] makeListArray(String list)
    {
        StringTokenizer tokenizer = new StringTokenizer(list, " \t\n\r,");
        String items[] = new String[tokenizer.countTokens()];
        try
        {
            for(int i = 0; tokenizer.hasMoreElements(); i++)
                items[i] = tokenizer.nextToken();

        }
        catch(NoSuchElementException e) { }
        return items;
    }

    /**
     * Reads one token and handles it, returning false when no input is set or at end of input (a
     * negative type), which also clears input_flag so run stops its inner loop. Type 3 tokens go
     * to processTag and type 2 tokens to addWord; any other type is read and passed over, and true
     * is still returned.
     */
    private boolean parseNextToken()
    {
        if(!input_flag)
            return false;
        int tokenType = lex.getNextToken();
        if(tokenType < 0)
        {
            input_flag = false;
            return false;
        }
        String tokenString = lex.getTokenString();
        if(tokenType == 3)
        {
            // Breakability accumulates over a run of tags until the next word clears it, so any
            // breakable tag in the run lets that word start a line.
            prevTagBreakable |= lex.isTokenBreakable();
            processTag(new Tag(tokenString));
        } else
        if(tokenType == 2)
        {
            // Words are dropped rather than buffered while flagWord is false, but prevTagBreakable
            // is still reset.
            if(flagWord)
                addWord(tokenString);
            prevTagBreakable = false;
        }
        return true;
    }

    /**
     * An empty stack leaves the current state in place, so an unmatched end tag changes nothing
     * instead of throwing.
     */
    private void popBC()
    {
        if(!bcStack.empty())
            bc = (BlockControl)bcStack.pop();
    }

    /**
     * Same as popBC for text styles: with nothing saved, the current style stays.
     */
    private void popTC()
    {
        if(!tcStack.empty())
            tc = (TextControl)tcStack.pop();
    }

    /**
     * Looks up the tag code and runs a series of gates before the main switch: META and TITLE
     * first, then frames, script, style, math, applet and form controls. Each gate sets a flag or
     * field at its start tag and returns early while it is set, so inside a SCRIPT element, for
     * example, tags such as B or P are skipped until /SCRIPT. Tags that pass every gate reach the
     * switch, which changes text style, block state, lists, tables or maps, or adds boxes.
     */
    private void processTag(Tag tag)
    {
        String tagName = tag.getValue();
        Object found = ht.get(tagName);
        // Unknown tags are kept only while wordBuffer collects, appended between angle brackets
        // using the tag's string form; otherwise they are dropped.
        if(!(found instanceof Integer))
        {
            if(wordBuffer != null)
                wordBuffer = wordBuffer + "<" + tag + ">";
            return;
        }
        int tagId = ((Integer)found).intValue();
        if(tagId == IB_META)
        {
            // A META content-type restarts decoding through setEncoding with its charset, and a
            // META window-type is passed to the frame. META is handled before every gate, so it
            // takes effect even inside frames, scripts or styles.
            String httpEquiv = tag.getStringParam("HTTP-EQUIV");
            String content = tag.getStringParam("CONTENT");
            if(httpEquiv != null && content != null && httpEquiv.equalsIgnoreCase("content-type"))
                try
                {
                    setEncoding(content, true);
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
            String type = tag.getStringParam("TYPE");
            if(type != null && content != null && type.equalsIgnoreCase("window-type"))
                setWindowType(content);
            return;
        }
        if(tagId == IB_TITLE_S)
        {
            // TITLE starts collecting into an empty buffer; /TITLE hands the text to the frame
            // only when a TITLE was open.
            flagTitle = true;
            wordBuffer = "";
        } else
        if(tagId == IB_TITLE_E)
        {
            if(flagTitle && wordBuffer != null)
            {
                frame.setDocumentTitle(wordBuffer);
                wordBuffer = null;
            }
            flagTitle = false;
        } else
        if(tagId == IB_FRAMESET_S && doc.lastBox() == null)
        {
            // FRAMESET only counts before any box has been added, so a page that already has
            // content keeps rendering as normal flow. A missing COLS or ROWS defaults to one track
            // of 100 percent, and a FRAMESET with neither still turns on frame mode and drops
            // words, but tells the frame nothing.
            flagFrames = true;
            flagWord = false;
            String cols = tag.getStringParam("COLS");
            String rows = tag.getStringParam("ROWS");
            if(cols != null || rows != null)
            {
                int colValues[] = null;
                int colTypes[] = null;
                if(cols != null)
                {
                    CoordsList colList = new CoordsList(cols);
                    colValues = colList.getListOfValues();
                    colTypes = colList.getListOfTypes();
                } else
                {
                    colValues = new int[1];
                    colTypes = new int[1];
                    colValues[0] = 100;
                    colTypes[0] = FrameInfo.PERCENT;
                }
                int rowValues[] = null;
                int rowTypes[] = null;
                if(rows != null)
                {
                    CoordsList rowList = new CoordsList(rows);
                    rowValues = rowList.getListOfValues();
                    rowTypes = rowList.getListOfTypes();
                } else
                {
                    rowValues = new int[1];
                    rowTypes = new int[1];
                    rowValues[0] = 100;
                    rowTypes[0] = FrameInfo.PERCENT;
                }
                frame.parseBeginFrameset(colValues, colTypes, rowValues, rowTypes);
            }
        } else
        if(tagId == IB_FRAMESET_E && flagFrames)
            frame.parseEndFrameset();
        else
        if(tagId == IB_FRAME && flagFrames)
        {
            String src = Lex.substituteIsochars(tag.getStringParam("SRC"));
            String name = tag.getStringParam("NAME");
            int marginWidth = tag.getIntParam("MARGINWIDTH");
            int marginHeight = tag.getIntParam("MARGINHEIGHT");
            // SCROLLING of YES gives 1, NO gives 2, and any other value or none leaves 0. A FRAME
            // without SRC is skipped.
            int scrolling = 0;
            String scrollingParam = tag.getStringParam("SCROLLING", true);
            if(scrollingParam != null)
                if(scrollingParam.equals("YES"))
                    scrolling = 1;
                else
                if(scrollingParam.equals("NO"))
                    scrolling = 2;
            if(src != null)
                frame.parseAddFrame(src, name, marginWidth, marginHeight, scrolling);
        }
        // Once frame mode is on nothing below runs, so a frameset document produces no boxes.
        if(flagFrames)
            return;
        // Script and style bodies are skipped by clearing flagWord and returning early; /SCRIPT
        // and /STYLE switch words back on whatever state came before.
        if(tagId == IB_SCRIPT_S)
        {
            flagScript = true;
            flagWord = false;
        } else
        if(tagId == IB_SCRIPT_E)
        {
            flagScript = false;
            flagWord = true;
        }
        if(flagScript)
            return;
        if(tagId == IB_STYLE_S)
        {
            flagStyle = true;
            flagWord = false;
        } else
        if(tagId == IB_STYLE_E)
        {
            flagStyle = false;
            flagWord = true;
        }
        if(flagStyle)
            return;
        // MATH collects its words into wordBuffer with the lexer's isochars setting off; /MATH
        // turns the gathered text into one BoxMath and turns the setting back on.
        if(tagId == IB_MATH_S)
        {
            flagMath = true;
            wordBuffer = "";
            lex.setIsochars(false);
        } else
        if(tagId == IB_MATH_E)
        {
            if(flagMath && wordBuffer != null)
            {
                Box mathBox = new BoxMath(doc, tc.getFont(), wordBuffer);
                mathBox.setBreakable(!bc.flagNoWordBreaks);
                mathBox.setColor(tc.getColor());
                doc.addBox(mathBox);
            }
            flagMath = false;
            wordBuffer = null;
            lex.setIsochars(true);
        }
        if(flagMath)
            return;
        if(tagId == IB_APPLET_S)
        {
            String codeBase = tag.getStringParam("CODEBASE");
            String appletCode = tag.getStringParam("CODE");
            String widthParam = tag.getStringParam("WIDTH");
            // Positive sizes whose text contains a percent sign are negated, so 50 with a percent
            // sign is stored as -50; missing, zero or negative sizes become 0. The same signed
            // values are passed on below as the WIDTH and HEIGHT params.
            int width = tag.getIntParam("WIDTH");
            if(width > 0 && widthParam != null)
            {
                if(widthParam.indexOf("%") != -1)
                    width = -width;
            } else
            {
                width = 0;
            }
            String heightParam = tag.getStringParam("HEIGHT");
            int height = tag.getIntParam("HEIGHT");
            if(height > 0 && heightParam != null)
            {
                if(heightParam.indexOf("%") != -1)
                    height = -height;
            } else
            {
                height = 0;
            }
            // An APPLET without CODE makes no box, so the applet gate stays open and its contents
            // render as normal text. With CODE the box is added at once and flagWord is cleared,
            // so text up to /APPLET is dropped; each applet gets the next appletCounter number.
            if(appletCode != null)
            {
                appletBox = BoxApplet.getBoxApplet(doc, frame, appletCode, codeBase, width, height, appletCounter);
                appletCounter++;
                appletBox.setBreakable(!bc.flagNoWordBreaks);
                doc.addBox(appletBox);
                appletBox.addParam("WIDTH", Integer.toString(width));
                appletBox.addParam("HEIGHT", Integer.toString(height));
                appletBox.setTargetFrame(baseTargetFrame);
                int hspace = tag.getIntParam("HSPACE");
                if(hspace > 0)
                    appletBox.setHSpace(hspace);
                int vspace = tag.getIntParam("VSPACE");
                if(vspace > 0)
                    appletBox.setVSpace(vspace);
                String align = tag.getStringParam("ALIGN", true);
                if(align != null)
                {
                    // ALIGN LEFT, CENTER and RIGHT map to attrib 1, 2 and 3 here, while IMG and
                    // TABLE use 4 and 5 for LEFT and RIGHT.
                    if(align.equals("LEFT"))
                        appletBox.setAttrib(1);
                    else
                    if(align.equals("CENTER"))
                        appletBox.setAttrib(2);
                    else
                    if(align.equals("RIGHT"))
                        appletBox.setAttrib(3);
                }
                String archive = tag.getStringParam("ARCHIVE");
                if(archive != null)
                {
                    String archives[] = makeListArray(archive);
                    appletBox.setArchiveList(archives);
                }
                flagWord = false;
            }
        } else
        if(tagId == IB_PARAM && appletBox != null)
        {
            // PARAM only applies between APPLET and /APPLET; one missing NAME or VALUE drops it.
            String paramName = tag.getStringParam("NAME");
            String paramValue = tag.getStringParam("VALUE");
            if(paramName != null && paramValue != null)
            {
                String name = Lex.substituteIsochars(paramName);
                String value = Lex.substituteIsochars(paramValue);
                appletBox.addParam(name, value);
            }
        } else
        if(tagId == IB_APPLET_E && appletBox != null)
        {
            // The font is set and init called only at /APPLET, after every PARAM inside has been
            // added.
            appletBox.setFont(tc.getFont());
            appletBox.init();
            appletBox = null;
            flagWord = true;
        }
        // While an applet is open, every other tag is ignored.
        if(appletBox != null)
            return;
        if(tagId == IB_FORM_S)
        {
            // ACTION defaults to the document base and TARGET to the base target. A second FORM
            // before /FORM simply replaces formInfo.
            String action = Lex.substituteIsochars(tag.getStringParam("ACTION"));
            String method = tag.getStringParam("METHOD");
            String target = tag.getStringParam("TARGET");
            if(target == null)
                target = baseTargetFrame;
            if(action == null)
                action = frame.getDocumentBaseString();
            formInfo = new FormInfo(frame, action, method, target);
        } else
        if(tagId == IB_INPUT && formInfo != null)
        {
            // INPUT outside a form is ignored. A missing TYPE counts as TEXT, and unrecognized
            // types also become text fields. HIDDEN adds a form entry but no box, and IMAGE
            // without SRC adds nothing.
            String type = tag.getStringParam("TYPE", true);
            if(type == null)
                type = "TEXT";
            String name = tag.getStringParam("NAME");
            String value = tag.getStringParam("VALUE");
            int size = tag.getIntParam("SIZE");
            int maxLength = tag.getIntParam("MAXLENGTH");
            boolean checked = tag.isParam("CHECKED");
            name = Lex.substituteIsochars(name);
            value = Lex.substituteIsochars(value);
            Box inputBox = null;
            if(type.equals("PASSWORD"))
                inputBox = new BoxInputPassword(doc, formInfo, name, value, size, maxLength);
            else
            if(type.equals("SUBMIT") || type.equals("BUTTON"))
            {
                // SUBMIT and BUTTON without VALUE get the label "Submit Query"; RESET below gets
                // "Reset".
                if(value == null)
                    value = "Submit Query";
                inputBox = new BoxInputSubmit(doc, formInfo, name, value);
            } else
            if(type.equals("IMAGE"))
            {
                String src = tag.getStringParam("SRC");
                if(src != null)
                {
                    int width = tag.getIntParam("WIDTH");
                    int height = tag.getIntParam("HEIGHT");
                    inputBox = new BoxInputImage(doc, formInfo, name, value, src, width, height);
                }
            } else
            if(type.equals("RESET"))
            {
                if(value == null)
                    value = "Reset";
                inputBox = new BoxInputReset(doc, formInfo, name, value);
            } else
            if(type.equals("CHECKBOX"))
                inputBox = new BoxInputCheckbox(doc, formInfo, name, value, checked);
            else
            if(type.equals("RADIO"))
                inputBox = new BoxInputRadio(doc, formInfo, name, value, checked);
            else
            if(type.equals("HIDDEN"))
            {
                FormInputHidden hidden = new FormInputHidden(formInfo, name, value);
                formInfo.addFormEntry(hidden);
            } else
            {
                inputBox = new BoxInputText(doc, formInfo, name, value, size, maxLength);
            }
            if(inputBox != null)
            {
                inputBox.setBreakable(!bc.flagNoWordBreaks);
                doc.addBox(inputBox);
                formInfo.addFormEntry((FormEntry)inputBox);
            }
        } else
        if(tagId == IB_SELECT_S && formInfo != null)
        {
            // The select is registered with the form now but added to the document only at
            // /SELECT; flagWord is cleared so text before the first OPTION is dropped.
            String name = tag.getStringParam("NAME");
            int size = tag.getIntParam("SIZE");
            boolean multiple = tag.isParam("MULTIPLE");
            name = Lex.substituteIsochars(name);
            selectBox = new BoxSelect(doc, formInfo, name, size, multiple);
            selectBox.setBreakable(!bc.flagNoWordBreaks);
            formInfo.addFormEntry(selectBox);
            flagWord = false;
        } else
        if(tagId == IB_OPTION_S && selectBox != null)
        {
            // The first OPTION turns words back on with an empty buffer. Each OPTION then closes
            // the previous option with the text gathered so far and starts a new one with an empty
            // buffer. For OPTION Red OPTION Blue, the second OPTION closes the first with "Red"
            // and /SELECT closes the second with "Blue".
            if(!flagWord)
            {
                flagWord = true;
                wordBuffer = "";
            }
            selectBox.endOption(wordBuffer);
            String value = tag.getStringParam("VALUE");
            value = Lex.substituteIsochars(value);
            boolean selected = tag.isParam("SELECTED");
            selectBox.beginOption(value, selected);
            wordBuffer = "";
        } else
        if(tagId == IB_OPTION_E && selectBox != null)
        {
            // an option's text is taken at the next option or at the end of the select
        } else
        if(tagId == IB_SELECT_E && formInfo != null && selectBox != null)
        {
            selectBox.endOption(wordBuffer);
            selectBox.finishSelect();
            doc.addBox(selectBox);
            selectBox = null;
            wordBuffer = null;
            flagWord = true;
        } else
        if(tagId == IB_TEXTAREA_S && formInfo != null)
        {
            // Unlike a select, the text area box is added to the document at once; the text
            // between the tags is gathered and set at /TEXTAREA.
            String name = tag.getStringParam("NAME");
            int cols = tag.getIntParam("COLS");
            int rows = tag.getIntParam("ROWS");
            textAreaBox = new BoxTextArea(doc, formInfo, name, rows, cols);
            textAreaBox.setBreakable(!bc.flagNoWordBreaks);
            doc.addBox(textAreaBox);
            formInfo.addFormEntry(textAreaBox);
            wordBuffer = "";
            flagWord = true;
        } else
        if(tagId == IB_TEXTAREA_E && formInfo != null)
        {
            if(textAreaBox != null && wordBuffer != null)
                textAreaBox.setText(wordBuffer);
            textAreaBox = null;
            wordBuffer = null;
        } else
        if(tagId == IB_FORM_E)
        {
            // /FORM drops the form and any open select or text area and switches words back on.
            formInfo = null;
            selectBox = null;
            textAreaBox = null;
            wordBuffer = null;
            flagWord = true;
        }
        // Inside a SELECT or TEXTAREA no formatting tag applies, so their gathered text stays
        // plain.
        if(selectBox != null || textAreaBox != null)
            return;
        switch(tagId)
        {
        case IB_BR:
            // CLEAR of ALL or BOTH gives attrib 8, LEFT gives 6, RIGHT gives 7, and anything else
            // or none gives 0.
            int clear = 0;
            String clearParam = tag.getStringParam("CLEAR", true);
            if(clearParam != null)
                if(clearParam.equals("ALL") || clearParam.equals("BOTH"))
                    clear = 8;
                else
                if(clearParam.equals("LEFT"))
                    clear = 6;
                else
                if(clearParam.equals("RIGHT"))
                    clear = 7;
            addBoxBreak(1, clear);
            break;

        case IB_DD:
            // DD indents one level past the list's base level; DT below returns to the base level.
            changeIndent(bc.baseIndent + 1);
            break;

        case IB_DT:
            changeIndent(bc.baseIndent);
            break;

        case IB_A_S:
            // An A opened while a link is still active first pops the style the earlier A pushed,
            // so links do not nest and /A has one entry to pop. Only an A with HREF sets the link
            // and the link style; a NAME-only A still pushes, so its /A stays balanced.
            if(bc.link != null)
                popTC();
            pushTC();
            if(tag.isParam("HREF"))
            {
                bc.link = Lex.substituteIsochars(tag.getStringParam("HREF"));
                bc.linkTargetFrame = tag.getStringParam("TARGET");
                if(bc.linkTargetFrame == null)
                    bc.linkTargetFrame = baseTargetFrame;
                tc = new TextControl(tc.getFont(), colorLink, flagUnderlineLinks, tc.getStrikeout());
            }
            if(tag.isParam("NAME"))
                anchors.push(tag.getStringParam("NAME"));
            break;

        case IB_A_E:
            // /A clears the link even for an A that had only NAME.
            bc.link = null;
            bc.linkTargetFrame = null;
            popTC();
            break;

        case IB_I_S:
        case IB_EM_S:
        case IB_CITE_S:
        case IB_ADDRESS_S:
        case IB_VAR_S:
            // I, EM, CITE, ADDRESS and VAR share FontInfo style 2; B and STRONG below use style 1.
            // Each start pushes the current style, so the matching end tag restores it.
            pushTC();
            tc = new TextControl(tc, FontInfo.setStyle(tc.getFont(), 2));
            break;

        case IB_I_E:
        case IB_EM_E:
        case IB_CITE_E:
        case IB_ADDRESS_E:
        case IB_VAR_E:
            popTC();
            break;

        case IB_B_S:
        case IB_STRONG_S:
            pushTC();
            tc = new TextControl(tc, FontInfo.setStyle(tc.getFont(), 1));
            break;

        case IB_B_E:
        case IB_STRONG_E:
            popTC();
            break;

        case IB_BIG_S:
        case IB_SMALL_S:
            // BIG and SMALL share a case and are told apart by name; each steps the size by one
            // within 0..6. At size 6, BIG still pushes an unchanged style so /BIG has an entry to
            // pop.
            int bigSize = FontInfo.getSize(tc.getFont());
            if(tagName.equals("SMALL") && bigSize > 0)
                bigSize--;
            else
            if(tagName.equals("BIG") && bigSize < 6)
                bigSize++;
            pushTC();
            tc = new TextControl(tc, FontInfo.setSize(tc.getFont(), bigSize));
            break;

        case IB_BIG_E:
        case IB_SMALL_E:
            popTC();
            break;

        case IB_BLOCKQUOTE_S:
            // BLOCKQUOTE adds a type 2 break, then deepens both base and current indent by one, up
            // to level 99; /BLOCKQUOTE undoes this, not going below 0.
            addBoxBreak(2, 0);
            if(bc.baseIndent < list_info.length - 1)
                bc.baseIndent++;
            changeIndent(bc.baseIndent);
            break;

        case IB_BLOCKQUOTE_E:
            addBoxBreak(2, 0);
            bc.baseIndent--;
            if(bc.baseIndent < 0)
                bc.baseIndent = 0;
            changeIndent(bc.baseIndent);
            break;

        case IB_BODY_S:
            // BODY reports a default window type unless a META window-type came earlier. TEXT
            // rebuilds the current style with the new color, keeping font, underline and
            // strikeout, while LINK only affects links opened later.
            if(!windowTypeFound)
                setWindowType(null);
            Color bgColor = tag.getColorParam("BGCOLOR");
            if(bgColor != null)
            {
                doc.setBackground(bgColor);
                colorBackground = bgColor;
            }
            Color linkColor = tag.getColorParam("LINK");
            if(linkColor != null)
                colorLink = linkColor;
            Color textColor = tag.getColorParam("TEXT");
            if(textColor != null)
            {
                colorText = textColor;
                tc = new TextControl(tc.getFont(), colorText, tc.getUnderline(), tc.getStrikeout());
            }
            String background = tag.getStringParam("BACKGROUND");
            if(background != null)
                doc.setBackgroundImage(background);
            break;

        case IB_CENTER_S:
            // CENTER sets div alignment 2, which P, headings and HR use when they have no ALIGN;
            // /CENTER returns it to 1.
            bc.div_align = 2;
            addBoxBreak(1, bc.div_align);
            break;

        case IB_CENTER_E:
            bc.div_align = 1;
            addBoxBreak(1, bc.div_align);
            break;

        case IB_CODE_S:
        case IB_KBD_S:
        case IB_SAMP_S:
        case IB_TT_S:
            pushTC();
            // CODE, KBD, SAMP and TT switch to font type 1, the same type PRE uses.
            tc = new TextControl(tc, FontInfo.setType(tc.getFont(), 1));
            break;

        case IB_CODE_E:
        case IB_KBD_E:
        case IB_SAMP_E:
        case IB_TT_E:
            popTC();
            break;

        case IB_DIR_S:
        case IB_MENU_S:
        case IB_OL_S:
        case IB_UL_S:
            int parentType = list_info[bc.curIndent].getType();
            if(parentType < 0)
                addBoxBreak(2, 0);
            else
                addBoxBreak(1, 0);
            if(bc.baseIndent < list_info.length - 1)
                bc.baseIndent++;
            changeIndent(bc.baseIndent);
            int subType;
            if(tagId == IB_OL_S)
            {
                list_info[bc.curIndent].setType(1);
                String olType = tag.getStringParam("TYPE");
                subType = 0;
                if(olType != null)
                    if(olType.equals("A"))
                        subType = 1;
                    else
                    if(olType.equals("a"))
                        subType = 2;
                    else
                    if(olType.equals("I"))
                        subType = 3;
                    else
                    if(olType.equals("i"))
                        subType = 4;
                int start = tag.getIntParam("START");
                if(start > 0)
                    list_info[bc.curIndent].setCount(start);
            } else
            {
                list_info[bc.curIndent].setType(0);
                String ulType = tag.getStringParam("TYPE", true);
                // The bullet defaults to the nesting depth: level 1 gives 0, level 2 gives 1,
                // level 3 gives 2, and deeper levels pass larger values on as they are. A TYPE of
                // DISC, CIRCLE or SQUARE overrides it.
                subType = bc.curIndent - 1;
                if(ulType != null)
                    if(ulType.equals("DISC"))
                        subType = 0;
                    else
                    if(ulType.equals("CIRCLE"))
                        subType = 1;
                    else
                    if(ulType.equals("SQUARE"))
                        subType = 2;
            }
            list_info[bc.curIndent].setSubType(subType);
            break;

        case IB_DIR_E:
        case IB_MENU_E:
        case IB_OL_E:
        case IB_UL_E:
            // The base level steps back one, not below 0; the break type follows the outer level's
            // type, and changeIndent then resets the list state of the level being left.
            bc.baseIndent--;
            if(bc.baseIndent < 0)
                bc.baseIndent = 0;
            int outerType = list_info[bc.baseIndent].getType();
            if(outerType < 0)
                addBoxBreak(2, 0);
            else
                addBoxBreak(1, 0);
            changeIndent(bc.baseIndent);
            break;

        case IB_DIV_S:
            // DIV without ALIGN keeps the current div alignment, and any ALIGN other than CENTER
            // or RIGHT gives 1.
            String divAlign = tag.getStringParam("ALIGN", true);
            if(divAlign != null)
                if(divAlign.equals("CENTER"))
                    bc.div_align = 2;
                else
                if(divAlign.equals("RIGHT"))
                    bc.div_align = 3;
                else
                    bc.div_align = 1;
            addBoxBreak(1, bc.div_align);
            break;

        case IB_DIV_E:
            bc.div_align = 1;
            addBoxBreak(1, bc.div_align);
            break;

        case IB_DL_S:
            addBoxBreak(2, 0);
            break;

        case IB_DL_E:
            // /DL returns to the base indent, undoing a DD left open inside it.
            addBoxBreak(2, 0);
            changeIndent(bc.baseIndent);
            break;

        case IB_FONT_S:
            Color fontColor = tag.getColorParam("COLOR");
            int font = tc.getFont();
            // A "+n" or "-n" size reads only the digit after the sign, and "1" to "7" map to sizes
            // 0 to 6; the result is clamped to 0..6. From size 2, SIZE="+2" gives 4, SIZE="5"
            // gives 4, and SIZE="-9" clamps to 0. Any other form leaves the size unchanged.
            String fontSize = tag.getStringParam("SIZE", true);
            if(fontSize != null && fontSize.length() > 0)
            {
                int size = FontInfo.getSize(font);
                char sign = fontSize.charAt(0);
                if(sign == '+' && fontSize.length() > 1)
                    size += fontSize.charAt(1) - '0';
                else
                if(sign == '-' && fontSize.length() > 1)
                    size -= fontSize.charAt(1) - '0';
                else
                if(sign >= '1' && sign <= '7')
                    size = sign - '1';
                if(size > 6)
                    size = 6;
                if(size < 0)
                    size = 0;
                font = FontInfo.setSize(font, size);
            }
            pushTC();
            // COLOR builds a style with the new color; otherwise only the font changes. Either way
            // one push happens, so /FONT pops once.
            if(fontColor != null)
                tc = new TextControl(font, fontColor, tc.getUnderline(), tc.getStrikeout());
            else
                tc = new TextControl(tc, font);
            break;

        case IB_FONT_E:
            popTC();
            break;

        default:
            break;

        case IB_H1_S:
        case IB_H2_S:
        case IB_H3_S:
        case IB_H4_S:
        case IB_H5_S:
        case IB_H6_S:
            // The size comes from the digit after H: 6 - (level - 1), so H1 gives 6, H3 gives 4
            // and H6 gives 1, always in style 1. ALIGN works as in P, and the heading is set off
            // by type 2 breaks before and after.
            char level = tagName.charAt(1);
            int headingSize = 6 - (level - '1');
            int headingFont = FontInfo.setSize(tc.getFont(), headingSize);
            headingFont = FontInfo.setStyle(headingFont, 1);
            pushTC();
            tc = new TextControl(tc, headingFont);
            String headingAlign = tag.getStringParam("ALIGN", true);
            if(headingAlign != null)
                if(headingAlign.equals("CENTER"))
                    bc.p_align = 2;
                else
                if(headingAlign.equals("RIGHT"))
                    bc.p_align = 3;
                else
                    bc.p_align = 1;
            else
                // Like P, a heading without ALIGN takes the enclosing DIV or CENTER alignment.
                bc.p_align = bc.div_align;
            addBoxBreak(2, bc.p_align);
            break;

        case IB_H1_E:
        case IB_H2_E:
        case IB_H3_E:
        case IB_H4_E:
        case IB_H5_E:
        case IB_H6_E:
            popTC();
            // /H returns paragraph alignment to the div alignment before the closing break.
            bc.p_align = bc.div_align;
            addBoxBreak(2, bc.p_align);
            break;

        case IB_LI_S:
            // At an unordered level TYPE changes the bullet for this item and later items of the
            // level. At an ordered level TYPE (with "1" giving 0) changes the numbering and a
            // positive VALUE sets the count. At a level of any other type LI only adds the item.
            int listType = list_info[bc.curIndent].getType();
            if(listType == 0)
            {
                String bulletType = tag.getStringParam("TYPE", true);
                if(bulletType != null)
                {
                    int bullet = -1;
                    if(bulletType.equals("DISC"))
                        bullet = 0;
                    else
                    if(bulletType.equals("CIRCLE"))
                        bullet = 1;
                    else
                    if(bulletType.equals("SQUARE"))
                        bullet = 2;
                    if(bullet >= 0)
                        list_info[bc.curIndent].setSubType(bullet);
                }
            } else
            if(listType == 1)
            {
                String numberType = tag.getStringParam("TYPE");
                if(numberType != null)
                {
                    int numbering = -1;
                    if(numberType.equals("A"))
                        numbering = 1;
                    else
                    if(numberType.equals("a"))
                        numbering = 2;
                    else
                    if(numberType.equals("I"))
                        numbering = 3;
                    else
                    if(numberType.equals("i"))
                        numbering = 4;
                    else
                    if(numberType.equals("1"))
                        numbering = 0;
                    if(numbering >= 0)
                        list_info[bc.curIndent].setSubType(numbering);
                }
                int itemValue = tag.getIntParam("VALUE");
                if(itemValue > 0)
                    list_info[bc.curIndent].setCount(itemValue);
            }
            Box item = list_info[bc.curIndent].newBoxListItem(doc, tc.getFont());
            // An item at level 0, outside any list, gets attrib 0.
            if(bc.curIndent <= 0)
                item.setAttrib(0);
            item.setColor(tc.getColor());
            doc.addBox(item);
            break;

        case IB_MAP_S:
            String mapName = tag.getStringParam("NAME");
            // A MAP without NAME starts no new map; AREA tags only add to the map opened by the
            // latest named MAP until /MAP.
            if(mapName != null)
                imageMap = doc.newImageMap(mapName);
            break;

        case IB_MAP_E:
            imageMap = null;
            break;

        case IB_P_S:
            String pAlign = tag.getStringParam("ALIGN", true);
            if(pAlign != null)
            {
                if(pAlign.equals("CENTER"))
                    bc.p_align = 2;
                else
                if(pAlign.equals("RIGHT"))
                    bc.p_align = 3;
                else
                    bc.p_align = 1;
            } else
            {
                bc.p_align = bc.div_align;
            }
            addBoxBreak(2, bc.p_align);
            break;

        case IB_P_E:
            // /P sets paragraph alignment back to 1 but makes its break with the div alignment.
            bc.p_align = 1;
            addBoxBreak(2, bc.div_align);
            break;

        case IB_PRE_S:
            addBoxBreak(2, 0);
            // PRE turns off word breaks in the block state and switches the lexer to preformatted
            // mode with type 1 font; /PRE sets flagNoWordBreaks to false even when a NOBR was open
            // around it.
            bc.flagNoWordBreaks = true;
            lex.setPreformatted(true);
            pushTC();
            tc = new TextControl(tc, FontInfo.setType(tc.getFont(), 1));
            break;

        case IB_PRE_E:
            lex.setPreformatted(false);
            popTC();
            bc.flagNoWordBreaks = false;
            addBoxBreak(2, 0);
            break;

        case IB_S_S:
        case IB_STRIKE_S:
            pushTC();
            // S and STRIKE, like U below, rebuild the style and keep the other three settings.
            tc = new TextControl(tc.getFont(), tc.getColor(), tc.getUnderline(), true);
            break;

        case IB_S_E:
        case IB_STRIKE_E:
            popTC();
            break;

        case IB_SUB_S:
        case IB_SUP_S:
            // SUB and SUP shrink the size by one, not below 0, and shift the vertical position by
            // one; shifts add up, so SUP inside SUP gives +2. The end tags undo the shift by name.
            int scriptSize = FontInfo.getSize(tc.getFont());
            if(scriptSize > 0)
                scriptSize--;
            pushTC();
            tc = new TextControl(tc, FontInfo.setSize(tc.getFont(), scriptSize));
            if(tagName.equals("SUP"))
                bc.textVerticalPosition++;
            else
                bc.textVerticalPosition--;
            break;

        case IB_SUB_E:
        case IB_SUP_E:
            popTC();
            if(tagName.equals("/SUP"))
                bc.textVerticalPosition--;
            else
                bc.textVerticalPosition++;
            break;

        // TABLE saves both block and text state and starts the table with default state. Boxes
        // added after this go into the table (through redirectTo) until /TABLE. Lists in its cells
        // use list levels of their own, so they leave the levels of a list around the table alone.
        case IB_TABLE_S:
            addBoxBreak(0, 0);
            pushBC();
            bc = new BlockControl();
            // list_info is saved before this table's pushTC, so the stored tcStack size is the
            // depth just outside the table.
            tableStack.push(list_info);
            tableStack.push(Integer.valueOf(tcStack.size()));
            list_info = new ListInfo[100];
            for(int li = 0; li < 100; li++)
                list_info[li] = new ListInfo();
            pushTC();
            tc = new TextControl(fontBase, colorText, false, false);
            // When getIntParam gives a negative value, a present BORDER attribute gives 1 and an
            // absent one gives 0.
            int border = tag.getIntParam("BORDER");
            if(border < 0)
                if(tag.isParam("BORDER"))
                    border = 1;
                else
                    border = 0;
            int tableWidth = 0;
            String tableWidthParam = tag.getStringParam("WIDTH");
            // A positive WIDTH with a percent sign is negated as for applets; zero, negative or
            // missing means no width.
            if(tableWidthParam != null)
            {
                tableWidth = tag.getIntParam("WIDTH");
                if(tableWidth > 0)
                {
                    if(tableWidthParam.indexOf("%") != -1)
                        tableWidth = -tableWidth;
                } else
                {
                    tableWidth = 0;
                }
            }
            Color tableBgColor = tag.getColorParam("BGCOLOR");
            BoxTable table = new BoxTable(doc, tableWidth, border, tableBgColor);
            // The table's color is the page background, while BGCOLOR goes to the constructor.
            table.setColor(colorBackground);
            int cellSpacing = tag.getIntParam("CELLSPACING");
            // Negative CELLSPACING or CELLPADDING values are not passed on, leaving the table's
            // own settings.
            if(cellSpacing >= 0)
                table.setCellSpacing(cellSpacing);
            int cellPadding = tag.getIntParam("CELLPADDING");
            if(cellPadding >= 0)
                table.setCellPadding(cellPadding);
            String tableAlign = tag.getStringParam("ALIGN", true);
            if(tableAlign != null)
            {
                // ALIGN LEFT and RIGHT use attrib 4 and 5, as IMG does; other values leave the
                // table in the flow.
                if(tableAlign.equals("LEFT"))
                    table.setAttrib(4);
                else
                if(tableAlign.equals("RIGHT"))
                    table.setAttrib(5);
            }
            doc.redirectTo(table);
            break;

        // Closing a table restores the saved state first, dropping text styles its cells left open.
        // The redirect is then cleared, so the finished table is added to the outer flow rather
        // than to itself.
        case IB_TABLE_E:
            popBC();
            if(!tableStack.empty())
            {
                // For example, with two styles saved outside the table, TABLE makes the depth 2
                // and pushes a third; if cells then leave two pushes open there are five, trimming
                // leaves three, and popTC below restores the style saved at TABLE, leaving two.
                for(int depth = ((Integer)tableStack.pop()).intValue(); tcStack.size() > depth + 1; )
                    tcStack.pop();
                list_info = (ListInfo[])tableStack.pop();
            }
            popTC();
            // The table is finished before the redirect is cleared, then added as one box followed
            // by a type 0 break.
            BoxTable finished = doc.getRedirect();
            if(finished != null)
                finished.finishTable();
            doc.redirectTo(null);
            if(finished != null)
            {
                doc.addBox(finished);
                addBoxBreak(0, 0);
            }
            break;

        case IB_TD_S:
        case IB_TH_S:
            // TD and TH outside any table are ignored.
            if(doc.getRedirect() == null)
                break;
            BoxTable cellTable = doc.getRedirect();
            // Each cell starts with a fresh block state, so alignment, indent, link and NOWRAP
            // from an earlier cell do not carry over.
            bc = new BlockControl();
            String cellWidthParam = tag.getStringParam("WIDTH");
            int cellWidth = tag.getIntParam("WIDTH");
            // Only positive pixel sizes are passed to the cell; percentages and non-positive
            // values become 0.
            if(cellWidth > 0 && cellWidthParam != null)
            {
                if(cellWidthParam.indexOf("%") != -1)
                    cellWidth = 0;
            } else
            {
                cellWidth = 0;
            }
            int cellHeight = tag.getIntParam("HEIGHT");
            String cellHeightParam = tag.getStringParam("HEIGHT");
            if(cellHeight > 0 && cellHeightParam != null)
            {
                if(cellHeightParam.indexOf("%") != -1)
                    cellHeight = 0;
            } else
            {
                cellHeight = 0;
            }
            int colSpan = tag.getIntParam("COLSPAN");
            int rowSpan = tag.getIntParam("ROWSPAN");
            // Spans below 1, including missing ones read as negative or zero, become 1.
            if(colSpan < 1)
                colSpan = 1;
            if(rowSpan < 1)
                rowSpan = 1;
            cellTable.addTableCell(colSpan, rowSpan, cellWidth, cellHeight);
            if(tag.isParam("NOWRAP"))
                bc.flagNoWordBreaks = true;
            Color cellBgColor = tag.getColorParam("BGCOLOR");
            if(cellBgColor != null)
                cellTable.setCellBgColor(cellBgColor);
            int cellAlign = 0;
            // TH defaults to alignment 2 and TD to the row's alignment; an ALIGN of CENTER, RIGHT
            // or LEFT overrides either. The result sets both p_align and div_align, so paragraphs
            // in the cell follow it.
            if(tagName.equals("TH"))
                cellAlign = 2;
            else
                cellAlign = cellTable.getRowAlign();
            String cellAlignParam = tag.getStringParam("ALIGN", true);
            if(cellAlignParam != null)
                if(cellAlignParam.equals("CENTER"))
                    cellAlign = 2;
                else
                if(cellAlignParam.equals("RIGHT"))
                    cellAlign = 3;
                else
                if(cellAlignParam.equals("LEFT"))
                    cellAlign = 1;
            cellAlignParam = tag.getStringParam("VALIGN", true);
            if(cellAlignParam != null)
                if(cellAlignParam.equals("TOP"))
                    cellTable.setCellVAlign(BoxTable.ALIGN_TOP);
                else
                if(cellAlignParam.equals("MIDDLE"))
                    cellTable.setCellVAlign(BoxTable.ALIGN_MIDDLE);
                else
                if(cellAlignParam.equals("BOTTOM"))
                    cellTable.setCellVAlign(BoxTable.ALIGN_BOTTOM);
            bc.p_align = cellAlign;
            bc.div_align = cellAlign;
            addBoxBreak(0, cellAlign);
            break;

        case IB_TR_S:
            if(doc.getRedirect() != null)
            {
                // TR adds a row, applies its color and alignments, and resets the block state for
                // the cells that follow.
                BoxTable rowTable = doc.getRedirect();
                rowTable.addTableRow();
                Color rowBgColor = tag.getColorParam("BGCOLOR");
                if(rowBgColor != null)
                    rowTable.setRowBgColor(rowBgColor);
                String rowAlignParam = tag.getStringParam("ALIGN", true);
                if(rowAlignParam != null)
                {
                    if(rowAlignParam.equals("LEFT"))
                        rowTable.setRowAlign(1);
                    if(rowAlignParam.equals("CENTER"))
                        rowTable.setRowAlign(2);
                    else
                    if(rowAlignParam.equals("RIGHT"))
                        rowTable.setRowAlign(3);
                }
                rowAlignParam = tag.getStringParam("VALIGN", true);
                if(rowAlignParam != null)
                    if(rowAlignParam.equals("TOP"))
                        rowTable.setRowVAlign(BoxTable.ALIGN_TOP);
                    else
                    if(rowAlignParam.equals("MIDDLE"))
                        rowTable.setRowVAlign(BoxTable.ALIGN_MIDDLE);
                    else
                    if(rowAlignParam.equals("BOTTOM"))
                        rowTable.setRowVAlign(BoxTable.ALIGN_BOTTOM);
                bc = new BlockControl();
            }
            break;

        case IB_TD_E:
        case IB_TR_E:
        case IB_TH_E:
        case IB_CAPTION_E:
            // The end of a cell, row or caption resets the block state so settings made inside do
            // not leak into what follows.
            bc = new BlockControl();
            break;

        case IB_U_S:
            pushTC();
            tc = new TextControl(tc.getFont(), tc.getColor(), true, tc.getStrikeout());
            break;

        case IB_U_E:
            popTC();
            break;

        case IB_NOBR_S:
            // NOBR only sets the flag in the current block state, so a new cell or /TABLE ends it
            // as well.
            bc.flagNoWordBreaks = true;
            break;

        case IB_NOBR_E:
            bc.flagNoWordBreaks = false;
            break;

        case IB_CAPTION_S:
            if(doc.getRedirect() != null)
            {
                BoxTable captionTable = doc.getRedirect();
                // A caption goes above the table unless ALIGN is BOTTOM, and its text is centered;
                // outside a table CAPTION is ignored.
                bc = new BlockControl();
                int captionPos = BoxTable.ALIGN_TOP;
                String captionAlign = tag.getStringParam("ALIGN", true);
                if(captionAlign != null && captionAlign.equals("BOTTOM"))
                    captionPos = BoxTable.ALIGN_BOTTOM;
                captionTable.addCaption(captionPos);
                bc.p_align = 2;
                bc.div_align = 2;
                addBoxBreak(0, bc.p_align);
            }
            break;

        // Area coordinates of type PERCENT are negated, following the same negative-means-percent
        // convention. Polygon vertices are taken in pairs as they stand, and a trailing odd value
        // is dropped.
        case IB_AREA_S:
            // AREA outside a named MAP is ignored.
            if(imageMap != null)
            {
                String shape = tag.getStringParam("SHAPE");
                // A missing SHAPE is treated as RECT, and DEFAULT uses the rectangle handling as
                // well (the whole image when it has no COORDS).
                if(shape == null)
                    shape = "RECT";
                // HREF goes through isochar substitution, and a missing TARGET uses the base
                // target.
                String href = Lex.substituteIsochars(tag.getStringParam("HREF"));
                String areaTarget = tag.getStringParam("TARGET");
                if(areaTarget == null)
                    areaTarget = baseTargetFrame;
                String coords = tag.getStringParam("COORDS");
                if(coords == null && shape.equalsIgnoreCase("DEFAULT"))
                    coords = "0,0,100%,100%";
                if(coords != null)
                    if(shape.equalsIgnoreCase("RECT") || shape.equalsIgnoreCase("DEFAULT"))
                    {
                        CoordsList rectCoords = new CoordsList(coords);
                        // A rectangle needs at least four coordinates and a circle three; with
                        // fewer, no area is added.
                        if(rectCoords.size() >= 4)
                        {
                            int x1 = rectCoords.getItemValue(0);
                            if(rectCoords.getItemType(0) == FrameInfo.PERCENT)
                                x1 = -x1;
                            int y1 = rectCoords.getItemValue(1);
                            if(rectCoords.getItemType(1) == FrameInfo.PERCENT)
                                y1 = -y1;
                            int x2 = rectCoords.getItemValue(2);
                            if(rectCoords.getItemType(2) == FrameInfo.PERCENT)
                                x2 = -x2;
                            int y2 = rectCoords.getItemValue(3);
                            if(rectCoords.getItemType(3) == FrameInfo.PERCENT)
                                y2 = -y2;
                            imageMap.addAreaRect(x1, y1, x2, y2, href, areaTarget);
                        }
                    } else
                    if(shape.equalsIgnoreCase("CIRCLE"))
                    {
                        CoordsList circleCoords = new CoordsList(coords);
                        if(circleCoords.size() >= 3)
                        {
                            int cx = circleCoords.getItemValue(0);
                            if(circleCoords.getItemType(0) == FrameInfo.PERCENT)
                                cx = -cx;
                            int cy = circleCoords.getItemValue(1);
                            if(circleCoords.getItemType(1) == FrameInfo.PERCENT)
                                cy = -cy;
                            int radius = circleCoords.getItemValue(2);
                            if(circleCoords.getItemType(2) == FrameInfo.PERCENT)
                                radius = -radius;
                            imageMap.addAreaCircle(cx, cy, radius, href, areaTarget);
                        }
                    } else
                    if(shape.equalsIgnoreCase("POLY"))
                    {
                        CoordsList polyCoords = new CoordsList(coords);
                        imageMap.startAreaPoly(href, areaTarget);
                        for(int v = 0; v < polyCoords.size() - 1; v += 2)
                            imageMap.addAreaPolyVertex(polyCoords.getItemValue(v), polyCoords.getItemValue(v + 1));

                        imageMap.finishAreaPoly();
                    }
            }
            break;

        case IB_BASE:
            // A malformed HREF is ignored and the base stays as it was. TARGET changes the default
            // target for links, forms, areas and applets met after this tag.
            String baseHref = tag.getStringParam("HREF");
            if(baseHref != null)
                try
                {
                    frame.setDocumentBaseString(baseHref);
                }
                catch(MalformedURLException _ex) { }
            String baseTarget = tag.getStringParam("TARGET");
            if(baseTarget != null)
                baseTargetFrame = baseTarget;
            break;

        case IB_HR:
            // ALIGN falls back to the div alignment, a WIDTH with a percent sign is negated, and a
            // SIZE of 0 or less becomes 3. The rule uses the page background color and is followed
            // by a type 1 break with the div alignment.
            int ruleWidth = 0;
            boolean noShade = false;
            int paragraphAlign = bc.p_align;
            String ruleAlignParam = tag.getStringParam("ALIGN", true);
            int ruleAlign;
            if(ruleAlignParam != null)
            {
                if(ruleAlignParam.equals("CENTER"))
                    ruleAlign = 2;
                else
                if(ruleAlignParam.equals("RIGHT"))
                    ruleAlign = 3;
                else
                    ruleAlign = 1;
            } else
            {
                ruleAlign = bc.div_align;
            }
            String ruleWidthParam = tag.getStringParam("WIDTH");
            if(ruleWidthParam != null)
            {
                ruleWidth = tag.getIntParam("WIDTH");
                if(ruleWidthParam.indexOf("%") != -1)
                    ruleWidth = -ruleWidth;
            }
            int ruleSize = tag.getIntParam("SIZE");
            if(ruleSize <= 0)
                ruleSize = 3;
            if(tag.isParam("NOSHADE"))
                noShade = true;
            Box rule = new BoxHorRule(doc, ruleWidth, ruleSize, noShade, tc.getFont());
            rule.setColor(colorBackground);
            rule.setAttrib(ruleAlign);
            doc.addBox(rule);
            addBoxBreak(1, bc.div_align);
            break;

        case IB_IMG:
            // IMG without SRC adds nothing. A percent WIDTH is flagged on the image rather than
            // negated, and only when the width is positive.
            String imgSrc = Lex.substituteIsochars(tag.getStringParam("SRC"));
            if(imgSrc != null)
            {
                int imgWidth = tag.getIntParam("WIDTH");
                int imgHeight = tag.getIntParam("HEIGHT");
                BoxImage image = new BoxImage(doc, imgSrc, imgWidth, imgHeight);
                image.setBreakable(!bc.flagNoWordBreaks);
                image.setColor(colorBackground);
                if(imgWidth > 0)
                {
                    String imgWidthParam = tag.getStringParam("WIDTH");
                    if(imgWidthParam != null && imgWidthParam.endsWith("%"))
                        image.setPercentWidth(true);
                }
                String useMap = tag.getStringParam("USEMAP");
                // USEMAP takes priority, so such an image gets neither the current link nor ISMAP
                // even inside an A.
                if(useMap != null)
                {
                    image.setUseMap(useMap);
                } else
                {
                    if(bc.link != null)
                    {
                        image.setLink(bc.link, bc.linkTargetFrame);
                        image.setColor(colorLink);
                    }
                    boolean isMap = tag.isParam("ISMAP");
                    image.setIsMap(isMap);
                }
                if(!anchors.isEmpty())
                    image.setAnchor((String)anchors.pop());
                String imgAlign = tag.getStringParam("ALIGN", true);
                if(imgAlign != null)
                    if(imgAlign.equals("LEFT"))
                        image.setAttrib(4);
                    else
                    if(imgAlign.equals("RIGHT"))
                        image.setAttrib(5);
                    else
                    if(imgAlign.equals("TOP") || imgAlign.equals("TEXTTOP"))
                        image.setVAlign(2);
                    else
                    if(imgAlign.equals("MIDDLE") || imgAlign.equals("ABSMIDDLE"))
                        image.setVAlign(1);
                int imgHSpace = tag.getIntParam("HSPACE");
                if(imgHSpace > 0)
                    image.setHSpace(imgHSpace);
                int imgVSpace = tag.getIntParam("VSPACE");
                if(imgVSpace > 0)
                    image.setVSpace(imgVSpace);
                doc.addBox(image);
            }
            break;
        }
    }

    /**
     * Saves the current block state; the TABLE case then assigns a new BlockControl, so the saved
     * one is not changed.
     */
    private void pushBC()
    {
        bcStack.push(bc);
    }

    /**
     * Saves the current style; callers then assign a new TextControl rather than change the saved
     * one, so a pop restores the earlier style exactly.
     */
    private void pushTC()
    {
        tcStack.push(tc);
    }

    /**
     * Waits on input_lock in 100 ms slices until input arrives or a stop is asked for, then parses
     * tokens until input ends, yielding after each token and reporting progress every 201 tokens.
     * At the end of input it reports the default window type if none was seen, marks parsing done
     * and reports full progress; after a stop it kills the reader instead. The outer loop then
     * waits again, so one thread can parse a later reader until stopThread.
     */
    public void run()
    {
        while(!stop_flag) 
        {
            synchronized(input_lock)
            {
                while(!input_flag && !stop_flag) 
                    try
                    {
                        input_lock.wait(100L);
                    }
                    catch(InterruptedException _ex) { }
            }
            while(parseNextToken() && !stop_flag) 
            {
                counter++;
                if(counter > 200)
                {
                    counter = 0;
                    frame.passParsingProgress(lex.getReadCount(), readerLength);
                }
                Thread.yield();
            }
            if(!stop_flag)
            {
                if(!windowTypeFound)
                    setWindowType(null);
                doc.setParsingDone(true, true);
                frame.passParsingProgress(lex.getReadCount(), lex.getReadCount());
            } else
            {
                lex.killReader();
            }
        }
    }

    /**
     * Chooses a charset and builds the reader for the loader's stream, doing nothing once
     * flagEncoding is set or when no loader is set. It tries the charset parameter of contentType
     * first, then the frame's encoding, or from META the encoding in use, skipping names shorter
     * than two characters. Each try reads one character and resets to test the decoder, and a
     * failure disconnects and takes a fresh stream before the next try. If no charset works, the
     * platform default is used.
     */
    private void setEncoding(String contentType, boolean fromMeta)
        throws IOException
    {
        if(flagEncoding || bl == null)
            return;
        if(fromMeta)
        {
            // From META, caching restarts and the loader is disconnected before a new stream is
            // taken; flagEncoding is set before the tries, so a META met again in the new stream
            // returns at once.
            if(cacheCell != null)
                cacheCell.restartCaching();
            bl.disconnect();
        }
        String charsets[] = new String[2];
        // Semicolons become spaces so Tag can read charset as a parameter; "text/html;
        // charset=UTF-8" gives "UTF-8".
        Tag tag = new Tag(contentType.replace(';', ' '));
        charsets[0] = tag.getStringParam("charset");
        if(!fromMeta)
            charsets[1] = frame.getEncoding();
        else
        {
            flagEncoding = true;
            charsets[1] = localEncoding;
        }
        InputStream inputstream = bl.getInputStream();
        Reader reader = null;
        int i = 0;
        do
        {
            if(i >= 2 || reader != null)
                break;
            if(charsets[i] != null && charsets[i].length() > 1)
                try
                {
                    reader = new BufferedReader(new InputStreamReader(inputstream, charsets[i]));
                    if(reader.markSupported())
                    {
                        reader.mark(1);
                        reader.read();
                        reader.reset();
                    }
                    localEncoding = charsets[i];
                    // Only a charset from contentType settles the encoding; the second choice
                    // leaves flagEncoding as it was, so a later META may still switch.
                    if(i == 0)
                        flagEncoding = true;
                }
                catch(Exception _ex)
                {
                    reader = null;
                    bl.disconnect();
                    inputstream = bl.getInputStream();
                }
            i++;
        } while(true);
        if(reader == null)
        {
            reader = new BufferedReader(new InputStreamReader(inputstream));
            localEncoding = "";
        }
        // The connection's content length becomes readerLength for progress reports.
        setLexReader(reader, contentType, cacheCell, bl.getConnection().getContentLength(), localEncoding);
    }

    /**
     * The new color is also used for tables, rules and images added after this call.
     */
    void setHtmlBackground(Color color)
    {
        doc.setBackground(color);
        colorBackground = color;
    }

    /**
     * Only A tags opened after this call take the new color; open links keep theirs.
     */
    void setHtmlLinkForeground(Color color)
    {        
        colorLink = color;
    }

    /**
     * The current style is rebuilt at once, keeping font, underline and strikeout; styles saved on
     * tcStack keep their old color.
     */
    void setHtmlTextForeground(Color color)
    {        
        colorText = color;
        tc = new TextControl(tc.getFont(), colorText, tc.getUnderline(), tc.getStrikeout());
    }

    /**
     * Installs the reader and turns on input; a null content type or one starting with "text/html"
     * is parsed as HTML, anything else as plain text. readerLength stays -1 unless every step
     * succeeds.
     */
    synchronized void setLexReader(Reader reader, String contentType, LexCacheCell cacheCell, int readerLength, String encoding)
        throws IOException
    {
        this.cacheCell = cacheCell;
        this.readerLength = -1;
        try
        {
            lex.setReader(reader, this.cacheCell, encoding);
            input_flag = true;
            if(contentType == null || contentType.toLowerCase().startsWith("text/html"))
                setPlainText(false);
            else
                setPlainText(true);
            this.readerLength = readerLength;
        }
        catch(IOException ioexception)
        {
            // The rethrown exception keeps only the message, with a stack trace filled in here.
            ioexception = new IOException(ioexception.getMessage());
            ioexception.fillInStackTrace();
            throw ioexception;
        }
        finally
        {
            // The notify runs even on failure, so a waiting run loop rechecks its flags at once.
            synchronized(input_lock)
            {
                input_lock.notifyAll();
            }
        }
    }

    /**
     * Stores the loader and cache cell, then builds the reader through setEncoding, which also
     * calls setLexReader.
     */
    void setLexURLLoader(BrowserURLLoader bl, String contentType, LexCacheCell cacheCell)
        throws IOException
    {
        this.bl = bl;
        this.cacheCell = cacheCell;
        setEncoding(contentType, false);
    }

    /**
     * Plain text switches the lexer to preformatted plain mode and pushes type 1 font; HTML turns
     * both off and pops one style, which leaves the current style when nothing was saved.
     */
    private synchronized void setPlainText(boolean plain)
    {
        if(plain)
        {
            lex.setPreformatted(true);
            lex.setPlainText(true);
            pushTC();
            tc = new TextControl(tc, FontInfo.setType(tc.getFont(), 1));
        } else
        {
            lex.setPreformatted(false);
            lex.setPlainText(false);
            popTC();
        }
    }

    /**
     * A null type asks the frame for its default.
     */
    private void setWindowType(String type)
    {
        frame.passWindowType(type);
        windowTypeFound = true;
    }

    /**
     * The next parseNextToken returns false, so run treats the current input as ended, marks
     * parsing done and waits for new input.
     */
    void stopParsing()
    {
        input_flag = false;
    }

    /**
     * run leaves its loops at its next check, at most 100 ms later while waiting, and kills the
     * reader. Progress is reported as -1, -1, and clearing parserThread does not interrupt the
     * thread.
     */
    void stopThread()
    {
        stop_flag = true;
        input_flag = false;
        frame.passParsingProgress(-1, -1);
        parserThread = null;
    }

    /**
     * Keys are upper-case names as written, with a slash before end-tag names, and processTag
     * matches them exactly.
     */
    static 
    {
        // a later entry with the same name replaces the earlier one
        for(int i = 0; i < hashConfig.length; i++)
            ht.put(hashConfig[i].str, hashConfig[i].code);

    }
}
