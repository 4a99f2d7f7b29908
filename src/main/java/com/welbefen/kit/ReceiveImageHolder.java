/*
 * Renders an incoming picture message as a conversation list row. createCurrentView must run
 * first: it inflates the row once and caches the child views, which init then rebinds for each
 * message position. init resets the sender avatar and name before filling them from PersonCache.
 * It then starts an asynchronous thumbnail load; once the bitmap is decoded, the image and the
 * second child of its frame are resized to a fixed bound and the bitmap is saved to the thumbnail
 * cache. Forward selection is held in isselected, reseeded from the message on every bind, and
 * toggled by taps on the forward area, which report to mOnselectedListener.
 */
package com.welbefen.kit;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.ui.chat.vh.receive.ReceiveImageViewHolder;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import com.mx.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public final class ReceiveImageHolder extends ReceiveImageViewHolder {

  private View currentView = null;

  private LinearLayout mx_message_descript_header = null;

  private ImageView avatarView = null;

  private TextView senderNameView = null;

  private FrameLayout imageClickArea = null;

  private ImageView imageContentView = null;

  private ImageButton imgbtn_message_selected = null;

  /**
   * Forward-selection flag for the bound message. init overwrites it from the message's forward
   * flag, so it never carries over from an earlier binding of this holder.
   */
  private Boolean isselected = false;

  private View forwardView = null;

  public ConversationItemHolder.OnSelectedListener mOnselectedListener;

  @Override
  public View createCurrentView(Context context) {
    // The row is inflated with a null parent, so the XML root's layout params are ignored; the
    // container that receives the returned view supplies them.
    currentView = LayoutInflater.from(context).inflate(R.layout.mx_conversation_message_picture_from, null);
    mx_message_descript_header = (LinearLayout) currentView.findViewById(R.id.mx_message_descript_header);
    avatarView = (ImageView) currentView.findViewById(R.id.user_avatar);
    senderNameView = (TextView) currentView.findViewById(R.id.sender_name);
    imageClickArea = (FrameLayout) currentView.findViewById(R.id.image_click_area);
    imageContentView = (ImageView) currentView.findViewById(R.id.image_content);

    imgbtn_message_selected = (ImageButton) currentView.findViewById(R.id.message_forward_selected);
    forwardView = currentView.findViewById(R.id.forward_click_view);
    return currentView;
  }

  @Override
  public void init(final Context context, final int position, final List<ConversationMessage> conversationMessages, Boolean isStartForwarding) {
    ImageLoader imageLoader = ImageLoader.getInstance();

    final ConversationMessage message = conversationMessages.get(position);

    // Defaults are restored before the cache lookup because the same views are rebound for
    // different positions. Without this reset, a sender missing from PersonCache would keep the
    // previous message's avatar, long-press handler and name.
    avatarView.setImageResource(R.drawable.mx_default_icon_avatar);
    avatarView.setOnLongClickListener(null);
    senderNameView.setVisibility(View.GONE);
    final CachePerson person = PersonCache.getInstance().getPerson(context, message.getSender_id());
    if (person != null) {
      displayUserAvatar(avatarView, person.getAvatar_url(), position);

      final String userName = person.getName();
      // The avatar long-press (handleAtEvent) and the visible name are wired up only when the
      // cached name is non-null and non-empty; otherwise the name view stays GONE.
      if (userName != null && !"".equals(userName)) {
        avatarView.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            return handleAtEvent(userName);
          }
        });

        displayUserName(senderNameView, userName);
      }
    }

    // A null or empty thumbnail URL hides the image view entirely, so no placeholder is shown for
    // such messages.
    if (message.getThumbnail_url() != null && !"".equals(message.getThumbnail_url())) {
      imageContentView.setVisibility(View.VISIBLE);
      String imageUrl = MediaCacheUtil.resolveThumbnailUrl(message);
      imageContentView.setBackgroundResource(R.drawable.mx_transparent);
      imageLoader.displayImage(imageUrl, imageContentView, Constants.PLACEHOLDER_IMAGE_OPTIONS, new SimpleImageLoadingListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
          // Sizing waits for the decoded bitmap because its aspect ratio is only known then; the
          // row fits within a square whose side is the mx_conversation_message_pic_size dimension.
          int newSize = context.getResources().getDimensionPixelSize(R.dimen.mx_conversation_message_pic_size);
          int[] size = computeScaledSize(loadedImage, newSize);
          FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size[0], size[1]);
          view.setLayoutParams(params);
          // The second child of the image's parent frame gets the very same params object, so it
          // always covers exactly the area of the scaled image.
          ImageView iv = (ImageView) ((FrameLayout) view.getParent()).getChildAt(1);
          iv.setLayoutParams(params);

          handleImageLoadedEvent();
          // The thumbnail is written to the cache directory only after a successful load, so
          // failed or cancelled loads save nothing.
          MediaCacheUtil.saveThumbnail(message, loadedImage, MediaCacheUtil.getImageCacheDirectory());
        }
      });
    } else {
      imageContentView.setVisibility(View.GONE);
    }

    // A tap opens image detail only when the message has a preview URL. Otherwise the listener is
    // cleared so a rebound row cannot open the previously bound message.
    if (message.getOpen_preview_url() != null && !"".equals(message.getOpen_preview_url())) {
      imageClickArea.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          handleImageDetailEvent(message);
        }
      });
    } else {
      imageClickArea.setOnClickListener(null);
    }

    // Long press is attached regardless of URLs and captures this bind's position and message.
    imageClickArea.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return handleLongClickEvent(v.getContext(), position, message);
      }
    });

    displayMessageDescriptHeader(mx_message_descript_header, position, conversationMessages);
    setSelectedView(imgbtn_message_selected, forwardView, isStartForwarding);
    // Seeding from the stored forward flag makes the first tap in selection mode toggle relative
    // to the message's saved state, not the previous row's.
    isselected = conversationMessages.get(position).isForward();
    forwardView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each tap flips the flag, mirrors it on the button, then notifies the listener, which
        // must be set through setOnSelectedListener before the first tap.
        isselected = !isselected;
        imgbtn_message_selected.setSelected(isselected);
        mOnselectedListener.onSelectedChanged(isselected);
      }
    });
  }

  /**
   * Scales the bitmap so its longer side equals newSize and keeps the aspect ratio. For example,
   * 800x400 with newSize 200 gives scale 0.25 and 200x100; 400x800 gives 100x200.
   */
  private int[] computeScaledSize(Bitmap newCopy, int newSize) {
    int width = newCopy.getWidth();
    int height = newCopy.getHeight();
    float scale = 0;
    // Square images take this branch, so both sides come out equal to newSize.
    if (width >= height) { //landscape or square
      scale = (float) newSize / width;
    } else { //portrait
      scale = (float) newSize / height;
    }

    // The casts truncate toward zero, so a fractional product rounds down by up to one pixel.
    return new int[]{(int) (width * scale), (int) (height * scale)};
  }

  public void setOnSelectedListener(ConversationItemHolder.OnSelectedListener onselectedListener) {
    this.mOnselectedListener = onselectedListener;
  }

  /**
   * selected is applied only while selectionMode is true; otherwise the button keeps its current
   * state.
   */
  public void setSelectState(Boolean selectionMode, Boolean selected) {
    // This updates only the button. isselected is untouched, so the next forward tap still toggles
    // from the value seeded in init.
    if (selectionMode)
      imgbtn_message_selected.setSelected(selected);
  }
}
