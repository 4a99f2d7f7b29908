/*
 * Plays a single audio file through an Android MediaPlayer and tracks an int status that is set to
 * playing when play starts and back to idle on completion, on stop, or when preparing or starting
 * fails. Each play call stops and releases the current player, then builds a fresh one with the
 * stream type and completion hook before loading the file. A lazily created shared instance is
 * available through getInstance, though the constructor is also public.
 */
package com.welbefen.kit;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import java.io.File;
import java.io.FileInputStream;

public class AudioPlayer {

	private MediaPlayer player = new MediaPlayer();
	private static AudioPlayer instance;
	private File audioFile;
	private int status;
	private OnCompletionListener completionListener;
	/**
	 * Wraps the caller's listener so the status is reset to idle before the caller is told
	 * playback finished.
	 */
	private OnCompletionListener internalCompletionListener;
	public static int STATUS_PLAYING = 1;
	public static int STATUS_IDLE = 0;
	/**
	 * When true, the next play uses the voice-call stream instead of the stream type passed in.
	 */
	private boolean muted = false;

	public static AudioPlayer getInstance() {
		if (instance == null) {
			instance = new AudioPlayer();
		}
		return instance;
	}

	public AudioPlayer() {

		internalCompletionListener = new OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				status = STATUS_IDLE;
				if (completionListener != null) {
					completionListener.onCompletion(mediaPlayer);
				}

			}
		};

	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		completionListener = listener;
	}

	public void setAudioFile(File f) {
		this.audioFile = f;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Does nothing unless an audio file has been set; exceptions are printed and not rethrown.
	 */
	public void play(int streamType, int millisecond) {
		try {
			if (player == null || audioFile == null)
				return;
			// A new MediaPlayer is built for each call because the previous one is released here
			// and cannot be reused.
			stopPlayback();
			player.release();
			player = new MediaPlayer();
			// Status is set before loading so that a failure in startPlayback can put it back to
			// idle.
			this.status = STATUS_PLAYING;
			player.setOnCompletionListener(internalCompletionListener);
			if (muted) {
				player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			} else {
				player.setAudioStreamType(streamType);
			}
			startPlayback(millisecond);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The input stream is closed as soon as setDataSource returns, before prepare runs.
	 */
	private void startPlayback(int millisecond) {
		try {
			FileInputStream in = new FileInputStream(audioFile);
			try {
				player.setDataSource(in.getFD());
			} finally {
				in.close();
			}
			player.prepare();
			// Only a positive offset seeks; 0 or a negative value starts from the beginning.
			if (millisecond > 0) {
				player.seekTo(millisecond);
			}
			player.start();

		} catch (Exception e) {
			status = STATUS_IDLE;
			e.printStackTrace();
		}

	}

	/**
	 * Returns -1 whenever the status flag says the player is not playing.
	 */
	public int getPosition() {
		if (!isPlaying())
			return -1;

		return player.getCurrentPosition();

	}

	/**
	 * Does nothing while idle, so a second stop in a row is harmless; errors from stop or release
	 * are ignored.
	 */
	public void stopPlayback() {
		if (player == null || status == STATUS_IDLE)
			return;
		status = STATUS_IDLE;
		try {
			player.stop();
			player.release();
		} catch (Exception e) {

		}
	}

	/**
	 * Answers from the status flag, not from MediaPlayer.isPlaying.
	 */
	public final boolean isPlaying() {
		if (player == null || status == STATUS_PLAYING)
			return true;
		else
			return false;
	}

	public void setMuted(boolean mute) {
		this.muted = mute;
	}
}
