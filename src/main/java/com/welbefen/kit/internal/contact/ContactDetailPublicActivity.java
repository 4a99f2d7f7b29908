/*
 * Hosts the public-account detail screen and reports changes back to its caller. onCreate reads
 * the extras, then loads the account owner by OCU id when that extra is non-empty, and otherwise
 * by person id. Each success path works out followed and calls initScreen, which puts a
 * ContactDetailPublicAccountScreen into the content layout. The back key and the title button
 * return the modified conversation with RESULT_OK when the screen changed its notify setting;
 * otherwise they finish with resultCode, which sendSuccessIntent sets to RESULT_OK.
 */
package com.welbefen.kit.internal.contact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.CacheManager;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;

@SuppressLint({ "UseSparseArrays" })
public class ContactDetailPublicActivity extends BaseActivity {
	private ContactDetailPublicAccountScreen accountScreen = null;

	// -999 is the default when EXTRA_PERSON_ID is missing, and loadPersonDetail sends whatever
	// value is held.
	private int personID = -999;
	private String publicOcuId = null;

	private ConversationOCUOwner ocuOwner = null;

	private boolean followed = false;

	private LinearLayout contentLayout = null;

	private ImageButton titleLeftButton = null;
	private TextView titleName = null;

	private ProgressBar firstloading;

	public static final String EXTRA_PERSON_ID = "person_id";

	public static final String EXTRA_PUBLIC_OCU_ID = "public_ocu_id";

	private ConversationService service = null;

	private boolean needBackToRoot = false;

	// Package-private so that ContactDetailPublicAccountScreen can set them from its notify switch
	// handler.
	boolean conversationModified = false;
	Conversation modifiedConversation = null;
	// Comes from the "setting_org_conversation" extra and may be null, in which case the screen
	// hides the notify switch.
	private Conversation settingOrgConversation = null;
	private int currentUserID = -999;

	// Starts as RESULT_CANCELED; only finishWithConversation and sendSuccessIntent change it to
	// RESULT_OK.
	private int resultCode = Activity.RESULT_CANCELED;
	private Intent resultIntent = new Intent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_contact_noswitch_detail);
		this.needBackToRoot = getIntent().getBooleanExtra("conversation_back", false);
		this.settingOrgConversation = (Conversation) getIntent().getSerializableExtra("setting_org_conversation");
		contentLayout = (LinearLayout) findViewById(R.id.contact_detail_content);
		personID = getIntent().getIntExtra(EXTRA_PERSON_ID, -999);
		publicOcuId = getIntent().getStringExtra(EXTRA_PUBLIC_OCU_ID);
		// Assumes a cached user account with a current identity already exists when the activity
		// is created.
		currentUserID = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
		service = new ConversationService();
		// initView has to run before either load call, because both of them show the firstloading
		// bar that initView looks up.
		initView();
		if (!TextUtils.isEmpty(publicOcuId)) {
			loadOcuDetail(publicOcuId);
		} else {
			loadPersonDetail();
		}
	}

	private void loadOcuDetail(String ocuID) {
		firstloading.setVisibility(View.VISIBLE);
		service.getOcuDetailById(ocuID, currentUserID,
				new ToastCallBack(this) {
					@Override
					public void success(Object result) {
						super.success(result);
						ocuOwner = (ConversationOCUOwner) result;
						// The account counts as followed if it is subscribed locally or if the
						// server says the current user follows it.
						followed = service.isOcuSubscribed(ContactDetailPublicActivity.this,
								currentUserID, ocuOwner.getPublic_person_id());
						followed = followed || ocuOwner.isFollowed_by_current();
						initScreen();
						firstloading.setVisibility(View.GONE);
					}
				});
	}

	private void initView() {
		titleName = (TextView) findViewById(R.id.title_name);
		titleLeftButton = (ImageButton) findViewById(R.id.title_left_button);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (conversationModified && modifiedConversation != null) {
					finishWithConversation(modifiedConversation);
				} else {
					finishWithAnim();
				}

			}
		});
		firstloading = (ProgressBar) findViewById(R.id.firstloading);
	}

	private void loadPersonDetail() {
		firstloading.setVisibility(View.VISIBLE);
		service.getOcuDetailByUserId(personID, currentUserID,
				new ToastCallBack(this) {
					@Override
					public void success(Object result) {
						super.success(result);
						ocuOwner = (ConversationOCUOwner) result;
						// This path checks the local subscription with personID rather than the
						// owner's public person id, and it uses isFollowing as the server flag.
						followed = service.isOcuSubscribed(ContactDetailPublicActivity.this,
								currentUserID, personID);
						followed = followed || ocuOwner.isFollowing();
						initScreen();
						firstloading.setVisibility(View.GONE);
					}
				});
	}

	private void initScreen() {
		titleName.setText(ocuOwner.getPerson_name());
		android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.FILL_PARENT,
				android.widget.LinearLayout.LayoutParams.FILL_PARENT);
		// The screen is built only once; a later initScreen keeps its first owner and followed
		// values and just adds it to the layout again.
		if (this.accountScreen == null) {
			this.accountScreen = new ContactDetailPublicAccountScreen(this,
					ocuOwner, settingOrgConversation, followed);
			this.accountScreen.setNeedBackToRoot(needBackToRoot);
		}
		// Clearing the layout first matters because adding a view that already has a parent throws
		// IllegalStateException.
		contentLayout.removeAllViews();
		contentLayout.addView(accountScreen, params);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {

			case KeyEvent.KEYCODE_BACK: {
				if (conversationModified && modifiedConversation != null) {
					finishWithConversation(modifiedConversation);
				} else {
					finishWithAnim();
				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void finishWithConversation(Conversation conversation) {

		resultCode = Activity.RESULT_OK;
		// The caller receives the changed conversation under the "conversation_object" extra.
		resultIntent.putExtra("conversation_object", conversation);
		setResult(resultCode, resultIntent);
		finish();
	}

	public void sendSuccessIntent() {

		resultCode = Activity.RESULT_OK;
		finishWithAnim();
	}

	private void finishWithAnim() {
		// resultCode is RESULT_OK after sendSuccessIntent and RESULT_CANCELED otherwise.
		setResult(resultCode);
		finish();
	}
}
