/*
 * Shows a daily step-count leaderboard. onCreate reads an optional JSON launch parameter that
 * picks a like, ranking or plain mode and the date to show, builds a pull-to-zoom header, then
 * asks HealthApi for that date's rankings. The JSON reply fills the current user's row, the list
 * of people who liked them (like mode only) and the ranking list, and each list is inflated into
 * its own section. The first ranked user supplies the header badge and the blurred cover. Every
 * row view carries its UserProfile as a tag, which the click handlers read to open a profile page
 * or send a like. Scrolling fades the sharp cover and shrinks, then fades, the first-place badge,
 * using header sizes computed in setupScrollViews.
 */
package com.welbefen.kit.health;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.AvatarLoader;
import com.welbefen.kit.DisplayUtils;
import com.welbefen.kit.UserProfile;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.health.view.PullToZoomScrollViewEx;
import com.welbefen.kit.ConversationExtras;
import com.welbefen.kit.TransferInfo;
import com.welbefen.kit.HealthApi;
import com.welbefen.kit.DateUtils2;
import com.welbefen.kit.PreferenceStore;
import com.welbefen.kit.BitmapBlurHelper;
import com.welbefen.kit.StepDataHelper;
import com.mx.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import com.mx.nostra13.universalimageloader.core.assist.FailReason;
import com.mx.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.mx.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the inner scroll view of the pull-to-zoom container so the header and badge can react
 * to the vertical scroll offset.
 */
