/*
 * A bottom popup window holds a phased seek bar, and picking a position on it sends the matching
 * font-size label to a Handler supplied by the caller. The labels come from a string array
 * resource and are indexed by the seek bar position. The selection listener uses the handler
 * without a null check, so setHandler must be called before the user can pick a position.
 */
package com.welbefen.kit;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.welbefen.kit.ui.widget.phasedseekbar.PhasedInteractionListener;
import com.welbefen.kit.ui.widget.phasedseekbar.PhasedListener;
import com.welbefen.kit.ui.widget.phasedseekbar.PhasedSeekBar;

public class FontSizePopup extends PopupWindow {

	private Context mContext;
	private View popupView = null;
	private String[] fontSizeLabels;

	private Handler handler = null;

	public FontSizePopup(final Context context) {
		super(context);
		this.mContext = context;
		popupView = LayoutInflater.from(mContext).inflate(
				R.layout.mx_webview_bottom_menu, null);
		// Each seek bar position is used directly as an index into this array, so the array needs
		// one entry per position.
		fontSizeLabels = mContext.getResources().getStringArray(
				R.array.mx_font_size_web);
		this.setContentView(popupView);
		/* 设置弹出窗口特征 */
		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		/* 设置弹出窗口的可聚焦 */
		this.setFocusable(true);
		/* 设置弹出窗口可以外部点击 */
		this.setOutsideTouchable(true);
		/* 设置弹出窗口可触摸 */
		this.setTouchable(true);

		// 设置弹出窗体的背景
		this.setBackgroundDrawable(mContext.getResources().getDrawable(
				R.drawable.mx_webview_bottom_panel));

		PhasedSeekBar phasedSeekbar = (PhasedSeekBar)popupView.findViewById(R.id.psb_hor);
		phasedSeekbar.setListener(new PhasedListener() {
		    @Override
		    public void onPositionSelected(int position) {
		    	// The message has what 5 and carries the selected label string as obj, for example
		    	// fontSizeLabels[2] when position 2 is picked.
		    	Message message = handler.obtainMessage(5, fontSizeLabels[position]);
	            handler.sendMessage(message);
		    }
		});
		phasedSeekbar.setInteractionListener(new PhasedInteractionListener() {
		    @Override
		    public void onInteracted(int pressedPosition, int x, int y,
		                             MotionEvent event) {
		        // Interaction events are only logged, under the tag PSB, and change no state.
		        Log.d("PSB", String.format("onInteracted %d %d %d %d",
		               pressedPosition, x, y, event.getAction()));
		    }
		});
		
	}

	public void setHandler(Handler handler) {
		this.handler = handler;

	}

}
