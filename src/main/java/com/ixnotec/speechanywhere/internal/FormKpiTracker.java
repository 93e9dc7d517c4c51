/*
 * Tracks form-level usage figures: navigation count, client-side latency from an utterance ending
 * to its being processed, total recording time, and how recordings were started and stopped. The
 * handlers are called as events happen. handleUtteranceEnd queues a request id with a timestamp,
 * handleUtteranceProcessed matches that entry to measure latency, and the abort methods drop
 * queued entries without measuring them. getXML turns the accumulated counters into a KPI payload
 * through Serializer. writeToParcel and the Parcel constructor use one fixed field order so the
 * state survives being parcelled.
 */
package com.ixnotec.speechanywhere.internal;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;

public class FormKpiTracker implements Parcelable
{
	private int clientNavCnt;
	private long clientLatencyMin;
	private long clientLatencyMax;
	private long clientLatencySum;
	private long clientLatencyNum;
	private long recordingTime;
	/**
	 * Pairs of request id and the millisecond timestamp taken at utterance end; an entry waits
	 * here until a processed or abort call for its id.
	 */
	private ArrayList<Pair<Integer, Long>> outstandingUtterances;
	private long recordingStartedTime;
	private int startrec_total;
	private int startrec_gesture;
	private int stoprec_total;
	private int stoprec_gesture;
	private int stoprec_idle;
	
	public FormKpiTracker()
	{
		clear();
	}
	
	public void clear()
	{
		Logger.i("KPI", "clear", this.getClass().getSimpleName(), "clear", 0);
		
		clientNavCnt = 0;
		// Min starts at Long.MAX_VALUE and max at Long.MIN_VALUE so that the first measured
		// latency replaces both; if nothing is measured, getXML reports these extremes as they
		// are.
		clientLatencyMin = Long.MAX_VALUE;
		clientLatencyMax = Long.MIN_VALUE;
		clientLatencySum = 0;
		clientLatencyNum = 0;
		recordingTime = 0;
		outstandingUtterances = new ArrayList<Pair<Integer, Long>>();
		startrec_total = 0;
		startrec_gesture = 0;
		stoprec_total = 0;
		stoprec_gesture = 0;
		stoprec_idle = 0;
	}
	
	public void handleNavigation()
	{
		Logger.i("KPI", "handleNavigation", this.getClass().getSimpleName(), "handleNavigation", 0);
		
		clientNavCnt++;
	}

	public void handleUtteranceEnd(int requestId)
	{
		Logger.i("KPI", "handleUtteranceEnd", this.getClass().getSimpleName(), "handleUtteranceEnd", 0);
		
		long t = System.currentTimeMillis();
		// Duplicate request ids are not merged; each call adds its own entry.
		outstandingUtterances.add(new Pair<Integer, Long>(requestId, t));
	}
	
	public void handleUtteranceProcessed(int requestId)
	{
		Logger.i("KPI", "handleUtteranceProcessed", this.getClass().getSimpleName(), "handleUtteranceProcessed", 0);
		
		// Every entry with a matching id is measured and removed, so a duplicated id yields one
		// latency sample per queued entry, and an unknown id changes nothing.
		Iterator<Pair<Integer, Long>> it = outstandingUtterances.iterator();
		while(it.hasNext())
		{
			Pair<Integer, Long> p = it.next();
			// p.first is an Integer compared with an int, so it is unboxed and compared by value.
			if (p.first == requestId)
			{
				long t = System.currentTimeMillis();
				// Example: an utterance that ended at 1000 ms and is processed at 1250 ms adds 250
				// to the sum, raises the sample count by one, and may move min or max.
				Long ms = t - p.second;
				clientLatencySum += ms;
				clientLatencyNum++;
				if (ms > clientLatencyMax) clientLatencyMax = ms;
				if (ms < clientLatencyMin) clientLatencyMin = ms;
				// Removing through the iterator keeps the loop from throwing
				// ConcurrentModificationException.
				it.remove();
			}
		}
	}
	
	public void handleUtteranceAbort(int requestId)
	{
		Logger.i("KPI", "handleUtteranceAbort", this.getClass().getSimpleName(), "handleUtteranceAbort", 0);
		
		Iterator<Pair<Integer, Long>> it = outstandingUtterances.iterator();
		while(it.hasNext())
		{
			Pair<Integer, Long> p = it.next();
			if (p.first == requestId)
			{
				it.remove();
			}
		}
	}

	public void abortAll()
	{
		Logger.i("KPI", "abortAll", this.getClass().getSimpleName(), "abortAll", 0);
		
		outstandingUtterances.clear();
	}
	
	public void handleRecordingStarted()
	{
		Logger.i("KPI", "handleRecordingStarted", this.getClass().getSimpleName(), "handleRecordingStarted", 0);
		
		recordingStartedTime = System.currentTimeMillis();
		startrec_total++;
	}
	
