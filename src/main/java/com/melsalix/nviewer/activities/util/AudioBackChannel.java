/*
 * Captures microphone audio as 8000 Hz mono 16-bit PCM and feeds it through UlawEncoderInputStream
 * on a background thread. startRecording creates the recorder and starts the read loop.
 * stopRecording clears the shared volatile flag, waits for the thread, then stops and releases the
 * recorder. startRecording must therefore come before stopRecording.
 */
package com.melsalix.nviewer.activities.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class AudioBackChannel {
	
	private final int mBuffersize = 1600;
	private final int mBytePerElement = 1;	//	1 byte
	private AudioRecord mRecorder = null;
	private Thread mRecordingThread = null;
	/**
	 * Volatile so the recording thread sees the false written by stopRecording and leaves its
	 * loop.
	 */
	private volatile boolean mIsRecording = false;

	public AudioBackChannel() {
		
	}
	
	public void startRecording() {
		// Lifts StrictMode checks for the calling thread on API levels above 9.
		if (Build.VERSION.SDK_INT>9) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
	
		int minBufSize = AudioRecord.getMinBufferSize(8000,	// sampling rate
                AudioFormat.CHANNEL_IN_MONO,		// 1 channel
                AudioFormat.ENCODING_PCM_16BIT);			// 16bit
		setRecorder(mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufSize));
		mRecorder.startRecording();
		mIsRecording = true;
		mRecordingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				writeAudioDataToFile();
			}
		}, "AudioRecorder Thread");
		mRecordingThread.start();
	}
	
	@SuppressWarnings("null")
	private void writeAudioDataToFile() {
		
		while (mIsRecording) {
			// 1600 bytes hold 800 16-bit samples, which is 100 ms of audio at 8000 samples per
			// second.
			byte data[] = new byte[mBuffersize];

			mRecorder.read(data, 0, mBuffersize);
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			UlawEncoderInputStream ulawStream = null;
			try {
				ulawStream = new UlawEncoderInputStream(bais, 800);
				
				// The encoder's output is read back into the same array, overwriting the raw PCM
				// just read.
				ulawStream.read(data);
				
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					ulawStream.close(); 
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Packs each short low byte first, so 0x1234 becomes 0x34, 0x12.
	 */
	private byte[] short2byte(short[] s) {
	    int size = s.length;
	    byte[] buf = new byte[size * 2];
	    for (int i=0; i < size; i++) {
	      buf[i * 2] = (byte) (s[i] & 0x00FF);
	      buf[(i * 2) + 1] = (byte) (s[i] >> 8);
	    }
	    return buf;
	}
	
	/**
	 * Does nothing if recording never started. The flag is cleared and the loop's last read waited
	 * for before stop(), so the thread never reads a stopped or released recorder.
	 */
	public void stopRecording() {
		
		if (null != getRecorder()) {
			mIsRecording = false;
			try {
				mRecordingThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			mRecorder.stop();
			mRecorder.release();

			mRecorder = null;
			mRecordingThread = null;
			// Resets the static audioFlag on UlawEncoderInputStream once capture has ended.
			UlawEncoderInputStream.audioFlag = false;
		}
	}

	/**
	 * Null before startRecording and again after stopRecording; stopRecording uses it as its
	 * guard.
	 */
	public AudioRecord getRecorder() {
		return mRecorder;
	}

	public void setRecorder(AudioRecord mRecorder) {
		this.mRecorder = mRecorder;
	}
}
