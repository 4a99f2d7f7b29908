/*
 * Shows the current identity's own work-circle messages by putting a DetailMessageScreen into this
 * activity's container. onCreate reads the identity id from the cached account, looks up the
 * title, back button, empty view and spinner in initView, then initScreen passes the id and the
 * MYSELF query type to the screen. Results from activities started from a message are passed to
 * UiHelper with the screen's messages, adapter and group id, so the list can reflect changes made
 * there.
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
import com.welbefen.kit.internal.common.view.DetailMessageScreen;

/**
 * 该activity容器用来装载Detail
 */
@SuppressLint({ "UseSparseArrays" })
public class WorkCircleMyMessageActivity extends BaseActivity {

	
	private DetailMessageScreen  messageScreen = null;
	private LinearLayout detailContainer = null;
	private ImageButton titleLeftButton =null;
	private TextView titleName = null;
	private LinearLayout nodata;
	private ProgressBar firstloading;
	private int currentUserID = -999;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_contact_noswitch_detail);

		detailContainer = (LinearLayout) findViewById(R.id.contact_detail_content);
		// Chains through the cached account and identity without a null check.
		currentUserID = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();

		initView();

	
		
		// Must follow initView, since the screen is built with the spinner and empty view found
		// there.
		initScreen();
	}

	private void initView() {
		titleName = (TextView) findViewById(R.id.title_name);
		titleLeftButton = (ImageButton) findViewById(R.id.title_left_button);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WorkCircleMyMessageActivity.this.finish();
			}
		});
		nodata =(LinearLayout) findViewById(R.id.nodata);
		 firstloading =(ProgressBar) findViewById(R.id.firstloading);
		 
	}
	
	private void initScreen(){
		titleName.setText(R.string.mx_work_circle_pop_my_message);
		if(messageScreen == null){
			// Only the first call creates the screen; later calls reuse it with a fresh query.
			messageScreen = new DetailMessageScreen(this,firstloading,nodata);
		}
		messageScreen.setQuery(currentUserID, MessageQueryType.MESSAGE_QUERY_TYPE_MYSELF);
		// Clearing the container first keeps a single copy of the screen in it.
		detailContainer.removeAllViews();
		detailContainer.addView(messageScreen, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back finishes the activity and is consumed.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Nothing is forwarded until the message screen exists.
        if(messageScreen == null)
        	return;
        UiHelper.handleMessageActivityResult(this, messageScreen.getMessages(), messageScreen.getAdapter(), requestCode, resultCode, data, messageScreen.getGroupId());
    }
}
