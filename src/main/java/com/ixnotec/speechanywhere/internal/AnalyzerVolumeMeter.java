/*
 * Holds one volume-meter reading: a quality verdict (Info), the volume in dBFS and as a raw value,
 * each with a percentage, a signal-to-noise percentage, a time in milliseconds and whether speech
 * was active. GetType reports ResultType.VolumeMeter so consumers can tell it apart from audio
 * frames and events.
 */
package com.ixnotec.speechanywhere.internal;

public class AnalyzerVolumeMeter extends AnalyzerResult {   
    private Info info;     
    private double volumedBFS;
    private double volumedBFSPct;
    private double volume;
    private double volumePct;
    private double snrVolumePct;    
    private double timeMs;
    private boolean isSpeechState;
    
    public AnalyzerVolumeMeter(int info_int, double volumedBFS, double volumedBFSPct, double volume, double volumePct, double snrVolumePct, double timeMs,boolean isSpeechState) {   
        // Codes 0 to 3 map to OK, TooNoisy, TooSoft and TooLoud in that order; any other code
        // leaves info null, and toString then prints "null".
        switch(info_int) {
        case 0: info = Info.OK; break;
        case 1: info = Info.TooNoisy; break;
        case 2: info = Info.TooSoft; break;
        case 3: info = Info.TooLoud; break;
        }
        // Every number is stored exactly as passed, with no scaling or range check, so each getter
        // returns the constructor's argument unchanged.
        this.volumedBFS = volumedBFS;
        this.volumedBFSPct = volumedBFSPct;
        this.volume = volume;
        this.volumePct = volumePct;
        this.snrVolumePct = snrVolumePct;
        this.timeMs = timeMs;
        this.isSpeechState = isSpeechState;
    }   
    public String toString() {
    	return "volume: @" + this.timeMs + "ms (isSpeechState=" + this.isSpeechState + "): " + this.info;
    }
    @Override   
    public ResultType GetType() {   
        return ResultType.VolumeMeter;   
    }   

    public Info GetInfo() {
        return info;
    }

    public double GetVolumedBFS() {
        return volumedBFS;
    }

    public double GetVolumedBFSPct() {
        return volumedBFSPct;
    }

    public double GetVolume() {
        return volume;
    }

    public double GetVolumePct() {
        return volumePct;
    }

    public double GetSnrVolumePct() {
        return snrVolumePct;
    }

    public double GetTimeMs() {
        return timeMs;
    }
    
    public boolean isSpeechState() {
    	return this.isSpeechState;
    }
    
}
