/*
 * Shows one circle message in detail form: the base class binds the shared message views, and an
 * AnnounceItemView fills the body and attachments of the same view.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.View;

import com.welbefen.kit.internal.common.bean.circle.MessagePO;

public class MessageDetailView extends CircleMessageItemView {

  private AnnounceItemView contentBinder;

  public MessageDetailView(Context context, MessageActionListener callback) {
    super(context, callback);
    contentBinder = new AnnounceItemView(context, callback, false);
    // The binder writes into the base class's currentView and attachmentContainer, so both must
    // already exist when super returns.
    contentBinder.setupViews(currentView, attachmentContainer);
    currentView.setTag(this);
  }

  /**
   * Binds the base part first, then the body, and returns the same reused view each time.
   */
  public View render(MessagePO po) {
    super.bindMessage(po);
    contentBinder.bindMessage(po, false);
    return currentView;
  }

}
