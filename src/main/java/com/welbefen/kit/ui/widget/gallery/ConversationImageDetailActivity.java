/*
 * Shows the image messages of one conversation as a swipeable gallery on top of the inherited
 * image details screen. handleIntentData takes the tapped message from the intent into a static
 * field, loads the ids of that conversation's image messages for the current identity, and returns
 * the tapped message's index as the start position. getImagesCount and getCurrentImage then serve
 * pages from that id list, re-reading each message from the database.
 */
package com.welbefen.kit.ui.widget.gallery;

import android.os.Bundle;

import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.internal.common.ImageDetailsActivity;
import com.welbefen.kit.internal.common.bean.ImageUrl;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;

import java.util.ArrayList;
import java.util.List;

public class ConversationImageDetailActivity extends ImageDetailsActivity {
    public static String TARGET_CONVERSATION_MESSAGE = "TARGET_CONVERSATION_MESSAGE";
    public static ConversationMessage conversationMessage;
    private   List<Integer> messageIdList = new ArrayList<Integer>();
    @Override
    protected int handleIntentData() {
        // Any failure here is only printed: messageIdList may stay empty and imagePosition keeps
        // its prior value.
        try {
            conversationMessage = (ConversationMessage)getIntent().getSerializableExtra(TARGET_CONVERSATION_MESSAGE);
            messageIdList = queryMessageIdList();
            imagePosition = getImagePosition();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Kept outside the try so it is read even when loading fails.
        cancelable = getIntent().getBooleanExtra("INTENT_KEY_CANCELABLE", false);
        return imagePosition;
    }

    private List<Integer> queryMessageIdList() {
      int currentUserId = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
        // Sets the field as well as returning it, so getImagePosition can run right after.
        messageIdList = DBStoreHelper.getInstance(this).getMessageIdsByType(conversationMessage.getConversation_id(), currentUserId, "image");
        return messageIdList;
    }
    private int getImagePosition() {
        for(int i=0;i<messageIdList.size();i++){
            if(messageIdList.get(i).intValue() == conversationMessage.getMessage_id()){
                return i;
            }
        }
        // A message id missing from the list falls back to the first image.
        return 0;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected ImageUrl getCurrentImage(int position){
        int currentUserId = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
        Integer messageId = messageIdList.get(position);
        ConversationMessage message = DBStoreHelper.getInstance(this).getMessageByMessageId(messageId.toString(), currentUserId);
        // Returns null when the message for this id is no longer stored for the current identity.
        if ( message == null ){
            return null;
        }
        String normal = message.getOpen_preview_url();
        String thumbanil = message.getThumbnail_url();
        String origin = message.getDownload_url();
        ImageUrl imageUrl = new ImageUrl();
        imageUrl.setOriginal_image(message.isOriginal_image());
        imageUrl.setThumbnailUrl(thumbanil);
        imageUrl.setMessage_id(messageId);
        // For example, preview "p" with an empty download URL gives normal "p" and original "p".
        if ( null == normal || "".equals( normal)) {//只有缩略图 && 原图没短连接
            imageUrl.setNormalUrl(thumbanil);
            imageUrl.setOrignalUrl(thumbanil);
        } else {
            imageUrl.setNormalUrl(normal);
            if ( null == origin || "".equals(origin)){
                imageUrl.setOrignalUrl(normal);
            }else{
                imageUrl.setOrignalUrl(origin);
            }
        }
        return imageUrl;
    }
    @Override
    protected int getImagesCount(){
        // Zero when the id query failed or found no images.
        return messageIdList.size();
    }
}
