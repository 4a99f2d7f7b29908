/*
 * Pull gestures are turned into two sizes: the header row's layout height and the footer content's
 * bottom margin. onTouchEvent changes them while the finger moves and decides on release whether
 * to call onRefresh or onLoadMore. A Scroller then interpolates the size back, and computeScroll
 * applies each step. The mPullRefreshing and mPullLoading flags block repeat requests until the
 * owner calls stopRefresh or stopLoadMore. The list registers itself as its own scroll listener to
 * learn the total row count, and hands each scroll event on to the caller's listener.
 */
package com.welbefen.kit.internal.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.welbefen.kit.R;

/**
 * ListView with a pull-down-to-refresh header and a pull-up (or tap) load-more footer. The list
 * reports both gestures to its XListViewListener; the owner ends them with stopRefresh and
 * stopLoadMore. While the pull-down refresh is enabled its header is the first header row, so
 * click positions are shifted by getHeaderViewsCount().
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Tells computeScroll whether the running Scroller animates the header height or the footer
     * margin; mScrollBack holds one of the two.
     */
    private static final int SCROLLBACK_HEADER = 0;
    private static final int SCROLLBACK_FOOTER = 1;
    /**
     * Duration in milliseconds of the fold-back animation for both the header and the footer.
     */
    private static final int SCROLL_DURATION = 400;
    /**
     * Finger travel is divided by this ratio, so the header follows the finger at a slower pace.
     */
    private static final float OFFSET_RADIO = 1.8f;
    /**
     * Pulling the footer up by more than this many dp starts loading on release.
     */
    private static final int PULL_LOAD_MORE_DELTA_DP = 50;

    /**
     * READY means a release now would start the request; LOADING lasts until the matching stop
     * call.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_LOADING = 2;

    /**
     * Raw screen Y of the last touch event, or -1 between gestures so that the next event seeds
     * it.
     */
    private float mLastY = -1;
    /**
     * Only interpolates numbers; it never scrolls the list itself, and computeScroll reads
     * getCurrY into the header or footer size.
     */
    private Scroller mScroller;
    private int mScrollBack;
    /**
     * The caller's listener, kept here because the list occupies the platform's own slot.
     */
    private OnScrollListener mScrollListener;
    private XListViewListener mListViewListener;

    private LinearLayout mHeaderView;
    private View mHeaderContent;
    private ImageView mArrowImageView;
    private ProgressBar mHeaderProgressBar;
    private TextView mHeaderHintView;
    private TextView mHeaderTimeView;
    /**
     * 60 dp in pixels: the fixed height of the header content and also the pull threshold past
     * which a release refreshes.
     */
    private int mHeaderContentHeight;
    private int mHeaderState = STATE_NORMAL;
    private boolean mEnablePullRefresh = true;
    /**
     * Keeps addHeaderView and removeHeaderView from running twice for the same header.
     */
    private boolean mHeaderAdded = false;
    /**
     * True from a qualifying release or startRefresh until stopRefresh. While true, pulling does
     * not change the header state, and fold-back stops at full height.
     */
    private boolean mPullRefreshing = false;
    private Animation mRotateUpAnim;
    private Animation mRotateDownAnim;

    private LinearLayout mFooterView;
    private View mFooterContent;
    private ProgressBar mFooterProgressBar;
    private TextView mFooterHintView;
    private int mFooterState = STATE_NORMAL;
    private boolean mEnablePullLoad = true;
    private boolean mPullLoading = false;
    /**
     * Set on the first setAdapter so that the footer is added only once.
     */
    private boolean mIsFooterReady = false;
    private boolean mHasMore = true;
    /**
     * The pull-up threshold in pixels; for example, 50 dp at density 3 is 150 px.
     */
    private int mPullLoadMoreDelta;

    /**
     * Last total from onScroll. It includes header and footer rows, so its last index is the
     * footer row.
     */
    private int mTotalItemCount;

    public XListView(Context context) {
        super(context);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWithContext(context);
    }

    private void initWithContext(Context context) {
        mScroller = new Scroller(context, new DecelerateInterpolator());
        // The list listens to its own scrolling and hands every event on to the caller's listener.
        super.setOnScrollListener(this);
        float density = context.getResources().getDisplayMetrics().density;
        // The cast truncates: 60 dp at density 2.75 gives 165 px.
        mHeaderContentHeight = (int) (60 * density);
        mPullLoadMoreDelta = (int) (PULL_LOAD_MORE_DELTA_DP * density);

        mHeaderView = new LinearLayout(context);
        mHeaderView.setGravity(Gravity.BOTTOM);
        mHeaderContent = buildHeaderContent(context, density);
        mHeaderView.addView(mHeaderContent, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, mHeaderContentHeight));
        // The header starts folded: its visible height is 0 until the list is pulled down.
        mHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        // The header is added in the constructor, before any adapter is set, which older platform
        // versions require for header views.
        addHeaderView(mHeaderView, null, false);
        mHeaderAdded = true;

        mFooterView = new LinearLayout(context);
        mFooterView.setOrientation(LinearLayout.VERTICAL);
        mFooterContent = buildFooterContent(context, density);
        mFooterView.addView(mFooterContent, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // A tap on the footer runs the same checks as a pull-up, through startLoadMore.
        mFooterContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });

        // The arrow turns up when a release would refresh and back down when the pull falls short.
        // fillAfter keeps it at the final angle between the two.
        mRotateUpAnim = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateUpAnim.setDuration(180);
        mRotateUpAnim.setFillAfter(true);
        mRotateDownAnim = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateDownAnim.setDuration(180);
        mRotateDownAnim.setFillAfter(true);
    }

    /**
     * The arrow and the spinner share one frame and are swapped by visibility. INVISIBLE keeps the
     * frame's space, so the text does not shift.
     */
    private View buildHeaderContent(Context context, float density) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);

        FrameLayout iconFrame = new FrameLayout(context);
        int iconSize = (int) (30 * density);
        mArrowImageView = new ImageView(context);
        mArrowImageView.setImageResource(R.drawable.mx_arrow_down_black);
        iconFrame.addView(mArrowImageView, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
        mHeaderProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mHeaderProgressBar.setVisibility(View.INVISIBLE);
        iconFrame.addView(mHeaderProgressBar, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
        content.addView(iconFrame, new LinearLayout.LayoutParams(iconSize, iconSize));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER);
        int gap = (int) (10 * density);
        texts.setPadding(gap, 0, 0, 0);
        mHeaderHintView = new TextView(context);
        mHeaderHintView.setText(R.string.mx_xlistview_header_hint_normal);
        mHeaderHintView.setGravity(Gravity.CENTER);
        texts.addView(mHeaderHintView);
        mHeaderTimeView = new TextView(context);
        mHeaderTimeView.setTextSize(12);
        mHeaderTimeView.setGravity(Gravity.CENTER);
        // The time line shows once a refresh time has been set.
        mHeaderTimeView.setVisibility(View.GONE);
        texts.addView(mHeaderTimeView);
        content.addView(texts, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return content;
    }

    private View buildFooterContent(Context context, float density) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER);
        int pad = (int) (10 * density);
        content.setPadding(pad, pad, pad, pad);
        mFooterProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        // The spinner is hidden until a load starts, and the hint takes its place meanwhile.
        mFooterProgressBar.setVisibility(View.GONE);
        content.addView(mFooterProgressBar);
        mFooterHintView = new TextView(context);
        mFooterHintView.setText(R.string.mx_more);
        mFooterHintView.setGravity(Gravity.CENTER);
        content.addView(mFooterHintView);
        return content;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer is added once, right before the first adapter, so it stays the last row.
        if (!mIsFooterReady) {
            mIsFooterReady = true;
            // Applies any enable or hasMore flags that were set before the footer existed.
            addFooterView(mFooterView, null, false);
            updateFooterVisibility();
        }
        super.setAdapter(adapter);
    }

    /**
     * Enables or disables the pull-down refresh. The header row is in the list only while the
     * refresh is enabled, so with it disabled a click position indexes the data directly, and with
     * it enabled the position counts getHeaderViewsCount() header rows first.
     */
    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        if (enable && !mHeaderAdded) {
            addHeaderView(mHeaderView, null, false);
            mHeaderAdded = true;
        } else if (!enable && mHeaderAdded) {
            // Ending a running refresh here calls no listener. The header is reset to its folded
            // normal state before it leaves the list, so it shows no old state if it is added
            // back.
            mPullRefreshing = false;
            setHeaderState(STATE_NORMAL);
            setHeaderVisibleHeight(0);
            removeHeaderView(mHeaderView);
            mHeaderAdded = false;
        }
    }

    /**
     * Shows or hides the load-more footer. A hidden footer neither loads on pull-up nor on tap.
     */
    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        if (!enable) {
            // Drops a pending load flag, so that re-enabling shows the normal footer rather than
            // the spinner.
            mPullLoading = false;
        }
        updateFooterVisibility();
    }

    /**
     * false ends paging: the footer may stay, but pull-up and tap no longer ask for more until
     * setHasMore(true).
     */
    public void setHasMore(boolean hasMore) {
        mHasMore = hasMore;
        updateFooterVisibility();
    }

    /**
     * A hidden footer keeps its row in the list; only its content goes, and its margin is cleared
     * so that it does not reappear lifted.
     */
    private void updateFooterVisibility() {
        if (mEnablePullLoad && mHasMore) {
            mFooterContent.setVisibility(View.VISIBLE);
            setFooterState(mPullLoading ? STATE_LOADING : STATE_NORMAL);
        } else {
            mFooterContent.setVisibility(View.GONE);
            setFooterBottomMargin(0);
        }
    }

    /**
     * Shows the header in its refreshing state without calling onRefresh; the caller is already
     * loading.
     */
    public void startRefresh() {
        // Does nothing while pull refresh is disabled, because the header is then not in the list.
        if (!mEnablePullRefresh) {
            return;
        }
        mPullRefreshing = true;
        setHeaderState(STATE_LOADING);
        // Opens the header to full height at once, without animation, and setSelection(0) scrolls
        // up so that it can be seen.
        setHeaderVisibleHeight(mHeaderContentHeight);
        setSelection(0);
    }

    /**
     * Ends a refresh: the header folds back.
     */
    public void stopRefresh() {
        // The header folds only if a refresh was running, but its state returns to normal in every
        // case.
        if (mPullRefreshing) {
            mPullRefreshing = false;
            resetHeaderHeight();
        }
        setHeaderState(STATE_NORMAL);
    }

    /**
     * Ends a load-more: the footer goes back to its normal state.
     */
    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
        }
        setFooterState(STATE_NORMAL);
    }

    /**
     * Text of the time line under the header hint, usually the time of the last refresh.
     */
    public void setRefreshTime(String time) {
        mHeaderTimeView.setText(time);
        // Null or empty text hides the time line, and any other text shows it.
        mHeaderTimeView.setVisibility(TextUtils.isEmpty(time) ? View.GONE : View.VISIBLE);
    }

    public void setXListViewListener(XListViewListener l) {
        mListViewListener = l;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Stores the caller's listener only; the list's own registration from initWithContext
        // stays in place.
        mScrollListener = l;
    }

    private void invokeOnScrolling() {
        // Only listeners that also implement OnXScrollListener get the extra per-step call.
        if (mScrollListener instanceof OnXScrollListener) {
            ((OnXScrollListener) mScrollListener).onXScrolling(this);
        }
    }

    private int getHeaderVisibleHeight() {
        // The header row's layout height is its visible height. Its content keeps its full height
        // and sits at the bottom, so it slides in from above as the row grows.
        return mHeaderView.getLayoutParams().height;
    }

    private void setHeaderVisibleHeight(int height) {
        // Clamped at 0, so an upward pull cannot give a negative height.
        if (height < 0) {
            height = 0;
        }
        android.view.ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
        lp.height = height;
        mHeaderView.setLayoutParams(lp);
    }

    private void setHeaderState(int state) {
        // Repeating the current state is ignored, so move events do not restart the arrow
        // animation.
        if (state == mHeaderState) {
            return;
        }
        if (state == STATE_LOADING) {
            mArrowImageView.clearAnimation();
            mArrowImageView.setVisibility(View.INVISIBLE);
            mHeaderProgressBar.setVisibility(View.VISIBLE);
        } else {
            mArrowImageView.setVisibility(View.VISIBLE);
            mHeaderProgressBar.setVisibility(View.INVISIBLE);
        }
        switch (state) {
            case STATE_NORMAL:
                // The arrow turns back only when leaving READY; coming from LOADING it just loses
                // its rotation.
                if (mHeaderState == STATE_READY) {
                    mArrowImageView.startAnimation(mRotateDownAnim);
                }
                if (mHeaderState == STATE_LOADING) {
                    mArrowImageView.clearAnimation();
                }
                mHeaderHintView.setText(R.string.mx_xlistview_header_hint_normal);
                break;
            case STATE_READY:
                if (mHeaderState != STATE_READY) {
                    mArrowImageView.clearAnimation();
                    mArrowImageView.startAnimation(mRotateUpAnim);
                    mHeaderHintView.setText(R.string.mx_xlistview_header_hint_ready);
                }
                break;
            default:
                break;
        }
        mHeaderState = state;
    }

    private void updateHeaderHeight(float delta) {
        // delta has already been divided by OFFSET_RADIO: a finger move of 90 px grows the header
        // by 50 px.
        setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
        if (mEnablePullRefresh && !mPullRefreshing) {
            // Past the full header height a release starts the refresh.
            if (getHeaderVisibleHeight() > mHeaderContentHeight) {
                setHeaderState(STATE_READY);
            } else {
                setHeaderState(STATE_NORMAL);
            }
        }
        // Keeps the list pinned to the top while the header row grows, so that the pull opens the
        // header instead of moving the rows.
        setSelection(0);
    }

    /**
     * Folds the header back: fully, or to its full height while a refresh runs.
     */
    private void resetHeaderHeight() {
        // Three cases. A folded header stays as it is. During a refresh, a header at or below full
        // height stays, while a taller one goes back to full height: from 240 px it moves by -75
        // px to 165 px. Without a refresh it folds to 0.
        int height = getHeaderVisibleHeight();
        if (height == 0) {
            return;
        }
        if (mPullRefreshing && height <= mHeaderContentHeight) {
            return;
        }
        int finalHeight = 0;
        if (mPullRefreshing && height > mHeaderContentHeight) {
            finalHeight = mHeaderContentHeight;
        }
        mScrollBack = SCROLLBACK_HEADER;
        // Only the Y values are used: the start is the current height and dy is the distance to
        // the target. invalidate leads to computeScroll.
        mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        invalidate();
    }

    /**
     * The footer pull is shown as the bottom margin of its content, which lifts the footer above
     * the list's bottom edge.
     */
    private int getFooterBottomMargin() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
        return lp.bottomMargin;
    }

    private void setFooterBottomMargin(int margin) {
        if (margin < 0) {
            margin = 0;
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
        lp.bottomMargin = margin;
        mFooterContent.setLayoutParams(lp);
    }

    private void setFooterState(int state) {
        mFooterState = state;
        // READY has no look of its own, so it shows as NORMAL; only LOADING swaps the hint for the
        // spinner.
        if (state == STATE_LOADING) {
            mFooterProgressBar.setVisibility(View.VISIBLE);
            mFooterHintView.setVisibility(View.GONE);
        } else {
            mFooterProgressBar.setVisibility(View.GONE);
            mFooterHintView.setVisibility(View.VISIBLE);
            mFooterHintView.setText(R.string.mx_more);
        }
    }

    private void updateFooterHeight(float delta) {
        int height = getFooterBottomMargin() + (int) delta;
        // The state changes only while a load could start, but the margin follows the finger in
        // every case. For example, with a threshold of 150, a margin of 140 plus 20 gives 160,
        // which is READY.
        if (mEnablePullLoad && mHasMore && !mPullLoading) {
            setFooterState(height > mPullLoadMoreDelta ? STATE_READY : STATE_NORMAL);
        }
        setFooterBottomMargin(height);
    }

    private void resetFooterHeight() {
        int bottomMargin = getFooterBottomMargin();
        if (bottomMargin > 0) {
            mScrollBack = SCROLLBACK_FOOTER;
            // Animates the margin back to 0; computeScroll applies each step through
            // setFooterBottomMargin.
            mScroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
            invalidate();
        }
    }

    private void startLoadMore() {
        // These guards make a second pull or tap during a load do nothing until stopLoadMore
        // clears mPullLoading.
        if (!mEnablePullLoad || !mHasMore || mPullLoading) {
            return;
        }
        mPullLoading = true;
        setFooterState(STATE_LOADING);
        // With no listener set, the footer still stays in the loading state until stopLoadMore.
        if (mListViewListener != null) {
            mListViewListener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // If the down event did not reach this method, the first event seen seeds mLastY and gives
        // a zero delta.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves down the screen, negative when it moves up.
                final float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // Position 0 is the header row while it is added. Once the header is open, upward
                // moves shrink it too, until it reaches 0.
                if (mEnablePullRefresh && getFirstVisiblePosition() == 0
                        && (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
                    // At the top: the pull opens the header instead of scrolling.
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                    invokeOnScrolling();
                } else if (mEnablePullLoad && mHasMore && mTotalItemCount > 0
                        && getLastVisiblePosition() == mTotalItemCount - 1
                        && (getFooterBottomMargin() > 0 || deltaY < 0)) {
                    // At the bottom: the pull lifts the footer.
                    updateFooterHeight(-deltaY / OFFSET_RADIO);
                }
                break;
            default:
                // Up or cancel.
                mLastY = -1;
                // Any other action, such as a second finger going down or up, also ends the pull
                // here.
                if (getFirstVisiblePosition() == 0) {
                    if (mEnablePullRefresh && !mPullRefreshing
                            && getHeaderVisibleHeight() > mHeaderContentHeight) {
                        // The refresh starts only when the header is released taller than its full
                        // height; resetHeaderHeight then brings it back to full height while the
                        // refresh runs.
                        mPullRefreshing = true;
                        setHeaderState(STATE_LOADING);
                        if (mListViewListener != null) {
                            mListViewListener.onRefresh();
                        }
                    }
                    resetHeaderHeight();
                }
                // The last visible position is the footer row, since mTotalItemCount counts it.
                if (mTotalItemCount > 0 && getLastVisiblePosition() == mTotalItemCount - 1) {
                    if (mEnablePullLoad && mHasMore && getFooterBottomMargin() > mPullLoadMoreDelta) {
                        startLoadMore();
                    }
                    resetFooterHeight();
                }
                break;
        }
        // The platform list still handles every event, so normal scrolling and clicks keep working
        // around the pull.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // Runs on each frame while the Scroller is active; postInvalidate asks for the next frame
        // until the animation ends.
        if (mScroller.computeScrollOffset()) {
            if (mScrollBack == SCROLLBACK_HEADER) {
                setHeaderVisibleHeight(mScroller.getCurrY());
            } else {
                setFooterBottomMargin(mScroller.getCurrY());
            }
            postInvalidate();
            invokeOnScrolling();
        }
        super.computeScroll();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Scroll events are only passed on; the list uses none of them itself.
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Counts header and footer rows, as getLastVisiblePosition does.
        mTotalItemCount = totalItemCount;
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * Told about pull-down refreshes and load-more requests.
     */
    public interface XListViewListener {
        /**
         * Called once per release past the header threshold; the owner ends it with stopRefresh.
         */
        void onRefresh();

        /**
         * Called from a pull-up past mPullLoadMoreDelta or a footer tap; the owner ends it with
         * stopLoadMore.
         */
        void onLoadMore();
    }

    /**
     * A scroll listener that is also told while the header or footer moves back into place.
     */
    public interface OnXScrollListener extends OnScrollListener {
        /**
         * Called on header pulls and on each fold-back frame of either the header or the footer.
         */
        void onXScrolling(View view);
    }
}
