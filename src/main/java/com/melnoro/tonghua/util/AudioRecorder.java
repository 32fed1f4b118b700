package com.melnoro.tonghua.util;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone as AMR to FileUtil.VOICE_PATH + name + ".amr".
 */
public class AudioRecorder {

	private final String path;
	private MediaRecorder recorder;

	public AudioRecorder(String name, Context context) {
		path = FileUtil.VOICE_PATH + name + ".amr";
	}

	public void start() throws IOException {
		File dir = new File(path).getParentFile();
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(path);
		recorder.prepare();
		recorder.start();
	}

	public void stop() throws IOException {
		if (recorder == null) {
			return;
		}
		MediaRecorder r = recorder;
		recorder = null;
		try {
			r.stop();
		} catch (RuntimeException e) {
			// stop() right after start() fails when no audio was taken yet
			throw new IOException(e);
		} finally {
			r.release();
		}
	}

	/**
	 * The highest amplitude since the last call, 0 when not recording.
	 */
	public double getAmplitude() {
		MediaRecorder r = recorder;
		if (r == null) {
			return 0;
		}
		return r.getMaxAmplitude();
	}
}
