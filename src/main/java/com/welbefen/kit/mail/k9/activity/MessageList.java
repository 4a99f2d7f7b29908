/*
 * Works in two modes. In list mode, onCreate resolves the accounts and folder from a search
 * reference or the default account and builds the list. It then reads every account's local
 * messages on a background thread, sorts them newest first and swaps them into mMessages on the UI
 * thread; refreshFromServer syncs each account and reloads after each sync. A tap, or a
 * MessageReference extra, replaces the content with a single message view. mShownMessage and
 * mSingleMessage then tell onBackPressed whether to return to the list or to finish with the
 * message uid.
 */
package com.welbefen.kit.mail.k9.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MailAccountManager;
import com.welbefen.kit.MessageReference;
import com.welbefen.kit.MessageReference2;
import com.welbefen.kit.MimeDecoder;
import com.welbefen.kit.mail.AppLoadingActivity;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.controller.MessagingController;
import com.welbefen.kit.mail.k9.mail.Message;
import com.welbefen.kit.mail.k9.mail.store.LocalStore;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The messages of a folder (of one account, or of every account), newest first; the folder is
 * synced from the server on opening. A tap opens the message to read. Opened with a
 * {@link MessageReference} (extra "message_reference", e.g. from the search) it shows that message
 * and returns its uid as "message_uid".
 */
public class MessageList extends K9Activity implements AdapterView.OnItemClickListener {

    /**
     * Key for the MessageReference2 that chooses the accounts, the folder and the title.
     */
    private static final String EXTRA_SEARCH = "search";

    private static final String EXTRA_NO_THREADING = "no_threading";

    public static final String EXTRA_MESSAGE_REFERENCE = "message_reference";

    public static final String EXTRA_MESSAGE_UID = "message_uid";

    /**
     * Accounts whose folder is listed; there is one entry unless the search spans all accounts.
     * Compose, Folders and Search act on its first entry.
     */
    private final List<Account> mAccounts = new ArrayList<Account>();

    /**
     * The same folder name is read in every account in mAccounts.
     */
    private String mFolderName;

    private String mTitle;

    /**
     * Read by the adapter on the UI thread, and replaced only there, inside the UI runnable of
     * loadLocalMessages.
     */
    private final List<Message> mMessages = new ArrayList<Message>();

    private MessageAdapter mAdapter;

    /**
     * The list screen, kept so that back can restore it after a message was shown; it stays null
     * in single-message mode.
     */
    private View mListView;

    /**
     * Non-null while a message is shown in place of the list.
     */
    private Message mShownMessage;

    /**
     * True when the screen was opened with a MessageReference; back then finishes with the message
     * uid instead of returning to a list.
     */
    private boolean mSingleMessage;

