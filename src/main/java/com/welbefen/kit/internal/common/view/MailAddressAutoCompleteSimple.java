/*
 * Recipient field for an AddressBoxSimple, with suggestions from SimpleContactAutoCompleteAdapter
 * over the current identity's stored contacts plus an extra entry with id -1001. It works like
 * MailAddressAutoComplete but has no forwarding watcher. A trailing separator becomes a comma,
 * parseAddresses turns the comma-separated text into MailContact objects for the address box, and
 * the field is cleared. Losing focus or picking the extra entry appends a comma to commit what was
 * typed. setAddressBoxSimple has to be called first, because committing text and clicking both use
 * the box directly.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.welbefen.kit.CacheManager;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.EmailAddress;
import com.welbefen.kit.SimpleContactAutoCompleteAdapter;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.mail.entity.MailContact;

import java.util.ArrayList;
import java.util.List;

public class MailAddressAutoCompleteSimple extends AutoCompleteTextView {

	private Context mContext;

	/**
	 * Window coordinates of this view, refilled each time the drop-down is positioned.
	 */
	private int[] location = new int[2];

	private AddressBoxSimple addressBox;

	private SelectListener selectListener;

	public MailAddressAutoCompleteSimple(Context context) {
		super(context);
		init(context);
	}

	public MailAddressAutoCompleteSimple(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MailAddressAutoCompleteSimple(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.mContext = context;
		this.addTextChangedListener(textWatcher);
		// AutoCompleteTextView raises a threshold of 0 to 1, so filtering starts at the first
		// character.
		this.setThreshold(0);
		this.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				MailContact mailContact = (MailContact) arg0.getItemAtPosition(position);
				// The comma is appended first so pending text becomes a contact before the
				// listener starts the add-new flow; other entries get no extra handling here.
				if (mailContact.getId() == -1001 && null != selectListener) {
					appendSeparator();
					selectListener.onAddNewSelected();
				}

			}
		});
		List<MailContact> mailContacts = new ArrayList<MailContact>();
		UserAccount user = CacheManager.getInstance().getUserAccount();

		// Without a user, or when the query throws, the list holds only the extra entry.
		if (user != null) {
			try {
				mailContacts = DBStoreHelper.getInstance(mContext).getMailContacts(user.getCurrentIdentity().getId(), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Extra entry with id -1001 that triggers the select listener
		MailContact mailContact = new MailContact();
		mailContact.setId(-1001);
		mailContacts.add(mailContact);
		this.setAdapter(new SimpleContactAutoCompleteAdapter(context, mailContacts, this));

		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// After a 20 ms delay, the box callback runs unless the list is already open, and
				// 200 ms later the list is opened.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						if (!MailAddressAutoCompleteSimple.this.isPopupShowing()) {
							addressBox.fireCallback();
						}
						MailAddressAutoCompleteSimple.this.postDelayed(new Runnable() {

							@Override
							public void run() {
								MailAddressAutoCompleteSimple.this.showDropDown();
							}
						}, 200);
					}
				}, 20);

			}
		});

	}

	/**
	 * Does nothing while the list is open; otherwise aligns the list before showing it.
	 */
	public final void showDropDown() {
		if (isPopupShowing()) {
			return;
		}
		updateDropDownOffset();
		super.showDropDown();
	}

	private void updateDropDownOffset() {
		getLocationInWindow(location);
		// A negative x offset, e.g. -40 for a view 40 px from the window's left, moves the list to
		// the window edge.
		setDropDownHorizontalOffset(-location[0]);
	}

	/**
	 * Acts only when the text contains ','. Three parts set a user id only when the third is numeric,
	 * and any other count adds an empty contact.
	 */
	private void parseAddresses(String text) {

		if (null == text) {
			return;
		}
		if (text.length() > 0) {
			String[] addressArr = null;
			if (!text.contains(",")) {
				return;
			}
			addressArr = text.split(",");
			for (int i = 0; i < addressArr.length; i++) {
				if (addressArr[i] == null || "".equals(addressArr[i])) {
					continue;
				}
				String addressItem = addressArr[i];
				MailContact mailContact = new MailContact();
				if (addressItem != null && !"".equals(addressItem)) {
					// Entries are "address", "name|email" or "name|email|userId"
					String[] params = addressItem.split("\\|");
					if (params != null && params.length > 0) {
						switch (params.length) {
							case 1:
								// The name is the personal part of the parsed address, or the bare
								// address when that part is empty.
								EmailAddress[] myAddress = EmailAddress.parse(addressItem.trim());
								if (myAddress != null && myAddress.length > 0) {
									EmailAddress targetAddress = myAddress[0];
									String name = targetAddress.getPersonal();
									if (TextUtils.isEmpty(name)) {
										name = targetAddress.getAddress();
										mailContact.setName(name);
									} else {
										mailContact.setName(name);
									}
									mailContact.setEmail(targetAddress.getAddress());
								}
								break;
							case 2:
								mailContact.setName(params[0]);
								mailContact.setEmail(params[1]);
								break;
							case 3:
								mailContact.setName(params[0]);
								mailContact.setEmail(params[1]);
								try {
									int userId = Integer.parseInt(params[2]);
									// Type and user id both stay unset when parsing the id throws,
									// because the exception skips both calls.
									mailContact.setType("user");
									mailContact.setUser_id(userId);
								} catch (NumberFormatException e) {
									// Not a user id; keep only the name and email
								}
								break;
						}
					}
					addContact(mailContact);
				}
			}
		}
		// Re-enters the watcher with empty text, which skips parsing.
		this.setText("");
	}

	private void addContact(MailContact mailContact) {
		addressBox.addContact(mailContact);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Leaving the field appends a comma so unfinished input is committed.
		if (!focused) {
			appendSeparator();
		}
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	public void setSelectListener(SelectListener selectListener) {
		this.selectListener = selectListener;
	}

	public interface SelectListener {
		void onAddNewSelected();
	}

	public void setAddressBoxSimple(AddressBoxSimple addressBox) {
		this.addressBox = addressBox;
	}

	/**
	 * Does nothing for blank text; otherwise the added comma makes the watcher commit and clear
	 * the field.
	 */
	public void appendSeparator() {
		if (!"".equals(this.getText().toString().trim())) {
			this.setText(this.getText().toString() + ",");
		}
	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String text = s.toString();
			if (text.endsWith("；")) {
				text = text.replace("；", ",");
			}

			if (text.endsWith(";")) {
				text = text.replace(";", ",");
			}

			if (text.endsWith(" ")) {
				text = text.replace(" ", ",");
			}

			if (text.endsWith("，")) {
				text = text.replace("，", ",");
			}

			if (!TextUtils.isEmpty(text.trim())) {
				int selectIndex = getSelectionEnd();
				if (selectIndex < 1) {
					selectIndex = 1;
				}
				if (text.endsWith(",")) {
					parseAddresses(text);
				}
			}

			// When the edit is past index 0, the width follows the text: measured width plus 2 px.
			TextPaint paint = MailAddressAutoCompleteSimple.this.getPaint();
			if (start > 0) {
				float width = Layout.getDesiredWidth(text, paint);
				MailAddressAutoCompleteSimple.this.setWidth((int) width + 2);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Adding and removing a hidden view forces the parent to lay out again
			View v = new View(mContext);
			// The parent must be a FlowLayout, because both calls cast it.
			v.setVisibility(View.GONE);
			((FlowLayout) MailAddressAutoCompleteSimple.this.getParent()).addView(v);
			((FlowLayout) MailAddressAutoCompleteSimple.this.getParent()).removeView(v);
		}
	};

}
