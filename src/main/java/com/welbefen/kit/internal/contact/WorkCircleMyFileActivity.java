/*
 * Lists the files owned by the current identity by putting a DetailFileListScreen into this
 * activity's container. onCreate reads the identity id from the cached account, looks up the
 * title, back button, empty view and spinner in initView, then initScreen passes that id and
 * FILE_OWN_BY_USERS to the screen and shows it at full size.
 */
package com.welbefen.kit.internal.contact;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.util.FileQueryType;
import com.welbefen.kit.internal.common.view.DetailFileListScreen;

/**
 * 该activity容器用来装载Detail
 */
@SuppressLint({ "UseSparseArrays" })
public class WorkCircleMyFileActivity extends BaseActivity {

	
	private DetailFileListScreen  fileScreen = null;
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
		// Chains through the cached account and identity with no null check.
		currentUserID = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();

		initView();

	
		
		// Runs after initView because the screen needs the spinner and empty view found there.
		initScreen();
	}

	private void initView() {
		titleName = (TextView) findViewById(R.id.title_name);
		titleLeftButton = (ImageButton) findViewById(R.id.title_left_button);
		titleLeftButton.setVisibility(View.VISIBLE);
		titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WorkCircleMyFileActivity.this.finish();
			}
		});
		nodata =(LinearLayout) findViewById(R.id.nodata);
		 firstloading =(ProgressBar) findViewById(R.id.firstloading);
		 
	}
	
	private void initScreen(){
		titleName.setText(R.string.mx_work_circle_my_file);
		if(fileScreen == null){
			// Created once; a repeat call keeps the same screen and only resets the query.
			fileScreen = new DetailFileListScreen(this,firstloading,nodata);
		}
		
		fileScreen.setQuery(currentUserID, FileQueryType.FILE_OWN_BY_USERS);
		// Emptied first so the container holds only this screen.
		detailContainer.removeAllViews();
		detailContainer.addView(fileScreen, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back closes the activity directly and is consumed.
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


}
