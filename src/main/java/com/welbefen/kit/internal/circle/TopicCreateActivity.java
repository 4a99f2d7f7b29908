/*
 * Lets the user type a topic name and returns it to the calling activity as the "topic_name" extra
 * of the result intent. onCreate inflates the layout and wires the title bar through initView,
 * then schedules the soft keyboard. The confirm button finishes the screen only when the input
 * holds text; otherwise it shows a toast and stays open.
 */
package com.welbefen.kit.internal.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.ui.widget.MXButton;

/**
 * Topic create activity 
 * 
 */
public class TopicCreateActivity extends BaseActivity {
	private EditText searchInput = null;
	private TextView titleName = null;
	private ImageButton titleLeftButton = null;
	private MXButton titleRightButton = null;
	/**
	 * Result code sent with the topic name, so a caller must compare against this value of 0.
	 */
	private static final int resultCode = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_create_topic); 		
		initView();
		showKeyboard();
	}
	
	private void showKeyboard(){
		// Posts the request 200 ms later, so it runs after onCreate has returned and the window is
		// up, rather than during creation.
		Handler delayHandler = new Handler(getMainLooper());		
		delayHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// SHOW_FORCED opens the keyboard even though initView set the window's soft input
				// state to always hidden, and keeps it open until it is explicitly closed.
				manager.showSoftInput(searchInput, InputMethodManager.SHOW_FORCED);			
			}
		}, 200);
	}
	
	private void initView(){		
		// ALWAYS_HIDDEN stops the keyboard from opening by itself when the window gains focus.
		// ADJUST_NOTHING leaves the layout unresized and unpanned while the keyboard is shown.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		titleLeftButton = (ImageButton)findViewById(R.id.title_left_button);
		titleName = (TextView)findViewById(R.id.title_name);
    	titleLeftButton.setVisibility(View.VISIBLE);
    	titleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});	   	
    	searchInput = (EditText)findViewById(R.id.searchName);
    	searchInput.setFocusable(true);  
    	searchInput.setFocusableInTouchMode(true);
    	titleName.setText(R.string.mx_work_circle_comment_new_topic);
    	titleRightButton = (MXButton)findViewById(R.id.title_right_button);
    	titleRightButton.setVisibility(View.VISIBLE);
    	titleRightButton.setText(R.string.mx_ok);
    	titleRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// toString never yields null, so the isEmpty test decides the outcome. A name of
				// only spaces is not empty and is accepted.
				if(searchInput.getText().toString() != null && !TextUtils.isEmpty(searchInput.getText().toString())){
					Intent output_data = new Intent();
					output_data.putExtra("topic_name", searchInput.getText().toString());
					TopicCreateActivity.this.setResult(resultCode, output_data);
					finish();
				}
				else{
					UiHelper.showToast(TopicCreateActivity.this, "话题名称不能为空", Toast.LENGTH_SHORT);
				}
			} 
		});

	}
	
}
