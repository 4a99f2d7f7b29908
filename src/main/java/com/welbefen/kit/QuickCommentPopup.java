/*
 * Builds a popup menu of quick-comment items from resources and sends every item click to one
 * listener. The visible-items string array lists names of further array resources; each is looked
 * up by name and holds an id, a label and an icon, and becomes one row. The more-items array only
 * decides whether the "more" row is shown or hidden. Rows are built inside init, so setLiked must
 * be called before init for the like row to show the unlike label.
 */
package com.welbefen.kit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.welbefen.kit.ui.widget.MXVariableTextView;

public class QuickCommentPopup extends PopupWindow {

    private View.OnClickListener clickListener;

    private boolean liked = false;
    private View rootView;

    public QuickCommentPopup(View contentView, int width, int height, View.OnClickListener clickListener) {
        super(contentView, width, height);

        this.setContentView(contentView);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        // A non-null background lets touches outside the popup dismiss it on older Android
        // versions, together with setOutsideTouchable.
        this.setBackgroundDrawable(new BitmapDrawable());
        this.clickListener = clickListener;
        this.rootView = contentView;

    }

    /**
     * Adds rows to the container on each call, so calling it twice adds every row twice.
     */
    public void init() {
        populateItems(rootView);
    }

    private void populateItems(View v) {
        Context context = v.getContext();
        String[] visibleItems = context.getResources().getStringArray(R.array.circle_quick_comment_visible);
        int itemId;
        LinearLayout items = (LinearLayout) v.findViewById(R.id.mx_circle_items_container);
        LinearLayout moreContainer = (LinearLayout) v.findViewById(R.id.more_container);
        View item = null;
        // Rows are inserted at 0, 1, 2 and so on, keeping the array's order and placing them ahead
        // of any children the container already has.
        int insertAt = 0;
        for (int index = 0; index < visibleItems.length; index++) {
            String visibleItem = visibleItems[index];
            // An unknown name gives id 0, which makes obtainTypedArray throw; createItemView
            // catches that and returns null, so the entry is skipped.
            itemId = context.getResources().getIdentifier(visibleItem, "array", context.getPackageName());
            item = createItemView(context, itemId);

            if (item != null) {
                items.addView(item, insertAt++);

            }
        }

        String[] moreItems = context.getResources().getStringArray(R.array.circle_quick_comment_more);

        // With no more-items, the "more" row is hidden and the divider of the row built last
        // becomes INVISIBLE, so it still takes up space.
        if (moreItems.length == 0) {
            moreContainer.setVisibility(View.GONE);

            // item holds only the last array's result, so no divider is hidden when that last
            // entry was skipped.
            if (item != null) {
                View divider = item.findViewById(R.id.mx_circle_comment_item_divider);
                divider.setVisibility(View.INVISIBLE);
            }
        } else {
            moreContainer.setVisibility(View.VISIBLE);
            moreContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each row and the "more" row dismiss the popup before passing the click on to
                    // the shared listener.
                    dismiss();
                    clickListener.onClick(v);
                }
            });
        }
    }

    private View createItemView(Context context, int arrayId) {
        TypedArray result = null;
        try {
            // Each item array holds its id, label and icon
            result = context.getResources().obtainTypedArray(arrayId);

            // Arrays that do not have exactly three entries (id, label, icon) are skipped.
            if (result.length() != 3) {
                return null;
            } else {
                String id = result.getString(0);
                String text = result.getString(1);
                Drawable iconDrawable = result.getDrawable(2);
                // The share row is left out when the circle manager says not to show the share
                // icon.
                if (TextUtils.equals(id, context.getResources().getString(R.string.circle_quick_comment_id_share))) {
                    if (!MXUIEngine.getInstance().getCircleManager().isShowShareIcon()) {
                        return null;
                    }
                }

                View itemView = LayoutInflater.from(context).inflate(R.layout.mx_circle_comment_item, null);

                int itemHeight = (int) context.getResources().getDimension(R.dimen.mx_reply_popupwindow_height);

                itemView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, itemHeight));

                MXVariableTextView itemText = (MXVariableTextView) itemView.findViewById(R.id.mx_circle_item_text);
                // When liked is set, the row whose id matches the like id shows the unlike string
                // instead of its own label.
                if (liked && context.getString(R.string.circle_quick_comment_id_like).equals(id)) {
                    itemText.setText(context.getString(R.string.mx_work_circle_message_item_unlike));

                } else {
                    itemText.setText(text);
                }
                itemText.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
                // If the array's first entry is a resource reference, the row gets that resource
                // id, so the listener can tell rows apart by view id; otherwise the id is -1.
                itemView.setId(result.getResourceId(0, -1));
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        clickListener.onClick(v);
                    }
                });
                return itemView;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Recycling in finally releases the TypedArray on every path, including the early null
            // returns and the exception path.
            if (result != null) {
                result.recycle();
            }
        }
    }

    /**
     * Affects only rows built by later init calls.
     */
    public void setLiked(boolean liked) {
        this.liked = liked;
    }


}
