/*
 * Holds a VUI form's controller, its XML and its id. The id is -1 when the form came from
 * initVuiForm rather than switchToVuiForm.
 */
package com.ixnotec.speechanywhere.internal.sessionstates;

import com.ixnotec.speechanywhere.internal.VuiControllerImplementation;

public class SessionVuiFormInfo
{
	public int id;
	public VuiControllerImplementation listener;
	public String vuiFormXML;

	public SessionVuiFormInfo(VuiControllerImplementation listener, String vuiFormXML, int id)
	{
		this.listener = listener;
		this.vuiFormXML = vuiFormXML;
		this.id = id;
	}
}