	public void handleRecordingStopped()
	{
		Logger.i("KPI", "handleRecordingStopped", this.getClass().getSimpleName(), "handleRecordingStopped", 0);
		
		Long t = System.currentTimeMillis();
		// Adds the time elapsed since the last handleRecordingStarted, so that call must come
		// first; started at 5000 ms and stopped at 8200 ms adds 3200.
		recordingTime += t - recordingStartedTime;
		stoprec_total++;
	}
	
	public void startRecordingViaGesture()
	{
		Logger.i("KPI", "startRecordingViaGesture", this.getClass().getSimpleName(), "startRecordingViaGesture", 0);
		
		startrec_gesture++;
	}
	
	public void stopRecordingViaGesture()
	{
		Logger.i("KPI", "stopRecordingViaGesture", this.getClass().getSimpleName(), "stopRecordingViaGesture", 0);
		
		stoprec_gesture++;
	}
 
	public void stopRecordingOnIdle()
	{
		Logger.i("KPI", "stopRecordingOnIdle", this.getClass().getSimpleName(), "stopRecordingOnIdle", 0);
		
		stoprec_idle++;
	}
	
	public String getXML()
	{
		ArrayList<Pair<String, String>> data = new ArrayList<Pair<String, String>>();
		data.add(new Pair<String, String>("clientLatencyMin", String.valueOf(clientLatencyMin)));
		data.add(new Pair<String, String>("clientLatencyMax", String.valueOf(clientLatencyMax)));
		// Integer average; the divisor becomes 1 when nothing was measured, which avoids division
		// by zero. Example: a sum of 750 over 3 samples gives 250.
		data.add(new Pair<String, String>("clientLatencyAvg", String.valueOf(clientLatencySum / (clientLatencyNum == 0 ? 1 : clientLatencyNum))));
		data.add(new Pair<String, String>("clientNavCnt", String.valueOf(clientNavCnt)));
		
		// GUI starts are derived, not counted: 5 total starts with 2 via gesture reports 3.
		data.add(new Pair<String, String>("clientStartRecCntGui", String.valueOf(startrec_total - startrec_gesture)));
		data.add(new Pair<String, String>("clientStartRecCntGesture", String.valueOf(startrec_gesture)));
		// Stops that came from neither gesture nor idle count as GUI: 6 total, 1 gesture and 2
		// idle reports 3.
		data.add(new Pair<String, String>("clientStopRecCntGui", String.valueOf(stoprec_total - (stoprec_gesture + stoprec_idle))));
		data.add(new Pair<String, String>("clientStopRecCntGesture", String.valueOf(stoprec_gesture)));
		data.add(new Pair<String, String>("clientStopRecCntIdle", String.valueOf(stoprec_idle)));
		data.add(new Pair<String, String>("recordingTime", String.valueOf(recordingTime)));
		
		return Serializer.generateStoreKpiDataXML("VuiForm", data);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The order here must match the Parcel constructor exactly; the latency count is written
		// before the sum, and the list goes out as its size followed by id/timestamp pairs.
		dest.writeInt(clientNavCnt);
		dest.writeLong(clientLatencyMin);
		dest.writeLong(clientLatencyMax);
		dest.writeLong(clientLatencyNum);
		dest.writeLong(clientLatencySum);
		dest.writeLong(recordingTime);
		dest.writeInt(outstandingUtterances.size());
		for(Pair<Integer, Long> p : outstandingUtterances)
		{
			dest.writeInt(p.first);
			dest.writeLong(p.second);
		}
		dest.writeLong(recordingStartedTime);
		dest.writeInt(startrec_total);
		dest.writeInt(startrec_gesture);
		dest.writeInt(stoprec_total);
		dest.writeInt(stoprec_gesture);
		dest.writeInt(stoprec_idle);
	}
	
	public static final Parcelable.Creator<FormKpiTracker> CREATOR = new Parcelable.Creator<FormKpiTracker>()
    {
        public FormKpiTracker createFromParcel(Parcel in) {
            return new FormKpiTracker(in);
        }
     
        public FormKpiTracker[] newArray(int size) {
            return new FormKpiTracker[size];
        }
    };
	
	/**
	 * Reads in the same order writeToParcel writes; the list size read first decides how many
	 * id/timestamp pairs follow.
	 */
	FormKpiTracker(Parcel in)
	{
		clientNavCnt = in.readInt();
		clientLatencyMin = in.readLong();
		clientLatencyMax = in.readLong();
		clientLatencyNum = in.readLong();
		clientLatencySum = in.readLong();
		recordingTime = in.readLong();
		int num = in.readInt();
		outstandingUtterances = new ArrayList<Pair<Integer, Long>>();
		for (int i = 0; i < num; i++)
			outstandingUtterances.add(new Pair<Integer, Long>(in.readInt(), in.readLong()));
		recordingStartedTime = in.readLong();
		startrec_total = in.readInt();
		startrec_gesture = in.readInt();
		stoprec_total = in.readInt();
		stoprec_gesture = in.readInt();
		stoprec_idle = in.readInt();
	}
}
