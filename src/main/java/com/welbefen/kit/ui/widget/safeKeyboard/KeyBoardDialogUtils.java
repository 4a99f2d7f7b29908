/*
 * One instance keeps a single dialog, built on the first show() and reused afterwards. show()
 * moves mEditText, and the key listeners read it at click time, so they type into whichever field
 * was shown last. Shift does not restyle the keys: it rebuilds every key button in the other case.
 * SafeKeyBoardEditText events are sent on the first show, when the field changes while the dialog
 * is open, and from the dismiss listener, so a field gets a hide event once it loses the keyboard.
 */
package com.welbefen.kit.ui.widget.safeKeyboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Shows the kit's own keyboard in a dialog at the bottom of the screen, so secret input does not
 * pass through the system input method. Keys type into the EditText given to show(), at its
 * cursor. A SafeKeyBoardEditText is told when the keyboard shows and hides.
 */
public class KeyBoardDialogUtils {

    /**
     * Four rows of characters; the row starting with "z" also gets shift and backspace.
     */
    private static final String[] ROWS = {"1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm"};

    private Activity mActivity;
    private Dialog mDialog;
    private EditText mEditText;
    /**
     * Kept across dismissals, because both the instance and its dialog are reused.
     */
    private boolean upperCase = false;
    /**
     * The dialog's content view stays this same object; buildKeys only refills it.
     */
    private LinearLayout keysLayout;

    public KeyBoardDialogUtils(Activity activity) {
        this.mActivity = activity;
    }

    public void show(EditText editText) {
        // The previous field is kept so it can be told it lost the keyboard when show() switches
        // fields while the dialog is open.
        EditText previous = mEditText;
        mEditText = editText;
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hides the system soft keyboard for the field's window, so only this keyboard shows.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        if (mDialog == null) {
            mDialog = buildDialog();
        }
        if (!mDialog.isShowing()) {
            mDialog.show();
            if (mEditText instanceof SafeKeyBoardEditText) {
                ((SafeKeyBoardEditText) mEditText).showSafeKeyBoardEvent();
            }
        } else if (previous != mEditText) {
            // Calling show() again with the same field while the dialog is open sends no events.
            if (previous instanceof SafeKeyBoardEditText) {
                ((SafeKeyBoardEditText) previous).hideSafeKeyBoardEvent();
            }
            if (mEditText instanceof SafeKeyBoardEditText) {
                ((SafeKeyBoardEditText) mEditText).showSafeKeyBoardEvent();
            }
        }
    }

    public void dismiss() {
        // Dismissing runs the dismiss listener, which sends the hide event.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private Dialog buildDialog() {
        Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        keysLayout = new LinearLayout(mActivity);
        keysLayout.setOrientation(LinearLayout.VERTICAL);
        keysLayout.setBackgroundColor(Color.rgb(0xd2, 0xd5, 0xdb));
        buildKeys();
        dialog.setContentView(keysLayout);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // The activity stays usable while the keyboard shows.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // mEditText is read at dismiss time, so the field that has the keyboard at that
                // moment is the one told.
                if (mEditText instanceof SafeKeyBoardEditText) {
                    ((SafeKeyBoardEditText) mEditText).hideSafeKeyBoardEvent();
                }
            }
        });
        return dialog;
    }

    private void buildKeys() {
        // Clearing first makes a shift toggle replace the rows instead of adding a second set.
        keysLayout.removeAllViews();
        for (String row : ROWS) {
            LinearLayout rowLayout = newRow();
            if (row.startsWith("z")) {
                // Shift and backspace each weigh 1.5, so this row's 7 keys plus 3 add up to 10
                // units, the same as the ten-key rows.
                addKey(rowLayout, "\u21E7", 1.5f, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        upperCase = !upperCase;
                        buildKeys();
                    }
                });
            }
            for (int i = 0; i < row.length(); i++) {
                // Each button captures its own character, so after a toggle the new buttons type
                // "Q" in place of "q".
                final String key = upperCase ? row.substring(i, i + 1).toUpperCase() : row.substring(i, i + 1);
                addKey(rowLayout, key, 1f, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        input(key);
                    }
                });
            }
            if (row.startsWith("z")) {
                addKey(rowLayout, "\u232B", 1.5f, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delete();
                    }
                });
            }
            keysLayout.addView(rowLayout);
        }
        LinearLayout lastRow = newRow();
        // With space at 6 and OK at 2, the space key takes 6/8, three quarters, of the row's
        // width.
        addKey(lastRow, " ", 6f, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input(" ");
            }
        });
        // The OK key only closes the keyboard and types nothing.
        addKey(lastRow, mActivity.getString(android.R.string.ok), 2f, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        keysLayout.addView(lastRow);
    }

    private LinearLayout newRow() {
        LinearLayout rowLayout = new LinearLayout(mActivity);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return rowLayout;
    }

    private void addKey(LinearLayout row, String label, float weight, View.OnClickListener listener) {
        Button key = new Button(mActivity);
        key.setText(label);
        key.setAllCaps(false);
        key.setPadding(0, 0, 0, 0);
        key.setOnClickListener(listener);
        // A width of 0 with a weight makes each key's width its share of the row's total weight.
        row.addView(key, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
    }

    private void input(String text) {
        if (mEditText == null) {
            return;
        }
        Editable editable = mEditText.getText();
        // The selection ends are -1 when there is no cursor, so they are clamped to 0 and the text
        // goes at the start.
        int start = Math.max(mEditText.getSelectionStart(), 0);
        int end = Math.max(mEditText.getSelectionEnd(), 0);
        // min and max cope with a backward selection. A collapsed selection inserts the text, and
        // a real one is replaced: "abc" with the cursor at 3 becomes "abcd".
        editable.replace(Math.min(start, end), Math.max(start, end), text);
    }

    private void delete() {
        if (mEditText == null) {
            return;
        }
        Editable editable = mEditText.getText();
        int start = Math.max(mEditText.getSelectionStart(), 0);
        int end = Math.max(mEditText.getSelectionEnd(), 0);
        // A selection is deleted whole; otherwise one character before the cursor goes, and at
        // position 0 nothing happens.
        if (start != end) {
            editable.delete(Math.min(start, end), Math.max(start, end));
        } else if (start > 0) {
            editable.delete(start - 1, start);
        }
    }
}
