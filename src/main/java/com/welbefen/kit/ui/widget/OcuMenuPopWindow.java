/*
 * A focusable popup that hosts a submenu view and opens it directly above an anchor view. setMenu
 * must run before showAsPullUp, since showing looks up the submenu ListView and its
 * ConversationSubMenuAdapter inside the added content to learn the list's height and whether the
 * index is the last menu position.
 */
package com.welbefen.kit.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.welbefen.kit.ConversationSubMenuAdapter;
import com.welbefen.kit.R;

public class OcuMenuPopWindow extends PopupWindow {
    private LinearLayout subMenuContainer;

    public OcuMenuPopWindow(Context context) {
        super(context);
        subMenuContainer = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        subMenuContainer.setLayoutParams(params);

        this.setContentView(subMenuContainer);
        this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setTouchable(true);
        this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.mx_white));
    }

    public void showAsPullUp(View parent, int index) {
        int[] location = new int[2];
        parent.getLocationOnScreen(location);

        ListView ocuSubMenu = (ListView) subMenuContainer.findViewById(R.id.conversation_footer_submenu_lv);
        ConversationSubMenuAdapter ocuSubMenuAdapter = (ConversationSubMenuAdapter) ocuSubMenu.getAdapter();

        // Shift slightly left for the last menu position
        int offsetX = ocuSubMenuAdapter.isLastPosition(index) ? -3 : 0;
        // The popup's top sits the list's total height plus 2px above the anchor's screen top;
        // e.g. an anchor at (100, 800) with a 300px list at the last index opens at (97, 498).
        super.showAtLocation(parent, Gravity.NO_GRAVITY, location[0] + offsetX,
                location[1] - ocuSubMenuAdapter.measureTotalHeight() - 2);
    }

    public void setMenu(View menu) {
        subMenuContainer.addView(menu, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Measuring with two zero specs, which mean UNSPECIFIED, gives the container its natural
        // size; each call appends another view rather than replacing the previous one.
        subMenuContainer.measure(0, 0);
    }

    public void setSubMenuWidth(int width) {
        this.setWidth(width);
    }
}
