/*
 * Bottom sheet for a file with two actions: view it remotely in the in-app web screen, or hand the
 * tap to a caller-supplied download listener. The constructor inflates the layout, sizes the
 * window full-width and content-high, and wires dismissal to a tap anywhere on the content view or
 * the menu key. Every action closes the menu after it runs.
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

import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.plugin.web.MXWebActivity;

public class FileClickMenu2 extends PopupWindow{
	
	private View contentView=null;
	private Context mContext=null;
	private TextView remoteViewBtn=null;
	private TextView downloadBtn=null;
	/**
	 * Download callback set by setDownloadClickListener; if it is missing, the download button
	 * only closes the menu.
	 */
	private OnClickListener clickListener;
	
	public void setDownloadClickListener(OnClickListener click){
		this.clickListener = click;
	}

	public FileClickMenu2(final Context context,final FilePO file){
		super(context);
		mContext=context;
		contentView=LayoutInflater.from(mContext).inflate(R.layout.mx_file_click_pop_menu_layout, null);
		remoteViewBtn=(TextView)contentView.findViewById(R.id.remote_view_btn);
		downloadBtn=(TextView)contentView.findViewById(R.id.download_btn);
		
		this.setContentView(contentView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		this.setAnimationStyle(R.style.mx_popup_animation);
		
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.setTouchable(true);
		// A non-null background lets outside touches and the back key close the popup.
		this.setBackgroundDrawable(new BitmapDrawable());
		
		contentView.setClickable(true);
		// The whole content view is clickable, so a tap on any area not handled by a button closes
		// the menu.
		contentView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FileClickMenu2.this.dismiss();
			}
		});
		// The content view must be focusable in touch mode to receive key events, which the
		// menu-key listener below depends on.
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			if((keyCode == KeyEvent.KEYCODE_MENU)&&(isShowing())){
				FileClickMenu2.this.dismiss();	
				return true;
			}
				return false;
			}
		});
		
		remoteViewBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Builds the address by plain concatenation of the configured server host and the
				// file's relative path, so one of them must supply the separating slash.
				String webUrl=MXKit.getInstance().getKitConfiguration().getServerHost()+file.getOwa_url();
				MXWebActivity.loadUrl(mContext, webUrl);
				FileClickMenu2.this.dismiss();
			}
		});
		
		downloadBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (clickListener != null){
					clickListener.onClick(v);
				}
				FileClickMenu2.this.dismiss();
			}
		});
		}

}
