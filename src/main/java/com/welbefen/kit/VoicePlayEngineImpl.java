/*
 * Tracks which voice message row is playing and asks the list to redraw when that changes.
 * playVoice needs both setHandler and setAdapter first: it then records the position, sends code 1
 * with the position as a string and refreshes the adapter; without them the call does nothing.
 * stopPlayVoice acts only while AudioPlayer reports playback.
 */
package com.welbefen.kit;

import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

import com.welbefen.kit.ui.chat.PlayVoiceEngine;

public class VoicePlayEngineImpl implements PlayVoiceEngine{
    
	private Handler handler = null;
	
	private BaseAdapter listAdapter = null;
	
	/**
	 * -1 means no row is playing; stopPlayVoice sets it back to this value.
	 */
	private int playingPosition = -1;
	
	private boolean isPlaying = false;
	
	private boolean needLoop = false;
	
	@Override
	public int getPlayingVoicePosition() {
		return playingPosition;
	}

	@Override
	public void setPlayingVoicePosition(int position) {
		this.playingPosition = position;
	}

	@Override
	public boolean isPlaying() {
		return isPlaying;
	}


	@Override
	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	@Override
	public boolean isNeedLoop() {
		return needLoop;
	}

	@Override
	public void setNeedLoop(boolean needLoop) {
		this.needLoop = needLoop;
	}

	@Override
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void setAdapter(BaseAdapter adapter) {
		this.listAdapter = adapter;
	}

	@Override
	public void playVoice(int position) {
		if (handler != null && listAdapter != null) {
			Message msg = handler.obtainMessage(
					1, String.valueOf(position));
			playingPosition = position;
			handler.sendMessage(msg);
			listAdapter.notifyDataSetChanged();
		}
		
	}

	@Override
	public void stopPlayVoice() {
		if(AudioPlayer.getInstance().isPlaying()){
			AudioPlayer.getInstance().stopPlayback();
			// Without an adapter playback still stops, but the position and playing flag keep
			// their old values.
			if (listAdapter != null) {
				playingPosition = -1;
				isPlaying = false;
				listAdapter.notifyDataSetChanged();
			}
		}		
	}
	

}
