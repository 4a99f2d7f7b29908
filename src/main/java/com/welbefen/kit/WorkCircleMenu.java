/*
 * Bottom popup for a work-circle item with a delete action and cancel. Callers set a
 * DeleteListener before showing it and may relabel the delete button with setTitle. A delete tap
 * calls the listener and then dismisses; cancel, a tap on the content view or the menu key just
 * dismiss.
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
import android.widget.TextView;

public class WorkCircleMenu extends PopupWindow{
	
	private View contentView=null;
	private Context mContext=null;
	/**
	 * Read without a null check when delete is tapped, so setDeleteListener must be called before
	 * the menu is used.
	 */
	private DeleteListener deleteListener=null;
	private TextView deleteBtn=null;
	private TextView cancel_btn=null;

	public WorkCircleMenu(final Context context){
		super(context);
		mContext=context;
		contentView=LayoutInflater.from(mContext).inflate(R.layout.mx_work_circle_menu_layout, null);
		deleteBtn=(TextView)contentView.findViewById(R.id.delete_btn);
		cancel_btn = (TextView)contentView.findViewById(R.id.cancel_btn);
		this.setContentView(contentView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		this.setAnimationStyle(R.style.mx_popup_animation);
		
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setTouchable(true);
		// A non-null background lets outside taps and the back key close the popup.
		this.setBackgroundDrawable(new BitmapDrawable());
		
		contentView.setClickable(true);
		// Any tap on the content view outside the buttons closes the menu.
		contentView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WorkCircleMenu.this.dismiss();
			}
		});
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			if((keyCode == KeyEvent.KEYCODE_MENU)&&(isShowing())){
				WorkCircleMenu.this.dismiss();	
				return true;
			}
				return false;
			}
		});
		deleteBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Calls the listener before dismissing, so the caller runs its delete while the
				// popup is still showing.
				deleteListener.updateDataAfterChange();
				WorkCircleMenu.this.dismiss();
			}
		});

		cancel_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				WorkCircleMenu.this.dismiss();
			}
		});
	}

	/**
	 * Takes a string resource id, letting the same delete button show another action label.
	 */
	public void setTitle(int titleId) {
		deleteBtn.setText(titleId);
	}

	public void setDeleteListener(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}
	
	/**
	 *	数据源变化
	 */
	public interface DeleteListener{
		void updateDataAfterChange();
	}

}
