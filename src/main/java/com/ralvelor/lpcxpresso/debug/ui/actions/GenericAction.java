package com.ralvelor.lpcxpresso.debug.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This abstract class is used for common functionalities between this plug in
 * actions involving enabled and disabled content of the action, tooltip text
 * 
 *
 */
public abstract class GenericAction extends Action {

	/**
	 * Subclasses assign these in their constructors. The getters below return them in place of
	 * Action's own stored values, so Action's setters do not change what the getters report.
	 */
	protected ImageDescriptor IMAGE_ENABLED = null;
	protected ImageDescriptor IMAGE_DISABLED = null;
	protected String TOOLTIP_TEXT = null;

	public GenericAction() {
		super();
	}

	public GenericAction(String text) {
		super(text);
	}
	
	public GenericAction(String name, ImageDescriptor image) {
		super(name, image);
	}
	
	public GenericAction(String text, int as) {
		super(text, as);
	}
	
	public String getToolTipText() {
		return TOOLTIP_TEXT;
	}
	
	public ImageDescriptor getDisabledImageDescriptor() {
		return IMAGE_DISABLED;
	}
	
	public ImageDescriptor getImageDescriptor() {
		return IMAGE_ENABLED;
	}
}
