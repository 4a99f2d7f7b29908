/*
 * Bottom popup holding an exit entry; tapping that entry or pressing the menu key only dismisses
 * the popup. The window is full-width, content-high, focusable and closes on outside touch. Unlike
 * the sibling menus, the content view has no click handler, so taps inside it other than on the
 * exit entry leave it open.
 */
package com.welbefen.kit;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class SystemExitMenu extends PopupWindow{
	
	private Context mContext=null;
	private View exitBtn=null;

	public SystemExitMenu(final Context context){
		super(context);
		this.mContext=context;
		View contentView=LayoutInflater.from(mContext).inflate(R.layout.mx_system_exit_menu_layout, null);
		this.setContentView(contentView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		this.setAnimationStyle(R.style.mx_popup_animation);
		
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setTouchable(true);
		// The non-null background enables dismissal by outside touch and the back key.
		this.setBackgroundDrawable(new BitmapDrawable());
		// Lets the content view take key events so the menu-key handler works.
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			if((keyCode == KeyEvent.KEYCODE_MENU)&&(isShowing())){
				SystemExitMenu.this.dismiss();	
				return true;
			}
				return false;
			}
		});
		
		// The exit entry's click handler closes the popup and does nothing else.
		exitBtn=contentView.findViewById(R.id.menu_exit);
		exitBtn.setClickable(true);
		exitBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SystemExitMenu.this.dismiss();
			}
		});
	}

}
