/*
 * An EditText subclass whose context-menu paste inserts clipboard text through EmojiFormatter,
 * using the constructor's context for both the clipboard service and the formatter.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.text.ClipboardManager;
import android.util.AttributeSet;

import com.welbefen.kit.EmojiFormatter;
import com.welbefen.kit.ui.widget.MXVariableEditText;

public class ConversationEditText extends MXVariableEditText {

    private Context mContext;

    public ConversationEditText(Context context) {
        super(context);
        mContext = context;
    }

    public ConversationEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public ConversationEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Paste is routed through EmojiFormatter instead of the default insert. An empty clipboard
     * returns false, leaving the item unhandled. Every other menu id keeps the default behaviour.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        ClipboardManager clipboardmanager;


        // The service is looked up on every menu action, not only paste; the
        // android.text.ClipboardManager used here returns the clip as a CharSequence from getText.
        clipboardmanager = (ClipboardManager) mContext
                .getSystemService(Context.CLIPBOARD_SERVICE);

        switch (id) {
            case android.R.id.paste:
                if (clipboardmanager.getText() != null) {
                    // The text goes to pasteText as a String together with this field, and that
                    // call does the insertion; returning true keeps the default paste from also
                    // running.
                    EmojiFormatter.getInstance(mContext).pasteText(mContext, this, clipboardmanager.getText().toString());
                    return true;
                }
                return false;
        }
        return super.onTextContextMenuItem(id);
    }

}
