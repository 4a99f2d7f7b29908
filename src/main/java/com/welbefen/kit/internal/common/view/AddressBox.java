/*
 * Edits a recipient list as a row of chip buttons in a FlowLayout next to an autocomplete text
 * field. setup must run after the layout is inflated, because it looks up the input, chip
 * container, arrow and label views that the other methods use. Each addContact call inflates a
 * button and appends the contact, so the container's children and the contacts list stay in the
 * same order. Backspace, long-click and clearAll all remove by that shared index. editMode is read
 * when events arrive and decides whether chips can be selected and removed and whether tapping the
 * box opens the keyboard.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.text.TextWatcher;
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

public class AddressBox extends LinearLayout {

    private FlowLayout contactContainer;

    private MailAddressAutoComplete addressInput;

    /**
     * Kept index-aligned with the chip buttons in contactContainer: element i is shown by child i.
     */
    private List<MailContact> contacts = new ArrayList<MailContact>();

    private Context context;

    private ViewCallback2 callback;

    private boolean callbackEnabled;

    /**
     * Listeners read this when each event arrives, so changing it affects existing chips as well
     * as later ones.
     */
    private boolean editMode = true;

    private OnClickListener itemClickListener;

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public OnClickListener getItemClickListener() {
        return itemClickListener;
    }

    /**
     * Only chips added after this call get the listener, because addContact reads it when it
     * builds each button.
     */
    public void setOnAdderssItemClickListener(OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public AddressBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public AddressBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AddressBox(Context context) {
        super(context);
        this.context = context;
    }

    public void setup(String hint,
                      ViewCallback2 callback,
                      boolean callbackEnabled,
                      boolean showRight) {
        addressInput = (MailAddressAutoComplete) findViewById(R.id.to_address);
        // The same two spacing values are used for every chip in addContact.
        FlowLayout.FlowLayoutParams params = new FlowLayout.FlowLayoutParams(5, 5);
        addressInput.setLayoutParams(params);
        addressInput.setDropDownBackgroundResource(R.color.mx_transparent);

        this.callback = callback;
        this.callbackEnabled = callbackEnabled;

        this.addressInput.setAddressBox(this);
        contactContainer = (FlowLayout) this.findViewById(R.id.contact_btn_container);
        ImageView right = (ImageView) this.findViewById(R.id.arrow_right);

        if (!showRight) {
            right.setVisibility(View.GONE);
        }

        TextView text = (TextView) this.findViewById(R.id.mail_sent_to_text);

        text.setText(hint);
        // add container click listener
        this.setOnClickListener(new ContainerClickListener());
        // set backspace click listener to addr input

        addressInput.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v,
                                 int keyCode,
                                 KeyEvent event) {

                // Backspace on an empty field takes two presses. The first focuses the last chip,
                // and its focus listener marks it selected. The second press reaches that chip's
                // own key listener, which removes it. With no contacts the index is -1,
                // removeContactAt does nothing, and the event is still consumed.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    String typedText = addressInput.getText().toString().trim();

                    // Trimming makes text of only spaces count as empty, so the single space
                    // written by prepare does not block chip removal.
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
            // Outside edit mode the check is skipped, so the method returns true for any list; an
            // empty list also returns true.
            if (editMode)
                if (!StringUtils.isEmail(contact.getEmail())) return false;
        }
        return true;
    }

    public void setSelectListener(MailAddressAutoComplete.SelectListener selectListener) {
        addressInput.setSelectListener(selectListener);
    }

    public void append(String text) {
        if (text != null) {
            text = text.replace(" ", "");
        }
        addressInput.append(text);
    }

    public void prepare() {
        addressInput.append(" ");
    }

    public void addContact(final MailContact contact) {
        FlowLayout.FlowLayoutParams params = new FlowLayout.FlowLayoutParams(5, 5);
        ViewGroup container = (ViewGroup) View.inflate(context, R.layout.mx_mail_address_btn, null);
        final Button button = (Button) container.findViewById(R.id.compose_addr_view_btn);

        // An invalid address still becomes a chip; it only gets the error background, and
        // allEmailsValid reports it later.
        if (!StringUtils.isEmail(contact.getEmail())) {
            button.setBackgroundResource(R.drawable.mx_s_compose_addr_btn_error);
        }

        // The button is detached from its inflated wrapper because a view can have only one parent
        // before it is added to contactContainer.
        container.removeView(button);

        // Read-only chips cannot take focus, so they cannot reach the selected state through
        // focus. In edit mode, touch focus lets a tap select the chip.
        if (!editMode) {
            button.setFocusable(false);
            button.setFocusableInTouchMode(false);
        } else {
            button.setFocusableInTouchMode(true);
        }

        button.setText(contact.getName());

        // The chip that holds focus is the one marked selected, and that is the state the delete
        // handler checks.
        button.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v,
                                      boolean hasFocus) {
                if (!editMode) {
                    return;
                }
                if (hasFocus) {
                    button.setSelected(true);
                } else {
                    button.setSelected(false);
                }
            }
        });
        button.setOnClickListener(getItemClickListener());

        button.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(View v,
                                 int keyCode,
                                 KeyEvent event) {
                // A chip must already be selected to be deleted, so a tap or backspace selects it
                // and the next backspace removes it; focus then returns to the text field.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (button.isSelected()) {
                        if (!editMode) {
                            return false;
                        }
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

        // Inserting at contacts.size() before the contact is added puts the chip after the
        // existing chips. For example, with two contacts it becomes child 2 and the new contact
        // becomes element 2.
        contactContainer.addView(button, contacts.size(), params);

        button.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (!editMode) return true;
                // A long press removes the chip at once, without the select step; outside edit
                // mode the event is consumed and nothing changes.
                int index = contactContainer.indexOfChild(v);
                contactContainer.removeView(v);
                contacts.remove(index);
                return true;
            }
        });
        contactContainer.setVisibility(View.VISIBLE);
        contacts.add(contact);
    }

    /**
     * An unselected chip only gets focus, and a selected one is removed from both the container
     * and the list. Negative indexes, such as -1 from an empty list, return early.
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
        // callbackEnabled starts false, so nothing is called until setup enables it.
        if (callbackEnabled) {
            callback.onAddressBoxEvent(this);
        }
    }

    public class ContainerClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // The watcher flag is set before the editMode check, so it is turned on even in
            // read-only mode, where the tap otherwise does nothing.
            addressInput.setDispatchWatcher(true);
            if (!editMode) {
                return;
            }

            addressInput.requestFocus();
            // show keyboard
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

    public void clearAll() {
        // Removes only the first contacts.size() children, which are the chips; children placed
        // after them stay.
        contactContainer.removeViews(0, contacts.size());
        contacts.clear();
        addressInput.setText("");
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

    public void setTextChangedListener(TextWatcher watcher) {
        addressInput.setTextWatcher(watcher);
    }
}
