/*
 * Wraps one block of 16-bit audio samples from the analyzer, tagged as ResultType.AudioFrame,
 * together with its frame index and whether it belongs to a speech segment.
 */
package com.ixnotec.speechanywhere.internal;

public class AnalyzerAudioFrame extends AnalyzerResult {   
    private short[] audioFrame;   
    private int frameIndex;
    private boolean isSpeechSegmentFrame;
    
    public AnalyzerAudioFrame(short[] audioFrame, int frameIndex, boolean isSpeechSegmentFrame) {   
        // The array is stored by reference, so GetData returns the very array the caller passed
        // in.
        this.audioFrame = audioFrame;
        this.frameIndex = frameIndex;
        this.isSpeechSegmentFrame = isSpeechSegmentFrame;
    }
    
    public String toString() {
        // Throws NullPointerException when the frame array is null.
        return "frame #" + this.frameIndex + " (isSpeechSegmentFrame=" + this.isSpeechSegmentFrame + "): length=" + this.audioFrame.length;
    }
    
    @Override   
    public ResultType GetType() {   
        return ResultType.AudioFrame;   
    }   

    public short[] GetData() {
        return audioFrame;
    } 
    
    public int GetFrameIndex() {
        return frameIndex;
    }

    /**
     * Returns the isSpeechSegmentFrame flag given to the constructor.
     */
    public boolean isSpeechFragmentFrame() {
        return isSpeechSegmentFrame;
    }

}
