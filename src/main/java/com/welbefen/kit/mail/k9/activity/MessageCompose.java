/*
 * Picks the sending account, builds the compose form in code, fills it from a mailto Uri and sends
 * on a background thread. onCreate chooses the account from the EXTRA_FROM address or else the
 * default account. It then consumes the session cache, which holds either a mailto Uri or an
 * attachment Uri, builds the views, and only then calls fillFromMailto, which writes into those
 * views. onClick checks the address boxes, copies the field texts on the UI thread and hands them,
 * with the loaded attachment file, to MessagingController. On success the recipients are stored as
 * contacts and the screen closes.
 */
package com.welbefen.kit.mail.k9.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.AttachmentLoader;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.CursorUtils;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.MailAccountManager;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.MXUser;
import com.welbefen.kit.api.callback.UserCallback;
import com.welbefen.kit.internal.common.view.AddressBox;
import com.welbefen.kit.internal.common.view.MailAddressAutoComplete;
import com.welbefen.kit.internal.mail.entity.MailContact;
import com.welbefen.kit.mail.AppLoadingActivity;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.activity.misc.Attachment;
import com.welbefen.kit.mail.k9.controller.MessagingController;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes and sends a message: to, cc, subject and text, with an optional attachment. It takes a
 * mailto: Uri (to, cc, subject, body) from the Intent data or from the session cache; another Uri
 * in the session cache is the attachment. The extra "extra_new_message_from" chooses the sending
 * account by its address.
 */
public class MessageCompose extends K9Activity implements View.OnClickListener {

    /**
     * Compared with each account's email using exact, case-sensitive equality, so any difference
     * in case or spacing falls back to the default account.
     */
    public static final String EXTRA_FROM = "extra_new_message_from";

    private Account mAccount;

    private AddressBox mToView;

    private AddressBox mCcView;

    private EditText mSubjectView;

    private EditText mBodyView;

    private Button mSendButton;

    /**
     * Set only when the session cache held a Uri whose scheme is not mailto; while it is null no
     * attachment line is shown and nothing is attached.
     */
    private Uri mAttachmentUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MailAccountManager manager = MailAccountManager.getInstance(this);
        String from = getIntent().getStringExtra(EXTRA_FROM);
        // If several accounts share the address, the last one in the list wins, because the loop
        // keeps overwriting mAccount. A null extra matches no account.
        for (Account account : manager.getAccounts()) {
            if (from != null && from.equals(account.getEmail())) {
                mAccount = account;
            }
        }
        if (mAccount == null) {
            mAccount = manager.getDefaultAccount();
        }
        // With no account at all, mail's start screen opens instead and this screen closes before
        // any view is built.
        if (mAccount == null) {
            AppLoadingActivity.loadApp(this, null);
            finish();
            return;
        }

        Uri mailto = getIntent().getData();
        // The cached Uri is used once: it is cleared whether it was a mailto or an attachment, so
        // reopening the screen does not pick it up again. A cached mailto only applies when the
        // Intent carried no data, and a cached object that is not a Uri stays in the cache.
        Object cached = AppSessionState.getInstance().getCachedObject();
        if (cached instanceof Uri) {
            Uri cachedUri = (Uri) cached;
            if ("mailto".equals(cachedUri.getScheme())) {
                if (mailto == null) {
                    mailto = cachedUri;
                }
            } else {
                mAttachmentUri = cachedUri;
            }
            AppSessionState.getInstance().clearCachedObject();
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView fromView = new TextView(this);
        fromView.setText(mAccount.getEmail());
        layout.addView(fromView);
        mToView = addAddressBox(layout, "To");
        mCcView = addAddressBox(layout, "Cc");
        mSubjectView = addField(layout, "Subject", InputType.TYPE_CLASS_TEXT);
        mBodyView = new EditText(this);
        mBodyView.setHint(R.string.mx_mail_hint_body);
        mBodyView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mBodyView.setGravity(Gravity.TOP);
        mBodyView.setMinLines(6);
        layout.addView(mBodyView);
        // Only the attachment's name is shown here; its content is read when sending.
        if (mAttachmentUri != null) {
            TextView attachmentView = new TextView(this);
            attachmentView.setText(displayName(mAttachmentUri));
            layout.addView(attachmentView);
        }
        mSendButton = new Button(this);
        mSendButton.setText("Send");
        mSendButton.setOnClickListener(this);
        layout.addView(mSendButton);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);

