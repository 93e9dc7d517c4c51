/*
 * Keeps the request-id bounds of the current voice form and the latest focus and text-event ids.
 * An id is valid only after initVuiForm has been called, from that init id onwards and, once a
 * close id is recorded, up to and including the close id. The text-event ids are created on first
 * use and read back as -1 until then.
 */
package com.ixnotec.speechanywhere.internal;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks the last request ids of form, focus and text events to decide which requests are still valid.
 */
public class RequestIdWindow {
	/**
	 * Stays at -1 until initVuiForm is called, and while it is -1 every id is invalid.
	 */
	private int initVuiForm_requestId;
	/**
	 * -1 means the form has no closing bound.
	 */
	private int closeVuiForm_requestId;
	/**
	 * Starts at 0, so before any setFocus call only ids above 0 pass valid_setFocus.
	 */
	private int setFocus_requestId;
	private AtomicInteger replaceTextEvent_requestId;
	private AtomicInteger selectTextEvent_requestId;
	
	public RequestIdWindow() {
		initVuiForm_requestId=-1;
		closeVuiForm_requestId=-1;
		
	}

	public void initVuiForm(int requestId) {
		initVuiForm_requestId=requestId;
		// A close that comes before this init is dropped: with close 9, initVuiForm(12) clears it,
		// while initVuiForm(7) keeps it.
		if (closeVuiForm_requestId<requestId)
			closeVuiForm_requestId=-1;
	}

	public void closeVuiForm(int requestId) {
		closeVuiForm_requestId=requestId;
	}
	
	public void setFocus(int requestId) {
		setFocus_requestId=requestId;
	}
	
	public void replaceTextEvent(int requestId) {
		if (replaceTextEvent_requestId==null)
			replaceTextEvent_requestId=new AtomicInteger(requestId);
		else
			replaceTextEvent_requestId.set(requestId);
		Logger.t("Text", "! Last processed replace text event requestID set to "+requestId, this.getClass().getSimpleName(), "replaceTextEvent", 0);
	}
	
	public void selectTextEvent(int requestId) {
		if (selectTextEvent_requestId==null)
			selectTextEvent_requestId=new AtomicInteger(requestId);
		else
			selectTextEvent_requestId.set(requestId);
		Logger.t("Text", "! Last processed select text event requestID set to "+requestId, this.getClass().getSimpleName(), "selectTextEvent", 0);
	}
	
	/**
	 * With init 5 and close 9, ids 5 through 9 are accepted and 4 and 10 are rejected; with no
	 * close, every id from 5 up is accepted.
	 */
	public boolean valid(int requestId) {
		if (initVuiForm_requestId==-1)
			return false;
		
		if (requestId<initVuiForm_requestId)
			return false;
		
		if (closeVuiForm_requestId!=-1 && closeVuiForm_requestId<requestId)
			return false;
		
		return true;
	}
	
	public boolean valid_setFocus(int requestId) {
		// The id must also be newer than the last focus change, so an equal id is rejected.
		return valid(requestId) && requestId>setFocus_requestId;
	}
	
	public int getLastReplaceTextEventRequestId() {
		if (replaceTextEvent_requestId==null)
			return -1;
		else
			return replaceTextEvent_requestId.get();
	}
	
	public int getLastSelectTextEventRequestId() {
		if (selectTextEvent_requestId==null)
			return -1;
		else
			return selectTextEvent_requestId.get();
	}
	
	public String getState() {
		int replaceTextEvent_requestId=(this.replaceTextEvent_requestId!=null?this.replaceTextEvent_requestId.get():-1);
		int selectTextEvent_requestId=(this.selectTextEvent_requestId!=null?this.selectTextEvent_requestId.get():-1);
		
		return "initVuiForm="+initVuiForm_requestId+", closeVuiFrom="+closeVuiForm_requestId+", setFocus="+setFocus_requestId+", replaceTextEvent="+replaceTextEvent_requestId+", selectTextEvent="+selectTextEvent_requestId;
	}
}
