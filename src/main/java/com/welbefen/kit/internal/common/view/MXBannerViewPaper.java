/*
 * Shows a swiping banner of images with titles and a row of indicator dots, sized from the screen
 * width. setBannerAdapter builds one dot per real page and a pager that reports Integer.MAX_VALUE
 * pages, mapping each raw index to a real page with position % pageCount, and starts far from zero
 * so the user can swipe both ways. After setCyclePlay(true), a runnable fires every intervalDelay
 * ms and asks the handler either to advance one page or, while the touch flag is set, only to
 * reschedule. Page changes resize the dots, and tapping a page opens its URL in MXWebActivity.
 */
package com.welbefen.kit.internal.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbefen.kit.AvatarLoader;
import com.welbefen.kit.DisplayUtils;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.appstore.OcuImgItemInfo;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MXBannerViewPaper extends FrameLayout implements ViewPager.OnPageChangeListener {

	private ViewPager viewPager;

	/**
	 * Number of real banner pages, taken from the adapter's getCount(); every raw pager index is
	 * reduced modulo this value.
	 */
	private int pageCount;

	/**
	 * Count reported to the ViewPager, so the raw index can keep growing while % pageCount wraps
	 * it back to a real page.
	 */
	private int maxCount = Integer.MAX_VALUE;

	/**
	 * Raw pager index of the selected page, set in onPageSelected; the handler advances from this
	 * value.
	 */
	private int currentPosition = 0;

	private LinearLayout indicatorLayout;

	private ItemClickListener itemClickListener;

	private BannerAdapter adapter;

	/**
	 * Side of an unselected dot in pixels, converted from 3dp in initView; the selected dot and
	 * every left margin use twice this value.
	 */
	private int dotSize;

	/**
	 * Milliseconds between automatic page changes.
	 */
	private int intervalDelay = 3000;

	/**
	 * Set on touch down or move and cleared on up or cancel, both by the pager's touch listener
	 * and by onInterceptTouchEvent; while it is set, the auto-advance skips a turn.
	 */
	private boolean userTouching = false;

	/**
	 * Records that auto-play was requested, so onAttachedToWindow can restart it after
	 * onDetachedFromWindow has cleared the handler.
	 */
	private boolean cyclePlaying;

	private Context mContext;

	/**
	 * Message codes for handler: 100 advances one page and reschedules, 101 only reschedules.
	 */
	private int nextPageWhat = 100;

	private int pauseWhat = 101;

	/**
	 * Both branches remove any pending runnable before posting it again, so one tick stays queued;
	 * e.g. with currentPosition 300 it scrolls smoothly to 301, and the next tick comes 3000 ms
	 * later.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == nextPageWhat) {
				viewPager.setCurrentItem(currentPosition + 1, true);
				handler.removeCallbacks(runnable);
				handler.postDelayed(runnable, intervalDelay);
			}

			if (msg.what == pauseWhat) {
				handler.removeCallbacks(runnable);
				handler.postDelayed(runnable, intervalDelay);
			}
		}

	};

	public MXBannerViewPaper(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	public MXBannerViewPaper(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}

	public MXBannerViewPaper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView();
	}

	/**
	 * One tick of the loop: it only picks a message code, and the page change and rescheduling
	 * happen in handleMessage.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (userTouching) {
				handler.sendEmptyMessage(pauseWhat);
			} else {
				handler.sendEmptyMessage(nextPageWhat);
			}
		}
	};

	/**
	 * The context must be an Activity because it is cast to read the display width. Height is
	 * width*13/32 with integer division, e.g. 1080 px wide gives 438 px tall. This view is also
	 * registered as the pager's page listener.
	 */
	public void initView() {
		removeAllViews();
		View itemView = View.inflate(mContext, R.layout.mx_banner_layout, null);
		viewPager = (ViewPager) itemView
				.findViewById(R.id.banner_view_paper);
		indicatorLayout = (LinearLayout) itemView
				.findViewById(R.id.banner_indicator_layout);
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		int width = dm.widthPixels;
		ViewGroup.LayoutParams ll = new ViewGroup.LayoutParams(width, width * 13 / 32);
		this.addView(itemView, ll);
		dotSize = DisplayUtils.dip2px(mContext, 3.0F);

		viewPager.setOnPageChangeListener(this);
	}

	private boolean useDefaultImages;

	@SuppressWarnings("deprecation")
	private void init() {
		// Drops the old pager adapter first, so a null or empty adapter leaves no stale pages.
		viewPager.setAdapter(null);

		if (null == adapter) {
			return;
		}
		if (adapter.isEmpty()) {
			return;
		}

		// Dots are rebuilt from scratch on each call, one per real page.
		int dotCount = adapter.getCount();
		pageCount = adapter.getCount();
		useDefaultImages = adapter.isTemp();
		indicatorLayout.removeAllViews();

		for (int i = 0; i < dotCount; i++) {

			View dotItemView = new View(mContext);

			// The selected dot is drawn twice as large as the others
			if (currentPosition == i) {
				dotItemView.setPressed(true);
				dotItemView.setSelected(true);
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(2 * dotSize, 2 * dotSize);
				ll.setMargins(2 * dotSize, 0, 0, 0);
				dotItemView.setLayoutParams(ll);
			} else {
				dotItemView.setPressed(false);
				dotItemView.setSelected(false);
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(dotSize, dotSize);
				ll.setMargins(2 * dotSize, 0, 0, 0);
				dotItemView.setLayoutParams(ll);
			}

			dotItemView
					.setBackgroundResource(R.drawable.mx_indicator_layout_page);
			indicatorLayout.addView(dotItemView);
		}
		viewPager.setAdapter(new BannerPagerAdapter());
		// Gives 100 full cycles to the left; e.g. 3 pages starts at item 300, and 300 % 3 = 0
		// shows the first page.
		viewPager.setCurrentItem(pageCount * 100);
		// Returns false so the pager still handles the events; the listener only tracks the touch
		// flag.
		viewPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch (arg1.getAction()) {
				case MotionEvent.ACTION_DOWN:
					userTouching = true;
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					userTouching = false;
					break;
				case MotionEvent.ACTION_MOVE:
					userTouching = true;
					break;
				default:
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Passing true marks auto-play as requested and schedules the first tick after intervalDelay
	 * ms.
	 */
	public void setCyclePlay(boolean isCyclePlay) {
		if (isCyclePlay) {
			cyclePlaying = true;
			this.handler.postDelayed(runnable, intervalDelay);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (cyclePlaying) {
			// Removing first means a reattach never leaves two ticks queued.
			handler.removeCallbacks(runnable);
			handler.postDelayed(runnable, intervalDelay);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Clears every pending tick and message, so nothing runs while the view is detached.
		handler.removeCallbacksAndMessages(null);
		super.onDetachedFromWindow();
	}

	/**
	 * Pager over maxCount raw positions; each page view is inflated fresh in instantiateItem and
	 * removed in destroyItem.
	 */
	class BannerPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return maxCount;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// e.g. raw position 301 with 3 pages maps to page 1.
			int truePosition = position % pageCount;
			View imageItemView = View.inflate(mContext,
					R.layout.mx_banner_item_layout, null);
			ImageView imageItem = (ImageView) imageItemView
					.findViewById(R.id.banner_image);
			TextView titleItem = (TextView) imageItemView
					.findViewById(R.id.banner_title);
			// In placeholder mode, page 0 gets the first default image and title and every other
			// page gets the second.
			if (useDefaultImages) {
				if (truePosition == 0) {
					imageItem
							.setBackgroundResource(R.drawable.mx_app_center_banner_default_1);
					titleItem
							.setText(R.string.mx_app_center_banner_default_title_1);
				} else {
					imageItem
							.setBackgroundResource(R.drawable.mx_app_center_banner_default_2);
					titleItem
							.setText(R.string.mx_app_center_banner_default_title_2);
				}
			} else {
				// getData() is indexed by truePosition, so it needs at least pageCount entries; a
				// null list leaves the page with no image, title or click action.
				List<OcuImgItemInfo> data = adapter.getData();
				if (null != data) {
					ImageLoader.getInstance().displayImage(
							AvatarLoader.getFullUrl(data
									.get(truePosition).getPic_url()),
							imageItem);
					titleItem.setText(data.get(truePosition).getTitle());
					// Captured per page so the click opens the URL of the page it was built for.
					final String url = data.get(truePosition).getUrl();
					imageItemView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							openUrl(url);
						}
					});
				}
			}
			container.addView(imageItemView);
			return imageItemView;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
	}

	/**
	 * Tracks the same touch flag at the container level, then keeps the default interception
	 * result.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			userTouching = true;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			userTouching = false;
			break;
		case MotionEvent.ACTION_MOVE:
			userTouching = true;
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPageSelected(int position) {
		currentPosition = position;

		int childCount = indicatorLayout.getChildCount();

		for (int i = 0; i < childCount; i++) {
			View childView = indicatorLayout.getChildAt(i);
			if (position % pageCount == i) {
				childView.setSelected(true);
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(2 * dotSize, 2 * dotSize);
				ll.setMargins(2 * dotSize, 0, 0, 0);
				childView.setLayoutParams(ll);
			} else {
				childView.setSelected(false);
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(dotSize, dotSize);
				ll.setMargins(2 * dotSize, 0, 0, 0);
				childView.setLayoutParams(ll);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	/**
	 * A null adapter skips init and clears the pager, so the pages already shown are removed.
	 */
	public void setBannerAdapter(BannerAdapter adapter) {
		this.adapter = adapter;
		if (null != adapter) {
			init();
		} else {
			viewPager.setAdapter(null);
		}
	}

	public void setItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public interface ItemClickListener {
		void onItemClick(View v, int position);
	}

	/**
	 * Data source for the banner: getCount sets how many pages and dots exist, isEmpty stops
	 * setup, and isTemp switches to the two built-in placeholder pages instead of getData().
	 */
	public interface BannerAdapter {

		List<OcuImgItemInfo> getData();

		int getCount();

		boolean isEmpty();
		
		boolean isTemp();
	}

	/**
	 * Null and empty URLs are ignored; otherwise the URL is expanded by AvatarLoader.getFullUrl
	 * and passed to MXWebActivity under the MXKIT_WEB_LAUNCH_URL extra.
	 */
	private void openUrl(String url) {
		if (null == url || "".equals(url)) {
			return;
		}

		Intent intent = new Intent(mContext, MXWebActivity.class);
		intent.putExtra("MXKIT_WEB_LAUNCH_URL",
				AvatarLoader.getFullUrl(url));
		mContext.startActivity(intent);
	}
}
