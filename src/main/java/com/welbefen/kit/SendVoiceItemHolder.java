/*
 * Binds an outgoing voice message to its chat row. createCurrentView inflates the layout and
 * caches the views that init uses, so it must run first. init sizes the play bubble from the
 * duration, chooses sending, retry or normal visuals from the send state and the tracked upload,
 * and shows the playing animation when the shared playVoiceEngine is on this position. It also
 * wires tap-to-play, long-press and multi-select handlers. The selection flag is shared between
 * init and the forward-area listener, which reports each toggle to the listener set through
 * setOnSelectedListener.
 */
package com.welbefen.kit;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.chat.vh.send.SendVoiceViewHolder;

import java.util.List;

public final class SendVoiceItemHolder extends SendVoiceViewHolder {

    private View currentView = null;

    private LinearLayout mx_message_descript_header = null;

    private ImageView userAvatar = null;

    private TextView voiceSendingBg = null;

    private ProgressBar uploadingProgressBar = null;

    private LinearLayout voicePlayContent = null;

    private TextView voicePlayAnimText = null;

    private TextView voiceLength = null;

    private ImageView messageState = null;

    /* 多选状态下的选择控件 */
    private ImageButton imgbtn_message_selected = null;

    /**
     * Per-row selection flag, reseeded from the message on each init and flipped by the
     * forward-area click.
     */
    private Boolean isselected = false;

    private View forwardView = null;

    public ConversationItemHolder.OnSelectedListener mOnselectedListener;

