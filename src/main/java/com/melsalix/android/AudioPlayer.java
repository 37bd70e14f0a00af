package com.melsalix.android;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays the recorder's G.711 u-law audio (8000 Hz mono) that the RTSP task hands over. Frames
 * are queued while audio is on and played on their own thread.
 */
public class AudioPlayer implements Runnable {
	private static final int RATE = 8000;
	private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>(50);
	private volatile boolean playing = false;
	private AudioTrack track;
	private Thread thread;

	public synchronized void playAudio() {
		if (playing) return;
		int size = Math.max(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), RATE);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		track.play();
		playing = true;
		thread = new Thread(this, "AudioPlayer");
		thread.start();
	}

	/** Stops playing; the channel choice stays with the caller. */
	public void pauseAudio() {
		stopAudio();
	}

	public synchronized void stopAudio() {
		playing = false;
		if (thread != null) thread.interrupt();
		thread = null;
		queue.clear();
	}

	public boolean getAudioPlaying() {
		return playing;
	}

	public void clearAudioQueue() {
		queue.clear();
	}

	/** Queues one u-law frame while playing; dropped when audio is off or the queue is full. */
	public void offer(byte[] ulaw) {
		if (playing) queue.offer(ulaw);
	}

	@Override
	public void run() {
		AudioTrack t = track;
		try {
			while (playing) {
				byte[] ulaw = queue.take();
				short[] pcm = new short[ulaw.length];
				for (int i = 0; i < ulaw.length; i++) pcm[i] = decode(ulaw[i]);
				t.write(pcm, 0, pcm.length);
			}
		} catch (InterruptedException e) {
			Log.d("AudioPlayer", "stopped");
		} finally {
			t.stop();
			t.release();
		}
	}

	/** 16-bit sample of one u-law code (G.711). */
	static short decode(byte code) {
		int u = ~code & 0xFF;
		int magnitude = (((u & 0x0F) << 3) + 0x84) << ((u >> 4) & 0x07);
		return (short) ((u & 0x80) != 0 ? 0x84 - magnitude : magnitude - 0x84);
	}
}
