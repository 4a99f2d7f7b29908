/*
 * A variant of the recipient chip box whose editMode starts false and has no setter in this class.
 * As a result, setup disables the text field instead of adding a container click listener, and
 * addContact gives chips only a click listener that widens them. The edit branches keep the
 * shared-index rule: chip i in contactContainer shows contacts element i, and removal drops both
 * by that index. append refuses text that names a contact already present, using containsContact
 * to match against emails and names.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.StringUtils;
import com.welbefen.kit.ViewCallback2;
import com.welbefen.kit.internal.mail.entity.MailContact;

import java.util.ArrayList;
import java.util.List;

public class AddressBoxSimple extends LinearLayout {
    private FlowLayout contactContainer;

    private MailAddressAutoCompleteSimple addressInput;

    private List<MailContact> contacts = new ArrayList<MailContact>();

    private Context context;

    private ViewCallback2 callback;

    private boolean callbackEnabled;

    private boolean editMode = false;

    public AddressBoxSimple(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public AddressBoxSimple(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AddressBoxSimple(Context context) {
        super(context);
        this.context = context;
    }

    public void setup(String hint, ViewCallback2 callback, boolean callbackEnabled,
            boolean showRight) {
        addressInput = (MailAddressAutoCompleteSimple) findViewById(R.id.to_address);
        FlowLayout.FlowLayoutParams params = new FlowLayout.FlowLayoutParams(5, 5);
        addressInput.setLayoutParams(params);
        addressInput.setDropDownBackgroundResource(R.color.mx_transparent);

        this.callback = callback;
        this.callbackEnabled = callbackEnabled;

        this.addressInput.setAddressBoxSimple(this);
        contactContainer = (FlowLayout) this.findViewById(R.id.contact_btn_container);
        ImageView right = (ImageView) this.findViewById(R.id.arrow_right);

        if (!showRight) {
            right.setVisibility(View.GONE);
        }

        TextView text = (TextView) this.findViewById(R.id.mail_sent_to_text);

        text.setText(hint);

        // The choice is made once in setup; a later change to editMode would not add this listener
        // or re-enable the field.
        if (editMode) {
            this.setOnClickListener(new SimpleContainerClickListener());
        } else {
            addressInput.setClickable(false);
            addressInput.setEnabled(false);
        }

        addressInput.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // In read-only mode every key event on the field is consumed, not only backspace.
                if (!editMode) {
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    String typedText = addressInput.getText().toString().trim();

                    // An empty field first focuses the last chip on backspace; that chip's own key
                    // listener then removes it on the next press.
                    if ("".equals(typedText)) {
                        removeContactAt(contacts.size() - 1);
                        return true;
                    }
                }
                return false;
            }
        });

    }

    public List<MailContact> getContacts() {
        return contacts;
    }

    public boolean allEmailsValid() {
        for (MailContact contact : contacts) {
            // Every contact is checked whatever editMode is; an empty list returns true.
            if (!StringUtils.isEmail(contact.getEmail())) return false;
        }
        return true;
    }

    public void setSelectListener(MailAddressAutoCompleteSimple.SelectListener selectListener) {
        addressInput.setSelectListener(selectListener);
    }

    public void append(String text) {

        if (containsContact(text)) {
            return;
        }

        addressInput.append(text);
    }

    public void addContact(MailContact contact) {
        FlowLayout.FlowLayoutParams params = new FlowLayout.FlowLayoutParams(5, 5);
        ViewGroup container = (ViewGroup) View.inflate(context, R.layout.mx_mail_address_btn, null);
        final Button button = (Button) container.findViewById(R.id.compose_addr_view_btn);
        // Invalid addresses get the error background only while highlightInvalid is true;
        // otherwise they look like valid chips.
        if (highlightInvalid && !StringUtils.isEmail(contact.getEmail())) {
            button.setBackgroundResource(R.drawable.mx_s_compose_addr_btn_error);
        }
        // The button leaves its inflated wrapper because a view may have only one parent.
        container.removeView(button);

        button.setText(contact.getName());
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Button) v).setMaxWidth(2000);
                v.invalidate();
            }
        });
        // Focus, delete-key and long-press handling exist only for chips built while editMode is
        // true; read-only chips keep just the click listener.
        if (editMode) {
            button.setFocusableInTouchMode(true);
            button.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        button.setSelected(true);
                    } else {
                        button.setSelected(false);
                    }
                }
            });

            button.setOnKeyListener(new OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Removal needs the chip already selected through focus. The index is read
                        // before removeView so the same position is dropped from contacts.
                        if (button.isSelected()) {
                            // remove curr left container and the
                            // contact
                            int index = contactContainer.indexOfChild(button);
                            contactContainer.removeView(button);
                            contacts.remove(index);
                            focusInput();
                            // eat the event
                            return true;
                        }
                    }
                    return false;
                }
            });

            button.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // A long press removes the chip at once, without the select step.
                    int index = contactContainer.indexOfChild(v);
                    contactContainer.removeView(v);
                    contacts.remove(index);
                    return true;
                }
            });
        }
        // Inserting at contacts.size() before the contact is added keeps chip i paired with
        // contacts element i.
        contactContainer.addView(button, contacts.size(), params);

        contactContainer.setVisibility(View.VISIBLE);
        contacts.add(contact);
    }

    /**
     * An unselected chip only gets focus, and a selected one is removed from the container and the
     * list; -1 from an empty list returns early.
     */
    public void removeContactAt(int index) {
        if (index < 0) {
            return;
        }
        Button currLeft = (Button) contactContainer.getChildAt(index);
        if (!currLeft.isSelected()) {
            currLeft.requestFocus();
        } else {
            contactContainer.removeView(currLeft);
            contacts.remove(index);
        }
    }

    public void fireCallback() {
        if (callbackEnabled) {
            callback.onAddressBoxEvent(this);
        }
    }

    /**
     * Attached only when editMode is true during setup; it focuses the field, forces the keyboard
     * open and shows the suggestion list.
     */
    public class SimpleContainerClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            addressInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(addressInput, InputMethodManager.SHOW_FORCED);

            addressInput.showDropDown();
        }

    }

    public void focusInput() {
        addressInput.requestFocus();
    }

    public void hideInput() {
        addressInput.appendSeparator();
    }

    public void clear() {
        addressInput.setText("");
    }

    public String getText() {
        List<MailContact> list = getContacts();
        StringBuffer buffer = new StringBuffer();
        for (MailContact u : list) {
            String name = "";
            if ("user".equals(u.getType()))
                name = "\"" + u.getName() + "\"" + " " + ("<") + u.getEmail() + (">");
            else
                name = u.getEmail();

            buffer.append(name + ",");
        }
        return buffer.toString();
    }

    public boolean containsContact(String content) {

        // Null or empty content returns false.
        if (TextUtils.isEmpty(content)) {
            return false;
        }

        String[] cList = content.split(",");

        for (String cr : cList) {

            if (TextUtils.isEmpty(cr)) {
                continue;
            }

            for (MailContact mc : contacts) {

                // Each part is trimmed and compared exactly, case included, with both the email
                // and the display name, so " Ann " matches a contact named "Ann".
                if (cr.trim().equals(mc.getEmail()) || cr.trim().equals(mc.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Read by addContact; it starts false and nothing in this class sets it.
     */
    private boolean highlightInvalid = false;
}
