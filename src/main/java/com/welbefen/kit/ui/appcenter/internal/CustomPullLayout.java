/*
 * A RelativeLayout that gives pull-to-refresh over two children: child 0 is a header laid out
 * above the top edge, and child 1 is the content holding a DynamicGridView. onInterceptTouchEvent
 * takes over a downward drag when pulling is enabled, the grid is not in edit mode and the content
 * is at its top. onTouchEvent then scrolls the whole layout to a negative Y, while moveView
 * switches the header between normal and ready as the pull crosses the header height. Releasing
 * past that height while ready scrolls back so that just the header shows, enters the refreshing
 * state and calls the listener. The owner must later call stopRefresh to hide the header again.
 * Animated returns run through a Scroller driven by computeScroll.
 */
package com.welbefen.kit.ui.appcenter.internal;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.internal.third.grid.DynamicGridView;
import com.welbefen.kit.ui.RootActivity;

/**
 * 主体view
 */
public class CustomPullLayout extends RelativeLayout {
    /**
     * Fraction of finger movement applied to the scroll, so the header trails the finger: a 100px
     * drag moves the layout 80px.
     */
    private static final float SCROLL_RATIO = 0.8f;

    /**
     * ACTION_MOVE in onTouchEvent resets this after each event, so deltas there are per event and
     * not measured from the gesture start.
     */
    private Point mTouchPoint = new Point();

    private Rect refreshRect = new Rect();

    private Rect contentRect = new Rect();

    /**
     * Re-read from the header's measured height on every layout. It is the pull distance that
     * separates the normal and ready states.
     */
    private int refreshHeight = 0;

    private int contentHeight = 0;

    private Context mContext;

    private ViewGroup refreshView;

    private ViewGroup contentView;

    private DynamicGridView gridView;

    private Scroller mScroller;

    private ImageView mArrowImageView;

    private ProgressBar mProgressBar;

    private TextView mHintTextView;

    private TextView mRefreshTimeTextView;

    /**
     * Makes each arrow animation run once per threshold crossing: arrowDown sets it true, arrowUp
     * sets it false. It starts false, so the first move below the threshold plays arrowDown.
     */
    private boolean isReadyRefresh;

    /**
     * While refreshing, every touch is intercepted and moveView does not replay the down arrow, so
     * a new pull cannot restart the refresh.
     */
    private int mState = STATE_NORMAL;

    private Animation mRotateUpAnim;

    private Animation mRotateDownAnim;

    private final int ROTATE_ANIM_DURATION = 180;

    public final static int STATE_NORMAL = 0;

    public final static int STATE_READY = 1;

    public final static int STATE_REFRESHING = 2;

    /**
     * Minimum downward travel before a drag counts as a pull.
     */
    private int mTouchSlop;

    private onRefreshListener refreshListener;

    /**
     * Defaults to false, so pulls are ignored until setPullRefreshAble(true) is called.
     */
    private boolean pullRefreshAble;

    public CustomPullLayout(Context context) {
        super(context);
        init(context);
    }

    public CustomPullLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomPullLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        mScroller = new Scroller(context, new DecelerateInterpolator());
        // Kept for the RootActivity casts in onTouchEvent and for string lookups.
        mContext = context;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (getChildCount() > 2) {
            throw new RuntimeException("子孩子只能有两个");
        }
        // The header must be the first child and the content the second, and both must be
        // ViewGroups for these casts. The content must contain R.id.mx_gridview, because
        // isEditMode is later called on it without a null check.
        refreshView = (ViewGroup)getChildAt(0);
        contentView = (ViewGroup)getChildAt(1);

        gridView = (DynamicGridView)contentView.findViewById(R.id.mx_gridview);

        mArrowImageView = (ImageView)refreshView.findViewById(R.id.default_ptr_flip);
        mHintTextView = (TextView)refreshView.findViewById(R.id.refresh_tip);
        mProgressBar = (ProgressBar)refreshView.findViewById(R.id.default_ptr_rotate);
        mRefreshTimeTextView = (TextView)refreshView.findViewById(R.id.refresh_time);

