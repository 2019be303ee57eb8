/*
 * Plays a short two-note chime generated in code: tones() builds 16-bit signed mono little-endian
 * PCM at 44100 Hz, 880 Hz for 90 ms then 1318.5 Hz for 140 ms, and run() writes it to a sound line
 * on a daemon thread while the playing flag stops further chimes.
 */
package dev.zalvozo;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/** Two-tone chime, synthesized at runtime. */
final class PingSound {
	private static volatile boolean playing;

	private PingSound() {
	}

	/** At most one chime at a time; bursts arriving mid-chime are dropped. */
	static void play() {
		if (playing) return;
		playing = true;
		Thread t = new Thread(PingSound::run, "zalvozo-ping");
		t.setDaemon(true);
		t.start();
	}

	private static void run() {
		try {
			float rate = 44100f;
			AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
			byte[] pcm = tones(rate, new double[] {880, 1318.5}, new int[] {90, 140});
			SourceDataLine line = AudioSystem.getSourceDataLine(format);
			// The buffer holds the whole chime; drain() below waits for it to finish before close.
			line.open(format, pcm.length);
			line.start();
			line.write(pcm, 0, pcm.length);
			line.drain();
			line.close();
		} catch (Throwable ignored) {
			// Audio failures are ignored.
		} finally {
			// Cleared even after an audio failure so later chimes still play.
			playing = false;
		}
	}

	/** Sine tones with a short fade-in and fade-out. */
	static byte[] tones(float rate, double[] freqs, int[] msPer) {
		int total = 0;
		// 90 ms at 44100 Hz is 3969 frames and 140 ms is 6174, so 10143 frames and 20286 bytes.
		for (int ms : msPer) total += (int) (rate * ms / 1000f);
		byte[] pcm = new byte[total * 2];
		int n = 0;
		for (int f = 0; f < freqs.length; f++) {
			int frames = (int) (rate * msPer[f] / 1000f);
			for (int i = 0; i < frames; i++) {
				// Ramps up over the first 200 frames and down over the last 600; the peak stays at
				// 0.28 of full scale.
				double env = Math.min(1.0, Math.min(i / 200.0, (frames - i) / 600.0));
				short s = (short) (Math.sin(2 * Math.PI * freqs[f] * i / rate) * env * 0.28 * Short.MAX_VALUE);
				// Low byte first, matching the little-endian format.
				pcm[n++] = (byte) (s & 0xff);
				pcm[n++] = (byte) ((s >> 8) & 0xff);
			}
		}
		return pcm;
	}
}
