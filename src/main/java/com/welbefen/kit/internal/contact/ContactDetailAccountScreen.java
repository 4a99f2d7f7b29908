/*
 * Builds the scrollable detail card for one person and wires the actions a viewer can take on that
 * person. The constructor stores the person, the viewer's identity id and the contact and VIP
 * flags, then init finds the views and calls populateDetails, which adds one row per
 * UserDetailShow entry and sets up the message, VIP and add or remove contact buttons. Phone rows
 * open a ContactDetailMenu popup and email rows send a mailto intent. Rows set a deleted flag on
 * each entry that updateButtonLayout later reads, and isVip flips only after the server confirms a
 * VIP change.
 */
package com.welbefen.kit.internal.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.PersonCacheManager;
import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.StringUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.DisplayUtils;
import com.welbefen.kit.ContactDetailMenu;
import com.welbefen.kit.ModuleLicenseChecker;
import com.welbefen.kit.ContactApi;
import com.welbefen.kit.ContactsManager;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.common.bean.UserDetailShow;
import com.welbefen.kit.internal.common.bean.WBPersonExtension;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.activity.MessageCompose;
import com.welbefen.kit.Constants;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A LinearLayout that holds a single inflated content view; every listener it sets captures
 * activity, personInfo and currentUserID, so those must stay fixed for the view's life.
 */
public class ContactDetailAccountScreen extends LinearLayout {

	private Activity activity;
	private ContactApi contactService = null;
	private WBPersonExtension personInfo = null;
	private View content = null;
	private LinearLayout detailContent = null;
	private LinearLayout detailItemContainer = null;
	private LinearLayout buttonLayout = null;
	private RelativeLayout addLayout = null;
	private Button addButton = null;
	private RelativeLayout smsLayout = null;
	private Button smsButton = null;
	private RelativeLayout vipLayout = null;
	private Button vipButton = null;
	/**
	 * Chooses between the add-contact and remove-contact wiring of the shared add button in
	 * populateDetails.
	 */
	private boolean inContacts = false;
	/**
	 * Read by both VIP click handlers to pick the requested state, and inverted only in their
	 * success callbacks, so a failed sync leaves it and the button label unchanged.
	 */
	private boolean isVip = false;
	/**
	 * Identity id of the signed-in account, compared with personInfo.getId() to hide actions on
	 * the viewer's own profile and used as the owner when storing contacts and conversations.
	 */
	private int currentUserID;
	/**
	 * Replaced with a new popup on each click of a phone row.
	 */
	private ContactDetailMenu callPopup = null;
	private LayoutInflater mInflater = null;

