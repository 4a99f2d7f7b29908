/*
 * Composes a circle post of text and up to six images, either starting from the current identity's
 * saved draft or from data another app handed over through the AppSessionState cache. onCreate
 * resolves the identity id, inflates the editor, loads the initial content and then builds the
 * smiley pager. loadInitialContent must run after initView, because it writes into inputText.
 * Sending goes through the inherited checkAndUpload; appendUploadedIds then calls sendMessage with
 * the uploaded file ids. draftEnabled is shared by onPause, onResume and the send callback to
 * decide whether the typed text is stored as a draft.
 */
package com.welbefen.kit.internal.circle;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.DateUtils;
import com.welbefen.kit.EmojiFormatter;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.PersonListCallback;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.SmileyGridAdapter;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.UploadAttachment;
import com.welbefen.kit.ViewListPagerAdapter;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.ImageDetailsActivity;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.im.ConversationSmiley;
import com.welbefen.kit.internal.common.util.FileType;
import com.welbefen.kit.internal.common.view.ConversationEditText;
import com.welbefen.kit.internal.common.view.NewMessageBottomBar;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewMessageTextActivity extends NewMessageActivity implements PersonListCallback {
    protected ConversationEditText inputText;

    private LinearLayout smileyButtonLayout = null;
    private LinearLayout smileyPanel = null;
    private ViewPager smileyPager = null;
    private LinearLayout smileyDotLayout = null;
    /**
     * Index into smileyAdapters, which is the pager position minus one because pager position 0 is
     * a blank leading page.
     */
    private int currentSmileyPage = 0;
    /**
     * Pager pages in order: a blank page, one grid per smiley page, then a blank page.
     */
    private List<View> smileyPageViews = new ArrayList<View>();
    private List<SmileyGridAdapter> smileyAdapters = null;
    /**
     * One dot per pager page, including the dots for the two blank pages, which stay hidden.
     */
    private List<ImageView> pageDotViews = null;

    /**
     * When true, onPause stores the text as a draft. It is cleared after one write, after a
     * successful send, and when shared data is loaded.
     */
    protected boolean draftEnabled = true;
    /**
     * Stays -1 when there is no current identity, and then drafts are neither read nor written.
     */
    protected int currentUserID = -1;

    private int shareDataType = -1; // 要分享的数据类型
    private boolean confirmAfterShare = false; // 分享完毕后是否要退出外部应用作确认

    protected int getShareDataType() {
        return shareDataType;
    }

    protected boolean isConfirmAfterShare() {
        return confirmAfterShare;
    }

    /**
     * Inflates the text sub-layout with no parent, so it has to be attached by hand with addView.
     * It must run before anything touches inputText.
     */
    @SuppressLint("InflateParams")
	protected void initView() {
        RelativeLayout plugin = (RelativeLayout) rootView.findViewById(R.id.plugin);
        View child = LayoutInflater.from(this).inflate(R.layout.mx_new_message_sub_text, null);
        plugin.addView(child);
        inputText = (ConversationEditText) child.findViewById(R.id.text);
        titleView.setText(title);
        titleLeftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(R.string.mx_send);
    }

    /**
     * Shared data wins over the draft. The type comes from the intent extra and the payload from
     * the session cache, and the payload is cast to a String, a Uri or a List of Uri according to
     * the type.
     */
    private void loadInitialContent() {
        Intent intent = getIntent();

        shareDataType = intent.getIntExtra("app2app_data_type", -1);
        confirmAfterShare = intent.getBooleanExtra("app2app_confirm_after_share", false);

        if(shareDataType != -1) { // 转发数据
            draftEnabled = false; // 转发数据后不记录草稿
            titleView.setText(R.string.mx_share_message);
            switch (shareDataType) {
                case 0: // 文字
                    String text = (String) AppSessionState.getInstance().getCachedObject();
                    if(text != null && !"".equals(text)) {
                        inputText.setText(text);
                    }
                    break;
                case 1: // 图片
                    Uri uri = (Uri) AppSessionState.getInstance().getCachedObject();
                    if(uri != null) {
                        attachImageFromUri(uri);
                    }
                    break;
                case 2: // 多图
                    List<Uri> uriList = (List<Uri>) AppSessionState.getInstance().getCachedObject();
                    if(uriList != null && !uriList.isEmpty()) {
                        if(uriList.size() > 6) { // 目前最多只允许6张图片上传
                            // For example, eight shared URIs attach only the first six, in their
                            // original order.
                            uriList = uriList.subList(0, 6);
                        }
                        for (int i = 0; i < uriList.size(); i++) {
                            Uri curUri = uriList.get(i);
                            if(curUri != null) {
                                attachImageFromUri(curUri);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // The cache is emptied once it has been read, so a later open of this screen does not
            // load the same payload again.
            AppSessionState.getInstance().clearCachedObject();
        } else { // 正常的加载数据
            if (currentUserID != -1) {
                String draft = PreferenceEngine.getInstance(this).getCircleMessageDraft(currentUserID);
                if (draft != null && !"".equals(draft)) {
                    // The draft is stored as plain text, so EmojiFormatter turns smiley keys back
                    // into image spans before the text is appended.
                    inputText.getEditableText().append(EmojiFormatter.getInstance(NewMessageTextActivity.this).format(NewMessageTextActivity.this, new SpannableStringBuilder(draft)));
                }
            }
        }
    }

    // 将图片转化成bottombar上可点击的缩略图，存放在uploadItems中
    @SuppressLint("InflateParams")
    private void attachImageFromUri(Uri uri) {
        String posterPic = null;
        String filePath = null;
        if(uri.toString().startsWith("file://")) {
            filePath = uri.toString().replaceAll("file://", "");
            // compressImage returns the path of the file that is actually uploaded. A null result
            // skips the attachment.
            posterPic = UiHelper.compressImage(filePath);
        } else if(uri.toString().startsWith("content://")) {
            // A managedQuery cursor is tied to the activity's lifecycle.
            Cursor cursor = managedQuery(Uri.parse(uri.toString()), new String[] { MediaStore.Images.Media.DATA }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                filePath = cursor.getString(cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            if(filePath != null && !"".equals(filePath)) {
                posterPic = UiHelper.compressImage(filePath);
            }
        }
        // A non-null posterPic implies a non-null filePath in both branches above.
        if(posterPic != null) {
            UploadFile uploadFile = new UploadFile(new File(posterPic));
            // The upload name is the current milliseconds plus the original extension. For
            // example, a time of 123 and "/sdcard/a.jpg" give "123.jpg", and a path without a dot
            // gives just "123".
            uploadFile.setFileName(System.currentTimeMillis()
                    + (filePath.lastIndexOf(".") >= 0 ? filePath.substring(filePath.lastIndexOf(".")) : ""));
            uploadFile.setFileType(FileType.IMAGE);
            // The preview URIs point at the original file, not at the compressed copy that is
            // uploaded.
            uploadFile.setImageUris("file://" + filePath);
            uploadFile.setImageThumbnailUris("file://" + filePath);
            final UploadAttachment uploadItem = new UploadAttachment(uploadFile);
            // uploadItems is the inherited list that the upload and filterImageItems both read.
            uploadItems.add(uploadItem);
            RelativeLayout layout = (RelativeLayout) LayoutInflater
                    .from(this).inflate(R.layout.mx_comm_draft_attach_icon,
                            null);
            ImageView image = (ImageView) layout
                    .findViewById(R.id.attach_icon);
            String url = "file://" + filePath;
            ImageLoader.getInstance().displayImage(
                    url,
                    image);
            final String imageUrl = "file://" + filePath;
            image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(NewMessageTextActivity.this,
                            ImageDetailsActivity.class);
                    // The image items are recomputed on every tap, so the viewer reflects any
                    // attachments deleted since this thumbnail was created.
                    imageUploadItems = filterImageItems(uploadItems);
                    ArrayList imageFileList = new ArrayList();
                    // Fills imageFileList with the image URLs and returns this image's index,
                    // which the viewer opens at.
                    int image_position = collectImageUrls(
                            imageUploadItems, imageUrl,
                            imageFileList);
                    intent.putExtra("image_position", image_position);
                    intent.putExtra("image_urls",
                            imageFileList);
                    intent.putExtra("INTENT_KEY_CANCELABLE",
                            true);
                    // Request code 11 identifies the result coming back from the image viewer.
                    startActivityForResult(intent,
                            11);
                }
            });
            ImageView delBtn = (ImageView) layout
                    .findViewById(R.id.del_btn);
            // Each delete button is bound to its own UploadAttachment, so deleting removes exactly
            // this image.
            delBtn.setOnClickListener(new NewMessageBottomBarActivity.DeleteAttachmentListener(
                    uploadItem));
            onSelectedFile(layout);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The identity id has to be known before loadInitialContent, because the draft is keyed by
        // it.
        UserAccount current_user = CacheManager.getInstance().getUserAccount();
        if(current_user != null && current_user.getCurrentIdentity() != null) {
            currentUserID = current_user.getCurrentIdentity().getId();
        }
        initView();
        loadInitialContent();
        // Tapping the editor closes the smiley panel, since typing happens through the keyboard
        // instead.
        inputText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // 隐藏表情面板
                if(smileyPanel != null && smileyPanel.getVisibility() == View.VISIBLE) {
                    smileyPanel.setVisibility(View.GONE);
                }
            }
        });
        // Registers this activity as the PersonListCallback, so onPersonsLoaded receives the
        // picked people.
        setActionListener(this);
        setupSmileyButton();
    }

    @Override
    public void commit() {
        // Uploads pending attachments first. When they finish, appendUploadedIds triggers
        // sendMessage.
        checkAndUpload(false);
    }

    /**
     * Builds the panel before showing the button, so a tap never toggles a panel that is not set
     * up yet.
     */
    private void setupSmileyButton() {
        NewMessageBottomBar bottombar = (NewMessageBottomBar) rootView.findViewById(R.id.new_message_bottombar);
        smileyButtonLayout = (LinearLayout) bottombar.findViewById(R.id.add_smiley_layout);
        setupSmileyPanel();
        ImageView addImage = (ImageView) bottombar.findViewById(R.id.add_smiley);
        addImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(inputText.getWindowToken(), 0);
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                        if (smileyPanel != null) {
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
        // The smiley button appears only after its panel and listener are wired.
        smileyButtonLayout.setVisibility(View.VISIBLE);
    }
    /**
     * 发送消息
     *
     * @param attachmentIds 已上传任务的文件id，包括附件和图片，若为null则只是创建消息
     */
    protected void sendMessage(ArrayList<String> attachmentIds) {
        Log.i("NewMessageTextActivity", "[sendNewMessage]");
        // Start time for the duration event recorded on success.
        final long start_time = System.currentTimeMillis();
        String content = inputText.getText().toString().trim();
        // Text-only posts need non-blank text, and attachments alone are enough. For example, "
        // " trims to "" and with null ids shows the toast.
        if (content.length() == 0 && (attachmentIds == null || attachmentIds.isEmpty())) {
            UiHelper.showToast(this,
                    getResources().getString(R.string.mx_toast_message_content_needed), Toast.LENGTH_SHORT);
            return;
        }

        int receiverId = -1;
        // The group picked in this screen is used only when needSendContact is set. Otherwise the
        // preset selectedGroupId is used.
        if (this.needSendContact && null != this.selectedGroup) {
            receiverId = this.selectedGroup.getId();
        } else {
            receiverId = this.selectedGroupId;
        }

        this.messageSender.createSharedTextMessage(receiverId,
                null,
                null,
                content,
                attachmentIds,
                topics, new ToastCallBack(NewMessageTextActivity.this, true, getResources().getString(
                R.string.mx_warning_dialog_title), getResources().getString(
                R.string.mx_warning_dialog_in_progress)) {

            @Override
            public void success(Object response) {
                final long end_time = System.currentTimeMillis();
                HashMap<String,String> sendMessageAttributes = new HashMap<>();
                // Reports the send duration as elapsed milliseconds, with an empty attribute map.
                MXKit.getInstance().callBackCountDurationEvent(context,"mx_circles_post_send",sendMessageAttributes, DateUtils.differenceMillis(end_time,start_time));
                UiHelper.showToastRes(
                        NewMessageTextActivity.this,
                        R.string.mx_message_create_complete_toast_text,Toast.LENGTH_SHORT);
                rememberSendGroup();
                // The response is treated as a list, and its first message goes back to the caller
                // as the "messagePO" extra.
                ArrayList messages = (ArrayList) response;
                Intent intent = new Intent();
                intent.putExtra("messagePO", (Serializable) messages.get(0));
                setResult(RESULT_OK,intent);
                onAttachmentsChanged();
                // Turned off so that the onPause triggered by finishing does not store the text
                // that was just posted.
                draftEnabled = false;
                // The stored draft is removed too, so the next open starts empty.
                if(currentUserID != -1) {
                    PreferenceEngine.getInstance(mContext).clearCircleMessageDraft(currentUserID);
                }

                // Shares that asked for confirmation keep the screen open behind a dialog.
                // Otherwise the screen closes at once.
                if(isConfirmAfterShare()){
                    showShareSuccessDialog();
                }else {
                    finish();
                }
            }

            @Override
            public void failure(MXError error) {
                super.failure(error);
            }
        });
    }

    @Override
    protected void onPause() {
        // The trimmed text is saved even when it is empty, which replaces an older draft with an
        // empty one.
        String content = inputText.getText().toString().trim();
        if(currentUserID != -1 && draftEnabled) {
            PreferenceEngine.getInstance(this).setCircleMessageDraft(content, currentUserID);
            // Disarmed after one write, so repeated pauses do not write again. onResume arms it
            // again.
            draftEnabled = false;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Re-enables draft saving on every resume, including the first one after onCreate, unless
        // the screen was opened with shared data.
        draftEnabled = shareDataType == -1;
        super.onResume();
    }

    /**
     * 附件上传成功后的回调
     *
     * @param uploadFileIds 上传后获取的文件ids
     */
    @Override
    public void appendUploadedIds(ArrayList<String> uploadFileIds) {
        Log.i("NewMessageTextActivity", "[uploadAttachSuccess]");
        super.appendUploadedIds(uploadFileIds);
        // Sends with the ids of this upload batch.
        sendMessage(uploadFileIds);
    }

    @Override
    public void onPersonsLoaded(List<WBPersonPO> persons) {
        // Closes the smiley panel, because the keyboard is forced open below.
        if(smileyPanel != null && smileyPanel.getVisibility() == View.VISIBLE) {
            smileyPanel.setVisibility(View.GONE);
        }
        int curPosition = inputText.getSelectionStart();
        Editable edit = inputText.getEditableText();
        String pasteText = "";
        // For example, people named A and B produce " @A @B ".
        for(WBPersonPO person : persons) {
            pasteText += (" @" + person.getName());
        }
        pasteText += " ";
        // A cursor inside the text inserts there. A cursor at the end (equal to the length) or at
        // -1 appends, which has the same effect at the end.
        if (curPosition >= 0 && curPosition < edit.length()) {
            edit.insert(curPosition, pasteText);
        } else {
            edit.append(pasteText);
        }
        // The keyboard is forced open on the main looper after a 200 ms delay.
        new Handler(this.getMainLooper()).postDelayed(new Runnable(){
            public void run() {
                // 强制输入法显示
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputText, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

	/**
	 * Blank pages at both ends let a swipe past the first or last grid land on an empty page,
	 * which onPageSelected then bounces back from.
	 */
	private void setupSmileyPanel() {
        smileyPanel = (LinearLayout) this.findViewById(R.id.message_smiley_panel);
        smileyPager = (ViewPager) this.findViewById(R.id.smiley_panel_flipper);
        smileyDotLayout = (LinearLayout) this.findViewById(R.id.smiley_panel_dot);
        View leadingBlankPage = new View(this);
        leadingBlankPage.setBackgroundColor(Color.TRANSPARENT);
        smileyPageViews.add(leadingBlankPage);
        List<List<ConversationSmiley>> smileyPages = EmojiFormatter.getInstance(this).smileyPages;
        smileyAdapters = new ArrayList<SmileyGridAdapter>();
        for (int i = 0; i < smileyPages.size(); i++) {
            GridView view = new GridView(this);
            SmileyGridAdapter adapter = new SmileyGridAdapter(this, smileyPages.get(i));
            view.setAdapter(adapter);
            smileyAdapters.add(adapter);
            // The listener looks up the adapter by currentSmileyPage, not by the grid it is
            // attached to, so currentSmileyPage must track the visible grid.
            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    int index = inputText.getSelectionStart();
                    SmileyGridAdapter adapter = smileyAdapters.get(currentSmileyPage);
                    ConversationSmiley smiley = (ConversationSmiley) adapter.getItem(position);
                    // The delete entry removes a whole smiley key that ends at the cursor when one
                    // is found, otherwise one character. It does nothing at position 0.
                    if (smiley.getImageID() == R.drawable.mx_del_btn) {
                        String inputString = inputText.getText().toString();
                        if (index > 0) {
                            // findSmileyStart scans the text before the cursor. For example, a
                            // result of 2 with the cursor at 9 removes characters 2 to 8.
                            int smileyStart = EmojiFormatter.getInstance(NewMessageTextActivity.this).findSmileyStart(inputString.substring(0, index));
                            if (smileyStart != -1) {
                                inputText.getText().delete(smileyStart, index);
                            } else {
                                inputText.getText().delete(index - 1, index);
                            }
                        }
                    } else {
                        // Entries with an empty key insert nothing.
                        if (!TextUtils.isEmpty(smiley.getKey())) {
                            SpannableString spanStr = EmojiFormatter.getInstance(NewMessageTextActivity.this).createSmileySpan(NewMessageTextActivity.this, smiley.getImageID(), smiley.getKey());
                            inputText.getText().insert(index, spanStr);
                        }
                    }
                }
            });
            // Each grid shows seven columns.
            view.setNumColumns(7);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(1);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(0);
            view.setPadding(5, 0, 5, 0);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            smileyPageViews.add(view);
        }
        View trailingBlankPage = new View(this);
        trailingBlankPage.setBackgroundColor(Color.TRANSPARENT);
        smileyPageViews.add(trailingBlankPage);
        pageDotViews = new ArrayList<ImageView>();
        for (int i = 0; i < smileyPageViews.size(); i++) {
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundResource(R.drawable.mx_d1);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            layoutParams.width = 8;
            layoutParams.height = 8;
            smileyDotLayout.addView(imageView, layoutParams);
            // The dots for the blank end pages are hidden, and the dot for the first grid (page 1)
            // starts active.
            if (i == 0 || i == smileyPageViews.size() - 1) {
                imageView.setVisibility(View.GONE);
            }
            if (i == 1) {
                imageView.setBackgroundResource(R.drawable.mx_d2);
            }
            pageDotViews.add(imageView);
        }
        smileyPager.setAdapter(new ViewListPagerAdapter(smileyPageViews));
        // Opens on the first real grid, which matches currentSmileyPage 0.
        smileyPager.setCurrentItem(1);
        currentSmileyPage = 0;
        smileyPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                currentSmileyPage = position - 1;
                updatePageDots(position);
                // Landing on a blank page moves back to the nearest grid. For example, with three
                // grids the pages are 0 to 4, and landing on 4 moves to 3 and marks dot 3 active.
                if (position == pageDotViews.size() - 1 || position == 0) {
                    if (position == 0) {
                        smileyPager.setCurrentItem(position + 1);
                        pageDotViews.get(1).setBackgroundResource(R.drawable.mx_d2);
                    } else {
                        smileyPager.setCurrentItem(position - 1);
                        pageDotViews.get(position - 1).setBackgroundResource(R.drawable.mx_d2);
                    }
                }
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Starts at 1 to skip the leading dot. It marks the dot at the given position active and all
     * the others inactive.
     */
    private void updatePageDots(int postion) {
        for (int i = 1; i < pageDotViews.size(); i++) {
            if (postion == i) {
                pageDotViews.get(i).setBackgroundResource(R.drawable.mx_d2);
            } else {
                pageDotViews.get(i).setBackgroundResource(R.drawable.mx_d1);
            }
        }
    }
    // 分享成功后提示后续操作
    private void showShareSuccessDialog() {
        // Built once the share has been sent, when the sender asked for confirmation.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.mx_share_message_success));
        builder.setPositiveButton(R.string.mx_share_message_success_return, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // "Return" only closes this screen.
                finish();
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.mx_share_message_success_stay, getString(R.string.mx_app_name)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // "Stay" opens the main screen and broadcasts a refresh action before closing.
                MXKit.getInstance().switchToMainScreen(NewMessageTextActivity.this);
                sendBroadcast(new Intent("com.welbefen.refreshhome"));
                finish();
                dialogInterface.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        // The dialog cannot be cancelled, so one of the two buttons must be chosen.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
}
