/*
 * Searches one conversation's file messages as the user types, shows the matches in a list, and
 * handles taps on a match with the same rules as the file tab of the file and image screen. Each
 * text change queries the local store with the trimmed text and replaces the list's adapter. The
 * window starts with the soft keyboard hidden and then forces it open after a short delay.
 */
package com.welbefen.kit.internal.im;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.FileViewer;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.ChatFileMenu;
import com.welbefen.kit.FileListAdapter2;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.plugin.web.MXWebActivity;

import java.util.List;

public class ConversationFileSearchActivity extends BaseActivity implements TextWatcher, OnClickListener,
        OnItemClickListener {

    private ImageButton leftBtn;
    private TextView title;
    private TextView cancel_btn;
    private EditText search_input;
    private ImageView remove_icon;
    private XListView fileListView;
    private FileListAdapter2 adapter;
    private ImageView nodata;
    /**
     * Replaced by each non-empty search and read by onItemClick; it keeps the last results while
     * the input is blank, but the list is hidden then.
     */
    private List<ConversationMessage> searchResults;
    /**
     * Read from the "Conversation_id" extra, with -999 when absent, and passed to every search
     * query.
     */
    private int conversationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_conversation_file_search);
        // The layout is not resized when the keyboard appears, and the keyboard starts hidden; the
        // delayed task below opens it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        handleIntentData();
        initViews();
        bindListeners();

        // Posted to the main looper with a 200 ms delay, so it runs on the main thread after
        // onCreate has returned.
        new Handler(getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(search_input, InputMethodManager.SHOW_FORCED);
            }
        }, 200);
    }

    private void bindListeners() {
        leftBtn.setOnClickListener(this);
        cancel_btn.setOnClickListener(this);
        remove_icon.setOnClickListener(this);
        search_input.addTextChangedListener(this);
        fileListView.setOnItemClickListener(this);
    }

    private void initViews() {
        leftBtn = (ImageButton) findViewById(R.id.title_left_button);
        title = (TextView) findViewById(R.id.title_name);
        title.setText(R.string.mx_common_search);
        cancel_btn = (TextView) findViewById(R.id.cancel_btn);
        nodata = (ImageView) findViewById(R.id.nodata);
        search_input = (EditText) findViewById(R.id.search_input);
        remove_icon = (ImageView) findViewById(R.id.remove_icon);
        fileListView = (XListView) findViewById(R.id.conversation_file_listview);
        fileListView.setPullRefreshEnable(false);
        fileListView.setPullLoadEnable(false);
    }

    private void handleIntentData() {
        conversationId = this.getIntent().getIntExtra("Conversation_id", -999);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left_button) {
            this.finish();
        } else if (v.getId() == R.id.cancel_btn) {
            this.finish();
        } else if (v.getId() == R.id.remove_icon) {
            // Clearing the text fires onTextChanged with an empty string, which hides the icon,
            // the list and the empty marker.
            search_input.setText("");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Input of only whitespace counts as empty, so "   " runs no query.
        if (s.toString().trim().length() == 0) {
            remove_icon.setVisibility(View.GONE);
            fileListView.setVisibility(View.GONE);
            nodata.setVisibility(View.GONE);
        } else {
            remove_icon.setVisibility(View.VISIBLE);
            String text = s.toString().trim();
            int userId = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
            // The query runs on the UI thread on each change of the text, so typing "rep" runs
            // three searches, for "r", "re" and "rep".
            searchResults = DBStoreHelper.getInstance(this).searchFileMessages(
                    userId, conversationId, text);

            if (searchResults.size() == 0) {
                fileListView.setVisibility(View.GONE);
                nodata.setVisibility(View.VISIBLE);
            } else {
                fileListView.setVisibility(View.VISIBLE);
                nodata.setVisibility(View.GONE);
                // Each result gets its own adapter: searchResults is a new list every time, so an
                // adapter kept from the first search would go on showing that search's rows.
                adapter = new FileListAdapter2(this, searchResults);
                fileListView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterparentview, View view, int position, long id) {
        if (adapterparentview.getId() == R.id.conversation_file_listview) {
            // The adapter wraps searchResults, so position indexes that list directly.
            final ConversationMessage message = searchResults.get(position);
            boolean isForbidden = MXKit.getInstance().getKitConfiguration().isFileDownloadForbidden();
            // When downloads are forbidden, a file with a web URL opens as a web page and a file
            // without one only shows a toast. When they are allowed, a web URL opens the menu, and
            // otherwise the file is opened locally or downloaded.
            if (!isForbidden && TextUtils.isEmpty(message.getOwa_url()) == false) {
                int userID = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
                ChatFileMenu menu = new ChatFileMenu(this, message, userID);
                if (!menu.isShowing()) {
                    // The menu is anchored at the bottom and raised by the navigation bar's height
                    // so it sits above that bar.
                    menu.showAtLocation((View) findViewById(R.id.chatting_content), Gravity.BOTTOM, 0,
                            UiHelper.getNavigationBarHeight(this));
                }
            } else {
                if (TextUtils.isEmpty(message.getOwa_url()) == false) {
                    MXWebActivity.loadUrl(this,
                            MXKit.getInstance().getKitConfiguration().getServerHost() + message.getOwa_url());
                } else if (!isForbidden) {
                    FileViewer fv = new FileViewer(this);
                    if (message.getDownload_url().startsWith("file://")) {
                        fv.openPath(message.getDownload_url().replaceFirst("file://", ""), message.getContent_type(),
                                this);
                    } else {
                        UiHelper.downloadConversationFile(this, message, true);
                    }
                } else {
                    UiHelper.showToastRes(this, R.string.mx_error_file_download_forbidden, Toast.LENGTH_SHORT);
                }
            }
        }
    }

}