    @Override
    public View createCurrentView(Context context) {
        currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_voice_to, null);
        mx_message_descript_header = (LinearLayout) currentView.findViewById(R.id.mx_message_descript_header);
        userAvatar = (ImageView) currentView.findViewById(R.id.user_avatar);
        voiceSendingBg = (TextView) currentView.findViewById(R.id.message_voice_sending_bg);
        uploadingProgressBar = (ProgressBar) currentView.findViewById(R.id.uploading_pb);
        voicePlayContent = (LinearLayout) currentView.findViewById(R.id.message_voice_play_content);
        voicePlayAnimText = (TextView) currentView.findViewById(R.id.message_voice_play_anim_tv);
        voiceLength = (TextView) currentView.findViewById(R.id.message_voice_length);
        messageState = (ImageView) currentView.findViewById(R.id.message_state);
        imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
        forwardView = currentView.findViewById(R.id.forward_click_view);
        return currentView;
    }

    @Override
    public void init(final Context context, final int position, List<ConversationMessage> data, Boolean isSelected) {
        // There is no empty check, so position must index into data.
        final ConversationMessage message = data.get(position);

        userAvatar.setImageResource(R.drawable.mx_default_icon_avatar);
        displayUserAvatar(userAvatar, CacheManager.getInstance().getUserAccount().getCurrentIdentity().getAvatar_url(), position);

        // The branches set visibility for the progress bar, sending background, play content,
        // state icon and length; the length's final visibility is decided again after the switch.
        switch(message.getMessageSendState()) {
            case ConversationMessage.MESSAGE_STATE_NORMAL:
                uploadingProgressBar.setVisibility(View.GONE);
                voiceSendingBg.setVisibility(View.GONE);
                voicePlayContent.setVisibility(View.VISIBLE);
                messageState.setVisibility(View.GONE);

                voiceLength.setVisibility(View.VISIBLE);

                /* 设置语音item的显示长度 */
                ViewGroup.LayoutParams playTextLp = voicePlayAnimText.getLayoutParams();
                // Width grows linearly with duration from a base: defaultLength plus duration/60
                // of one width unit, capped at the bubble's maximum width. With a base of 100px, a
                // unit of 200px and 30 seconds, the width is 100 + 0.5*200 = 200px; with a maximum
                // of 180px it is clamped to 180.
                int defaultLength = context.getResources().getDimensionPixelSize(R.dimen.mx_conversation_voice_message_default_width);
                int dpu = context.getResources().getDimensionPixelSize(R.dimen.mx_conversation_voice_message_width_unit);
                double lengthDp = message.getDuration() / 60.0;
                int length =  defaultLength + (int)(lengthDp * dpu);
                int maxWidth = context.getResources().getDimensionPixelSize(R.dimen.mx_wb_common_message_bg_max_width);
                length = length > maxWidth ? maxWidth : length;
                playTextLp.width = length;
                voicePlayAnimText.setLayoutParams(playTextLp);
                break;
            case ConversationMessage.MESSAGE_STATE_SENDING:
                uploadingProgressBar.setVisibility(View.VISIBLE);
                voiceSendingBg.setVisibility(View.VISIBLE);
                voicePlayContent.setVisibility(View.GONE);
                // A tracked upload keeps the sending look. Without one the row switches to a retry
                // look, and since that branch has no break, control then runs the failure case,
                // which repeats those settings and sets a listener that only calls
                // handleResendEvent.
                UploadAttachment ua = MessageSendManager.getInstance().getProgressMap().get(message.getMessage_id());
                if(ua==null){
                    uploadingProgressBar.setVisibility(View.GONE);
                    voiceSendingBg.setVisibility(View.GONE);
                    voicePlayContent.setVisibility(View.VISIBLE);
                    messageState.setVisibility(View.VISIBLE);
                    voiceLength.setVisibility(View.GONE);
                    messageState.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
                            DBStoreHelper.getInstance(context).updateMessage(message);
                            SendVoiceItemHolder.this.handleResendEvent(position);
                        }
                    });
                    // 无上传进度时继续执行下一个分支
                }else{
                    // The tracked upload counts as this message's only when its first UploadFile
                    // is the same instance as the tracker's; a different instance shows the retry
                    // icon. With no upload files, the sending look set above stays.
                    if(message.getUploadFiles()!=null&&!message.getUploadFiles().isEmpty()){
                        UploadFile uf=message.getUploadFiles().get(0);
                        if(uf==ua.getUploadFile()){
                            messageState.setVisibility(View.GONE);
                        }else{
                            uploadingProgressBar.setVisibility(View.GONE);
                            voiceSendingBg.setVisibility(View.GONE);
                            voicePlayContent.setVisibility(View.VISIBLE);
                            messageState.setVisibility(View.VISIBLE);
                            voiceLength.setVisibility(View.GONE);
                            messageState.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    message.setMessageSendState(ConversationMessage.MESSAGE_STATE_SENDING);
                                    DBStoreHelper.getInstance(context).updateMessage(message);
                                    handleResendEvent(position);
                                }
                            });
                        }
                    }
                    // This break is inside the else, so only the tracked-upload path leaves the
                    // switch here.
                    break;
                }
            case ConversationMessage.MESSAGE_STATE_FAIL:
                uploadingProgressBar.setVisibility(View.GONE);
                voiceSendingBg.setVisibility(View.GONE);
                voicePlayContent.setVisibility(View.VISIBLE);
                messageState.setVisibility(View.VISIBLE);
                voiceLength.setVisibility(View.GONE);
                messageState.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleResendEvent(position);
                    }
                });

                break;
        }

        // While this position is playing, the animated icon is shown.
        if (playVoiceEngine.getPlayingVoicePosition() == position && playVoiceEngine.isPlaying()) {
            // The animation is set as the right-hand compound drawable and started at once, while
            // the idle case uses a fixed icon resource.
            AnimationDrawable anim = (AnimationDrawable) context.getResources().getDrawable(R.drawable.mx_voice_to_icon_anim);
            voicePlayAnimText.setCompoundDrawablesWithIntrinsicBounds(null, null, anim, null);
            anim.start();
        } else {
            // A static icon is shown when this row is idle.
            voicePlayAnimText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mx_icon_my_voice4, 0);
        }
        {
            // Tapping stops its own playback, switches playback away from another row, or starts
            // playback.
            voicePlayAnimText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Looping is turned off on every tap before the play decision is made.
                    playVoiceEngine.setNeedLoop(false);
                    if (playVoiceEngine.getPlayingVoicePosition() == position && playVoiceEngine.isPlaying()) {
                        playVoiceEngine.stopPlayVoice();
                    } else if (playVoiceEngine.isPlaying()) {
                        // The current position is stopped before this one starts.
                        playVoiceEngine.stopPlayVoice();
                        playVoiceEngine.playVoice(position);
                    } else {
                        playVoiceEngine.playVoice(position);
                    }
                }
            });
        }

        // Long-press is attached to the play text, the same view that handles taps.
        voicePlayAnimText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return handleLongClickEvent(v.getContext(), position,message);
            }
        });

        //语音长度
        voiceLength.setVisibility(View.GONE);
        // Shown only for positive durations and capped at 59, so 75 shows 59" and 12 shows 12".
        // Zero or below leaves it hidden, whatever the switch set.
        if (message.getDuration()>0){
            voiceLength.setText((message.getDuration()>59?59:message.getDuration())+"\"");
            voiceLength.setVisibility(View.VISIBLE);
        }

        displayMessageDescriptHeader(mx_message_descript_header, position, data);

        /* 消息多选状态处理 */
        setSelectedView(imgbtn_message_selected, forwardView, isSelected);

        // Seeded from the message's forward flag after setSelectedView; the forward-area tap flips
        // this value.
        isselected = data.get(position).isForward();

        /* 点击消息的多选区域 */
        forwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //改变当前条目选中状态
                isselected=!isselected;
                imgbtn_message_selected.setSelected(isselected);
                //回调通知选中状态变化
                mOnselectedListener.onSelectedChanged(isselected);
            }
        });
    }

    /* 设置回调函数 */
    public void setOnSelectedListener(ConversationItemHolder.OnSelectedListener listener) {
        this.mOnselectedListener = listener;
    }

    public void setSelectState(Boolean isMultiSelected, Boolean selected) {
        if(isMultiSelected) {
            imgbtn_message_selected.setSelected(isselected);
        }
    }

}
