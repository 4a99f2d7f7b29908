/*
 * Shows an account's folders on a screen built in code rather than from a layout. The account UUID
 * arrives as an intent extra, and the screen closes if no account is found for it. On opening,
 * MessagingController lists the folders from the server. That listing's callback and every
 * onResume reload the folders from the local store on a background thread, sort them there and
 * hand them to the adapter on the UI thread. Buttons refresh the list, compose from the account's
 * address or open settings, and tapping a folder opens its messages.
 */
package com.welbefen.kit.mail.k9.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MailAccountManager;
import com.welbefen.kit.MailFolder;
import com.welbefen.kit.MessageReference2;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.controller.MessagingController;
import com.welbefen.kit.mail.k9.mail.store.LocalStore;
import com.welbefen.kit.mail.setting.MailSettingActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The folders of an account (special folders first, with their unread counts). The list is
 * fetched from the server on opening; a tap opens the folder's messages.
 */
public class FolderList extends K9Activity implements AdapterView.OnItemClickListener {

    /**
     * The intent extra carries the account's UUID, not the Account object.
     */
    private static final String EXTRA_ACCOUNT = "account";

    private Account mAccount;

    private ArrayAdapter<MailFolder> mAdapter;

    /**
     * Only the UUID travels, and the activity looks the account up again. A context that is not an
     * activity has no task to join, so the intent asks for a new one.
     */
    public static void showFolders(Context context, Account account) {
        Intent intent = new Intent(context, FolderList.class);
        intent.putExtra(EXTRA_ACCOUNT, account.getUuid());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the manager returns no account for the UUID, the activity finishes before it builds
        // any views.
        mAccount = MailAccountManager.getInstance(this).getAccount(getIntent().getStringExtra(EXTRA_ACCOUNT));
        if (mAccount == null) {
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(mAccount.getDescription());
        title.setTextSize(18);
        layout.addView(title);

        LinearLayout buttons = new LinearLayout(this);
        addButton(buttons, "Refresh", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshFromServer();
            }
        });
        addButton(buttons, "Compose", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FolderList.this, MessageCompose.class);
                intent.putExtra(MessageCompose.EXTRA_FROM, mAccount.getEmail());
                startActivity(intent);
            }
        });
        addButton(buttons, "Settings", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MailSettingActivity.start(FolderList.this);
            }
        });
        layout.addView(buttons);

        mAdapter = new ArrayAdapter<MailFolder>(this, android.R.layout.simple_list_item_1, new ArrayList<MailFolder>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                MailFolder folder = getItem(position);
                // e.g. a folder named Inbox with 3 unread shows "Inbox (3)"; with 0 unread it
                // shows only the name.
                view.setText(folder.unreadMessageCount > 0
                        ? folder.displayName + " (" + folder.unreadMessageCount + ")" : folder.displayName);
                // The icon is drawn on the left; an id of 0 draws none.
                view.setCompoundDrawablesWithIntrinsicBounds(folder.iconResId, 0, 0, 0);
                return view;
            }
        };
        ListView listView = new ListView(this);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        // A height of 0 with a weight of 1 makes the list fill the space below the title and
        // buttons.
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        // This server refresh runs alongside onResume's local load, so stored folders can show
        // while the server listing is in progress.
        refreshFromServer();
    }

    private void addButton(LinearLayout bar, String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        bar.addView(button);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadLocalFolders();
    }

    private void refreshFromServer() {
        MessagingController.getInstance(getApplication()).listFolders(mAccount,
                new MessagingController.Listener<List<LocalStore.LocalFolder>>() {
                    @Override
                    public void onResult(List<LocalStore.LocalFolder> result, Exception error) {
                        // The error is shown only while the activity is not finishing; the local
                        // folders are reloaded either way, so the list shows whatever the store
                        // holds.
                        if (error != null && !isFinishing()) {
                            Toast.makeText(FolderList.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        loadLocalFolders();
                    }
                });
    }

    private void loadLocalFolders() {
        // Reading the store and the unread counts runs off the UI thread. Each call starts a new
        // thread, so overlapping loads may finish in any order, and the last one to finish sets
        // the list.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<MailFolder> folders = new ArrayList<MailFolder>();
                try {
                    for (LocalStore.LocalFolder localFolder : mAccount.getLocalStore().getFolders()) {
                        MailFolder folder = new MailFolder(FolderList.this, localFolder, mAccount,
                                localFolder.getUnreadMessageCount());
                        folder.applySpecialFolderSettings(FolderList.this, mAccount, folder.name);
                        folders.add(folder);
                    }
                } catch (Exception e) {
                    // A failure part-way keeps the folders read so far, and they are still sorted
                    // and shown.
                    Log.e("MXMail", "Could not read the folders of " + mAccount.getEmail(), e);
                }
                // Sorting on the worker thread leaves the UI thread only the swap of the adapter's
                // contents.
                Collections.sort(folders, new Comparator<MailFolder>() {
                    @Override
                    public int compare(MailFolder a, MailFolder b) {
                        return a.compareFolders(b);
                    }
                });
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first replaces the list instead of adding to it.
                        mAdapter.clear();
                        mAdapter.addAll(folders);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MailFolder folder = mAdapter.getItem(position);
        // The reference is built from the display name, the folder's real name and the account's
        // UUID.
        MessageReference2 ref = new MessageReference2(folder.displayName);
        ref.setFolderName(folder.name);
        ref.setAccountUuid(mAccount.getUuid());
        MessageList.showMessages(this, ref, false, false);
    }
}
