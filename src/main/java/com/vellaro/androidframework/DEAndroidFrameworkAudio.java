package com.vellaro.androidframework;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.Arrays;

public class DEAndroidFrameworkAudio {
	private AudioTrack 	mAudioTrack;
	private volatile boolean 	mRunning = false; 
	private volatile Thread 	mThread = null;
	byte 				mAudioData[] = null;

	public DEAndroidFrameworkAudio() {
		deAndroidAudioInit(this);
	}

	// called from native
	public void initAudio(final int audioBuffSize, final int sample_rate, int bpp, int channels) {
	
		// The buffer size is in bytes, and every pull and write moves exactly one full buffer.
		mAudioData = new byte[audioBuffSize];
		int mode = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		int format = AudioFormat.ENCODING_PCM_16BIT;

		// double the size of the min buffer
		int min_size = AudioTrack.getMinBufferSize(sample_rate, mode, format) * 2;

		if (channels == 1) {
			// shrink if mono
			min_size /= 2;
			mode = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		} // if

		if (bpp == 8) {
			format = AudioFormat.ENCODING_PCM_8BIT;
		} // if

		deAndroidAudioEnable(true);

		mAudioTrack = new AudioTrack(android.media.AudioManager.STREAM_MUSIC, sample_rate, mode, format, min_size,
				AudioTrack.MODE_STREAM);

		startPlayback();
	}

	public void startPlayback() {
		// The buffer is zeroed so that any stale data starts out as silence.
		Arrays.fill(mAudioData, (byte) 0);

		mRunning = true;
		mAudioTrack.play();

		final Thread previous = mThread;
		mThread = new Thread(new Runnable() {
 			@Override
			public void run() {
				// Waits for the thread of an earlier start, so only one thread writes at a time.
				try {
					if (previous != null) {
						previous.join();
					} // if
				} catch (InterruptedException e) {
					return;
				}
				// The loop runs until pause clears mRunning or a later start takes over. In
				// stream mode each write blocks, which paces the loop to playback speed.
				while (mRunning && mThread == Thread.currentThread()) {
					deAndroidAudioPullData(mAudioData, mAudioData.length);
					mAudioTrack.write(mAudioData, 0, mAudioData.length);
				} // while
			}
		});
		mThread.start();
	}

	public void pause() {
		mRunning = false;
		deAndroidAudioEnable(false);

        if  (mAudioTrack != null) {
            mAudioTrack.pause();
        }   // if
	}
	
	public void resume() {
        // Does nothing until initAudio has created the track.
        if  (mAudioTrack != null) {
            deAndroidAudioEnable(true);
            startPlayback();
        }   // if
	}

	// native audio calls
	public static native void deAndroidAudioInit(DEAndroidFrameworkAudio audio);

	public static native void deAndroidAudioEnable(boolean enable);

	public static native void deAndroidAudioPullData(byte[] buff, int nSize);
} // class
