package de.jalvivan.q.android.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone (mono, 16 bit PCM) on a worker thread and encodes it with
 * {@link SimpleLame} into an MP3 file.
 */
public class RecMicToMp3 {

	static {
		System.loadLibrary("mp3lame");
	}

	private static final String LOG_TAG = "RecMicToMp3";

	private final String filePath;
	private final int sampleRate;
	private volatile boolean recording = false;
	private volatile double currentMicLevel = 0;
	private static volatile Thread worker;

	public RecMicToMp3(String filePath, int sampleRate) {
		this.filePath = filePath;
		this.sampleRate = sampleRate;
	}

	public void start() {
		if (recording) {
			return;
		}
		// set here, not on the worker, so a stop() right after start() is not lost
		recording = true;
		// the new worker waits for the previous one, which shares the global encoder and the file
		Thread previous = worker;
		Thread next = new Thread(() -> {
			if (previous != null) {
				try {
					previous.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					if (worker == Thread.currentThread()) {
						recording = false;
					}
					return;
				}
			}
			record();
		});
		worker = next;
		next.start();
	}

	public void stop() {
		recording = false;
	}

	public boolean isRecording() {
		return recording;
	}

	/**
	 * Peak amplitude of the last buffer divided by 27, the scale of MediaRecorder's
	 * maxAmplitude in AudioMediaRecorder.
	 */
	public double getCurrentMicLevel() {
		return currentMicLevel;
	}

	private void record() {
		int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (minBufferSize < 0) {
			Log.e(LOG_TAG, "Unsupported recording parameters");
			if (worker == Thread.currentThread()) {
				recording = false;
			}
			return;
		}
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
		// half a second of PCM per read; the mp3 buffer follows LAME's rule 1.25 * samples + 7200
		short[] buffer = new short[sampleRate / 2];
		byte[] mp3buffer = new byte[(int) (7200 + buffer.length * 2 * 1.25)];

		SimpleLame.init(sampleRate, 1, sampleRate, 32);
		try (FileOutputStream output = new FileOutputStream(filePath)) {
			audioRecord.startRecording();
			while (recording && worker == Thread.currentThread()) {
				int readSize = audioRecord.read(buffer, 0, buffer.length);
				if (readSize < 0) {
					Log.e(LOG_TAG, "Could not read audio data: " + readSize);
					break;
				}
				int peak = 0;
				for (int i = 0; i < readSize; i++) {
					peak = Math.max(peak, Math.abs(buffer[i]));
				}
				currentMicLevel = peak / 27.0;
				if (readSize > 0) {
					int encResult = SimpleLame.encode(buffer, buffer, readSize, mp3buffer);
					if (encResult < 0) {
						Log.e(LOG_TAG, "LAME encoding failed: " + encResult);
						break;
					}
					output.write(mp3buffer, 0, encResult);
				}
			}
			int flushResult = SimpleLame.flush(mp3buffer);
			if (flushResult > 0) {
				output.write(mp3buffer, 0, flushResult);
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Could not write " + filePath, e);
		} finally {
			if (worker == Thread.currentThread()) {
				recording = false;
				currentMicLevel = 0;
			}
			audioRecord.stop();
			audioRecord.release();
			SimpleLame.close();
		}
	}
}
