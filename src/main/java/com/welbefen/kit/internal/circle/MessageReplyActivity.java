/*
 * Composes a reply to a circle message: it preloads the current identity's saved draft, lets the
 * user add mentions, smileys and attachments, and sends the text and attachment ids through
 * CircleMessageService. appendUploadedIds does the actual send; a successful reply returns the
 * result list to the caller under the "reply" extra, clears the stored draft and finishes. onPause
 * saves the trimmed text as a draft unless a successful send has cleared shouldSaveDraft, and
 * onResume re-arms it. The smiley panel is a ViewPager with a transparent placeholder page at each
 * end, so currentPage is always the pager position minus one and indexes smileyAdapters directly.
 */
package com.welbefen.kit.internal.circle;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.CircleMessageService;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.SmileyGridAdapter;
import com.welbefen.kit.EmojiFormatter;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.UploadAttachment;
import com.welbefen.kit.ViewListPagerAdapter;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.im.ConversationSmiley;
import com.welbefen.kit.internal.common.view.ConversationEditText;
import com.welbefen.kit.internal.common.view.ImageViewColumn;
import com.welbefen.kit.internal.common.view.NewMessageBottomBar;

import java.util.ArrayList;
import java.util.List;

public class MessageReplyActivity extends NewMessageBottomBarActivity {

    /**
     * Intent extras read once in onCreate and passed unchanged to replyToMessage.
     */
    private String repliedToId;

    private String replyToUser;

    private String taskItemId;

    private String replyToName;

    private ImageButton title_left_button;

    private Button rightButton;

    private TextView titleView;

    private ConversationEditText messageEditText;

    private CircleMessageService circleMessageService;

    private ImageViewColumn attachmentColumn;

    private LinearLayout addSmileyLayout = null;

    private LinearLayout smileyPanel = null;

    private ViewPager smileyViewPager = null;

    private LinearLayout smileyDotLayout = null;

    /**
     * Index into smileyAdapters, not the pager position; it is one less than the pager item
     * because pager item 0 is a placeholder.
     */
    private int currentPage = 0;

    /**
     * Holds a placeholder, then one grid per smiley group, then a second placeholder; dotViews is
     * built parallel to this list.
     */
    private List<View> pageViews = new ArrayList<View>();

    private List<SmileyGridAdapter> smileyAdapters = null;

    private List<ImageView> dotViews = null;

    private NewMessageBottomBar bottomBar;

    private GroupPO sendGroup = null;

    /**
     * Cleared only after a successful send, so the onPause that follows finish() does not re-save
     * text that was just sent.
     */
    private boolean shouldSaveDraft = true;

