/*
 * Builds its own view tree once, in the constructor: this layout holds an InternalScrollView,
 * which holds a vertical container whose first child is the header FrameLayout, with the content
 * view added after it. Callers fill the header and content through the setters and may fix the
 * rest height with setHeaderLayoutParams. Touch handling is split. onInterceptTouchEvent decides
 * when a downward pull at the top begins and takes the gesture from the children. onTouchEvent
 * turns the pull into a header height through pullHeader, and on release hands over to
 * smoothReturn. The scroll view's onScrollChanged drives the zoom view's parallax offset.
 */
package com.welbefen.kit.health.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A scroll view with a header that zooms: the page scrolls a header (a zoom view, usually a cover
 * image, with a header view over it) followed by the content view. Pulling down while the page
 * is at its top makes the header taller, so the zoom view grows; on release it springs back to
 * its height. With parallax on, the zoom view moves at half speed while the page scrolls.
 * Scroll changes are reported through the scroll view returned by getPullRootView.
 */
public class PullToZoomScrollViewEx extends LinearLayout {

    /**
     * The header grows by one pixel for every FRICTION pixels pulled.
     */
    private static final float FRICTION = 2.0f;

    /**
     * Length in milliseconds of the spring-back animation that smoothReturn runs.
     */
    private static final long RETURN_DURATION = 200;

    private InternalScrollView rootView;
    private LinearLayout rootContainer;
    private FrameLayout headerContainer;
    private View headerView;
    private View zoomView;
    private View contentView;

    /**
     * Read by InternalScrollView on every scroll change; setParallax(false) turns it off and
     * clears the offset.
     */
    private boolean parallax = true;
    /**
     * Rest height of the header in pixels. A value of 0 or below (WRAP_CONTENT is -2, MATCH_PARENT
     * is -1) means not known yet, and pullHeader then takes the measured height instead.
     */
    private int headerHeight;

    /**
     * The system's scaled touch slop in pixels; a downward move must exceed it before a drag
     * starts.
     */
    private int touchSlop;
    private float lastMotionX;
    private float lastMotionY;
    /**
     * Y of the down event. The pull is measured from here, so the slop crossed before the drag
     * began also counts toward the zoom.
     */
    private float initialMotionY;
    /**
     * Set by onInterceptTouchEvent; onTouchEvent acts on it and clears it on release.
     */
    private boolean isBeingDragged = false;
    /**
     * Kept so that a new pull can cancel a spring-back that is still running.
     */
    private ValueAnimator returnAnimator;

    public PullToZoomScrollViewEx(Context context) {
        this(context, null);
    }

