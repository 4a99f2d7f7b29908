/*
 * Shows search results for the current identity, either conversations or text messages, chosen by
 * intent extras. onCreate reads the label, type and search text, indexes the org conversation list
 * by id and wires the list clicks, then refreshList fills the shared result list. Conversation
 * hits get highlighted names and a line of matching member names. Message hits are turned into
 * cloned org conversations whose last-message fields describe the hit. A click opens the mail app,
 * a custom listener, or ConversationActivity.
 */
package com.welbefen.kit.internal.im;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.StringUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.ConversationSearchAdapter;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.mail.AppLoadingActivity;
import com.welbefen.kit.ui.chat.ChatManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationSearchListActivity extends BaseActivity {
    private ImageButton   leftBtn              = null;
    private TextView      title                = null;
    private ListView      listView;

    /**
     * One list object is given to the adapter and read by the click handler; refreshList clears
     * and refills it in place rather than replacing it.
     */
    private List<Conversation> conversationList        = new ArrayList<>();
    private ConversationSearchAdapter       conversationAdapter;

    private UserAccount                currentUserInfo;
    private Handler mHandler = null;

    public final static String      EXTRA_SEARCH_LABEL  = "conversation_search_label";
    public final static String      EXTRA_SEARCH_CONDITION  = "conversation_search_condition";
    public final static String      EXTRA_SEARCH_TYPE  = "conversation_search_type";
    public static final int TYPE_CONVERSATION = 1;
    public static final int TYPE_MESSAGE = 2;

    private int searchType = TYPE_CONVERSATION;
    private String searchCondition = null;
    
    /**
     * Keys are String.valueOf(conversation id); buildMessageResults looks up with the same
     * conversion, so both sides must keep that format.
     */
    private Map<String,Conversation> orgConversationMap = new HashMap<String,Conversation>();

    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        currentUserInfo = CacheManager.getInstance().getUserAccount();

        setContentView(R.layout.mx_conversation_search_list);

        title = ((TextView) findViewById(R.id.title_name));
        title.setText(getIntent().getStringExtra(EXTRA_SEARCH_LABEL));
        searchType = getIntent().getIntExtra(EXTRA_SEARCH_TYPE,TYPE_CONVERSATION);
        searchCondition = getIntent().getStringExtra(EXTRA_SEARCH_CONDITION);

        // Built before any query runs; if this returns null the map stays empty and message search
        // then yields no results.
        List<Conversation> orgConversationList = MXUIEngine.getInstance().getChatManager().getOrgConversationList(this);
        
        if(orgConversationList!=null){
            for(Conversation conversation: orgConversationList){
                orgConversationMap.put(String.valueOf(conversation.getConversation_id()), conversation);
            }
        }

        leftBtn = ((ImageButton) findViewById(R.id.title_left_button));
        leftBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        mHandler = new Handler();

        listView = ((ListView) findViewById(R.id.list));

        conversationAdapter = new ConversationSearchAdapter(this, conversationList);
        listView.setAdapter(conversationAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A click at a position equal to the list size is ignored, so the get below never
                // reads past the last result.
                if (position == conversationList.size()){
                    return;
                }
                Conversation conversation = conversationList.get(position);

                if("custom_conversation".equals(conversation.getType())){
                    String uri = conversation.getCustom_key();
                    // A custom conversation with a null or empty key does nothing on click.
                    if(uri!=null&&!"".equals(uri)){
                        if(uri.startsWith("mxmail://")) {
                            AppLoadingActivity.loadAppForAccount(ConversationSearchListActivity.this, null, Uri.parse(uri).getAuthority());
                        }else{
                            ChatManager.CustomConversationClickListener customConversationClickListener = MXUIEngine.getInstance().getChatManager().getCustomConversationClickListener();

                            // With no listener registered the click is silently dropped.
                            if (customConversationClickListener != null) {
                                customConversationClickListener.onClick(ConversationSearchListActivity.this, conversation.getCustom_key());
                            }
                        }
                    }
                }else {


                    Intent intent = new Intent(ConversationSearchListActivity.this, ConversationActivity.class);

                    UiHelper.onConversationOpened(ConversationSearchListActivity.this, conversation, intent);
                    // In message mode the list item is a clone, so this flag never reaches the
                    // original held in orgConversationMap.
                    if(searchType==TYPE_MESSAGE){
                        conversation.setSearchResult(true);
                    }

                    intent.putExtra("conversation_object", conversation);
                    startActivity(intent);

                }
            }
        });

        refreshList();

    }


    /**
     * Both branches ask the database for at most 99999 rows; conversation hits are highlighted in
     * place, while message hits become a new list.
     */
    private List<Conversation> queryConversations(){
        List<Conversation> conversations = null;
        if(searchType==TYPE_MESSAGE){
            // Needs currentUserInfo and its current identity to be non-null.
            List<ConversationMessage> conversationMessages = DBStoreHelper.getInstance(this).searchTextMessages(currentUserInfo.getCurrentIdentity().getId(), searchCondition, 99999);
            conversations = buildMessageResults(searchCondition,conversationMessages,orgConversationMap);
        }else {
            conversations = DBStoreHelper.getInstance(this).searchConversations(currentUserInfo.getCurrentIdentity().getId(),searchCondition, 99999);
            highlightConversations(searchCondition, conversations);
        }
        return conversations;
    }


    private void refreshList(){

        // The handler was created on the main thread in onCreate, so the query runs there after
        // onCreate returns, not in the background.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<Conversation> conversations = queryConversations();
                // Both branches clear the list, so a null or empty result always leaves an empty
                // screen.
                if(conversations!=null && !conversations.isEmpty()){
                    conversationList.clear();
                    conversationList.addAll(conversations);
                    conversationAdapter.notifyDataSetChanged();
                }else{
                    conversationList.clear();
                    conversationAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity; every key returns false, and super.onKeyDown is never
        // called.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
        }
        return false;
    }

    /**
     * Overwrites display fields on each conversation: the name is highlighted, or becomes null if
     * the keyword is not in it, and the last-message text is replaced by the matching member names
     * or null.
     */
    private void highlightConversations(String searchCondition, List<Conversation> conversationList){
        if(conversationList!=null && !conversationList.isEmpty()){
            for (Conversation conversation:conversationList){
                if(conversation == null || searchCondition == null){
                    continue;
                }
                String nameText = conversation.getConversation_name();
                if(nameText!=null && !"".equals(nameText)){
                    conversation.setSearchHitName(highlightKeyword(new StringBuilder(nameText),searchCondition,0));
                }

                String userNameText = conversation.getInterlocutor_user_name();
                StringBuilder containBuilder = new StringBuilder();
                // nameMatched records whether any member name matched. The first match is prefixed
                // with the "contain" label and later ones are comma-separated.
                boolean nameMatched=false;
                if(userNameText!=null && !"".equals(userNameText)){
                    // Member names are split on commas; for example with "Ann,Bob,Anna" and
                    // keyword "Ann" the result is the contain label, the highlighted "Ann", a
                    // comma, then the highlighted "Ann" followed by "a".
                    String[] nameTexts =userNameText.split(",");
                    for(int i=0;i<nameTexts.length;i++){
                        int index = nameTexts[i].indexOf(searchCondition);
                        if(index!=-1){
                            if(!nameMatched){
                                containBuilder.append(getString(R.string.mx_label_contain));
                                nameMatched=true;
                                containBuilder.append(highlightKeyword(new StringBuilder(nameTexts[i]), searchCondition, 0));
                            }else {
                                containBuilder.append(",");
                                containBuilder.append(highlightKeyword(new StringBuilder(nameTexts[i]), searchCondition, 0));
                            }
                        }
                    }
                }

                if(nameMatched){
                    conversation.setLast_msg_text(containBuilder.toString());
                }else{
                    conversation.setLast_msg_text(null);
                }
            }
        }
    }

    /**
     * Turns each hit message into a result row; a message whose conversation id is missing from
     * the map is dropped, and one conversation can appear once per hit message.
     */
    private List<Conversation> buildMessageResults(String searchCondition, List<ConversationMessage> conversationMessageList, Map<String,Conversation> orgConversationMap){
        List<Conversation> conversationList = new ArrayList<Conversation>();
        if(conversationMessageList!=null && !conversationMessageList.isEmpty()){
            for (ConversationMessage conversationMessage:conversationMessageList){
                if(conversationMessage == null || searchCondition == null){
                    continue;
                }
                String text = conversationMessage.getBody_text();
                // HTML is stripped before highlighting so the inserted font tags are the only
                // markup; if the keyword is absent from the stripped text the body becomes null.
                text = StringUtils.stripHtml(text);
                if(text!=null && !"".equals(text)){
                    conversationMessage.setBody_text(highlightKeyword(new StringBuilder(text), searchCondition, 0));
                }
                Conversation orgConversation = orgConversationMap.get(String.valueOf(conversationMessage.getConversation_id()));
                // Cloning keeps each row's last-message fields separate and leaves the shared map
                // entries unchanged.
                Conversation conversation = orgConversation == null ? null : (Conversation) orgConversation.clone();
                if(conversation!=null){
                    conversation.setLast_msg_id(conversationMessage.getMessage_id());
                    conversation.setLast_msg_row_id(conversationMessage.getId());
                    conversation.setLast_msg_text(conversationMessage.getBody_text());
                    conversation.setLast_msg_type(conversationMessage.getMessage_type());
                    // The row's update time becomes the hit message's creation time instead of the
                    // conversation's.
                    conversation.setUpdate_at(conversationMessage.getCreated_at());
                    conversationList.add(conversation);
                }
            }
        }
        return conversationList;
    }

    // Wraps the first hit of the keyword in a colored font tag; text more than 7 chars before the hit is cut to "...".
    private String highlightKeyword(StringBuilder orgStr, String keyword, int start){

        String preffix="<font color='#1a85ff'>";
        String suffix="</font>";

        StringBuilder returnStr = new StringBuilder("...");
        int index = orgStr.indexOf(keyword, start);
        if(index==-1){
            return null;
        }else if(index > 7){
            returnStr.append(orgStr.substring(index - 7));
            // The keyword is searched again because the ellipsis and cut shift its position; it
            // lands at 10, that is 3 plus 7.
            int returnIndex = returnStr.indexOf(keyword,0);
            returnStr.insert(returnIndex, preffix);
            // The suffix offset adds the prefix length because inserting the prefix has already
            // moved the keyword right.
            returnStr.insert(returnIndex+keyword.length()+preffix.length(), suffix);
            return returnStr.toString();
        }else{
            orgStr.insert(index, preffix);
            // Same offset rule as above, applied to the uncut string.
            orgStr.insert(index+keyword.length()+preffix.length(),suffix);
            return orgStr.toString();
        }
    }

}
