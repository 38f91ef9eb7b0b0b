/*
 * Describes the ICEBrowser bean to builder tools: a display name, icons chosen by the requested
 * kind, and five editable properties, three of them marked bound.
 */
package ice.htmlbrowser;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Bean Info.
 */
public class ICEBrowserBeanInfo extends SimpleBeanInfo {

    private final static Class beanClass = ICEBrowser.class;

    public BeanDescriptor getBeanDescriptor() {

	BeanDescriptor descr = new BeanDescriptor(beanClass,null);
	descr.setDisplayName("ICE Browser");

	return descr;
    }

    /**
     * Index 0 points at currentLocation, the first entry of the array built in
     * getPropertyDescriptors.
     */
    public int getDefaultPropertyIndex() {
        return 0;
    }

    public Image getIcon(int type) {
	if (type == BeanInfo.ICON_COLOR_16x16) {
	    return loadImage("ibicon16.gif");
	} else if(type == BeanInfo.ICON_MONO_16x16) {
	    return loadImage("ibicon16s.gif");
	} else if(type == BeanInfo.ICON_MONO_32x32) {
	    return loadImage("ibicon32s.gif");
	} else {
	    // Any other type, including ICON_COLOR_32x32, gets the 32x32 colour icon.
	    return loadImage("ibicon32.gif");
	}
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
	PropertyDescriptor[] rslt = null;

	try {
	    // Each descriptor looks up is/get and set accessors on ICEBrowser by name; "name" finds
	    // getName and setName inherited from Component.
	    PropertyDescriptor controlVisible = new PropertyDescriptor("visibleControl", beanClass);
	    PropertyDescriptor statusVisible = new PropertyDescriptor("visibleStatus", beanClass);
	    PropertyDescriptor location = new PropertyDescriptor("currentLocation", beanClass);
            PropertyDescriptor version = new PropertyDescriptor("version",beanClass);
            PropertyDescriptor name    = new PropertyDescriptor("name",beanClass);

	    // Set as bound property
	    location.setBound(true);
	    controlVisible.setBound(true);
 	    statusVisible.setBound(true);
	    version.setBound(false);
     	    rslt = new PropertyDescriptor[] { location, controlVisible, statusVisible, version,name };
	} catch (Exception e) {
	    // A missing accessor fails here as an Error, so callers never receive a partial array.
	    throw new Error(e.toString());
	}

	return rslt;
    }
}