	/**
	 * Fields are assigned before init because init and populateDetails read personInfo,
	 * currentUserID, mInflater and the flags.
	 */
	public ContactDetailAccountScreen(Activity activity, WBPersonExtension personInfo, boolean inContacts, boolean isVip) {
		super(activity);
		this.activity = activity;
		this.contactService = new ContactApi();
		this.personInfo = personInfo;
		this.inContacts = inContacts;
		this.isVip = isVip;
		this.currentUserID = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
		this.mInflater = LayoutInflater.from(this.activity);
		init(activity);
		// The inflated content fills this layout; it exists only after init has run.
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Must finish every findViewById before populateDetails runs, since populateDetails
	 * dereferences all the button and layout fields.
	 */
	private void init(Context context) {
		content = LayoutInflater.from(activity).inflate(R.layout.mx_person_detail_simple, null);
		DisplayMetrics dm = DisplayUtils.getDisplayMetrics(context);
		UiHelper.setWatermarkBackground(content, dm.density);

		detailContent = (LinearLayout) content.findViewById(R.id.detail_content);
		detailItemContainer = (LinearLayout) content.findViewById(R.id.detail_content_container);
		// Alpha runs from 0 to 255, so 50 leaves the container background at about 20 percent
		// opacity (50 / 255 ≈ 0.196).
		detailItemContainer.getBackground().setAlpha(50);

		buttonLayout = (LinearLayout) content.findViewById(R.id.btn_layout);
		addButton = (Button) content.findViewById(R.id.confirm_add);
		addLayout = (RelativeLayout)content.findViewById(R.id.confirm_add_layout);
		smsLayout = (RelativeLayout) content.findViewById(R.id.send_sms_layout);
		smsButton = (Button) content.findViewById(R.id.send_sms);
		vipLayout = (RelativeLayout)content.findViewById(R.id.change_vip_layout);
		vipButton = (Button) content.findViewById(R.id.change_vip);

		// The button row is hidden when the viewer is looking at their own profile or when the
		// person is not activated.
		if (personInfo.getId() == currentUserID || !personInfo.isActived()) {
			buttonLayout.setVisibility(View.GONE);
			content.findViewById(R.id.divider).setVisibility(View.GONE);
		}

		// The add row starts visible unless the contact manager disables adding; populateDetails
		// may still hide it again in the remove branch.
		if (MXUIEngine.getInstance().getContactManager().isDisableUserContactAddActionEnabled()) {
			addLayout.setVisibility(View.GONE);
		}else{
			addLayout.setVisibility(View.VISIBLE);
		}

		populateDetails(context);
	}

	/**
	 * Builds the detail rows, then sets up each action button; later steps can hide rows that
	 * earlier steps showed, so the last visibility call on each layout wins.
	 */
	private void populateDetails(Context context) {
		// Clears old rows so a second call does not add the same entries twice.
		detailItemContainer.removeAllViews();
		List<UserDetailShow> userDetailShows = personInfo.getUserShow();
		if (userDetailShows != null && !userDetailShows.isEmpty()) {
			for (final UserDetailShow uds : userDetailShows) {
				String column = uds.getColumn();
				final String value = uds.getValue();
				View itemView = null;
				// The avatar row shows the small image and opens the full-size view with both the
				// small and large URLs.
				if ("avatar".equals(column)) {
					itemView = mInflater.inflate(R.layout.mx_person_detail_simple_item_avatar, null);
					ImageView avatar = (ImageView) itemView.findViewById(R.id.avatar);
					loadAvatar(personInfo.getAvatar_url(), avatar);
					avatar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity, LargeAvatarActivity.class);
							intent.putExtra("small_avatar", personInfo.getAvatar_url());
							intent.putExtra("large_avatar", personInfo.getLargeAvatar_url());
							activity.startActivity(intent);
						}
					});
					
				}else if ("qrcode".equals(column)) {
					// QR code entries get no row at all, so they also never count as the first row
					// in the divider check.
					continue;
				} else {
					// A blank value still gets a row; an inactive person's name uses the normal
					// item layout with the plain text view showing, and every other blank field
					// uses the name-only layout.
					if (value == null || "".equals(value.trim())) {
						if ("name".equals(uds.getColumn()) && !personInfo.isActived()) {
							itemView = mInflater.inflate(R.layout.mx_person_detail_simple_item, null);
							itemView.findViewById(R.id.item_value_click).setVisibility(View.GONE);
							itemView.findViewById(R.id.item_value).setVisibility(View.VISIBLE);
						} else {
							itemView = mInflater.inflate(R.layout.mx_person_detail_name_only_item, null);
						}	
					} else {
						itemView = mInflater.inflate(R.layout.mx_person_detail_simple_item, null);
						final TextView tvValue = (TextView)itemView.findViewById(R.id.item_value);
						final TextView tvClickValue = (TextView) itemView.findViewById(R.id.item_value_click);

						// Dial fields show a masked number, while the popup and its callbacks
						// receive the unmasked value.
						if (uds.isDial()) {
							tvValue.setVisibility(View.GONE);
							tvClickValue.setVisibility(View.VISIBLE);
							tvClickValue.setText(UiHelper.maskCellphone(value));
							tvClickValue.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// A fresh popup is built on each tap, so the isShowing check
									// below runs against that new instance.
									callPopup = new ContactDetailMenu(activity, personInfo.getName(), personInfo.getAvatar_url(), value);
									callPopup.setActionListener(new ContactDetailMenu.ContactDetailActionListener() {

										@Override
										public void onWaitCall(String cellphone) {
											UiHelper.startCallActivity(activity, personInfo.getName(), personInfo.getAvatar_url(), cellphone);
										}

										@Override
										public void onAddToMobile(String cellphone) {
											String name = personInfo.getName();
											// Adding to the device address book needs both a
											// non-empty name and a non-empty number; otherwise a
											// toast says the info is incomplete.
											if (name != null && !"".equals(name) && cellphone != null && !"".equals(cellphone)) {
												ContactsManager.getInstance().addContact(activity, name, cellphone, null);
												UiHelper.showToast(activity, activity.getString(R.string.mx_toast_have_been_added), Toast.LENGTH_SHORT);
											} else {
												UiHelper.showToast(activity, activity.getString(R.string.mx_toast_contact_can_not_add_info_not_complete), Toast.LENGTH_SHORT);
											}
										}
									});
									if (!callPopup.isShowing()) {
										callPopup.showAtLocation(detailContent, Gravity.BOTTOM, 0, UiHelper.getNavigationBarHeight(activity));
									}
								}
							});
						} else if (StringUtils.isEmail(value)) {
							tvValue.setVisibility(View.GONE);
							tvClickValue.setVisibility(View.VISIBLE);
							tvClickValue.setText(value);
							tvClickValue.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									Uri uri = Uri.parse("mailto:" + value);
									final PackageManager packageManager = activity.getPackageManager();
									final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
									intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
									// If no app can handle the mailto intent, the user gets a
									// toast and nothing starts, even when the in-app composer
									// would be used.
									if (packageManager.resolveActivity(intent, 0) == null) {
										UiHelper.showToast(activity, activity.getString(R.string.mx_toast_please_install_mail_app), Toast.LENGTH_SHORT);
										return;
									}

									// When mail is licensed and the in-app mail app is enabled,
									// the same intent is routed to MessageCompose; otherwise it
									// goes to whatever app handles mailto.
									if (ModuleLicenseChecker.getInstance(activity).isMailLicensed() && MXMail.isMailAppEnable(activity)) {
										intent.setClass(activity, MessageCompose.class);
									} 
									 activity.startActivity(intent);
								}
							});
						} else {
							// Plain text values also treat the literal string "null" as empty, and
							// each non-empty value clears or sets the entry's deleted flag that
							// updateButtonLayout reads.
							tvValue.setVisibility(View.VISIBLE);
							tvClickValue.setVisibility(View.GONE);
							if(!"name".equals(uds.getColumn())){
								if(TextUtils.isEmpty(value) || "null".equals(value)) {
									tvValue.setText("");
								} else {
									tvValue.setText(value);
									uds.setDeleted(false);
								}
							}else{
								// For an inactive person the name gets a suffix and the entry is
								// marked deleted; for an active one it is shown as is and marked
								// not deleted.
								if(!personInfo.isActived()){
									if(TextUtils.isEmpty(value) || "null".equals(value)) {
										tvValue.setText("");
									} else {
										tvValue.setText(value + "（已删除）");
										uds.setDeleted(true);
									}
								} else{
									if(TextUtils.isEmpty(value) || "null".equals(value)) {
										tvValue.setText("");
									} else {
										tvValue.setText(value);
										uds.setDeleted(false);
									}
								}
							}
							
						}
					}
				}

				// Only a row added while the container is still empty hides its divider. For
				// example, with avatar, name and phone entries, only the avatar row hides it.
				ImageView divider = ((ImageView) itemView.findViewById(R.id.item_divider));
				if (detailItemContainer.getChildCount() == 0) {
					divider.setVisibility(View.GONE);
				}
				((TextView) itemView.findViewById(R.id.item_name)).setText(uds.getName() + "");
				detailItemContainer.addView(itemView);

			}
			// The contact refresh flag is set only when at least one detail entry exists.
			PreferenceEngine preferenceEngine = PreferenceEngine.getInstance(activity);

			preferenceEngine.setContactRefresh(currentUserID);

		}

		// Messaging and VIP actions need the IM license; without it, both rows are hidden and the
		// button row is recomputed.
		if (ModuleLicenseChecker.getInstance(activity).isImLicensed()) {
			smsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reuses the stored one-to-one conversation between this person and the viewer
					// when one exists.
					Conversation conversation = DBStoreHelper.getInstance(activity).getConversationByGraphId(personInfo.getId(), currentUserID, null);
					Intent intent = new Intent(activity, ConversationActivity.class);
					if (conversation != null) {
						intent.putExtra("conversation_object", conversation);
						UiHelper.onConversationOpened(activity, conversation, intent);
					} else {
						// No existing conversation: open a local draft one-to-one conversation
						PersonCacheManager.getInstance(activity).saveExtension(personInfo);
						// The draft is built locally and marked one-to-one with this person; its
						// id comes from the new object's hashCode.
						Conversation chatMessage = new Conversation();
						chatMessage.setMulti_user("false");
						chatMessage.setInterlocutor_user_ids(String.valueOf(personInfo.getId()));
						chatMessage.setCreator_id(currentUserID);
						chatMessage.setUpdate_at(String.valueOf(System.currentTimeMillis()));
						chatMessage.setDraft(String.valueOf(true));
						chatMessage.setTop_at("");
						chatMessage.setCurrent_user_id(currentUserID);
						chatMessage.setConversation_id(chatMessage.hashCode());
						intent.putExtra("conversation_object", chatMessage);
					}
					// Clear-top brings an existing ConversationActivity forward and drops any
					// activities stacked above it.
					intent.putExtra("conversation_back", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
				}
			});
			if (MXKit.getInstance().getKitConfiguration().isContactVip()) {
				if (isVip) {
					vipButton.setText(R.string.mx_delete_vip);
				}
				vipButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Requests the opposite of the current VIP state, then updates local
						// storage and the button label only once the server reports success.
						contactService.syncVipContactToServer(!isVip, personInfo.getId(), new ToastCallBack(activity, true, "提示", "正在处理") {
							@Override
							public void success(Object data) {
								if (isVip) {
								contactService.deleteVipContact(activity, currentUserID, personInfo.getId());
									vipButton.setText(R.string.mx_add_vip);
								} else {
									List<ContactPeople> contactPeoples = new ArrayList<ContactPeople>();
									contactPeoples.add(toContactPeople(personInfo));
									contactService.saveVipContacts(activity, currentUserID, contactPeoples);
									vipButton.setText(R.string.mx_delete_vip);
								}
								isVip = !isVip;
							}

							@Override
							public void failure(MXError data) {
								super.failure(data);
							}
						});
					}
				});
			} else {
				// With contact VIP disabled the VIP row is hidden, and the button row is
				// recomputed from the rows still visible.
				vipLayout.setVisibility(View.GONE);
				updateButtonLayout(personInfo);
			}
		} else {
			smsLayout.setVisibility(View.GONE);
			vipLayout.setVisibility(View.GONE);
			updateButtonLayout(personInfo);
		}

		// permission bit 2 allows sending messages to this person
		if ((personInfo.getPermission() & 2) != 2) {
			smsLayout.setVisibility(View.GONE);
		}

		// For someone not yet in personal contacts, the button adds them and then closes the
		// screen once the server confirms.
		if (!inContacts) {
			addButton.setText(getResources().getString(R.string.mx_add_person_to_personal_contact));
			Drawable add = getResources().getDrawable(R.drawable.mx_add_friends);
			// setCompoundDrawables draws using the drawable's bounds, so they must be set first or
			// the icon would have no size.
			add.setBounds(0, 0, add.getMinimumWidth(), add.getMinimumHeight());
			addButton.setCompoundDrawables(add, null, null, null);
			addButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View paramView) {
					contactService.syncPersonalContactToServer(true, personInfo.getId(), new ToastCallBack(activity, true,
							activity.getResources().getString(R.string.mx_warning_dialog_title), activity.getResources().getString(R.string.mx_warning_dialog_in_progress)) {

						@Override
						public void success(Object data) {
							// Stores the person locally as a personal contact and marks contacts
							// for refresh before finishing the activity.
							List<ContactPeople> contactPeoples = new ArrayList<ContactPeople>();
							contactPeoples.add(toContactPeople(personInfo));
							contactService.savePersonalContacts(activity, currentUserID, contactPeoples);
							PreferenceEngine preferenceEngine = PreferenceEngine.getInstance(activity);
							preferenceEngine.setContactRefresh(currentUserID);
							activity.finish();
						}

						@Override
						public void failure(MXError data) {
							super.failure(data);
						}
					});
				}
			});
		} else {
			// For someone already in personal contacts, the same button removes them, unless
			// removal is disabled, in which case the row is hidden.
			if (MXUIEngine.getInstance().getContactManager().isDisableUserContactDeleteActionEnabled()) {
				addLayout.setVisibility(View.GONE);
			}else{
				addLayout.setVisibility(View.VISIBLE);

				addButton.setText(getResources().getString(R.string.mx_delete_person_to_personal_contact));
				Drawable add = getResources().getDrawable(R.drawable.mx_reduce_friends);
				add.setBounds(0, 0, add.getMinimumWidth(), add.getMinimumHeight());
				addButton.setCompoundDrawables(add, null, null, null);
				addButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removal asks for confirmation first; only the positive button starts the
						// server sync.
						new AlertDialog.Builder(context).setMessage(R.string.mx_ask_delete_person).setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// On success the local personal contact is deleted, a contact
								// refresh is flagged and the activity finishes.
								contactService.syncPersonalContactToServer(false, personInfo.getId(), new ToastCallBack(activity, true, activity.getResources().getString(R.string.mx_warning_dialog_title), activity
										.getResources().getString(R.string.mx_warning_dialog_in_progress)) {

									@Override
									public void success(Object data) {
										List<ContactPeople> contactPeoples = new ArrayList<ContactPeople>();
										contactPeoples.add(toContactPeople(personInfo));
										contactService.deletePersonalContact(activity, currentUserID, personInfo.getId());
										PreferenceEngine preferenceEngine = PreferenceEngine.getInstance(activity);
										preferenceEngine.setContactRefresh(currentUserID);
										activity.finish();
									}

									@Override
									public void failure(MXError data) {
										super.failure(data);
									}
								});
								// The dialog closes right after the sync starts, without waiting
								// for the result.
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
					}
				});
			}
			// Without the IM license, the whole button row is hidden for existing contacts, even
			// if the remove row is showing.
			if (!ModuleLicenseChecker.getInstance(activity).isImLicensed()) {
				buttonLayout.setVisibility(View.GONE);
			}
		}

		// Sets the label before any tap, so a person who is already VIP shows the remove text.
		if (isVip) {
			vipButton.setText(R.string.mx_delete_vip);
		}
		// Set for every person: setOnClickListener replaces any listener attached in the IM block,
		// so this is the handler the VIP button ends up with.
		vipButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				contactService.syncVipContactToServer(!isVip, personInfo.getId(), new ToastCallBack(activity, true, activity.getResources().getString(R.string.mx_warning_dialog_title),
						activity.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
					@Override
					public void success(Object data) {
						if (isVip) {
							contactService.deleteVipContact(activity, currentUserID, personInfo.getId());
							vipButton.setText(R.string.mx_add_vip);
						} else {
							List<ContactPeople> contactPeoples = new ArrayList<ContactPeople>();
							contactPeoples.add(toContactPeople(personInfo));
							contactService.saveVipContacts(activity, currentUserID, contactPeoples);
							vipButton.setText(R.string.mx_delete_vip);
						}
						// Flipping here, after the local store and label change, keeps the next
						// tap requesting the opposite state.
						isVip = !isVip;
					}

					@Override
					public void failure(MXError data) {
						super.failure(data);
					}
				});
			}
		});

		// Actions are shown only when the person allows them and is not the viewer; otherwise the
		// row is hidden, whatever the earlier steps decided.
		if (personInfo.isEnable_actions() && personInfo.getId() != currentUserID) {
			updateButtonLayout(personInfo);
		} else {
			buttonLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Copies the fields that contact storage needs from the person record into a PEOPLE-type
	 * contact, taking the avatar from getAvatar_urlForDB and the mobile number from getCellvoice1.
	 */
	private ContactPeople toContactPeople(WBPersonExtension wbPersonExtension) {
		ContactPeople contact = new ContactPeople(IContact.ContactType.PEOPLE);
		contact.setPerson_id(wbPersonExtension.getId());
		contact.setPerson_name(wbPersonExtension.getName());
		contact.setPreferred_mobile(wbPersonExtension.getPreferred_mobile());
		contact.setMobile_number(wbPersonExtension.getCellvoice1());
		contact.setPinyin(wbPersonExtension.getPinyin());
		contact.setShort_pinyin(wbPersonExtension.getShort_pinyin());
		contact.setRole_code(wbPersonExtension.getRole_code());
		contact.setDept_name(wbPersonExtension.getDepartment());
		contact.setAvatar_url(wbPersonExtension.getAvatar_urlForDB());
		contact.setEmail(wbPersonExtension.getEmail());
		contact.setWork_number(wbPersonExtension.getWorkvoice());
		contact.setCall_phones(wbPersonExtension.getCall_phones());
		contact.setLogin_name(wbPersonExtension.getLogin_name());
		contact.setEmail_exts(wbPersonExtension.getEmail_exts());
		contact.setPermission(wbPersonExtension.getPermission());
		return contact;
	}

	/**
	 * Loads the avatar asynchronously through the shared image loader using the kit's avatar
	 * display options and default loading listener.
	 */
	private void loadAvatar(String avatar_url, ImageView personavatar) {
		ImageLoader.getInstance().displayImage(avatar_url, personavatar, MXKit.getInstance().getAvatarDisplayImageOptions(), Constants.DEFAULT_IMAGE_LOADING_LISTENER);
	}

	/**
	 * Shows the button row only when the person is activated, at least one action row is visible
	 * and the person's name entry is not flagged deleted.
	 */
	private void updateButtonLayout(WBPersonExtension dbPersonExtension) {
		// Visibility is read from the layouts as they stand, so this must run after the calls that
		// hide individual rows.
		boolean msgLayoutVisible = smsLayout.getVisibility() == View.VISIBLE;
		boolean vipLayoutVisible = vipLayout.getVisibility() == View.VISIBLE;
		boolean addLayoutVisible = addLayout.getVisibility() == View.VISIBLE;
		// 若该用户当前没激活
		if (dbPersonExtension != null && !dbPersonExtension.isActived()) {
			buttonLayout.setVisibility(View.GONE);
		} else if (!msgLayoutVisible && !vipLayoutVisible && !addLayoutVisible) {
			buttonLayout.setVisibility(View.GONE);
		} else {
			List<UserDetailShow> userDetailShows = dbPersonExtension.getUserShow();
			boolean isUserDeleted = false;
			if (userDetailShows != null && !userDetailShows.isEmpty()) {
				for (final UserDetailShow uds : userDetailShows) {
					String personNme = dbPersonExtension.getName();
					// The entry whose value equals the person's name supplies the deleted flag,
					// and the loop stops at the first match; with no match the person counts as
					// not deleted.
					if (personNme != null && personNme.equals(uds.getValue())) {
						isUserDeleted = uds.isDeleted();
						break;
					}
				}
			}
			if (isUserDeleted) {
				buttonLayout.setVisibility(View.GONE);
			} else {
				buttonLayout.setVisibility(View.VISIBLE);
			}
		}

	}
}
