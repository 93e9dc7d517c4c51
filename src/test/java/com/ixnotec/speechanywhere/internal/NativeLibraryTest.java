/*
 * Feeds synthetic 16 kHz PCM into NativeAudioAnalyzer in fixed chunks and reads GetResults after
 * every Process call. The tests then check the order of speech events, frame numbering, the speech
 * flag on frames and meters, and volume levels. A separate test checks the Speex encoder's output
 * size. Each analyzer test starts with Init because the analyzer is reached only through static
 * calls and keeps its state between them: Flush followed by GetResults still returns earlier
 * audio.
 */
package com.ixnotec.speechanywhere.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Drives the native analyzer and Speex encoder through the Java classes the SDK calls. */
public class NativeLibraryTest {

    /**
     * Samples per second; the assertions treat 320 samples as one 20 ms analyzer frame.
     */
    private static final int RATE = 16000;
    /**
     * 3200 samples is 200 ms, so every full chunk holds ten 320-sample frames.
     */
    private static final int CHUNK = 3200;

    /** Silence, then a 440 Hz sine of the given amplitude, then silence (sample counts). */
    private static short[] signal(int lead, int tone, int tail, double amplitude) {
        short[] s = new short[lead + tone + tail];
        for (int i = 0; i < tone; i++) {
            // The sine starts at phase zero on the first tone sample, and a peak of 3000 stays far
            // inside the short range.
            s[lead + i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * 440 * i / RATE));
        }
        return s;
    }

    /** Feeds the samples in read-buffer chunks, as RawAudioRecorder does, and collects all results. */
    private static List<AnalyzerResult> feed(short[] samples) {
        List<AnalyzerResult> all = new ArrayList<>();
        for (int pos = 0; pos < samples.length; pos += CHUNK) {
            // The last chunk may be short and is not padded: the 16100 samples of the flush test
            // end with a 100-sample chunk.
            NativeAudioAnalyzer.Process(Arrays.copyOfRange(samples, pos, Math.min(pos + CHUNK, samples.length)));
            ArrayList<AnalyzerResult> batch = NativeAudioAnalyzer.GetResults();
            assertNotNull(batch);
            all.addAll(batch);
        }
        return all;
    }

    private static List<EventTag> events(List<AnalyzerResult> results) {
        List<EventTag> tags = new ArrayList<>();
        for (AnalyzerResult r : results) {
            if (r.GetType() == ResultType.Event) {
                tags.add(((AnalyzerEvent) r).GetTag());
            }
        }
        return tags;
    }

    @Test
    public void loudToneGivesOneSegmentAroundItsFrames() {
        NativeAudioAnalyzer.Init("", 16000.0, true);
        // The lead is 8000 samples (25 frames), the tone 16000 (50 frames) and the tail 16000, for
        // 40000 samples or 125 frames in all.
        int lead = RATE / 2, tone = RATE, tail = RATE;
        List<AnalyzerResult> results = feed(signal(lead, tone, tail, 3000));

        assertEquals(Arrays.asList(EventTag.SpeechStart, EventTag.SpeechEnd), events(results));
        boolean inSegment = false;
        int frames = 0, lastFrame = -1, loudMeters = 0;
        for (AnalyzerResult r : results) {
            switch (r.GetType()) {
            case Event:
                AnalyzerEvent e = (AnalyzerEvent) r;
                inSegment = e.GetTag() == EventTag.SpeechStart;
                if (inSegment) {
                    // The start must land at frame 25, which is 500 ms, within one 20 ms frame.
                    assertEquals(lead / 320 * 20.0, e.GetTimeMs(), 20.0);
                }
                break;
            case AudioFrame:
                AnalyzerAudioFrame f = (AnalyzerAudioFrame) r;
                assertEquals(frames, f.GetFrameIndex());
                assertEquals(320, f.GetData().length);
                // Frames between SpeechStart and SpeechEnd must carry the speech flag, and no
                // other frames may carry it.
                assertEquals(inSegment, f.isSpeechFragmentFrame());
                lastFrame = f.GetFrameIndex();
                // Frames 25 to 74 hold the tone.
                if (lastFrame >= lead / 320 && lastFrame < (lead + tone) / 320) {
                    assertTrue("tone frame " + lastFrame + " outside segment", inSegment);
                }
                frames++;
                break;
            case VolumeMeter:
                AnalyzerVolumeMeter m = (AnalyzerVolumeMeter) r;
                assertNotNull(m.GetInfo());
                assertEquals(inSegment, m.isSpeechState());
                // The SNR percentage is bucketed into a level from 0 to 10.
                int level = (int) (m.GetSnrVolumePct() / 10.0);
                assertTrue(level >= 0 && level <= 10);
                // Meters in the segment after the last tone frame are not counted, so loudMeters
                // must come out at exactly one per tone frame, which is 50.
                if (m.isSpeechState() && lastFrame < (lead + tone) / 320) {
                    assertTrue("meter level of tone frame " + lastFrame, level > 0);
                    loudMeters++;
                }
                break;
            }
        }
        // 40000 divides evenly by 320, so no partial frame is left over.
        assertEquals((lead + tone + tail) / 320, frames);
        assertEquals(tone / 320, loudMeters);
    }

    @Test
    public void flushClosesOpenSegment() {
        NativeAudioAnalyzer.Init("", 16000.0, true);
        // 8000 + 8100 samples give 50 full frames plus 100 leftover samples, and because the tone
        // runs to the end, no SpeechEnd can come before Flush.
        List<AnalyzerResult> results = feed(signal(RATE / 2, RATE / 2 + 100, 0, 3000));
        assertEquals(Arrays.asList(EventTag.SpeechStart), events(results));

        // After Flush, the 100 leftover samples come back as one full 320-sample frame, and the
        // closing SpeechEnd is the last result.
        NativeAudioAnalyzer.Flush();
        ArrayList<AnalyzerResult> tail = NativeAudioAnalyzer.GetResults();
        assertEquals(Arrays.asList(EventTag.SpeechEnd), events(tail));
        assertEquals(ResultType.AudioFrame, tail.get(0).GetType());
        assertEquals(320, ((AnalyzerAudioFrame) tail.get(0)).GetData().length);
        assertEquals(ResultType.Event, tail.get(tail.size() - 1).GetType());
        // GetResults drains the results, so a second call right after it returns nothing.
        assertTrue(NativeAudioAnalyzer.GetResults().isEmpty());
    }

    @Test
    public void quietToneOpensNoSegment() {
        NativeAudioAnalyzer.Init("", 16000.0, true);
        // An amplitude of 100 must stay below what opens a segment, so no events appear and no
        // frame is flagged.
        List<AnalyzerResult> results = feed(signal(RATE / 2, RATE, RATE, 100));
        assertTrue(events(results).isEmpty());
        for (AnalyzerResult r : results) {
            if (r.GetType() == ResultType.AudioFrame) {
                assertFalse(((AnalyzerAudioFrame) r).isSpeechFragmentFrame());
            }
        }
    }

    @Test
    public void speexEncodesWidebandFrames() {
        assertTrue(NativeSpeexEncoder.init(8));
        short[] pcm = signal(0, 640, 0, 3000);
        // 640 samples are two 320-sample frames, so 140 bytes is 70 bytes per frame.
        assertEquals(140, NativeSpeexEncoder.processData(pcm).length);
        // Empty input yields an empty array, not null.
        assertArrayEquals(new byte[0], NativeSpeexEncoder.processData(new short[0]));
    }
}
