/*
 * Builds a drop-down panel from an existing content view that holds a fixed item list, a group
 * list with touch highlighting and a button that opens the group screen. Callers construct it with
 * the view, call setContext before adding items or tapping the group-list button, then fill the
 * two lists with addFixItems and addGroupItems. showAt places the panel under an anchor, aligned
 * left, right or centered by gravity, and then tells an optional ShowStateListener that it is
 * showing. Each add call clears its own container first, so repeated calls replace the rows rather
 * than append to them.
 */
package com.welbefen.kit;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welbefen.kit.internal.common.GroupActivity;
import com.welbefen.kit.internal.common.bean.PopCenterEntity;
import com.welbefen.kit.internal.common.view.pop.VioletPopupLayoutGravity;

import java.util.ArrayList;

public class CenterPopup extends PopupWindow {
    /**
     * Optional observer; when set, showAt calls it with true after positioning the popup.
     */
    ShowStateListener showListener;
    LinearLayout fixLayout;
    protected TextView myGroupLabel;
    protected LinearLayout groupsLayout;
    protected TextView viewGroupListBtn;
    /**
     * Stays null until setContext is called, yet item inflation, highlight colors and the
     * group-list intent all read it, so setContext must come first.
     */
    Context context;


    /**
     * Finds the four child views by id in the supplied content view, so that view's layout must
     * contain all of them.
     */
    public CenterPopup(View contentView, int width, int height, boolean focusable) {
        super(contentView, width, height, focusable);
        fixLayout = (LinearLayout) contentView.findViewById(R.id.fix_layout);
        myGroupLabel = (TextView) contentView.findViewById(R.id.mygroup_label);
        groupsLayout = (LinearLayout) contentView.findViewById(R.id.groups_layout);
        viewGroupListBtn = (TextView) contentView.findViewById(R.id.view_group_list);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        // PopupWindow needs a non-null background for outside taps and the back key to dismiss it;
        // an empty BitmapDrawable supplies one with no visible image.
        this.setBackgroundDrawable(new BitmapDrawable());
        //查看群列表
        viewGroupListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, GroupActivity.class);
                context.startActivity(intent);
            }
        });
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setShowListener(ShowStateListener l) {
        this.showListener = l;
    }

    /**
     * Row clicks here go to the entry's own listener, which is read when the tap happens, so it
     * must not be null by then; fix rows get no touch highlight.
     */
    public void addFixItems(ArrayList<PopCenterEntity> items) {
        fixLayout.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final PopCenterEntity item = items.get(i);
            // Inflated with a null parent, so the row layout's root layout params are not applied
            // until addView gives it defaults.
            final View view = LayoutInflater.from(context).inflate(R.layout.mx_pop_center_item, null);
            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(item.getName());
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.getClickListener().onClick(v);
                }
            });
            fixLayout.addView(view);
        }
    }

    /**
     * Tints the view light blue while a finger is down and clears it on release or cancel.
     */
    public void setTouchHighlight(final View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundColor(context.getResources().getColor(R.color.mx_lightblue));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.setBackgroundColor(context.getResources().getColor(R.color.mx_no_color));
                        break;
                    default:
                        break;
                }
                // Returning false leaves the touch unconsumed, so the view's normal click handling
                // still runs.
                return false;
            }
        });


    }

    /**
     * Unlike fix rows, each group row gets the touch highlight, and the entry's listener is
     * attached directly, so a null listener simply leaves the name inert.
     */
    public void addGroupItems(ArrayList<PopCenterEntity> items) {
        groupsLayout.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final View view = LayoutInflater.from(context).inflate(R.layout.mx_pop_center_item, null);
            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(items.get(i).getName());
            setTouchHighlight(view); //touch高亮
            name.setOnClickListener(items.get(i).getClickListener());
            groupsLayout.addView(view);
        }
    }

    /**
     * The offsets use getWidth(), so the popup must have been built with an exact pixel width; a
     * LEFT gravity keeps the anchor's left edge.
     */
    public void showAt(View anchor, VioletPopupLayoutGravity gravity) {
        switch (gravity) {
            case LEFT:
                showAsDropDown(anchor);
                break;
            case RIGHT:
                if (getWidth() > anchor.getWidth()) {
                    // Shifts left so the right edges line up, e.g. popup 300 px and anchor 100 px
                    // give an x offset of -200.
                    int xPos = -(getWidth() - anchor.getWidth());
                    showAsDropDown(anchor, xPos, 0);
                } else {
                    // With anchor 300 px and popup 100 px this is 200, again aligning the right
                    // edges; both branches compute anchor width minus popup width.
                    int xPos = anchor.getWidth() - getWidth();
                    showAsDropDown(anchor, xPos, 0);
                }
                break;
            case CENTER:

                if (getWidth() > anchor.getWidth()) {
                    // Popup 300 px over anchor 100 px gives -200 / 2 = -100, centering the popup
                    // under the anchor; integer division truncates odd differences toward zero.
                    int xPos = -(getWidth() - anchor.getWidth()) / 2;
                    showAsDropDown(anchor, xPos, 0);
                } else {
                    int xPos = (anchor.getWidth() - getWidth()) / 2;
                    showAsDropDown(anchor, xPos, 0);
                }
                break;

        }

        // Only the shown state is reported here.
        if (showListener != null) {
            showListener.onShowChanged(true);
        }
	}
}
