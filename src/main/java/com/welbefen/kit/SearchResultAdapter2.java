package com.welbefen.kit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.mail.Message;
import com.welbefen.kit.mail.k9.mail.store.LocalStore;
import com.welbefen.kit.mail.k9.search.SearchResult;

import java.util.List;
import java.util.Locale;

/**
 * Rows of the local mail search: sender (bold while unread), subject, and the preview or the
 * matching attachment name, with the keyword marked.
 */
public class SearchResultAdapter2 extends BaseAdapter {

    private final Context mContext;

    private List<SearchResult> data;

    private final String accountUuid;

    private final String folderName;

    private String keyword;

    private int tabIndex;

    private boolean searchThread;

    public SearchResultAdapter2(Context context, List<SearchResult> data, String accountUuid, String folderName) {
        this.mContext = context;
        this.data = data;
        this.accountUuid = accountUuid;
        this.folderName = folderName;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Empties the shown list.
     */
    public void clear() {
        data.clear();
    }

    /**
     * Shows the given list (the list itself, not a copy).
     */
    public void setData(List<SearchResult> data) {
        this.data = data;
    }

    /**
     * 0: results of every folder; 1: results of the current folder.
     */
    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    public void setSearchThread(boolean searchThread) {
        this.searchThread = searchThread;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The stored message of a row, or null if it can't be read.
     */
    public Message getMessage(int position) {
        SearchResult result = data.get(position);
        String uuid = result.getAccount_uuid() != null ? result.getAccount_uuid() : accountUuid;
        Account account = MailAccountManager.getInstance(mContext).getAccount(uuid);
        if (account == null) {
            return null;
        }
        try {
            LocalStore.LocalFolder folder = account.getLocalStore().new LocalFolder(result.getFolder_id());
            folder.open(0);
            return folder.getMessage(result.getUid());
        } catch (Exception e) {
            if (MXMail.DEBUG) {
                android.util.Log.d("MXMail", "Could not read message " + result.getUid(), e);
            }
            return null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        TextView sender;
        TextView subject;
        TextView detail;
        if (convertView instanceof LinearLayout) {
            row = (LinearLayout) convertView;
            sender = (TextView) row.getChildAt(0);
            subject = (TextView) row.getChildAt(1);
            detail = (TextView) row.getChildAt(2);
        } else {
            row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.VERTICAL);
            int padding = (int) (8 * mContext.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            sender = new TextView(mContext);
            subject = new TextView(mContext);
            detail = new TextView(mContext);
            detail.setSingleLine(true);
            detail.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(sender);
            row.addView(subject);
            row.addView(detail);
        }
        SearchResult result = data.get(position);
        CharSequence date = DateUtils.getRelativeTimeSpanString(mContext, result.getData());
        sender.setText(mark(MimeDecoder.decode(result.getSender_list()) + "  " + date));
        sender.setTypeface(null, result.getRead() == 1 ? Typeface.NORMAL : Typeface.BOLD);
        subject.setText(mark(result.getSubject()));
        if (result.getAttachment_name() != null) {
            detail.setText(mark(result.getAttachment_name()));
        } else {
            detail.setText(mark(result.getPreview()));
        }
        return row;
    }

    /**
     * The text with each occurrence of the keyword (ignoring case) coloured.
     */
    private CharSequence mark(String text) {
        if (text == null) {
            return "";
        }
        if (TextUtils.isEmpty(keyword)) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        String lowerText = text.toLowerCase(Locale.getDefault());
        String lowerKeyword = keyword.trim().toLowerCase(Locale.getDefault());
        if (lowerKeyword.length() == 0) {
            return text;
        }
        int index = lowerText.indexOf(lowerKeyword);
        while (index >= 0) {
            spannable.setSpan(new ForegroundColorSpan(Color.rgb(0x1e, 0x88, 0xe5)), index, index + lowerKeyword.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = lowerText.indexOf(lowerKeyword, index + lowerKeyword.length());
        }
        return spannable;
    }
}
