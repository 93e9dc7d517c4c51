/*
 * Immutable holder for a request id, an address, text, a selection start and length, and a last
 * processed request id, all set once in the constructor and read back through getters.
 */
package com.ixnotec.speechanywhere.internal;

public class TextSurrounding {
	private int _requestId;
	private String _address;
	private String _text;
	private int _selectionStart;
	private int _selectionLength;
	private int _lastProcessedRequestId;

	public TextSurrounding(int requestId, String address, String text, int selectionStart, int selectionLength, int lastProcessedRequestId) {
		this._requestId = requestId;
		this._address = address;
		this._text = text;
		this._selectionStart = selectionStart;
		this._selectionLength = selectionLength;
		this._lastProcessedRequestId = lastProcessedRequestId;
	}

	/**
	 * Lists all six fields under the label SetTextSurrounding.
	 */
	@Override
	public String toString() {
		return "SetTextSurrounding[" + _requestId + "] Address=" + _address + ", LastProcessedRequestId=" + _lastProcessedRequestId + ", Text=" + _text + ", SelectionStart=" + _selectionStart + ", SelectionLength=" + _selectionLength;
	}
	public  int RequestId() {return this._requestId;}
	public  String Address() {return this._address;}
	public  String Text() {return this._text;}
	public  int SelectionStart() {return this._selectionStart;}
	public  int SelectionLength() {return this._selectionLength;}
	public  int LastProcessedRequestId() {return this._lastProcessedRequestId;}
}
