/*
 * Contract for a voice player bound to a list. It tracks which row position is playing and the
 * playing and loop flags, plays or stops by position, and receives a Handler and a BaseAdapter
 * from its caller.
 */
package com.welbefen.kit.ui.chat;

import android.os.Handler;
import android.widget.BaseAdapter;

public interface PlayVoiceEngine {
    public int getPlayingVoicePosition();

    public void setPlayingVoicePosition(int position);

    public boolean isPlaying();

    public void setPlaying(boolean isPlaying);

    public boolean isNeedLoop();

    public void setNeedLoop(boolean isNeedLoop);

    public void stopPlayVoice();

    public void playVoice(int position);

    public void setHandler(Handler handler);

    public void setAdapter(BaseAdapter adapter);
}
