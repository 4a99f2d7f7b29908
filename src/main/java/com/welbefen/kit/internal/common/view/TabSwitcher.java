/*
 * Builds a horizontal row of equally weighted text tabs with an indicator image that slides under
 * the selected tab. The titles come from a string-array resource named in XML, and a fixed array
 * replaces it when the work circle module is not licensed. Tapping another tab recolors the old
 * and new labels, animates the indicator from the old position to the new one, and reports the new
 * index to the OnItemClickListener. The indicator is as wide as the screen width divided by the
 * tab count, and setLineWidth recomputes that width.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.ModuleLicenseChecker;
import com.welbefen.kit.R;

public class TabSwitcher extends LinearLayout {

    private Context mContext;
    private View content = null;

    private String[] tabTitles;
    private int tabCount;

    private LinearLayout switchContainer;
    private ImageView indexIcon;

    /**
     * selectedPosition is the tab just tapped and currentPosition the tab shown as selected; both
     * start at 0 to match the first label colored in init.
     */
    private int selectedPosition = 0;
    private int currentPosition = selectedPosition;

    private WindowManager windowManager;
    private int width;

    /**
     * Width in pixels of one tab, used both for the indicator width and for its animation offsets.
     */
    private int tabWidth;

    private OnItemClickListener itemClickListener;

    private int arrayId;

    /**
     * arrayId is still 0 here, so a switcher built without attributes has no tabs.
     */
    public TabSwitcher(Context context) {
        super(context);
        init(context);
    }


    public TabSwitcher(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.mx_tabswitcher_attr);

        // The tab titles are a string-array resource; 0 means none, which leaves the switcher with
        // no tabs.
        arrayId = typedArray.getResourceId(R.styleable.mx_tabswitcher_attr_mx_tab_titles, 0);

        typedArray.recycle();

        init(context);
    }

    private void init(Context context) {
        mContext = context;

        if (arrayId != 0) {
            // Without a work circle license the XML array is replaced by the fixed person-or-file
            // array.
            if (ModuleLicenseChecker.getInstance(context).isWorkCircleLicensed()) {
                tabTitles = getResources().getStringArray(arrayId);

            } else {
                arrayId = R.array.mx_tab_person_or_file_switcher;
                tabTitles = getResources().getStringArray(arrayId);
            }
        } else {
            tabTitles = new String[]{};
        }

        content = LayoutInflater.from(mContext).inflate(R.layout.mx_system_tab_switcher, null);

        switchContainer = (LinearLayout) content.findViewById(R.id.switch_container);
        indexIcon = (ImageView) content.findViewById(R.id.index_icon);

        tabCount = tabTitles.length;

        if (tabCount > 0) {

            // The weight sum equals the tab count and each tab has weight 1, so the tabs split the
            // row equally.
            switchContainer.setWeightSum(tabCount);
            switchContainer.removeAllViews();

            for (int i = 0; i < tabCount; i++) {
                View tab = LayoutInflater.from(mContext).inflate(R.layout.mx_system_tab_switcher_item, null);
                TextView label = (TextView) tab.findViewById(R.id.switch_item_label);
                // The tag stores the tab index; the click listener reads it back and uses it to
                // find the previously selected label.
                label.setTag(i);
                label.setText(tabTitles[i]);
                label.setOnClickListener(tabClickListener);

                if (i == 0) {
                    label.setTextColor(mContext.getResources().getColor(R.color.mx_switch_label_selected));
                }

                // A split drawable goes on the right of every tab except the last.
                if (i < tabCount - 1) {
                    label.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mx_switch_split, 0);
                }

                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);

                switchContainer.addView(tab, params);
            }

            windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            width = windowManager.getDefaultDisplay().getWidth();
            // Integer division: a width of 1080 with 3 tabs gives 360 per tab, and any remainder
            // is dropped.
            tabWidth = width / tabCount;

            ViewGroup.LayoutParams lineParams = indexIcon.getLayoutParams();
            lineParams.width = tabWidth;
            indexIcon.setLayoutParams(lineParams);
        }

        this.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    OnClickListener tabClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is an Integer and is unboxed here.
            selectedPosition = (int) v.getTag();

            // Tapping the tab that is already selected does nothing and is not reported.
            if (selectedPosition != currentPosition) {
                // Must run before currentPosition is updated, because the animation reads both the
                // old and the new position.
                animateIndicator();
                ((TextView) v).setTextColor(mContext.getResources().getColor(R.color.mx_switch_label_selected));

                View currentTab = content.findViewWithTag(currentPosition);
                if (currentTab != null) {
                    ((TextView) currentTab).setTextColor(mContext.getResources().getColor(R.color.mx_switch_label_no_selected));
                }

                // From here on the tapped tab counts as the one shown as selected.
                currentPosition = selectedPosition;

                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, selectedPosition);
                }
            }
        }
    };

    public void animateIndicator() {

        // Moves from the old to the new tab offset: with a tabWidth of 360, going from tab 0 to
        // tab 2 slides from 0 to 720 pixels.
        TranslateAnimation anim = new TranslateAnimation(
                currentPosition * tabWidth,
                selectedPosition * tabWidth,
                0, 0);

        anim.setInterpolator(new LinearInterpolator());

        anim.setDuration(200);

        // Fill-after keeps the indicator drawn at the end offset, since the animation does not
        // move its layout position.
        anim.setFillAfter(true);

        indexIcon.startAnimation(anim);
    }

    public void setOnItemClickLisener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public static interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Call only when there is at least one tab: windowManager is assigned only then, and a
     * tabCount of 0 would divide by zero. It resizes the indicator but does not move it.
     */
    public void setLineWidth() {
        width = windowManager.getDefaultDisplay().getWidth();
        tabWidth = width / tabCount;

        ViewGroup.LayoutParams lineParams = indexIcon.getLayoutParams();
        lineParams.width = tabWidth;
        indexIcon.setLayoutParams(lineParams);
    }
}