    /**
     * Shows the messages the reference names. With newTask the list starts a task of its own.
     */
    public static void showMessages(Context context, MessageReference2 search, boolean noThreading, boolean newTask) {
        Intent intent = new Intent(context, MessageList.class);
        intent.putExtra(EXTRA_SEARCH, search);
        intent.putExtra(EXTRA_NO_THREADING, noThreading);
        // A context that is not an Activity can only start an activity with
        // FLAG_ACTIVITY_NEW_TASK.
        if (newTask || !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Shows the inbox of the default account (or mail's start when there is no account).
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MessageList.class);
        // No extras are added, so onCreate falls through to the default account's inbox.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MailAccountManager manager = MailAccountManager.getInstance(this);
        MessageReference reference = (MessageReference) getIntent().getSerializableExtra(EXTRA_MESSAGE_REFERENCE);
        MessageReference2 search = (MessageReference2) getIntent().getSerializableExtra(EXTRA_SEARCH);
        // A reference takes precedence over any search extra. The list is never built; only that
        // one message is loaded and shown. An unknown account uuid closes the screen.
        if (reference != null) {
            Account account = manager.getAccount(reference.accountUuid);
            if (account == null) {
                finish();
                return;
            }
            mAccounts.add(account);
            mFolderName = reference.folderName;
            mSingleMessage = true;
            openReference(account, reference);
            return;
        }
        // A search across all accounts takes every account, and a search naming an existing
        // account takes that one. A missing search, or one with an unknown account uuid, falls
        // back to the default account's inbox.
        if (search != null && search.searchAllAccounts()) {
            Collections.addAll(mAccounts, manager.getAccounts());
            mFolderName = search.getFolderName();
            mTitle = search.getName();
        } else if (search != null && manager.getAccount(search.getAccountUuid()) != null) {
            mAccounts.add(manager.getAccount(search.getAccountUuid()));
            mFolderName = search.getFolderName();
            mTitle = search.getName();
        } else {
            Account account = manager.getDefaultAccount();
            if (account == null) {
                AppLoadingActivity.loadApp(this, null);
                finish();
                return;
            }
            mAccounts.add(account);
            mFolderName = account.getInboxFolderName();
            mTitle = account.getDescription();
        }
        // A search without a folder name uses the first account's inbox name. In an all-accounts
        // search that same name is then read in every account.
        if (mFolderName == null) {
            mFolderName = mAccounts.isEmpty() ? null : mAccounts.get(0).getInboxFolderName();
        }
        mListView = buildListView();
        setContentView(mListView);
        // Local messages show at once; the server sync reloads them again when it finishes.
        loadLocalMessages();
        refreshFromServer();
    }

    private View buildListView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(mTitle);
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
                Intent intent = new Intent(MessageList.this, MessageCompose.class);
                intent.putExtra(MessageCompose.EXTRA_FROM, mAccounts.get(0).getEmail());
                startActivity(intent);
            }
        });
        // Folders and Search both act on the first account, so they are offered only when there is
        // exactly one account.
        if (mAccounts.size() == 1) {
            addButton(buttons, "Folders", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FolderList.showFolders(MessageList.this, mAccounts.get(0));
                }
            });
            addButton(buttons, getString(com.welbefen.kit.R.string.mx_common_search), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MailSearchActivity.start(MessageList.this, mAccounts.get(0).getUuid(), mFolderName, false);
                }
            });
        }
        layout.addView(buttons);

        mAdapter = new MessageAdapter();
        ListView listView = new ListView(this);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        // A height of 0 with weight 1 lets the list fill the space left under the title and the
        // buttons.
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }

    private void addButton(LinearLayout bar, String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        bar.addView(button);
    }

    private void refreshFromServer() {
        // One sync runs per account, and each completion reloads the whole local list, so with
        // three accounts the list is reloaded three times.
        for (Account account : mAccounts) {
            MessagingController.getInstance(getApplication()).synchronizeMailbox(account, mFolderName,
                    new MessagingController.Listener<Integer>() {
                        @Override
                        public void onResult(Integer result, Exception error) {
                            // The error toast appears only while the screen is still open, but the
                            // local reload runs in every case.
                            if (error != null && !isFinishing()) {
                                Toast.makeText(MessageList.this, error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                            loadLocalMessages();
                        }
                    });
        }
    }

    private void loadLocalMessages() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Message> messages = new ArrayList<Message>();
                for (Account account : mAccounts) {
                    try {
                        // A folder that cannot be read in one account is logged and skipped, so
                        // the other accounts' messages still show.
                        messages.addAll(account.getLocalStore().getFolder(mFolderName).getMessages());
                    } catch (Exception e) {
                        Log.e("MXMail", "Could not read " + mFolderName + " of " + account.getEmail(), e);
                    }
                }
                Collections.sort(messages, new Comparator<Message>() {
                    @Override
                    public int compare(Message a, Message b) {
                        // The arguments are reversed to get descending order: dates 200 and 100
                        // sort as 200, then 100.
                        return Long.compare(b.getDate(), a.getDate());
                    }
                });
                // The list is swapped on the UI thread because the adapter reads mMessages there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMessages.clear();
                        mMessages.addAll(messages);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    private void openReference(final Account account, final MessageReference reference) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = null;
                try {
                    // The message is looked up in the local store only; a read failure leaves
                    // message null.
                    message = account.getLocalStore().getFolder(reference.folderName).getMessage(reference.uid);
                } catch (Exception e) {
                    Log.e("MXMail", "Could not read message " + reference.uid, e);
                }
                final Message found = message;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A message that is missing or unreadable closes the screen without
                        // setting a result.
                        if (found == null) {
                            finish();
                        } else {
                            showMessage(found);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has no header rows, so the position indexes mMessages directly.
        showMessage(mMessages.get(position));
    }

    /**
     * Shows the message to read, and marks it read.
     */
    private void showMessage(final Message message) {
        // Replaces the whole content view; setting mShownMessage is what makes back return to the
        // list.
        mShownMessage = message;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        addLine(layout, message.getSubject(), Typeface.BOLD);
        addLine(layout, MimeDecoder.decode(message.getSenderList()), Typeface.NORMAL);
        addLine(layout, MimeDecoder.decode(message.getToList()), Typeface.NORMAL);
        addLine(layout, MimeDecoder.decode(message.getCcList()), Typeface.NORMAL);
        addLine(layout, DateFormat.getDateTimeInstance().format(new Date(message.getDate())), Typeface.NORMAL);
        // The cast requires the message to come from the local store, because the attachment names
        // and the account for the read flag are taken from its LocalFolder.
        final LocalStore.LocalFolder folder = (LocalStore.LocalFolder) message.getFolder();
        // Attachment names are read only when the message counts any. A failure is logged, and the
        // message is still shown without them.
        if (message.getAttachmentCount() > 0) {
            try {
                for (String name : folder.getAttachmentNames(message.getId())) {
                    addLine(layout, MimeDecoder.decode(name), Typeface.ITALIC);
                }
            } catch (Exception e) {
                Log.e("MXMail", "Could not read the attachments of " + message.getUid(), e);
            }
        }
        TextView body = new TextView(this);
        // Plain text is preferred; HTML is rendered only when there is no text part. With neither,
        // the body stays empty.
        if (message.getTextContent() != null) {
            body.setText(message.getTextContent());
        } else if (message.getHtmlContent() != null) {
            body.setText(Html.fromHtml(message.getHtmlContent()));
        }
        layout.addView(body);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);

        // Marking the message read locally makes its row turn from bold to normal on return. The
        // change is also passed to MessagingController for the folder's account.
        if (!message.isRead()) {
            message.setRead(true);
            MessagingController.getInstance(getApplication()).setMessageRead(folder.getAccount(), folder.getName(),
                    message.getUid(), true);
        }
    }

    private void addLine(LinearLayout layout, String text, int style) {
        // Null or empty values add no line, so a message without cc shows no cc row.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        TextView view = new TextView(this);
        view.setText(text);
        view.setTypeface(null, style);
        layout.addView(view);
    }

    @Override
    public void onBackPressed() {
        // There are three cases. A message opened from a reference finishes with RESULT_OK and its
        // uid. A message opened from the list goes back to the list and refreshes the row styles.
        // Otherwise back behaves as usual.
        if (mShownMessage != null && mSingleMessage) {
            Intent data = new Intent();
            data.putExtra(EXTRA_MESSAGE_UID, mShownMessage.getUid());
            setResult(RESULT_OK, data);
            finish();
        } else if (mShownMessage != null) {
            mShownMessage = null;
            setContentView(mListView);
            mAdapter.notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    private class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMessages.size();
        }

        @Override
        public Object getItem(int position) {
            return mMessages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the messages' local ids.
            return mMessages.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row;
            // Recycled rows are reused as they are. Every row built here is a LinearLayout with
            // three single-line TextViews (sender and time, subject, preview), and all three are
            // rewritten below.
            if (convertView instanceof LinearLayout) {
                row = (LinearLayout) convertView;
            } else {
                row = new LinearLayout(MessageList.this);
                row.setOrientation(LinearLayout.VERTICAL);
                // Converts 8dp of padding to pixels, for example 16 at density 2.0.
                int padding = (int) (8 * getResources().getDisplayMetrics().density);
                row.setPadding(padding, padding, padding, padding);
                for (int i = 0; i < 3; i++) {
                    TextView text = new TextView(MessageList.this);
                    text.setSingleLine(true);
                    text.setEllipsize(TextUtils.TruncateAt.END);
                    row.addView(text);
                }
            }
            Message message = mMessages.get(position);
            TextView sender = (TextView) row.getChildAt(0);
            sender.setText(MimeDecoder.decode(message.getSenderList()) + "  "
                    + DateUtils.getRelativeTimeSpanString(MessageList.this, message.getDate()));
            // Unread messages show their sender line in bold.
            sender.setTypeface(null, message.isRead() ? Typeface.NORMAL : Typeface.BOLD);
            ((TextView) row.getChildAt(1)).setText(message.getSubject());
            ((TextView) row.getChildAt(2)).setText(message.getPreview());
            return row;
        }
    }
}
