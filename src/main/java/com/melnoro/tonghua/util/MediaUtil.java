package com.melnoro.tonghua.util;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Plays one voice clip (a URL or a local file) at a time per instance. The screens keep one
 * instance per clip URL in TApi's maps.
 */
public class MediaUtil {

	private static MediaUtil instance;

	private MediaPlayer mediaPlayer;
	private AnimationDrawable animationDrawable;
	private ResetImageSourceCallback callback;
	private boolean isPlaying;

	private MediaPlayer localPlayer;

	/**
	 * Told about each step of a playVoice call.
	 */
	public interface ResetImageSourceCallback {
		/** Loading has started. */
		void beforePlay();

		/** The clip has started to play. */
		void playAnimation();

		/** Playback has ended, failed or been stopped. */
		void reset();
	}

	/**
	 * The shared instance used for the intro's local audio.
	 */
	public static MediaUtil getInstance() {
		if (instance == null) {
			instance = new MediaUtil();
		}
		return instance;
	}

	/**
	 * Loads url asynchronously and plays it, running anim (may be null) while it plays. Calling
	 * it again while this instance is loading or playing stops the clip instead. tag is not
	 * read.
	 */
	public void playVoice(String url, AnimationDrawable anim,
			ResetImageSourceCallback cb, Object tag) {
		if (mediaPlayer != null) {
			stopVoice(anim);
			return;
		}
		animationDrawable = anim;
		callback = cb;
		callback.beforePlay();
		final MediaPlayer player = new MediaPlayer();
		mediaPlayer = player;
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mp != mediaPlayer) {
					return;
				}
				mp.start();
				isPlaying = true;
				if (animationDrawable != null) {
					animationDrawable.start();
				}
				callback.playAnimation();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp == mediaPlayer) {
					stopVoice(animationDrawable);
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (mp == mediaPlayer) {
					stopVoice(animationDrawable);
				}
				return true;
			}
		});
		try {
			player.setDataSource(url);
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			stopVoice(anim);
		}
	}

	/**
	 * Stops and releases the player, stops anim (may be null) and tells the callback reset().
	 * Does nothing when nothing is loading or playing.
	 */
	public void stopVoice(AnimationDrawable anim) {
		if (mediaPlayer == null) {
			return;
		}
		MediaPlayer player = mediaPlayer;
		mediaPlayer = null;
		isPlaying = false;
		player.release();
		if (anim != null) {
			anim.stop();
		}
		if (animationDrawable != null && animationDrawable != anim) {
			animationDrawable.stop();
		}
		animationDrawable = null;
		if (callback != null) {
			callback.reset();
		}
	}

	/**
	 * True while a clip is playing.
	 */
	public boolean getMediaPlayState() {
		return isPlaying;
	}

	/**
	 * Plays a prepared local player (e.g. from MediaPlayer.create), stopping the previous one.
	 * A null player plays nothing.
	 */
	public void playLocalAudio(Context context, MediaPlayer player) {
		stopLocalAudio();
		if (player == null) {
			return;
		}
		localPlayer = player;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp == localPlayer) {
					stopLocalAudio();
				}
			}
		});
		player.start();
	}

	public void stopLocalAudio() {
		if (localPlayer != null) {
			MediaPlayer player = localPlayer;
			localPlayer = null;
			player.stop();
			player.release();
		}
	}
}
