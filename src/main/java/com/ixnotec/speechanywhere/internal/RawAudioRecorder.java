/*
 * Captures mono 16-bit microphone audio on a background task, runs each read block through
 * NativeAudioAnalyzer, and queues only the speech portions as request bundles. initAudio must
 * succeed before the task is executed, because doInBackground uses the audioRecord it creates. The
 * task reads 3200-short blocks until stopRecording cancels it, then flushes the analyzer so that a
 * trailing segment is still queued. processAnalyzerResults turns the analyzer's events, frames and
 * volume readings into "feedAudioDataEx" bundles and into silence, idle and volume calls on the
 * session singleton. The inSpeech and idleTime fields carry speech state from one result batch to
 * the next.
 */
package com.ixnotec.speechanywhere.internal;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

public class RawAudioRecorder extends AsyncTask<Void, Integer, Void> {
	/**
	 * Duration of one analyzer audio frame; each frame outside speech adds this amount to
	 * idleTime.
	 */
	private final static int ONE_SPEEX_FRAME_IN_MSEC = 20;
	
    /**
     * Number of shorts copied from each speech frame, so a segment's buffer holds its run length
     * times 320 shorts.
     */
    private final static int ONE_SPEEX_FRAME_IN_SHORTS = 320;
    /**
     * Requested AudioRecord buffer size in bytes, used unless the platform minimum is larger; 6400
     * bytes hold 3200 16-bit samples.
     */
    private final static int DEFAULT_BUFFER_SIZE = 6400;
    /**
     * Shorts per read, which is ten frames of 320 shorts.
     */
    private final static int DEFAULT_READ_SIZE = 3200;
	 
    private AudioRecord audioRecord;
    /**
     * Destination of the speech bundles; this class only puts into it.
     */
    private LinkedBlockingQueue<Bundle> theQueue;
    
    /**
     * True between a SpeechStart and its SpeechEnd; it persists across calls so a segment can span
     * several reads.
     */
    private boolean inSpeech;
    /**
     * Milliseconds of frames outside speech since the last SpeechStart, counted only up to the
     * session's idle timeout.
     */
    private int idleTime;
    
    public RawAudioRecorder(LinkedBlockingQueue<Bundle> queue){
    	theQueue = queue;
    }
    
	@Override
	protected Void doInBackground(Void... params) {
		Logger.t("AudioRecorder", "doInBackground enter", this.getClass().getSimpleName(), "doInBackground", 31);
		// One buffer is reused for every read, and the whole array is handed to the analyzer.
		short[] data = new short[DEFAULT_READ_SIZE]; // Audio data for our speex alg
		Time thisTime = new Time(), lastTime = new Time();
		lastTime.setToNow();
		int shorts_read = 0;
		
		// Each run starts outside speech with no idle time counted.
		inSpeech = false;
		idleTime = 0;
		try {
			audioRecord.startRecording();
			Logger.t("AudioRecorder", "Entering infinite loop", this.getClass().getSimpleName(), "doInBackground", 41);
	        while (!isCancelled()) {
				thisTime.setToNow(); 
				
		        shorts_read = audioRecord.read(data, 0, data.length); //this is blocking-until all the bytes are available.
		        lastTime.setToNow();
		        
		        // Error codes leave the loop through the catch block, which releases the recorder
		        // and reports the error to the session.
		        if (shorts_read==AudioRecord.ERROR_INVALID_OPERATION || shorts_read==AudioRecord.ERROR_BAD_VALUE)
		        	throw new Exception("AudioRecord.read returned " + shorts_read);
		        
		        if (shorts_read!=0) {
		        	NativeAudioAnalyzer.Process( data );
		        	ArrayList<AnalyzerResult> results = NativeAudioAnalyzer.GetResults();
		            processAnalyzerResults(results);

				} else
					Logger.w("AudioRecorder", "AudioRecord.read returned 0", this.getClass().getSimpleName(), "doInBackground", 68);
			}
	        Logger.t("AudioRecorder", "Exited infinite loop", this.getClass().getSimpleName(), "doInBackground", 64);
			
			// Runs only after cancellation. Flush makes the analyzer emit results for audio it
			// still holds, so that an open segment is queued before the task ends.
			audioRecord.stop();
			audioRecord.release();
			NativeAudioAnalyzer.Flush();
			ArrayList<AnalyzerResult> results = NativeAudioAnalyzer.GetResults();
			processAnalyzerResults(results);
			
		} catch (Exception e) {
			Logger.e("AudioRecorder", String.valueOf(e), this.getClass().getSimpleName(), "doInBackground", 68);
			for(StackTraceElement ste:e.getStackTrace()){
				Logger.e("AudioRecorder",String.valueOf(ste),this.getClass().getSimpleName(), "doInBackground", 68) ;
			}
			if (audioRecord != null)
				audioRecord.release();
			SessionImplementation.getSessionImplementationInstance().recordingStoppedOnError();
		} 
		Logger.t("AudioRecorder", "doInBackground exit", this.getClass().getSimpleName(), "doInBackground", 70);
		Logger.w("AudioRecorder","LOOPEXIT - AUDIO",this.getClass().getSimpleName(), "doInBackground", 70);
		return null;
	}
	
