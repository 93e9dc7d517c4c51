/*
 * Marks speech starting or ending at a time in milliseconds, reported as ResultType.Event.
 */
package com.ixnotec.speechanywhere.internal;

public class AnalyzerEvent extends AnalyzerResult {   
	private EventTag tag;   
	private double timeMs;   

	public AnalyzerEvent(int tag_int, double timeMs) {   
		// Code 0 maps to SpeechStart and 1 to SpeechEnd; any other code leaves tag null.
		if (tag_int == 0)   
			tag = EventTag.SpeechStart;  
		else if (tag_int == 1)   
			tag = EventTag.SpeechEnd;
		
		this.timeMs = timeMs;   
	}

	public String toString() {
		// Every tag other than SpeechStart, null included, prints as SILENCE.
		if (tag == EventTag.SpeechStart)
			return "SPEECH @" + this.timeMs + "ms";
		else
			return "SILENCE @" + this.timeMs + "ms";
	}
	
	@Override   
	public ResultType GetType() {   
		return ResultType.Event;   
	}   

	public EventTag GetTag() {
		return tag;
	} 
	public double GetTimeMs() {
		return timeMs;
	}


}