    /**
     * -1 means no current identity was found, which turns off both loading and saving of the
     * draft.
     */
    private int currentUserID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_message_reply);
        UserAccount userAccount = CacheManager.getInstance().getUserAccount();
        // Both the account and its current identity may be absent; the id then stays -1.
        if (userAccount != null && userAccount.getCurrentIdentity() != null) {
            currentUserID = userAccount.getCurrentIdentity().getId();
        }
        Intent intent = getIntent();
        repliedToId = intent.getStringExtra("replied_to_id");
        sendGroup = (GroupPO)intent.getSerializableExtra("send_group_key");
        taskItemId = intent.getStringExtra("taskItemId");
        replyToName = intent.getStringExtra("reply_to_name");
        replyToUser = intent.getStringExtra("reply_to_user");
        circleMessageService = new CircleMessageService();
        title_left_button = (ImageButton)findViewById(R.id.title_left_button);
        rightButton = (Button)findViewById(R.id.title_right_button);
        titleView = (TextView)findViewById(R.id.title_name);
        title_left_button.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        titleView.setText(R.string.mx_reply);
        rightButton.setText(R.string.mx_send);
        bottomBar = (NewMessageBottomBar)findViewById(R.id.new_message_bottombar);
        bottomBar.setSendGroup(sendGroup);
        bottomBar.hideTopicLayout();
        title_left_button.setOnClickListener(clickListener);
        rightButton.setOnClickListener(clickListener);
        messageEditText = (ConversationEditText)findViewById(R.id.text);
        // using draft first
        if (currentUserID != -1) {
            String savedDraft = PreferenceEngine.getInstance(this).getCircleReplyDraft(currentUserID);
            // An empty saved draft is skipped; a non-empty one is run through EmojiFormatter so
            // stored smiley keys come back as image spans.
            if (savedDraft != null && !"".equals(savedDraft)) {
                messageEditText.getEditableText()
                               .append(
                                   EmojiFormatter.getInstance(this).format(this, new SpannableStringBuilder(savedDraft)));
            }
        }
        // using draft end
        messageEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the text field closes the smiley panel so the keyboard and the panel are
                // not shown together.
                if (smileyPanel != null) {
                    smileyPanel.setVisibility(View.GONE);
                }

            }
        });
        if (replyToName != null && !"".equals(replyToName)) {
            // The hint is the reply label followed directly by the recipient's name.
            messageEditText.setHint(getResources().getString(R.string.mx_reply) + replyToName);
        }
        attachmentColumn = (ImageViewColumn)findViewById(R.id.attachement_file);
        // Must run after bottomBar is assigned, because the smiley button and layout are looked up
        // inside it.
        setupSmileyButton();
    }

    /**
     * Shared by both title buttons and dispatched on view id; the right button starts the
     * upload-and-send path with checkAndUpload(false).
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.title_left_button) {
                // Only pending attachments trigger the discard confirmation; typed text alone
                // closes at once, since onPause keeps it as a draft.
                if (attachmentColumn.getChildCount() > 0) {
                    UiHelper.showConfirmDialog(MessageReplyActivity.this, getResources().getString(R.string.mx_warning_dialog_title), getString(R.string.mx_dialog_message_reply_cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MessageReplyActivity.this.finish();
                        }
                    }, null, true);
                } else {
                    MessageReplyActivity.this.finish();
                }
            } else if (id == R.id.title_right_button) {
                checkAndUpload(false);
            }
        }
    };

    @Override
    public void appendUploadedIds(final ArrayList<String> attachmentIds) {
        super.appendUploadedIds(attachmentIds);
        String messageBody = messageEditText.getText().toString().trim();
        if (messageBody.length() == 0 && (attachmentIds == null || attachmentIds.isEmpty())) {
            UiHelper.showToast(this, getResources().getString(R.string.mx_toast_reply_input_message), Toast.LENGTH_SHORT);
            return;
        }
        circleMessageService.replyToMessage(messageBody,
                                            attachmentIds,
                                            repliedToId,
                                            taskItemId,
                                            replyToUser,
                                            new ToastCallBack(MessageReplyActivity.this, true, getResources().getString(R.string.mx_warning_dialog_title), getResources().getString(R.string.mx_warning_dialog_in_progress)) {

                                                @Override
                                                public void success(Object result) {
                                                    UiHelper.showToast(MessageReplyActivity.this, getResources().getString(R.string.mx_toast_reply_success), Toast.LENGTH_SHORT);
                                                    Intent intent = new Intent();
                                                    // The result object is cast to a raw ArrayList and
                                                    // returned to the calling activity under the "reply"
                                                    // key.
                                                    intent.putExtra("reply", (ArrayList)result);
                                                    MessageReplyActivity.this.setResult(Activity.RESULT_OK, intent);
                                                    // Marks every attachment row as "OK" before the
                                                    // screen closes.
                                                    onAttachmentsChanged();
                                                    // delete the draft if sent
                                                    // successfully
                                                    shouldSaveDraft = false;
                                                    if (currentUserID != -1) {
                                                        PreferenceEngine.getInstance(mContext).clearCircleReplyDraft(currentUserID);
                                                    }
                                                    finish();
                                                }

                                                @Override
                                                public void failure(MXError error) {
                                                    super.failure(error);
                                                }
                                            });

    }

    @Override
    public void onBackPressed() {
        if (attachmentColumn.getChildCount() > 0) {
            UiHelper.showConfirmDialog(MessageReplyActivity.this, getResources().getString(R.string.mx_warning_dialog_title), getString(R.string.mx_dialog_message_reply_cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The qualified super call is needed inside the anonymous listener to reach
                    // Activity's default back handling rather than this override.
                    MessageReplyActivity.super.onBackPressed();
                }
            }, null, true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // The trimmed text is saved even when empty, which overwrites an older draft with "" that
        // onCreate then ignores.
        String messageBody = messageEditText.getText().toString().trim();
        if (currentUserID != -1 && shouldSaveDraft) {
            PreferenceEngine.getInstance(this).setCircleReplyDraft(messageBody, currentUserID);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Re-arms draft saving whenever the screen returns to the foreground.
        shouldSaveDraft = true;
        super.onResume();
    }

    @Override
    public void onPersonsChosen(List<WBPersonPO> mentionedPersons) {
        int selectionStart = messageEditText.getSelectionStart();
        Editable editable = messageEditText.getEditableText();
        String mentionedPersonName = "";
        for (WBPersonPO person : mentionedPersons) {
            mentionedPersonName += " @" + person.getName();
        }
        mentionedPersonName = mentionedPersonName + " ";
        // A cursor of -1 or at the very end falls back to append, which places the text at the end
        // in both cases.
        if (selectionStart >= 0 && selectionStart < editable.length()) {
            editable.insert(selectionStart, mentionedPersonName);
        } else {
            editable.append(mentionedPersonName);
        }
        Handler handler = new Handler(getMainLooper());
        // The keyboard is forced open on the main looper after a 200 ms delay rather than
        // immediately.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                mgr.showSoftInput(messageEditText, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

    @Override
    public void onSelectedFile(View compoundImageView) {
        attachmentColumn.addView(compoundImageView);
        bottomBar.setAttachmentCount(attachmentColumn.getChildCount());
    }

    @Override
    public void onAttachmentRemoved(int index) {
        // index must be a valid child position in attachmentColumn; the counter is recomputed from
        // the remaining children.
        attachmentColumn.removeViewAt(index);
        bottomBar.setAttachmentCount(attachmentColumn.getChildCount());
    }

    /**
     * Wires the bottom bar's smiley icon; the panel must already be built, so setupSmileyPanel
     * runs first.
     */
    private void setupSmileyButton() {
        addSmileyLayout = (LinearLayout)bottomBar.findViewById(R.id.add_smiley_layout);
        setupSmileyPanel();
        ImageView v = (ImageView)bottomBar.findViewById(R.id.add_smiley);
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                // Hides the keyboard first, then toggles the panel in a posted Runnable so the
                // toggle runs after the current click handling returns.
                mgr.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
                Handler handler = new Handler();
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (smileyPanel != null) {
                            // Only GONE opens the panel; any other visibility, including
                            // INVISIBLE, closes it.
                            if (smileyPanel.getVisibility() == View.GONE) {
                                smileyPanel.setVisibility(View.VISIBLE);
                            } else {
                                smileyPanel.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        });
        addSmileyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one 7-column grid page per smiley group between two placeholders, plus one dot per
     * page. With three groups there are five pages and five dots, dots 0 and 4 are hidden, and the
     * pager opens on item 1.
     */
    private void setupSmileyPanel() {
        smileyPanel = (LinearLayout)findViewById(R.id.message_smiley_panel);
        smileyViewPager = (ViewPager)findViewById(R.id.smiley_panel_flipper);
        smileyDotLayout = (LinearLayout)findViewById(R.id.smiley_panel_dot);
        View pagePlaceHolderView = new View(this);
        pagePlaceHolderView.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(pagePlaceHolderView);
        List smileyGroups = EmojiFormatter.getInstance(this).smileyPages;
        smileyAdapters = new ArrayList<SmileyGridAdapter>();
        for (int i = 0; i < smileyGroups.size(); i++) {
            GridView gridView = new GridView(this);
            SmileyGridAdapter adapter = new SmileyGridAdapter(this, (List)smileyGroups.get(i));
            gridView.setAdapter(adapter);
            smileyAdapters.add(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long itemId) {
                    // The adapter is chosen through currentPage rather than the clicked parent, so
                    // currentPage must track the visible page.
                    SmileyGridAdapter adapter = smileyAdapters.get(currentPage);
                    ConversationSmiley smiley = (ConversationSmiley)adapter.getItem(position);
                    int cursor = messageEditText.getSelectionStart();
                    // The delete cell removes a whole smiley token when findSmileyStart finds
                    // one, else one character. Nothing happens with the cursor at 0.
                    if (smiley.getImageID() == R.drawable.mx_del_btn) {
                        String text = messageEditText.getText().toString();
                        if (cursor > 0) {
                            int index = EmojiFormatter.getInstance(MessageReplyActivity.this).findSmileyStart(text.substring(0, cursor));
                            if (index != -1) {
                                messageEditText.getText().delete(index, cursor);
                            } else {
                                messageEditText.getText().delete(cursor - 1, cursor);
                            }
                        }
                    } else {
                        // Smileys with an empty key insert nothing; otherwise the image span is
                        // inserted at the cursor position.
                        if (!TextUtils.isEmpty(smiley.getKey())) {
                            SpannableString spannableString = EmojiFormatter.getInstance(MessageReplyActivity.this).createSmileySpan(MessageReplyActivity.this, smiley.getImageID(), smiley.getKey());
                            messageEditText.getText().insert(cursor, spannableString);
                        }
                    }
                }
            });
            gridView.setNumColumns(7);
            gridView.setBackgroundColor(Color.TRANSPARENT);
            gridView.setHorizontalSpacing(1);
            gridView.setVerticalSpacing(1);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setCacheColorHint(0);
            gridView.setPadding(5, 0, 5, 0);
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
            // Every grid fills the pager width and wraps its height.
            gridView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
            gridView.setGravity(Gravity.CENTER);

            pageViews.add(gridView);
        }
        pagePlaceHolderView = new View(this);
        pagePlaceHolderView.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(pagePlaceHolderView);
        dotViews = new ArrayList<ImageView>();
        ImageView dotView = null;
        for (int i = 0; i < pageViews.size(); i++) {
            dotView = new ImageView(this);
            dotView.setBackgroundResource(R.drawable.mx_d1);
            // The dot size of 8 and the margins of 10 are raw pixel values.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            layoutParams.width = 8;
            layoutParams.height = 8;
            smileyDotLayout.addView(dotView, layoutParams);
            // The placeholder pages get hidden dots, so only real smiley pages show in the
            // indicator.
            if (i == 0 || i == pageViews.size() - 1) {
                dotView.setVisibility(View.GONE);
            }
            // Dot 1 starts highlighted to match the initial pager item 1.
            if (i == 1) {
                dotView.setBackgroundResource(R.drawable.mx_d2);
            }
            dotViews.add(dotView);
        }

        smileyViewPager.setAdapter(new ViewListPagerAdapter(pageViews));

        smileyViewPager.setCurrentItem(1);
        // Pager item 1 is the first real page, which is adapter index 0.
        currentPage = 0;
        smileyViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int page) {
                // A placeholder selection briefly sets currentPage to -1 or to one past the last
                // adapter; the bounce below moves the pager back to a real page.
                currentPage = page - 1;
                updateDotIndicator(page);
                // the first and last pages are empty placeholders; bounce back to the nearest real page
                if (page == dotViews.size() - 1 || page == 0) {
                    if (page == 0) {
                        smileyViewPager.setCurrentItem(page + 1);
                        dotViews.get(1).setBackgroundResource(R.drawable.mx_d2);
                    } else {
                        smileyViewPager.setCurrentItem(page - 1);
                        dotViews.get(page - 1).setBackgroundResource(R.drawable.mx_d2);
                    }
                }
            }
        });

    }

    /**
     * Highlights the dot at position and resets the others; the loop starts at 1 because dot 0
     * belongs to the hidden leading placeholder.
     */
    private void updateDotIndicator(int position) {
        for (int i = 1; i < dotViews.size(); i++) {
            if (position == i) {
                dotViews.get(i).setBackgroundResource(R.drawable.mx_d2);
            } else {
                dotViews.get(i).setBackgroundResource(R.drawable.mx_d1);
            }
        }
    }

    @Override
    public void refreshItem(UploadAttachment attachment) {
        // Assumes upload items and attachment rows are in the same order; indexOf returns -1 for
        // an unknown attachment, getChildAt then yields null and the method returns.
        int itemIndex = getUploadItems().indexOf(attachment);
        RelativeLayout item = (RelativeLayout)attachmentColumn.getChildAt(itemIndex);
        if (item == null) {
            return;
        }
        TextView progressTextView = (TextView)item.findViewById(R.id.upload_progress);
        progressTextView.setVisibility(View.VISIBLE);
        String progressText = "";
        // A progress of 100 or more shows "OK"; anything lower shows the percentage, for example
        // 42 gives "42%".
        if (attachment.getProgress() >= 100) {
            progressText = "OK";
        } else {
            progressText = attachment.getProgress() + "%";
        }
        progressTextView.setText(progressText);
        progressTextView.invalidate();
    }

    @Override
    public void onAttachmentsChanged() {
        int childCount = attachmentColumn.getChildCount();
        if (childCount == 0) {
            return;
        }
        for (int i = 0; i < childCount; i++) {
            RelativeLayout item = (RelativeLayout)attachmentColumn.getChildAt(i);
            if (item != null) {
                TextView progressTextView = (TextView)item.findViewById(R.id.upload_progress);
                progressTextView.setVisibility(View.VISIBLE);
                progressTextView.setText("OK");
            }
        }
        attachmentColumn.invalidate();
    }
}