public class RankingsActivity extends BaseActivity implements
		PullToZoomScrollViewEx.OnScrollViewChangedListener {

	private ImageButton backButton;

	private TextView titleView;

	private LinearLayout firstItemLayout;

	private ImageView firstAvatarView;

	private TextView firstTextView;

	private ProgressBar loadingBar;

	private LinearLayout selfLayout;

	private LinearLayout praiseLayout;

	private LinearLayout rankingsLayout;

	private RelativeLayout top100Layout;

	private PullToZoomScrollViewEx scrollView;

	private ImageView blurImageView;

	private ImageView originImageView;

	/**
	 * Pixel height of the zoomable header, one third of the screen height; recomputed on
	 * configuration changes.
	 */
	private int headerHeight;

	/**
	 * Height of every inflated row in dp, converted to pixels when the row is added.
	 */
	private final int itemHeightDp = 75;

	/**
	 * Divides the 0..1 scroll ratio into the badge scale loss, so the badge loses at most an
	 * eighth of its size.
	 */
	private final float scaleDivisor = 8.0F;

	/**
	 * Screen height is divided by this to get headerHeight.
	 */
	private final int headerDivisor = 3;

	/**
	 * Scroll offset in pixels at which the cover is fully transparent and the badge stops
	 * shrinking and starts fading.
	 */
	private float zoomThreshold;

	/**
	 * Number of pixels scrolled past zoomThreshold over which the badge alpha drops from 1 to 0.
	 */
	private float fadeRange;

	private HealthApi api;

	/**
	 * Ranked users in server order; index 0 is treated as the champion shown in the header.
	 */
	private List<UserProfile> rankingList = new ArrayList<UserProfile>();

	/**
	 * Users who liked the current user; only filled in like mode.
	 */
	private List<UserProfile> likeList = new ArrayList<UserProfile>();

	/**
	 * The current user's own entry, filled from the "me" object of the reply.
	 */
	private UserProfile selfUser = new UserProfile();

	private DisplayImageOptions options;

	/**
	 * Raw JSON passed by start; absent when the activity was opened without parameters.
	 */
	private String rankingParamJson;

	/**
	 * Set only in ranking mode: totalSize holds the user's ranking, url the champion avatar, state
	 * the champion user id, path the date and progress the step count.
	 */
	private TransferInfo rankingInfo;

	/**
	 * Set only in like mode: summary holds the liker's name, title their avatar, index their user
	 * id and url the date.
	 */
	private ConversationExtras likeInfo;

	/**
	 * "like", "ranking" or whatever else the JSON held; any other value, or null, is the plain
	 * mode.
	 */
	private String type;

	/**
	 * Day whose rankings are requested, in the mx_health_date_format_y_m_d pattern; also passed to
	 * the praise list screen.
	 */
	private String date;

	/**
	 * The prev/current pairs below hold the last and new badge scale and alpha, so each short
	 * animation starts where the previous one ended.
	 */
	private float prevScaleX = 1.0F;

	private float scaleX = 1.0F;

	private float prevScaleY = 1.0F;

	private float scaleY = 1.0F;

	private float prevAlpha = 1.0F;

	private float alpha = 1.0F;

	/**
	 * Builds the launch intent; an empty or null ranking string is left out, which makes
	 * parseParams fall back to today's date.
	 */
	public static void start(Context context, String ranking) {
		Intent intent = new Intent(context, RankingsActivity.class);
		if (!TextUtils.isEmpty(ranking)) {
			intent.putExtra("ranking_param", ranking);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_health_rankings);
		// Avatars are cached in memory and on disk, shown rounded, and fall back to the default
		// avatar for an empty URL or a failed load.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageForEmptyUri(R.drawable.mx_default_icon_avatar)
				.showImageOnFail(R.drawable.mx_default_icon_avatar)
				.displayer(new RoundedBitmapDisplayer(200)).build();
		// Parameters must be parsed before loadRankings, which reads type, date, likeInfo and
		// rankingInfo.
		parseParams();
		api = new HealthApi();
		findViewById();
		// setupScrollViews must come after findViewById, because it uses scrollView and creates
		// the row containers that loadRankings' callback fills.
		setupScrollViews();
		setupBackButton();
		loadRankings();
	}

	/**
	 * Reads the launch JSON into type, date and either likeInfo or rankingInfo; without JSON, or
	 * for an unknown type, date becomes today.
	 */
	private void parseParams() {
		rankingParamJson = getIntent().getStringExtra("ranking_param");
		if (!TextUtils.isEmpty(rankingParamJson)) {
			JSONObject jsonObject = null;
			try {
				jsonObject = JSONObject.parseObject(rankingParamJson);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The JSON keys differ per mode: like mode reads like_username, like_avatar,
			// like_userid and like_date; ranking mode reads ranking, champion_avatar,
			// champion_userid, date and step.
			type = jsonObject.getString("type");
			if (TextUtils.equals("like", type)) {
				likeInfo = new ConversationExtras();
				likeInfo.setSummary(jsonObject.getString("like_username"));
				likeInfo.setTitle(jsonObject.getString("like_avatar"));
				likeInfo.setIndex(jsonObject.getInteger("like_userid"));
				likeInfo.setUrl(jsonObject.getString("like_date"));
				date = likeInfo.getUrl();
			} else if (TextUtils.equals("ranking", type)) {
				rankingInfo = new TransferInfo();
				rankingInfo.setTotalSize(jsonObject.getInteger("ranking"));
				rankingInfo
						.setUrl(jsonObject.getString("champion_avatar"));
				rankingInfo.setState(jsonObject
						.getInteger("champion_userid"));
				rankingInfo.setPath(jsonObject.getString("date"));
				rankingInfo.setProgress(jsonObject.getInteger("step"));
				date = rankingInfo.getPath();
			} else {
				date = DateUtils2
						.formatNow(new SimpleDateFormat(
								getResources()
										.getString(
												R.string.mx_health_date_format_y_m_d)));
			}
		} else {
			date = DateUtils2.formatNow(new SimpleDateFormat(getResources().getString(
					R.string.mx_health_date_format_y_m_d)));
		}
	}

	private void findViewById() {
		backButton = (ImageButton) findViewById(R.id.mx_health_header_left);
		titleView = (TextView) findViewById(R.id.mx_health_header_title);
		scrollView = (PullToZoomScrollViewEx) findViewById(R.id.scroll_view);
		firstItemLayout = (LinearLayout) findViewById(R.id.mx_health_first);
		firstAvatarView = (ImageView) findViewById(R.id.mx_health_first_avatar);
		firstTextView = (TextView) findViewById(R.id.mx_health_first_text);
		loadingBar = (ProgressBar) findViewById(R.id.mx_health_first_loading);
		titleView.setText(R.string.mx_health_app_rankings);
	}

	private void setupBackButton() {
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				finish();
			}
		});
	}

	/**
	 * Inflates the zoomable header and the scrolling content, keeps references to the four row
	 * containers and the two header images, and sizes the header.
	 */
	private void setupScrollViews() {
		View headerView = View.inflate(this,
				R.layout.mx_health_main_page_zoom_view, null);
		View contentView = View.inflate(this,
				R.layout.mx_health_rankings_content_layout, null);
		scrollView.setZoomView(headerView);
		scrollView.setScrollContentView(
				contentView);
		selfLayout = (LinearLayout) contentView
				.findViewById(R.id.mx_health_oneself_layout);
		praiseLayout = (LinearLayout) contentView
				.findViewById(R.id.mx_health_parise_layout);
		rankingsLayout = (LinearLayout) contentView
				.findViewById(R.id.mx_health_rankings_layout);
		top100Layout = (RelativeLayout) contentView
				.findViewById(R.id.mx_health_top_100_img);
		blurImageView = (ImageView) scrollView.getZoomView().findViewById(
				R.id.activity_main_blur_img);
		originImageView = (ImageView) scrollView.getZoomView().findViewById(
				R.id.activity_main_origin_img);
		((PullToZoomScrollViewEx.InternalScrollView) scrollView.getPullRootView())
				.setOnScrollViewChangedListener(this);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int screenHeight = displayMetrics.heightPixels;
		int screenWidth = displayMetrics.widthPixels;
		// Worked example for a 1920-pixel-high screen: headerHeight is 640.
		headerHeight = screenHeight / headerDivisor;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				screenWidth, headerHeight);
		scrollView.setHeaderLayoutParams(params);
		scrollView.setParallax(false);
		// With integer division, 640/3 is 213 and 213/3 is 71, so fadeRange is 142.
		fadeRange = headerHeight / 3 - headerHeight / 3 / 3;
		// 640 - 213 gives a zoomThreshold of 427.
		zoomThreshold = headerHeight - headerHeight / 3;
	}

	/**
	 * Loads the champion's cover image once and shows it twice: blurred in the back image and
	 * sharp in the front image, whose alpha the scroll callback lowers.
	 */
	private void loadBlurredHeader(String imageUrl) {
		ImageLoader.getInstance().displayImage(AvatarLoader.toFullUrl(imageUrl), blurImageView,
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String s, View view) {

					}

					@Override
					public void onLoadingFailed(String s, View view, FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
						// An empty URL (a champion without a cover) completes with no bitmap.
						if (loadedImage == null) {
							return;
						}
						// The blur radius of 10 is passed to BitmapBlurHelper; the sharp bitmap
						// keeps the original.
						Bitmap blurredBitmap = BitmapBlurHelper.blurBitmap(
								loadedImage, 10);
						blurImageView.setImageBitmap(blurredBitmap);
						originImageView.setImageBitmap(loadedImage);
					}

					@Override
					public void onLoadingCancelled(String s, View view) {

					}
				});

	}

	/**
	 * Asks the server for the rankings of date, sending today's locally stored step count when the
	 * viewed day is today, then builds all sections from the reply.
	 */
	private void loadRankings() {
		if (TextUtils.isEmpty(date)) {
			date = DateUtils2.formatNow(new SimpleDateFormat(getResources().getString(
					R.string.mx_health_date_format_y_m_d)));
		}
		// Step data is stored per user under "health_sp_today_step" plus the user id; with no
		// logged-in user the id is 0.
		PreferenceStore spStore = new PreferenceStore(this);
		MXCurrentUser currentUser = MXAPI.getInstance(this).currentUser();
    	int userId=0;
    	if(currentUser!=null){
    		 userId = currentUser.getId();
    	}
    	// steps[0] is compared with today's date string and steps[1] is used as the step count, so
    	// a stored value from an earlier day is never sent.
    	String steps[]=StepDataHelper.parseStepData(spStore.getString("health_sp_today_step"+userId, StepDataHelper.defaultStepData()));
		String progress = null;
		String likeId = null;
		boolean top100 = false;
		if(TextUtils.equals(steps[0], DateUtils2.getTodayString())){
			progress=steps[1];
		}
		// like mode sends the liker's id; ranking mode asks for the top-100 list; plain mode sends
		// neither.
		if (TextUtils.equals(type, "like")) {

			likeId = String.valueOf(likeInfo.getIndex());
		} else if (TextUtils.equals(type, "ranking")) {
			top100 = true;
		}
		// Today's local step count is only sent when viewing today's rankings
		if(!TextUtils.equals(date, DateUtils2.formatNow(new SimpleDateFormat(getResources().getString(R.string.mx_health_date_format_y_m_d)))))
			progress=null;
		// The progress bar is hidden again on both success and failure.
		loadingBar.setVisibility(View.VISIBLE);
		api.getRanking(date, progress, likeId, top100, new ToastCallBack(this) {
			@Override
			public void success(Object t) {
				super.success(t);
				loadingBar.setVisibility(View.GONE);
				// A null result only hides the progress bar; the sections stay empty and the
				// top-100 banner stays hidden.
				if (t == null)
					return;
				top100Layout.setVisibility(View.VISIBLE);
				JSONObject jsonObject = (JSONObject) t;
				// All lists are parsed before any row is built, and updateFirstItem runs last
				// because it reads both selfUser and rankingList.
				fillUser(selfUser, jsonObject.getJSONObject("me"));
				parseLikeList(jsonObject.getJSONArray("like_me"));
				parseRankingList(jsonObject.getJSONArray("ranking"));
				addSelfRow();
				addLikeItems();
				addRankingItems();
				updateFirstItem();
			}

			@Override
			public void failure(MXError error) {
				super.failure(error);
				loadingBar.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Adds the single row for the current user to selfLayout; tapping its like area opens the
	 * praise list for date instead of sending a like.
	 */
	private void addSelfRow() {
		if (selfUser == null) {
			MXAPI api = MXAPI
					.getInstance(this);
			MXCurrentUser user = api.currentUser();
			if (user != null) {
				selfUser.setAvatar_url(user.getAvatarUrl());
				selfUser.setName(user.getName());
				selfUser.setUser_id(user.getId());
			}
		}
		View item = View.inflate(this, R.layout.mx_health_rankings_item, null);
		TextView textViewNum = (TextView) item
				.findViewById(R.id.mx_health_rankings_item_num);
		ImageView imageViewAvatar = (ImageView) item
				.findViewById(R.id.mx_health_rankings_item_avatar);
		TextView textViewName = (TextView) item
				.findViewById(R.id.mx_health_rankings_item_name);
		TextView textViewRankingNum = (TextView) item
				.findViewById(R.id.mx_health_rankings_item_rank_num);
		LinearLayout layoutPraise = (LinearLayout) item
				.findViewById(R.id.mx_health_rankings_item_praise_layout);
		final TextView textViewPraiseCount = (TextView) item
				.findViewById(R.id.mx_health_rankings_item_praise_num);
		final ImageView imageViewPraiseLogo = (ImageView) item
				.findViewById(R.id.mx_health_rankings_item_praise_img);
		final TextView textViewSteps = (TextView) item
				.findViewById(R.id.mx_health_rankings_item_step_count);
		imageViewPraiseLogo.setTag(selfUser);
		item.setTag(selfUser);
		// INVISIBLE rather than GONE keeps the empty number column so names line up with the
		// numbered ranking rows.
		textViewNum.setVisibility(View.INVISIBLE);
		ImageLoader.getInstance().displayImage(AvatarLoader.toFullUrl(selfUser.getAvatar_url()),
				imageViewAvatar, options);
		textViewName.setText(selfUser.getName());
		// A ranking of 0 hides the rank label.
		if (selfUser.getType() == 0)
			textViewRankingNum.setVisibility(View.GONE);
		else {
			textViewRankingNum.setVisibility(View.VISIBLE);
			textViewRankingNum.setText(String.format(
					getString(R.string.mx_health_ranking_num),
					selfUser.getType()));
		}
		// For the user's own row the like count is how many people liked them, and the heart is
		// lit whenever that count is above zero.
		textViewPraiseCount.setText(String.valueOf(selfUser.getLevel()));
		if (selfUser.getLevel() > 0)
			imageViewPraiseLogo.setSelected(true);
		else
			imageViewPraiseLogo.setSelected(false);
		// Step counts above 9999, five digits or more, use the larger text colour.
		if (selfUser.getRole() > 9999) {
			textViewSteps.setTextColor(getResources().getColor(
					R.color.mx_health_bigger_text_color));
		} else {
			textViewSteps.setTextColor(getResources().getColor(
					R.color.mx_health_smaller_text_color));
		}
		textViewSteps.setText(String.valueOf(selfUser.getRole()));
		selfLayout.addView(item, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dip2px(this,
						itemHeightDp)));
		// In ranking mode the rank and steps from the launch parameters replace the server values;
		// the row is already attached, but the TextViews update in place.
		if (TextUtils.equals(type, "ranking")) {
			textViewRankingNum.setText(String.format(
					getString(R.string.mx_health_ranking_num),
					rankingInfo.getTotalSize()));

			textViewSteps.setText(String.valueOf(rankingInfo.getProgress()));
		}
		layoutPraise.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				HealthPraiseActivity.start(RankingsActivity.this, date);
			}
		});
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClicked(v);
			}
		});
	}

	/**
	 * Shows the section of users who liked the current user and hides it when there are none;
	 * since likeList is only filled in like mode, the section is hidden in every other mode.
	 */
	private void addLikeItems() {
		if (likeList.size() == 0) {
			praiseLayout.setVisibility(View.GONE);
		} else
			praiseLayout.setVisibility(View.VISIBLE);
		for (final UserProfile user : likeList) {
			View item = View.inflate(this,
					R.layout.mx_health_rankings_item, null);
			TextView textViewNum = (TextView) item
					.findViewById(R.id.mx_health_rankings_item_num);
			ImageView imageViewAvatar = (ImageView) item
					.findViewById(R.id.mx_health_rankings_item_avatar);
			TextView textViewName = (TextView) item
					.findViewById(R.id.mx_health_rankings_item_name);
			TextView textViewRankingNum = (TextView) item
					.findViewById(R.id.mx_health_rankings_item_rank_num);
			LinearLayout layoutPraise = (LinearLayout) item
					.findViewById(R.id.mx_health_rankings_item_praise_layout);
			final TextView textViewPraiseCount = (TextView) item
					.findViewById(R.id.mx_health_rankings_item_praise_num);
			final ImageView imageViewPraiseLogo = (ImageView) item
					.findViewById(R.id.mx_health_rankings_item_praise_img);
			final TextView textViewSteps = (TextView) item
					.findViewById(R.id.mx_health_rankings_item_step_count);
			imageViewPraiseLogo.setTag(user);
			item.setTag(user);
			textViewNum.setVisibility(View.INVISIBLE);
			ImageLoader.getInstance().displayImage(AvatarLoader.toFullUrl(user.getAvatar_url()),
					imageViewAvatar, options);
			textViewName.setText(user.getName());
			if (user.getType() == 0)
				textViewRankingNum.setVisibility(View.GONE);
			else {
				textViewRankingNum.setVisibility(View.VISIBLE);
				textViewRankingNum.setText(String.format(
						getString(R.string.mx_health_ranking_num),
						user.getType()));
			}
			textViewPraiseCount.setText(String.valueOf(user.getLevel()));
			// For other users the heart reflects has_like, whether the current user has already
			// liked them.
			if (user.isEnabled())
				imageViewPraiseLogo.setSelected(true);
			else
				imageViewPraiseLogo.setSelected(false);
			if (user.getRole() > 9999) {
				textViewSteps.setTextColor(getResources().getColor(
						R.color.mx_health_bigger_text_color));
			} else {
				textViewSteps.setTextColor(getResources().getColor(
						R.color.mx_health_smaller_text_color));
			}
			textViewSteps.setText(String.valueOf(user.getRole()));
			praiseLayout.addView(item, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dip2px(
							this, itemHeightDp)));
			// The image and count views are passed directly so a successful like can update this
			// row without searching for it.
			layoutPraise.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					onPraiseClicked(imageViewPraiseLogo, textViewPraiseCount);
				}
			});
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClicked(v);
				}
			});
		}
	}

	/**
	 * Appends one numbered row per ranked user in server order; the rank number goes in the left
	 * column, so the rank label is hidden.
	 */
	private void addRankingItems() {
		for (final UserProfile user : rankingList) {
			View item = View.inflate(this, R.layout.mx_health_rankings_item, null);
			TextView textViewNum = (TextView) item.findViewById(R.id.mx_health_rankings_item_num);
			ImageView imageViewAvatar = (ImageView) item.findViewById(R.id.mx_health_rankings_item_avatar);
			TextView textViewName = (TextView) item.findViewById(R.id.mx_health_rankings_item_name);
			TextView textViewRankingNum = (TextView) item.findViewById(R.id.mx_health_rankings_item_rank_num);
			LinearLayout layoutPraise = (LinearLayout) item.findViewById(R.id.mx_health_rankings_item_praise_layout);
			final TextView textViewPraiseCount = (TextView) item.findViewById(R.id.mx_health_rankings_item_praise_num);
			final ImageView imageViewPraiseLogo = (ImageView) item.findViewById(R.id.mx_health_rankings_item_praise_img);
			final TextView textViewSteps = (TextView) item.findViewById(R.id.mx_health_rankings_item_step_count);
			imageViewPraiseLogo.setTag(user);
			item.setTag(user);
			textViewNum.setVisibility(View.VISIBLE);
			textViewNum.setText(String.valueOf(user.getType()));
			ImageLoader.getInstance().displayImage(AvatarLoader.toFullUrl(user.getAvatar_url()), imageViewAvatar, options);
			textViewName.setText(user.getName());
			textViewRankingNum.setVisibility(View.GONE);
			textViewPraiseCount.setText(String.valueOf(user.getLevel()));
			// The current user is looked up for every row so that their own row can be told apart
			// from the others.
			MXAPI api = MXAPI
					.getInstance(this);
			MXCurrentUser curr = api.currentUser();
			if (curr != null) {
				if (user.getUser_id() == curr.getId()) {
            		if (user.getLevel() > 0)
    					imageViewPraiseLogo.setSelected(true);
    				else
    					imageViewPraiseLogo.setSelected(false);
            	}
				else {
					if (user.isEnabled())
						imageViewPraiseLogo.setSelected(true);
					else
						imageViewPraiseLogo.setSelected(false);
				}
			} else {
				if (user.isEnabled())
					imageViewPraiseLogo.setSelected(true);
				else
					imageViewPraiseLogo.setSelected(false);
			}
			if (user.getRole() > 9999) {
				textViewSteps.setTextColor(getResources().getColor(
						R.color.mx_health_bigger_text_color));
			} else {
				textViewSteps.setTextColor(getResources().getColor(
						R.color.mx_health_smaller_text_color));
			}
			textViewSteps.setText(String.valueOf(user.getRole()));
			rankingsLayout.addView(item, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dip2px(
							this, itemHeightDp)));
			layoutPraise.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onPraiseClicked(imageViewPraiseLogo, textViewPraiseCount);
				}
			});
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClicked(v);
				}
			});
			// In ranking mode the user's own row shows the step count from the launch parameters
			// instead of the server's.
			if (TextUtils.equals(type, "ranking")) {
				if(curr!=null){
					if(user.getUser_id() == curr.getId())
	            		textViewSteps.setText(String.valueOf(rankingInfo.getProgress()));
				}
				
			}
		}
	}

	/**
	 * Fills the header from the first ranked user: their cover becomes the blurred background and
	 * their avatar the badge; an empty list leaves the header untouched.
	 */
	private void updateFirstItem() {
		if (rankingList.size() > 0) {
			loadBlurredHeader(rankingList.get(0).getImage_url());
			ImageLoader.getInstance().displayImage(
					AvatarLoader.toFullUrl(rankingList.get(0).getAvatar_url()),firstAvatarView, options);
			// The current user is matched by name, not by id; when they lead, the text starts with
			// "我" followed by the take-cover string.
			if (!TextUtils.isEmpty(selfUser.getName())
					&& selfUser.getName().equals(rankingList.get(0).getName())) {
				firstTextView.setText("我"
						+ getString(R.string.mx_chat_health_my_home_take_cover));
			} else {
				firstTextView.setText(String.format(
						getString(R.string.mx_health_first_text),
						rankingList.get(0).getName()));
			}
		}
	}

	/**
	 * Entries are read only in like mode, and an empty array leaves likeList as it was.
	 */
	private void parseLikeList(JSONArray jsonArray) {
		if (jsonArray == null)
			return;
		if (TextUtils.equals(type, "like")) {
			if (jsonArray.size() == 0)
				return;
			for (int i = 0; i < jsonArray.size(); i++) {
				UserProfile user = new UserProfile();
				fillUser(user, jsonArray.getJSONObject(i));
				likeList.add(user);
			}
		}
	}

	/**
	 * Appends every entry of the array in order; a null array leaves rankingList empty.
	 */
	private void parseRankingList(JSONArray jsonArray) {
		if (jsonArray == null)
			return;
		for (int i = 0; i < jsonArray.size(); i++) {
			UserProfile user = new UserProfile();
			fillUser(user, jsonArray.getJSONObject(i));
			rankingList.add(user);
		}
	}

	/**
	 * Copies one JSON entry into the UserProfile fields this screen uses: step_count goes to role,
	 * like_count to level, has_like to enabled, ranking to type and running_date to description.
	 */
	private void fillUser(UserProfile user, JSONObject jsonObject) {
		// Any exception, including one from a null jsonObject, stops filling at that field: fields
		// set before it keep their values and the later ones keep their old values.
		try {
			if (user == null)
				return;
			user.setAccount_id(jsonObject.getInteger("account_id"));
			user.setName(jsonObject.getString("user_name"));
			user.setRole(jsonObject.getInteger("step_count"));
			user.setLevel(jsonObject.getInteger("like_count"));
			user.setDescription(jsonObject.getString("running_date"));
			user.setAvatar_url(jsonObject.getString("avatar_url"));
			user.setEnabled(jsonObject.getBoolean("has_like"));
			user.setImage_url(jsonObject.getString("image_url"));
			user.setUser_id(jsonObject.getInteger("user_id"));
			user.setType(jsonObject.getInteger("ranking"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles a tap on a row's like area, using the UserProfile stored in the heart icon's tag.
	 */
	private void onPraiseClicked(final ImageView imageView,
			final TextView textView) {
		final UserProfile user = (UserProfile) imageView.getTag();
		MXAPI api = MXAPI
				.getInstance(this);
		MXCurrentUser curr = api.currentUser();
		if (curr != null) {
			// Tapping one's own row lists who liked you for date instead of liking oneself.
			if (curr.getId() == user.getUser_id()) {
				HealthPraiseActivity.start(this, date);
			} else {
				// Only users not yet liked are posted; with no logged-in user, or when the user is
				// already liked, the tap does nothing.
				if (!user.isEnabled()) {
					// Marked as liked before the request returns, so repeated taps during the
					// request send nothing more; failure clears the mark again.
					user.setEnabled(true);
					RankingsActivity.this.api.postPraise(user.getUser_id(),
							date, new ToastCallBack(this) {

								@Override
								public void success(Object t) {
									super.success(t);
									if (t == null)
										return;
									JSONObject jsonObject = (JSONObject) t;
									// The server returns the new total, which replaces the count
									// shown on the row.
									String count = jsonObject
											.getString("like_count");
									imageView.setSelected(true);
									textView.setText(count);
									user.setEnabled(true);
								}

								@Override
								public void failure(MXError error) {
									super.failure(error);
									user.setEnabled(false);
									imageView.setSelected(false);
								}

							});
				}
			}
		}
	}

	/**
	 * Opens the profile page of the tapped row's user; a ranking of exactly 1 marks them as
	 * champion.
	 */
	private void onItemClicked(View v) {
		UserProfile user = (UserProfile) v.getTag();
		boolean champion = false;
		if (user.getType() == 1)
			champion = true;
		MainPageActivity.launch(this, user.getUser_id(), user.getName(),
				champion);
	}

	/**
	 * Scales the badge around its centre over 100 ms; fillAfter keeps the end scale after the
	 * animation finishes.
	 */
	private void animateScale(float fromX, float toX, float fromY, float toY) {
		ScaleAnimation scaleAnimation = new ScaleAnimation(fromX, toX, fromY,
				toY, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		scaleAnimation.setDuration(100);
		scaleAnimation.setFillAfter(true);

		firstItemLayout.startAnimation(scaleAnimation);
	}

	/**
	 * Fades the badge from fromAlpha to toAlpha over 100 ms, using the shared interpolator of the
	 * AnimationSet.
	 */
	private void animateAlpha(float fromAlpha, float toAlpha) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
		alphaAnimation.setDuration(100);
		alphaAnimation.setFillAfter(true);

		// The badge is held at its current scale while it fades.
		AnimationSet animationSet = new AnimationSet(true);
		// startAnimation replaces the badge's earlier scale animation, so without this fixed scale
		// the badge would jump back to full size.
		animationSet.addAnimation(new ScaleAnimation(scaleX, scaleX, scaleY,
				scaleY, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
		animationSet.addAnimation(alphaAnimation);
		animationSet.setDuration(100);
		animationSet.setFillAfter(true);
		firstItemLayout.startAnimation(animationSet);
	}

	/**
	 * Scroll callback: fades the sharp header image out, shrinks the first-place
	 * badge while scrolling, and fades the badge once it has reached its smallest size.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onScrollViewChanged(int l, int t, int oldl, int oldt) {
		// alphaRatio is the scrolled fraction of zoomThreshold, capped at 1; with zoomThreshold
		// 427 and t 213 it is about 0.499 and the cover alpha becomes (int) 127.8, that is 127.
		double alphaRatio = 1;
		if (t < zoomThreshold) {
			alphaRatio = (double) t / zoomThreshold;
			originImageView.setImageAlpha((int) (255 - 255 * alphaRatio));
		} else {
			alphaRatio = 1;
			originImageView.setImageAlpha((int) (255 - 255 * alphaRatio));
		}
		// Dividing by scaleDivisor caps scaleRatio at 0.125, so the first-place badge shrinks from
		// scale 1 to no less than 0.875.
		float scaleRatio = (float) (alphaRatio / scaleDivisor);
		// The previous scale is saved before the new one is computed, so the animation runs from
		// the last shown size; at t 213 the new scale is about 0.938.
		prevScaleX = scaleX;
		prevScaleY = scaleY;
		scaleX = 1 - scaleRatio;
		scaleY = 1 - scaleRatio;

		// scaleRatio reaches 0.125 only once alphaRatio is 1, that is once t reaches
		// zoomThreshold, so the badge first shrinks and then fades.
		if (scaleRatio < 0.125f) {
			animateScale(prevScaleX, scaleX, prevScaleY, scaleY);
			// Resetting alpha means the next fade starts from a fully opaque badge.
			alpha = 1.0F;
		} else {
			prevAlpha = alpha;
			// With zoomThreshold 427 and fadeRange 142, t 498 gives alpha 0.5 and t 569 gives
			// alpha 0.
			alpha = 1 - (t - zoomThreshold) / fadeRange;
			animateAlpha(prevAlpha, alpha);
		}
	}

	/**
	 * The header is resized for the new screen height, still one third of it, so it fits after
	 * rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int screenHeight = displayMetrics.heightPixels;
		int screenWidth = displayMetrics.widthPixels;
		headerHeight = screenHeight / headerDivisor;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				screenWidth, headerHeight);
		scrollView.setHeaderLayoutParams(params);
	}
}
