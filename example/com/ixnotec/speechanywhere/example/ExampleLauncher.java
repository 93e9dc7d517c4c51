/*
 * Runs ExampleActivity end to end under Robolectric. It loads PCM samples from a WAV file and
 * installs them as the shadow microphone's source, then starts a SpeechServiceStub and launches
 * the activity with the stub's URL. The test focuses the Assessment field, starts recording on the
 * shared session, and pumps the main looper until an alert dialog appears or the audio's length
 * plus three seconds has passed. At the end it prints the dialog's title and message.
 * runMainLooper keeps shownLevel across calls, so a volume meter level is printed only when it
 * changes.
 */
package com.ixnotec.speechanywhere.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixnotec.speechanywhere.Session;
import com.ixnotec.speechanywhere.stubs.SpeechServiceStub;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Runs the example app on Robolectric, with the microphone fed from a 16 kHz mono 16-bit WAV file
 * (system property example.wav) and the session pointed at the speech service's stand-in. Run on
 * demand: mvn -B test -Dtest=ExampleLauncher -Dexample.wav=speech.wav
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void run() throws Exception {
		short[] samples = readWav(System.getProperty("example.wav"));
		// One counter is shared by every read, so each read carries on through the file where the
		// last one stopped; the lambda can change it because it is a holder object.
		AtomicInteger position = new AtomicInteger();
		// each read gets the next samples of the file, then silence
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					int at = position.getAndIncrement();
					buffer[offset + i] = at < samples.length ? samples[at] : 0;
				}
				// Every read reports the full size, so the recorder never sees a short read or an
				// error code.
				return size;
			}
		});

		try (SpeechServiceStub service = new SpeechServiceStub()) {
			Intent intent = new Intent().putExtra("serverURL", service.getURL());
			// setup() takes the activity through create, start and resume;
			// windowFocusChanged(true) then gives its window focus.
			ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup().windowFocusChanged(true);
			runMainLooper(500);
			controller.get().findViewById(2).requestFocus();
			System.out.println("Example: startRecording");
			Session.getSharedSession().startRecording();
			// samples.length / 16 is the audio's length in milliseconds at 16 samples per
			// millisecond (16 kHz); for example, 48000 samples give 3000 ms, so the wait lasts at
			// most 6000 ms.
			long end = System.currentTimeMillis() + samples.length / 16 + 3000;
			while (System.currentTimeMillis() < end && ShadowAlertDialog.getLatestAlertDialog() == null) {
				runMainLooper(20);
			}
			// A last half second lets the main thread run the tasks queued when the loop ended.
			runMainLooper(500);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null) {
				System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": "
						+ ((TextView) dialog.findViewById(android.R.id.message)).getText());
			}
		}
	}

	/**
	 * The last printed meter level, kept across calls; it starts at 0, so a meter that never
	 * lights prints nothing.
	 */
	private int shownLevel;

	/** Runs the app's main thread for a while, task by task, printing each new level that the volume meter shows. */
	private void runMainLooper(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// While the queue is idle, sleeping briefly gives other threads time to post tasks, so
			// the loop does not spin.
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(5);
				continue;
			}
			shadowOf(Looper.getMainLooper()).runOneTask();
			// The speech keyboard is taken to be the latest popup window the application showed.
			PopupWindow keyboard = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			if (keyboard != null && keyboard.isShowing()) {
				int level = 0;
				// The meter has 10 positions, each with a green, a yellow and a red segment id, so
				// level counts visible segments out of 30 and ranges from 0 to 30.
				for (int i = 0; i < 10; i++) {
					for (String colour : new String[] {"green", "yellow", "red"}) {
						View segment = keyboard.getContentView().findViewById(keyboard.getContentView().getResources().getIdentifier(
								"com_ixnotec_speechanywhere_volumemeter_" + i + "_" + colour, "id", "com.ixnotec.speechanywhere"));
						level += segment != null && segment.getVisibility() == View.VISIBLE ? 1 : 0;
					}
				}
				if (level != shownLevel) {
					System.out.println("Volume meter: level " + level);
					shownLevel = level;
				}
			}
		}
	}

	/** The samples of a PCM WAV file; its header is skipped up to the data chunk. */
	private static short[] readWav(String path) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
			// Skips the 12-byte RIFF header (tag, size, WAVE tag); after it come chunks, each with
			// a 4-byte id and a size.
			in.skipBytes(12);
			while (true) {
				String chunk = new String(in.readNBytes(4), "US-ASCII");
				// WAV sizes and samples are little-endian and DataInputStream reads big-endian, so
				// the bytes are reversed here and for each sample below.
				int size = Integer.reverseBytes(in.readInt());
				if (chunk.equals("data")) {
					// Each 16-bit sample takes 2 bytes, so a 32000-byte data chunk gives 16000
					// samples, which is one second at 16 kHz.
					short[] samples = new short[size / 2];
					for (int i = 0; i < samples.length; i++) {
						samples[i] = Short.reverseBytes(in.readShort());
					}
					return samples;
				}
				// Any other chunk, such as fmt, is skipped whole. If no data chunk is found,
				// readNBytes runs out of input and readInt throws EOFException.
				in.skipBytes(size);
			}
		}
	}
}
