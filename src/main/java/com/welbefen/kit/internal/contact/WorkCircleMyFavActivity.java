/*
 * Shows the signed-in identity's saved (my-store) work-circle messages by putting a
 * ContactDetailFavMessageScreen into this activity's container. onCreate reads the current
 * identity id, looks up the title, back button, empty view and spinner, and then initScreen hands
 * the screen the id with the MY_STORE query type. Results from activities started for a message
 * are passed to UiHelper together with the screen's message list, adapter and group id.
 */
package com.welbefen.kit.internal.contact;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.circle.MessageQueryType;
import com.welbefen.kit.internal.common.bean.UserAccount;

/**
 * 该activity容器用来装载Detail
 */
@SuppressLint({ "UseSparseArrays" })
public class WorkCircleMyFavActivity extends BaseActivity {

	
	private ContactDetailFavMessageScreen  favScreen = null;
	private LinearLayout detailContainer = null;
	private ImageButton titleLeftButton =null;
	private TextView titleName = null;
	private LinearLayout nodata;
	private ProgressBar firstloading;
	// Stays -999 when no account or identity is cached, and that value is then passed to the
	// query.
	private int currentUserID = -999;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_contact_noswitch_detail);
		detailContainer = (LinearLayout) findViewById(R.id.contact_detail_content);
		UserAccount ua =CacheManager.getInstance().getUserAccount();
		if(ua != null && ua.getCurrentIdentity() != null){
			currentUserID = ua.getCurrentIdentity().getId();
		}
		
		initView();
		// Must come after initView, since the screen is built with the spinner and empty view that
		// initView looks up.
		initScreen();
	}

	private void initView() {
		titleName = (TextView) findViewById(R.id.title_name);
		titleLeftButton = (ImageButton) findViewById(R.id.title_left_button);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WorkCircleMyFavActivity.this.finish();
			}
		});
		nodata =(LinearLayout) findViewById(R.id.nodata);
		 firstloading =(ProgressBar) findViewById(R.id.firstloading);
		 
	}
	
	private void initScreen(){
		titleName.setText(R.string.mx_work_circle_pop_my_favmessage);
		if(favScreen == null){
			// Built only once; later calls reuse the same screen and reset its query.
			favScreen = new ContactDetailFavMessageScreen(this,firstloading,nodata);
		}
		favScreen.setQuery(currentUserID, MessageQueryType.MESSAGE_QUERY_TYPE_MY_STORE);
		// Clears the container first so the screen is never added twice.
		detailContainer.removeAllViews();
		detailContainer.addView(favScreen, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back always closes this screen and is consumed.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing is forwarded before the screen exists.
        if(favScreen == null)
        	return;
        UiHelper.handleMessageActivityResult(this, favScreen.getMessages(), favScreen.getAdapter(), requestCode, resultCode, data, favScreen.getGroupId());
    }
}
