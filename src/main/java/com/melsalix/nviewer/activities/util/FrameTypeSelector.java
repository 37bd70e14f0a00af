/*
 * Maps the code "1" to "1" (I-frames only) and every other code to "0" (I- and P-frames).
 */
package com.melsalix.nviewer.activities.util;

public class FrameTypeSelector {
	
	final String IFRAME_AND_PFRAME = "0";
	final String IFRAME_ONLY = "1";
	
	public FrameTypeSelector(){
		super();
	}
	
	public String getFrameType(String type) {
		
		String ret = "";
		
		ret = IFRAME_AND_PFRAME;
		// A null type throws NullPointerException here.
		if (type.equals("1")) {
			ret = IFRAME_ONLY;
		} else if (type.equals("2")) {
			ret = IFRAME_AND_PFRAME;
		}
		
		return ret;
	}

}