        // The up animation turns the arrow from 0 to 180 degrees around its centre; the down
        // animation turns it from 180 to 360, which looks the same as 0. setFillAfter keeps the
        // final angle after each run.
        mRotateUpAnim = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateUpAnim.setDuration(ROTATE_ANIM_DURATION);
        mRotateUpAnim.setFillAfter(true);

        mRotateDownAnim = new RotateAnimation(180.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        mRotateDownAnim.setDuration(ROTATE_ANIM_DURATION);
        mRotateDownAnim.setFillAfter(true);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting every event while refreshing keeps the grid from scrolling under the
        // visible header.
        if (mState == STATE_REFRESHING) {// 刷新刷新
            return true;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN :
                mTouchPoint.set((int)ev.getX(), (int)ev.getY());
                refreshRect.set(refreshView.getLeft(), refreshView.getTop(), refreshView.getRight(), refreshView
                        .getBottom());
                contentRect
                        .set(contentView.getLeft(), contentView.getTop(), contentView.getRight(), contentView.getBottom());
                break;
            case MotionEvent.ACTION_MOVE :
                // This delta is measured from the ACTION_DOWN point, so a drag qualifies once it
                // has gone more than mTouchSlop down in total.
                int deltaY = (int)ev.getY() - mTouchPoint.y;
                if (!gridView.isEditMode()) {
                    if (isPullRefreshAble() && deltaY > 0 && Math.abs(deltaY) > mTouchSlop && getTopPosition()) {
                        // Once intercepted, the rest of this gesture goes to onTouchEvent instead
                        // of the grid.
                        ev.setAction(MotionEvent.ACTION_DOWN);
                        return true;
                    }
                }
            default :
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Assigned from mContext on each down and up event.
     */
    RootActivity rootActivity;

    /**
     * Returns true for every event, so once this view handles a gesture it keeps receiving the
     * rest of it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN :
                rootActivity = (RootActivity)mContext;
                // The orientation requested here holds for the touch; ACTION_UP or ACTION_CANCEL hands
                // control back to setScreenOrientation. mContext must be a RootActivity, or the cast
                // throws.
                rootActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                mTouchPoint.set((int)event.getX(), (int)event.getY());
                break;
            case MotionEvent.ACTION_CANCEL :
            case MotionEvent.ACTION_UP :
                rootActivity = (RootActivity)mContext;
                rootActivity.setScreenOrientation();
                // scrollY is negative while the header is pulled into view, and its size against
                // refreshHeight picks the release action. With refreshHeight 120: at -200 while
                // refreshing, the view scrolls by 80 so just the header shows; at -60 while
                // refreshing it stays put; at -60 otherwise it springs back to 0; at -200 while
                // ready it animates to -120 and starts a refresh. A pull of exactly refreshHeight
                // matches no branch and stays where it is.
                int scrollY = getScrollY();
                if (mState == STATE_REFRESHING && scrollY < 0 && Math.abs(scrollY) > refreshHeight) {
                    restView(-getScrollY() - refreshHeight);
                    return true;
                } else if (mState == STATE_REFRESHING && scrollY < 0 && Math.abs(scrollY) < refreshHeight) {
                    return true;
                } else if (scrollY < 0 && (Math.abs(scrollY) < refreshHeight || event.getAction() == MotionEvent.ACTION_CANCEL)) {
                    // A cancelled gesture springs back without starting a refresh.
                    returnView();
                } else if (scrollY < 0 && Math.abs(scrollY) > refreshHeight && mState == STATE_READY) {
                    // 回弹
                    restView(-getScrollY() - this.refreshHeight);
                    refreshing();
                    if (refreshListener != null) {
                        refreshListener.refresh();// 刷新刷新 开始刷新
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE :
                int deltaY = (int)(event.getY() - mTouchPoint.y);
                // Scroll is applied only while the content is at its top and the layout is at or
                // above its rest position.
                if (getTopPosition() && getScrollY() <= 0) {
                    // 只向下滑动时才有效
                    moveView((int)(-deltaY * SCROLL_RATIO));
                }
                mTouchPoint.set((int)event.getX(), (int)event.getY());
                return true;
            default :
                break;
        }
        return true;
    }

    /**
     * 改变 header view 的图片信息
     */
    private void moveView(int deltaY) {
        // The delta is applied only if scrollY stays at or below 0 before and after it; otherwise
        // the view snaps to 0, so content is never pushed above its rest position. The threshold
        // is checked on the position before this move. Beyond refreshHeight, arrowUp plays once
        // and marks ready; back within it, arrowDown plays once, but not while refreshing.
        if (getScrollY() <= 0 && getScrollY() + deltaY <= 0) {
            if (getScrollY() < 0 && Math.abs(getScrollY()) > refreshHeight) {
                if (isReadyRefresh) {
                    arrowUp();
                }
            } else {
                if (!isReadyRefresh && mState != STATE_REFRESHING) {
                    arrowDown();
                }
            }
            scrollBy(0, deltaY);
        } else {
            scrollTo(0, 0);
        }
    }

    private void arrowUp() {
        mArrowImageView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mArrowImageView.startAnimation(mRotateUpAnim);
        mHintTextView.setText(R.string.mx_xlistview_header_hint_ready);
        isReadyRefresh = false;
        mState = STATE_READY;

    }

    private void arrowDown() {
        mArrowImageView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mArrowImageView.startAnimation(mRotateDownAnim);
        mHintTextView.setText(R.string.mx_xlistview_header_hint_normal);
        isReadyRefresh = true;
        mState = STATE_NORMAL;
    }

    /**
     * 刷新头正在刷新
     */
    private void refreshing() {
        // clearAnimation drops the fill-after rotation, so the arrow starts unrotated when it is
        // next shown.
        mArrowImageView.clearAnimation();
        mArrowImageView.invalidate();
        mArrowImageView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mState = STATE_REFRESHING;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // computeScrollOffset stays true while a restView animation runs. Each frame moves to the
        // scroller's position and requests another draw until the animation finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    private void returnView() {
        restView(-getScrollY());
    }

    /**
     * Animates the scroll by deltaY from the current position using the Scroller's default
     * duration. A positive deltaY moves the header back up out of view.
     */
    private void restView(int deltaY) {
        mScroller.startScroll(0, getScrollY(), 0, deltaY);
        postInvalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        refreshHeight = getRefreshViewHeight();
        contentHeight = getContentViewHeight();

        // The header occupies negative Y above the top edge, so it is hidden until scrollY goes
        // negative. Both children use the heights from the last measure pass.
        refreshView.layout(0, -refreshHeight, r - l, 0);
        contentView.layout(0, 0, r - l, contentHeight);
    }

    private int getRefreshViewHeight() {
        return refreshView.getMeasuredHeight();
    }

    private int getContentViewHeight() {
        return contentView.getMeasuredHeight();
    }

    private boolean getTopPosition() {
        // The check reads the content ViewGroup's own scrollY and treats zero or less as the top.
        if (contentView.getScrollY() <= 0) {
            // 如果列表滑动到最顶端 返回true
            return true;
        }
        return false;

    }

    /**
     * Returns to the normal state, animates the header out of view and stamps the refresh time
     * using the mx_refresh_format_m_d pattern.
     */
    public void stopRefresh() {
        mState = STATE_NORMAL;
        returnView();
        mRefreshTimeTextView.setText(" "
                + UiHelper.formatCurrentDate(mContext.getString(R.string.mx_refresh_format_m_d)));
    }

    public void setOnRefreshListener(onRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public interface onRefreshListener {
        void refresh();
    }

    public boolean isPullRefreshAble() {
        return pullRefreshAble;
    }

    public void setPullRefreshAble(boolean pullRefreshAble) {
        this.pullRefreshAble = pullRefreshAble;
    }

    public void setRefreshTime(String time) {
        mRefreshTimeTextView.setText(time);
    }

}