	public void stopRecording() {
		// The thread is not interrupted: the queue is unbounded, so a put never waits, and an
		// interrupt would make the puts of the last read and the final flush throw.
		cancel(false);
	}
	
	public boolean isRecording() {
		return audioRecord != null && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
	}
	
	public boolean isInitialized() {
		return audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
	}
	
	/**
	 * Returns true only when a microphone AudioRecord with mono 16-bit PCM reports
	 * STATE_INITIALIZED. A recorder that fails to initialise is released and cleared, and false is
	 * returned.
	 */
	public boolean initAudio(int sampleRate) 
	{
		Logger.t("AudioRecorder", "initAudio enter", this.getClass().getSimpleName(), "initAudio", 88);
		
		try {
			// The buffer is at least 6400 bytes; if the platform minimum is, say, 8192 bytes, then
			// 8192 is used.
			int size = Math.max(DEFAULT_BUFFER_SIZE, AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT));

			if (size == AudioRecord.ERROR_BAD_VALUE || size == AudioRecord.ERROR) {
				Logger.w("AudioRecorder", "getMinBufferSize() returned " + size, this.getClass().getSimpleName(), "initAudio", 92);
				Logger.t("AudioRecorder", "initAudio exit 1", this.getClass().getSimpleName(), "initAudio", 93);
				return false;
			}

			audioRecord = new AudioRecord(AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT, size);

			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				Logger.i("AudioRecorder", "Audio recorder initialised at " + audioRecord.getSampleRate(), this.getClass().getSimpleName(), "initAudio", 100);
				Logger.t("AudioRecorder", "initAudio exit 2", this.getClass().getSimpleName(), "initAudio", 101);
				return true;
			}
			Logger.w("AudioRecorder", "audioRecord.getState()=" + audioRecord.getState(), this.getClass().getSimpleName(), "initAudio", 104);
			audioRecord.release();
			audioRecord = null;
		} catch (IllegalArgumentException e) {
			Logger.w("AudioRecorder", e.toString(), this.getClass().getSimpleName(), "initAudio", 109);
			Logger.t("AudioRecorder", "initAudio exit 3", this.getClass().getSimpleName(), "initAudio", 110);
			return false;
		}
		Logger.t("AudioRecorder", "initAudio exit 4", this.getClass().getSimpleName(), "initAudio", 114);
		return false;
	}

	/**
	 * Post processing pass to remove non-speech from results
	 *
	 * @param results
	 */
	private void processAnalyzerResults(ArrayList<AnalyzerResult> results){
		// The first pass replays the batch with a local copy of inSpeech to count the frames in
		// each speech run, so that each segment's buffer can be allocated at its exact size before
		// the copying starts.
		LinkedList<Integer> speechRunLengths = new LinkedList<Integer>();
        int current = 0;
        boolean localInSpeech = inSpeech;
        // Work out all the speech segments if more than one
        for (AnalyzerResult res : results) {
            switch (res.GetType()) {
            case Event: // Start and end markers for the speech
                if (!localInSpeech && ((AnalyzerEvent) res).GetTag() == EventTag.SpeechStart) {
                    localInSpeech = true;
                    current = 0;

                } else if (localInSpeech && ((AnalyzerEvent) res).GetTag() == EventTag.SpeechEnd) {
                    localInSpeech = false;
                    speechRunLengths.add(current);
                }

                break;
            case AudioFrame:
                if (localInSpeech) {
                	current++;
                }
                break;
            case VolumeMeter:
                break;
            }
        }
        // A segment still open at the end of the batch is counted too; its frames are sent at the
        // end of this call.
        if(localInSpeech){
        	speechRunLengths.add(current);
        }

        // data stays empty outside speech, so the final send is skipped; after each SpeechEnd it
        // is set to null for the same reason.
        short[] data = new short[0];
        int dataPointer = 0;
        
        // A segment carried over from an earlier batch takes the first run length, which is
        // counted from the start of this batch because both passes begin with the same inSpeech.
        if(inSpeech){
        	data = new short[(speechRunLengths.remove())*ONE_SPEEX_FRAME_IN_SHORTS];
        }

        // The second pass copies frames and emits bundles. For example, with inSpeech false and
        // the results SpeechStart, three frames, SpeechEnd, one frame, SpeechStart, two frames,
        // the run lengths are 3 and 2. A 960-short bundle is queued at SpeechEnd, the lone frame
        // adds 20 ms of idle time, and a 640-short bundle is queued after the loop.
        for (AnalyzerResult res : results) {
            switch (res.GetType()) {
            case Event: // Start and end markers for the speech
                if (!inSpeech && ((AnalyzerEvent) res).GetTag() == EventTag.SpeechStart) {
                	Logger.i("Performance", "[[UTTERANCE]]\tFeeding");
                    inSpeech = true;
                    idleTime = 0;

                    data = new short[(speechRunLengths.remove())*ONE_SPEEX_FRAME_IN_SHORTS];
                    dataPointer = 0;

                } else if (inSpeech && ((AnalyzerEvent) res).GetTag() == EventTag.SpeechEnd) {
                    // Nothing is queued for an empty segment, or when the session returns -1 as
                    // the request id.
                    if (data.length > 0) {
                		int requestId=SessionImplementation.getSessionImplementationInstance().getNextRequestIdForAudio();
                		if (requestId!=-1) {
                            Bundle audioDataBundle = new Bundle();
                            audioDataBundle.putString("request", "feedAudioDataEx");
                            audioDataBundle.putInt("requestId", requestId);
                            audioDataBundle.putShortArray("data", data);
                            
                            try {
            		            theQueue.put(audioDataBundle);
            		        } catch (InterruptedException e) {
            		        	Logger.w("AudioRecorder", e.toString() + " -- ignoring", this.getClass().getSimpleName(), "doInBackground", 68);
            		        }
                		}
                    }
                    data = null;
                    // Ending a segment also reports silence and a zero volume to the session.
                    SessionImplementation.getSessionImplementationInstance().silence();
                    SessionImplementation.getSessionImplementationInstance().volume(0, AudioQuality.BelowVA);
                    inSpeech = false;
                }
                break;
            case AudioFrame:
                if (inSpeech) {
                	short[] frame = ((AnalyzerAudioFrame) res).GetData();
                    for (int i = 0; i < ONE_SPEEX_FRAME_IN_SHORTS; i++) {
                        data[dataPointer + i] = frame[i];
                    }
                    dataPointer += ONE_SPEEX_FRAME_IN_SHORTS;
                }
                else
                {
                	// Idle time stops growing once it reaches the timeout, so idle() fires once
                	// per silent stretch; the next SpeechStart resets the count.
                	if(idleTime < SessionImplementation.getSessionImplementationInstance().idle_timeout_in_msec)
                	{
                		idleTime += ONE_SPEEX_FRAME_IN_MSEC;
                		if(idleTime >= SessionImplementation.getSessionImplementationInstance().idle_timeout_in_msec)
                		{	//Idle time out
                			SessionImplementation.getSessionImplementationInstance().idle();	
                		}
                	}
                }
                break;
            case VolumeMeter:
                AudioQuality quality = AudioQuality.OK;
                // Volume is reported only for meter readings taken in speech state, with the info
                // value mapped to the matching AudioQuality.
                if (((AnalyzerVolumeMeter) res).isSpeechState()) {
                    switch (((AnalyzerVolumeMeter) res).GetInfo()) {
                    case OK:
                        quality = AudioQuality.OK;
                        break;
                    case TooLoud:
                        quality = AudioQuality.tooLoud;
                        break;
                    case TooNoisy:
                        quality = AudioQuality.tooNoisy;
                        break;
                    case TooSoft:
                        quality = AudioQuality.tooSoft;
                        break;
                    }
                    // For example, 73.0 gives level 7, while 120.0 gives 12 and is clamped to 10.
                    int level = (int)(((AnalyzerVolumeMeter) res).GetSnrVolumePct() / 10.0); // SR volume is 0..10
                    if (level > 10)
                        level = 10;
                    if (level < 0)
                        level = 0;
                    SessionImplementation.getSessionImplementationInstance().volume(level, quality);
                }
                break;
            }
        }
        // Queues the frames of a segment still open at the end of the batch. The next batch
        // continues that segment as a new request with a fresh buffer.
        if(data!=null && data.length>0){
    		int requestId=SessionImplementation.getSessionImplementationInstance().getNextRequestIdForAudio();
    		if (requestId==-1)
    			return;
            Bundle audioDataBundle = new Bundle();
            audioDataBundle.putString("request", "feedAudioDataEx");
            audioDataBundle.putInt("requestId", requestId);
            audioDataBundle.putShortArray("data", data);
            
            try {
	            theQueue.put(audioDataBundle);
	        } catch (InterruptedException e) {
	        	Logger.w("AudioRecorder", e.toString() + " -- ignoring", this.getClass().getSimpleName(), "doInBackground", 68);
	        }
        }
	}
}
