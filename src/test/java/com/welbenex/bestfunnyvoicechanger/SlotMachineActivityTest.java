/*
 * Tests SlotMachineActivity in Robolectric with both audio ends replaced. A ShadowAudioRecord
 * source feeds chosen samples as the microphone, and a data listener captures every AudioTrack
 * write in played, together with the sample rate of its format. Recordings are read from and
 * written to activity.file as big-endian shorts, while played bytes are decoded as little-endian.
 * Timed work, such as the ten-second record limit and wheel turning, runs by idling the main
 * looper. Work on other threads is awaited by polling with short sleeps.
 */
package com.welbenex.bestfunnyvoicechanger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SlotMachineActivityTest.ShortWritingAudioTrack.class)
public class SlotMachineActivityTest {

	/** Hands AudioTrack.write(short[], ...) on to ShadowAudioTrack's data listeners, as little-endian bytes */
	@Implements(AudioTrack.class)
	public static class ShortWritingAudioTrack extends ShadowAudioTrack {
		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Two bytes per sample, low byte first: -200 (0xFF38) becomes 0x38, 0xFF. The shift
			// keeps the sign and the cast keeps the low eight bits.
			byte[] bytes = new byte[size * 2];
			for (int i = 0; i < size; i++) {
				bytes[2 * i] = (byte) data[offset + i];
				bytes[2 * i + 1] = (byte) (data[offset + i] >> 8);
			}
			// The byte count written is halved back into samples, the unit the short form returns.
			return native_write_byte(bytes, 0, bytes.length, format, blocking) / 2;
		}
	}

	private SlotMachineActivity activity;
	/**
	 * Bytes of every write since the last reset, across all tracks.
	 */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	/**
	 * Rate of the latest write only.
	 */
	private int playedRate;
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
		played.write(data, 0, data.length);
		playedRate = format.getSampleRate();
	};

	@Before
	public void start() {
		activity = Robolectric.buildActivity(SlotMachineActivity.class).setup().get();
		// Added after setup, so only writes caused by the test itself are caught.
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	@After
	public void clear() {
		// Removes the microphone source record() installed; the listener is registered statically,
		// so it must come off or it would also collect the next test's audio.
		ShadowAudioRecord.clearSource();
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	@Test
	public void startShowsTheScreenWithARandomVoice() {
		WheelView wheel = activity.findViewById(R.id.slot_1);
		assertEquals(activity.voices[wheel.getCurrentItem()], activity.wheelNewValue);
		// ten voices, cyclic: ten rows on is the same row
		int current = wheel.getCurrentItem();
		wheel.setCurrentItem(current + 10);
		assertEquals(current, wheel.getCurrentItem());
		assertFalse(activity.findViewById(R.id.stoprec).isEnabled());
		assertTrue(activity.findViewById(R.id.startrec).isEnabled());
		Spinner spinner = activity.findViewById(R.id.mixEffects);
		assertEquals(4, spinner.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(new String[] { "None", "Echo", "Reverb", "Rewind" }[i], spinner.getAdapter().getItem(i));
		}
	}

	@Test
	public void recordWritesTheMicrophoneForTenSeconds() throws Exception {
		short[] samples = samples(3000);
		record(samples);
		assertNotNull(activity.micBlink.getAnimation());
		assertFalse(activity.startRec.isEnabled());
		assertFalse(activity.playBack.isEnabled());
		assertTrue(activity.stopRec.isEnabled());

		// After nine seconds the recording still runs, and the tenth second ends it, so the limit
		// lies between them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertTrue(activity.stopRec.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Once the source is spent it reports 0 samples read, so the file holds exactly the given
		// samples.
		assertArrayEquals(samples, recordedFile(samples.length));
		assertButtonsBack();
	}

	@Test
	public void stopEndsTheRecordingAtOnce() throws Exception {
		short[] samples = samples(2000);
		record(samples);
		// No looper idling is needed: the buttons are checked straight after the click.
		activity.stopRec.performClick();
		assertButtonsBack();
		assertArrayEquals(samples, recordedFile(samples.length));
	}

	@Test
	public void anEffectDisablesTheOtherTwo() {
		activity.echoBT.performClick();
		assertTrue(activity.echoBT.isEnabled());
		assertFalse(activity.rewindBT.isEnabled());
		assertFalse(activity.reverbBT.isEnabled());
		assertEquals("Echo", activity.selectedEffect);
	}

	@Test
	public void playBackPlaysTheRecordingInTheVoiceOnTheWheel() throws Exception {
		play(); // before any recording: nothing
		assertEquals(0, played.size());

		short[] recording = samples(10000);
		writeRecording(recording);
		WheelView wheel = activity.findViewById(R.id.slot_1);
		// Turns to index 2, Ghost, from any start, backward if needed; one second covers the
		// turning.
		wheel.scroll(2 - wheel.getCurrentItem(), 500); // to Ghost
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Ghost", activity.wheelNewValue);
		activity.reverbBT.performClick();

		activity.playBack.performClick();
		// the click returns at once: playback runs on its own thread, with the controls off
		assertTrue(activity.playing);
		assertFalse(activity.playBack.isEnabled() || activity.startRec.isEnabled() || activity.echoBT.isEnabled());
		waitForPlayback();
		assertEquals(16000, playedRate);
		short[] expected = recording.clone();
		// Reverb expectation: each sample gains 0.4 of the one 7497 before it, in place, so a
		// sample already raised passes its share on again.
		for (int i = 0; i + 7497 < expected.length; i++) {
			expected[i + 7497] += (short) (expected[i] * 0.4f);
		}
		assertArrayEquals(expected, played());
		assertTrue(activity.playBack.isEnabled());
		assertTrue(activity.echoBT.isEnabled() && activity.rewindBT.isEnabled() && activity.reverbBT.isEnabled());
		// Playing resets the effect to None.
		assertEquals("None", activity.selectedEffect);
	}

	@Test
	public void backAsksBeforeLeaving() {
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.exit_title), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.exit), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void interpolateResamplesLinearly() {
		short[] buffer = { 0, 10, 20, 30 };
		// Equal rates return the same array, not a copy.
		assertSame(buffer, activity.interpolate(44100, 44100, buffer));
		// Doubling the rate puts a midpoint between neighbours; the last sample has none after it
		// and is repeated, so 4 samples give 8.
		assertArrayEquals(new short[] { 0, 5, 10, 15, 20, 25, 30, 30 }, activity.interpolate(22050, 44100, buffer));
	}

	@Test
	public void voicesChangeLengthOrRate() throws Exception {
		short[] recording = samples(4000);
		writeRecording(recording);
		// One upsampled array serves the three voices that pick every n-th sample of it.
		short[] high = activity.interpolate(44100, 824680, recording);
		String[] voices = { "Ghost", "Monster", "Female", "Duck", "Child", "Younger Brother", "Tom Cat", "Radio" };
		int[] rates = { 16000, 26000, 29500, 22050, 44100, 44100, 44100, 44100 };
		for (int v = 0; v < voices.length; v++) {
			short[] expected = new short[recording.length];
			for (int i = 0; i < expected.length; i++) {
				switch (voices[v]) {
				// Ghost and Monster keep the samples and differ only by playback rate.
				case "Ghost": case "Monster": expected[i] = recording[i]; break;
				// Female keeps every second sample, then pads with zeros to the original length.
				case "Female": expected[i] = i < expected.length / 2 ? recording[2 * i] : 0; break;
				case "Duck": expected[i] = i < expected.length / 2
						? (short) (recording[2 * i] * Math.cos(314.15926 - 0.16926 * i + Math.sin(314.15926 * i))) : 0; break;
				// Past the end of high the rest is zeros, so every voice keeps the recording's
				// length.
				case "Child": expected[i] = 27 * i < high.length ? high[27 * i] : 0; break;
				case "Younger Brother": expected[i] = 22 * i < high.length ? high[22 * i] : 0; break;
				case "Tom Cat": expected[i] = 30 * i < high.length ? high[30 * i] : 0; break;
				case "Radio": expected[i] = (short) (recording[i] * Math.cos(628.3179700000001 * i + Math.sin(628.31852 * i)));
				}
			}
			// The voice name also serves as the assertion message.
			assertPlays(voices[v], expected, rates[v], voices[v], "None");
		}
	}

	@Test
	public void effectsEchoRepeatAndRewindReverses() throws Exception {
		short[] recording = samples(40000);
		writeRecording(recording);
		short[] echo = recording.clone();
		// Echo is built like reverb, in place, with 0.5 and a longer delay.
		for (int i = 0; i + 15435 < echo.length; i++) {
			echo[i + 15435] += (short) (echo[i] * 0.5f);
		}
		assertPlays("Echo", echo, 44100, "Normal", "Echo");
		assertNull(ShadowToast.getTextOfLatestToast());

		short[] reversed = new short[recording.length];
		for (int i = 0; i < reversed.length; i++) {
			reversed[i] = recording[recording.length - 1 - i];
		}
		assertPlays("Rewind", reversed, 16000, "Ghost", "Rewind");

		// With no effect the Normal voice plays unchanged at 44100 Hz. Of its two toasts, the
		// latest is checked by text and the other only as shown at some time.
		assertPlays("Normal", recording, 44100, "Normal", "None");
		assertEquals("no effect is selected", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowToast.showedToast("NONE is selected"));
	}

	/**
	 * Sets the voice and effect fields directly, bypassing wheel and buttons, then checks one
	 * playback's rate and samples.
	 */
	private void assertPlays(String what, short[] expected, int rate, String voice, String effect) throws InterruptedException {
		played.reset();
		activity.wheelNewValue = voice;
		activity.selectedEffect = effect;
		play();
		assertEquals(what, rate, playedRate);
		assertArrayEquals(what, expected, played());
	}

	private void play() throws InterruptedException {
		activity.playBack.performClick();
		waitForPlayback();
	}

	/** Runs the main looper until the playback thread has handed the controls back */
	private void waitForPlayback() throws InterruptedException {
		// Each turn sleeps 10 ms and runs what the main looper has queued. After 500 turns, about
		// five seconds, it returns even if playing is still set, leaving the asserts to fail.
		for (int wait = 0; activity.playing && wait < 500; wait++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void assertButtonsBack() {
		assertTrue(activity.startRec.isEnabled());
		assertTrue(activity.playBack.isEnabled());
		assertFalse(activity.stopRec.isEnabled());
	}

	private static short[] samples(int count) {
		short[] samples = new short[count];
		for (int i = 0; i < count; i++) {
			// A wrapping sawtooth: i = 1129 gives 32773, which the cast turns into -32763, so
			// longer arrays cover the whole short range.
			samples[i] = (short) (i * 37 - 9000);
		}
		return samples;
	}

	/** Clicks Record with a microphone that gives these samples and then silence, and waits until they are read */
	private void record(short[] samples) throws InterruptedException {
		// An array so the anonymous source can update the count.
		int[] read = { 0 };
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Once all samples are given out, every further read returns 0.
				int count = Math.min(size, samples.length - read[0]);
				System.arraycopy(samples, read[0], data, offset, count);
				read[0] += count;
				return count;
			}
		});
		activity.startRec.performClick();
		// Waits up to five seconds for the reads alone; the looper is not idled, so timed work
		// stays pending.
		for (int wait = 0; read[0] < samples.length && wait < 500; wait++) {
			Thread.sleep(10);
		}
	}

	/** Reads WELBENEX.pcm once the record thread has closed it */
	private short[] recordedFile(int count) throws Exception {
		// Waits up to five seconds for two bytes per expected sample; readShort then reads them
		// big-endian.
		for (int wait = 0; activity.file.length() < count * 2 && wait < 500; wait++) {
			Thread.sleep(10);
		}
		short[] samples = new short[(int) (activity.file.length() / 2)];
		try (DataInputStream in = new DataInputStream(new FileInputStream(activity.file))) {
			for (int i = 0; i < samples.length; i++) {
				samples[i] = in.readShort();
			}
		}
		return samples;
	}

	private void writeRecording(short[] samples) throws IOException {
		// Big-endian shorts, the order recordedFile reads back.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(activity.file))) {
			for (short sample : samples) {
				out.writeShort(sample);
			}
		}
	}

	private short[] played() {
		byte[] bytes = played.toByteArray();
		short[] samples = new short[bytes.length / 2];
		for (int i = 0; i < samples.length; i++) {
			// The low byte is masked to stay unsigned and the high byte is shifted with its sign:
			// 0x38, 0xFF gives -200.
			samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
		}
		return samples;
	}
}