        // Runs after the views exist because fillFromMailto writes straight into the subject, body
        // and address boxes. Intent data with any other scheme is ignored.
        if (mailto != null && "mailto".equals(mailto.getScheme())) {
            fillFromMailto(mailto.toString());
        }
    }

    private EditText addField(LinearLayout layout, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        layout.addView(field);
        return field;
    }

    private AddressBox addAddressBox(LinearLayout layout, String hint) {
        // Inflated against the layout to get its layout params but not attached, then added
        // explicitly; setup runs once the box is in the layout.
        final AddressBox box = (AddressBox) getLayoutInflater().inflate(R.layout.mx_mail_address_box, layout, false);
        layout.addView(box);
        box.setup(hint, null, false, false);
        // the drop-down's "pick from contacts" row: the people chosen in the kit's picker become chips
        box.setSelectListener(new MailAddressAutoComplete.SelectListener() {
            @Override
            public void onAddNewSelected() {
                // Only the list result is used; the single-user, loading, success and failure
                // callbacks do nothing, so a failed pick leaves the box unchanged.
                MXAPI.getInstance(MessageCompose.this).selectUser(MessageCompose.this, null, true, true, new UserCallback() {
                    @Override
                    public void onResult(MXUser user) {
                    }

                    @Override
                    public void onResult(List<MXUser> users) {
                        for (MXUser user : users) {
                            MailContact contact = new MailContact();
                            contact.setType("user");
                            contact.setUser_id(user.getId());
                            contact.setName(user.getName());
                            contact.setEmail(user.getEmail());
                            box.addContact(contact);
                        }
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onLoading() {
                    }

                    @Override
                    public void onFail(MXError error) {
                    }
                });
            }
        });
        return box;
    }

    /**
     * Reads mailto:to1,to2?cc=..&subject=..&body=.. (and a "to" field in the query).
     */
    private void fillFromMailto(String uri) {
        String rest = uri.substring("mailto:".length());
        String query = null;
        int q = rest.indexOf('?');
        if (q >= 0) {
            query = rest.substring(q + 1);
            rest = rest.substring(0, q);
        }
        String to = decode(rest);
        String cc = "";
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                // Pairs without '=', or with an empty key such as "=x", are skipped.
                if (eq <= 0) {
                    continue;
                }
                // Keys are matched case-insensitively, so "Subject=" works too; unknown keys are
                // ignored.
                String key = pair.substring(0, eq).toLowerCase();
                String value = decode(pair.substring(eq + 1));
                if ("to".equals(key)) {
                    to = TextUtils.isEmpty(to) ? value : to + "," + value;
                } else if ("cc".equals(key)) {
                    // Only the last cc pair is kept, unlike to, whose values accumulate.
                    cc = value;
                } else if ("subject".equals(key)) {
                    mSubjectView.setText(value);
                } else if ("body".equals(key)) {
                    mBodyView.setText(value);
                }
            }
        }
        // Each box gets its text followed by a comma, the separator between addresses; an empty cc
        // appends just ",".
        mToView.append(to + ",");
        mCcView.append(cc + ",");
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        } catch (IllegalArgumentException e) {
            // A malformed escape such as "%zz" makes URLDecoder throw, and the raw text is used
            // instead.
            return s;
        }
    }

    /**
     * Touches no views, so the send thread can call it as well.
     */
    private String displayName(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            // Falls back to the last path segment when the provider returns no cursor, no row or a
            // null name, or when the query throws.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // fall back to the last path segment
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return uri.getLastPathSegment();
    }

    @Override
    public void onClick(View v) {
        // typed text not yet ended by a separator becomes chips too
        mToView.hideInput();
        mCcView.hideInput();
        // The to box must hold at least one contact; cc may stay empty.
        if (mToView.getContacts().isEmpty()) {
            Toast.makeText(this, getString(R.string.mx_toast_receiver_select), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!mToView.allEmailsValid() || !mCcView.allEmailsValid()) {
            Toast.makeText(this, getString(R.string.mx_common_format_parse_err), Toast.LENGTH_SHORT).show();
            return;
        }
        // The texts are copied on the UI thread before the worker starts, so the worker never
        // reads the views.
        final String to = mToView.getText();
        final String cc = mCcView.getText();
        final String subject = mSubjectView.getText().toString();
        final String body = mBodyView.getText().toString();
        // Disabled so a second tap cannot start another send while this one runs. Only the error
        // path enables it again; success closes the screen.
        mSendButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                String name = null;
                if (mAttachmentUri != null) {
                    Attachment attachment = new Attachment();
                    attachment.uri = mAttachmentUri;
                    attachment.loadingState = Attachment.LoadingState.METADATA;
                    // Loads the attachment on this worker thread. Only the COMPLETE state attaches
                    // the file; in any other state the message goes out without it.
                    new AttachmentLoader(MessageCompose.this, attachment).loadAttachment();
                    if (attachment.loadingState == Attachment.LoadingState.COMPLETE) {
                        file = new File(attachment.filename);
                        name = displayName(mAttachmentUri);
                    }
                }
                MessagingController.getInstance(getApplication()).sendMessage(mAccount, to, cc, subject, body, file, name,
                        new MessagingController.Listener<Void>() {
                            @Override
                            public void onResult(Void result, Exception error) {
                                if (error != null) {
                                    mSendButton.setEnabled(true);
                                    Toast.makeText(MessageCompose.this, error.getMessage(), Toast.LENGTH_LONG).show();
                                } else {
                                    // the recipients become the address suggestions of the next message
                                    int userId = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
                                    // Each to and cc contact is stamped with the current
                                    // identity's id and the send time in milliseconds before it is
                                    // stored. A contact that appears in both boxes is saved twice.
                                    List<MailContact> recipients = new ArrayList<MailContact>(mToView.getContacts());
                                    recipients.addAll(mCcView.getContacts());
                                    for (MailContact recipient : recipients) {
                                        recipient.setCurrent_user_id(userId);
                                        recipient.setUpdate_at(String.valueOf(System.currentTimeMillis()));
                                        DBStoreHelper.getInstance(MessageCompose.this).saveMailContact(recipient);
                                    }
                                    finish();
                                }
                            }
                        });
            }
        }).start();
    }
}