    public PullToZoomScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        rootView = new InternalScrollView(context);
        // fillViewport stretches the container to the page height when the content is short; with
        // no overscroll effect, a pull at the top shows only the header zoom.
        rootView.setFillViewport(true);
        rootView.setVerticalScrollBarEnabled(false);
        rootView.setOverScrollMode(OVER_SCROLL_NEVER);
        rootContainer = new LinearLayout(context);
        rootContainer.setOrientation(VERTICAL);
        headerContainer = new FrameLayout(context);
        // Added first so the header always sits above any content view added later.
        rootContainer.addView(headerContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rootView.addView(rootContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(rootView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The view shown over the zoom view, at the bottom of the header.
     */
    public void setHeaderView(View headerView) {
        if (this.headerView != null) {
            headerContainer.removeView(this.headerView);
        }
        this.headerView = headerView;
        if (headerView != null) {
            // Anchored to the header's bottom, so as the header grows the header view stays at its
            // lower edge while the zoom view stretches above it.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.BOTTOM);
            headerContainer.addView(headerView, params);
        }
    }

    public View getHeaderView() {
        return headerView;
    }

    /**
     * The view that fills the header and grows with it.
     */
    public void setZoomView(View zoomView) {
        if (this.zoomView != null) {
            headerContainer.removeView(this.zoomView);
        }
        this.zoomView = zoomView;
        if (zoomView != null) {
            // Index 0 draws the zoom view behind the header view, and MATCH_PARENT makes it follow
            // the container's height as pulls change it.
            headerContainer.addView(zoomView, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public View getZoomView() {
        return zoomView;
    }

    /**
     * The view that scrolls below the header.
     */
    public void setScrollContentView(View contentView) {
        if (this.contentView != null) {
            rootContainer.removeView(this.contentView);
        }
        this.contentView = contentView;
        if (contentView != null) {
            // Appended after the header container, so it scrolls below the header; replacing it
            // keeps that order.
            rootContainer.addView(contentView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Sets the header's size; its height is the height the header returns to after a pull.
     */
    public void setHeaderLayoutParams(LinearLayout.LayoutParams params) {
        // params must not be null. With a fixed height of 400, pulls grow from 400 and spring back
        // to 400.
        headerContainer.setLayoutParams(params);
        headerHeight = params.height;
    }

    public void setParallax(boolean parallax) {
        this.parallax = parallax;
        // Without this reset, the offset left by earlier scrolls would keep the zoom view shifted.
        if (!parallax && zoomView != null) {
            zoomView.setTranslationY(0);
        }
    }

    public InternalScrollView getPullRootView() {
        return rootView;
    }

    private boolean isReadyForPull() {
        // A pull zooms only when the page is at its very top and a zoom view is set; anywhere else
        // the scroll view scrolls normally.
        return rootView.getScrollY() == 0 && zoomView != null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // End of gesture: reset so the next gesture starts fresh, and let the children receive the
        // up or cancel.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            isBeingDragged = false;
            return false;
        }
        // Once a drag has begun, every further event is kept from the children so that the scroll
        // view does not scroll.
        if (action != MotionEvent.ACTION_DOWN && isBeingDragged) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Only records the start point; a down alone never intercepts, so taps still reach
                // the children.
                if (isReadyForPull()) {
                    lastMotionX = event.getX();
                    lastMotionY = initialMotionY = event.getY();
                    isBeingDragged = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isReadyForPull()) {
                    float dy = event.getY() - lastMotionY;
                    float dx = event.getX() - lastMotionX;
                    // Only a downward pull that is more vertical than horizontal zooms.
                    if (dy > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                        lastMotionY = event.getY();
                        lastMotionX = event.getX();
                        isBeingDragged = true;
                    }
                }
                break;
        }
        // Turns true from the first qualifying move on: the children get a cancel, and the rest of
        // the gesture goes to onTouchEvent.
        return isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isReadyForPull()) {
                    // Returning true keeps the rest of the gesture coming here when no child took
                    // the down.
                    lastMotionY = initialMotionY = event.getY();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isBeingDragged) {
                    lastMotionY = event.getY();
                    // The pull distance is divided by FRICTION and rounded. A finger 160 px below
                    // the down point makes the header 80 px taller. Moving back above the down
                    // point clamps to 0, which is the rest height.
                    pullHeader(Math.round(Math.max(lastMotionY - initialMotionY, 0) / FRICTION));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isBeingDragged) {
                    isBeingDragged = false;
                    smoothReturn();
                    return true;
                }
                break;
        }
        return false;
    }

    private void pullHeader(int distance) {
        if (returnAnimator != null) {
            // Stops a spring-back so that it does not overwrite the height the finger is setting.
            returnAnimator.cancel();
        }
        // Captures the rest height on the first pull when none was given, while the header still
        // has its unenlarged size.
        if (headerHeight <= 0) {
            headerHeight = headerContainer.getHeight();
        }
        setHeaderHeight(headerHeight + distance);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = headerContainer.getLayoutParams();
        params.height = height;
        // Writing the params back makes the container lay out again at the new height.
        headerContainer.setLayoutParams(params);
    }

    private void smoothReturn() {
        int from = headerContainer.getLayoutParams().height;
        // Nothing to animate when the rest height is unknown or the header is not taller than it.
        if (headerHeight <= 0 || from <= headerHeight) {
            return;
        }
        // For example, from 480 back to a rest of 400 over 200 ms, slowing toward the end.
        returnAnimator = ValueAnimator.ofInt(from, headerHeight);
        returnAnimator.setDuration(RETURN_DURATION);
        returnAnimator.setInterpolator(new DecelerateInterpolator());
        returnAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderHeight((Integer) animation.getAnimatedValue());
            }
        });
        returnAnimator.start();
    }

    /**
     * Called with the new and old scroll positions of the page.
     */
    public interface OnScrollViewChangedListener {
        void onScrollViewChanged(int l, int t, int oldl, int oldt);
    }

    /**
     * The scroll view that holds the header and the content.
     */
    public class InternalScrollView extends ScrollView {
        private OnScrollViewChangedListener onScrollViewChangedListener;

        public InternalScrollView(Context context) {
            super(context);
        }

        public void setOnScrollViewChangedListener(OnScrollViewChangedListener listener) {
            onScrollViewChangedListener = listener;
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            // t / 2 shifts the zoom view down by half the scroll, so on screen it rises at half
            // speed. At t = 300 it is offset by 150 and has moved up only 150.
            if (parallax && zoomView != null) {
                zoomView.setTranslationY(t / 2f);
            }
            if (onScrollViewChangedListener != null) {
                onScrollViewChangedListener.onScrollViewChanged(l, t, oldl, oldt);
            }
        }
    }
}
