/*
 * Lists topic attachments by name. Rows behave in one of two ways, set by whether a listener is
 * present. With a listener, tapping a row or its button flips the topic's checked flag, updates
 * the button and reports the topic. Without one, a tap opens the topic's detail screen. The
 * checked flags are kept on the topic objects themselves, and getCheckedTopics collects them from
 * there.
 */
package com.welbefen.kit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welbefen.kit.internal.circle.TopicsDetailActivity;
import com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO;

import java.util.ArrayList;
import java.util.List;

public class TopicAttachmentAdapter extends BaseAdapter {

  private Context mContext;

  private int mode;

  private Handler handler = null;

  /**
   * Its presence decides both whether the check button is visible and what a tap does, so it
   * should be set before the list is drawn.
   */
  public OnTopicCheckedListener listener;
  
  private View.OnClickListener itemClickListener;

  public interface OnTopicCheckedListener {

    void onTopicChecked(TopicAttachmentPO topic);

  }

  private List<TopicAttachmentPO> topics;

  public void setTopics(List<TopicAttachmentPO> topics) {
    this.topics = topics;
  }

  public List<TopicAttachmentPO> getTopics() {
    return topics;
  }

  public void setHandler(Handler handler) {
    this.handler = handler;
  }

  public TopicAttachmentAdapter(Context context, List<TopicAttachmentPO> topics, int mode) {
    this.mContext = context;
    this.mode = mode;
    // A null list becomes an empty one, so getCount and getView work before any topics are set.
    if (topics == null)
      topics = new ArrayList<TopicAttachmentPO>();
    this.topics = topics;
  }

  @Override
  public int getCount() {
    return this.topics.size();
  }

  @Override
  public Object getItem(int position) {
    return topics.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final TopicViewHolder holder;
    final TopicAttachmentPO topic = topics.get(position);
    if (convertView == null) {
      holder = new TopicViewHolder();
      convertView = LayoutInflater.from(this.mContext).inflate(R.layout.mx_message_topic_list_item, null);
      holder.nameView = (TextView) convertView.findViewById(R.id.topic_name);
      holder.checkButton = (ImageButton) convertView.findViewById(R.id.imgbtn_checked);
      convertView.setTag(holder);
    }
    else {
      holder = (TopicViewHolder) convertView.getTag();
    }
    holder.nameView.setText(topic.getName());
    // The button is shown only in checkable mode.
    if (listener == null)
      holder.checkButton.setVisibility(View.GONE);
    else
      holder.checkButton.setVisibility(View.VISIBLE);
    // The selected state is restored from the model on every bind, because a recycled row may
    // still show another topic's state.
    holder.checkButton.setSelected(topic.isChecked());
    // A new listener is made on each bind so that it holds this row's topic and holder; the field
    // keeps only the most recent one.
    itemClickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (listener != null) {
          // The model flag is flipped first and the button is set to match it. The listener is
          // called for both check and uncheck and reads the new state from the topic.
          topic.setChecked(!topic.isChecked());
          if (topic.isChecked()) {
            holder.checkButton.setSelected(true);
            listener.onTopicChecked(topic);
          }
          else {
            holder.checkButton.setSelected(false);
            listener.onTopicChecked(topic);
          }
        }
        else {
          // The detail screen gets the topic's id and name. The context is cast to Activity here,
          // so this adapter must be built with an Activity context, or the cast fails.
          Intent intent = new Intent(mContext, TopicsDetailActivity.class);
          intent.putExtra("topic_id", topic.getId());
          intent.putExtra("topic_name", topic.getName());
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          ((Activity)mContext).startActivity(intent);
        }
      }
    };
    // The button and the whole row share one handler, so tapping either does the same thing.
    holder.checkButton.setOnClickListener(itemClickListener);
    convertView.setOnClickListener(itemClickListener);
    if (mode == 1) {}
    return convertView;
  }

  class TopicViewHolder {

    TextView nameView;

    ImageButton checkButton;

  }

  /**
   * Returns a new list of the checked topics in list order; it is empty if none are checked. The
   * local list hides the field, so the loop reads the field through this.topics.
   */
  public List<TopicAttachmentPO> getCheckedTopics() {
    List<TopicAttachmentPO> topics = new ArrayList<TopicAttachmentPO>();
    for (TopicAttachmentPO topic : this.topics) {
      if (topic.isChecked())
        topics.add(topic);
    }
    return topics;
  }

  public void setListener(OnTopicCheckedListener listener) {
    this.listener = listener;
  }

}
