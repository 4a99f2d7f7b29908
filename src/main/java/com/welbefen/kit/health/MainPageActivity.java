/*
 * Shows a user's health home page: a pull-to-zoom header holding a cover image over a blurred copy
 * of it, the avatar, and a line chart of daily step counts fetched from the server. onCreate
 * builds the views, bindUserHeader reads the launch extras and chooses between the own-page and
 * other-user layouts, and loadStepData requests a month of steps and draws either the last seven
 * entries or the whole list, depending on the date toggle. On one's own page, tapping the cover
 * starts a camera shot or gallery pick. Its result goes through rotation, cropping and upload in
 * onActivityResult, with the temporary file path handed between steps through TempImagePathHolder.
 * stepList, userId, targetFile and fromAlbum are the state those steps share.
 */
package com.welbefen.kit.health;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.welbefen.kit.AvatarLoader;
import com.welbefen.kit.BitmapBlurHelper;
import com.welbefen.kit.HealthApi;
import com.welbefen.kit.HealthMainPage;
import com.welbefen.kit.ImageCropper;
import com.welbefen.kit.Constants;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.TempImagePathHolder;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.health.view.CustomMarkerView;
import com.welbefen.kit.health.view.PullToZoomScrollViewEx;
import com.welbefen.kit.internal.common.GalleryGroupActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserToken;
import com.welbefen.kit.internal.common.view.RoundImageView;
import com.mx.nostra13.universalimageloader.core.ImageLoader;
import com.mx.nostra13.universalimageloader.core.assist.FailReason;
import com.mx.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 健康上首页Activity
 */
public class MainPageActivity extends BaseActivity {
	/**
	 * Holds header, zoom and scrolling content views; initScrollView must fill it before any of
	 * the view lookups below.
	 */
	private PullToZoomScrollViewEx scrollView;
	private LineChart stepChart;
	private TextView stepsText;
	private ImageButton leftButton;
	private TextView titleText;
	private TextView topContentText;
	/**
	 * Starts empty and is replaced by the server's list in the load callback; the week view takes
	 * its last seven entries and the month view uses it whole.
	 */
	private List<Integer> stepList = new ArrayList<Integer>();

	//日期范围
	private String dateRange;
	/**
	 * Set from the launch extras in bindUserHeader (-1 if absent) and sent with the step request,
	 * so it must be read before loadStepData runs.
	 */
	private int userId;
	private ImageView blurImage;      //模糊背景图
	private ImageView originImage;    //原始背景图

	private RoundImageView headImage; //头像
	private TextView stepsMineText; //我的步数
	private TextView stepsOthersText; //TA的步数
	private ToggleButton dateToggle;   //日期切换开关
	private View zoomView;
	private View emptyView;
	private LinearLayout actionButtons;

	/**
	 * Request codes that tell onActivityResult whether a camera shot or a gallery pick came back.
	 */
	private static final int REQUEST_CODE_TAKE_PHOTO = 12;
	private static final int REQUEST_CODE_PICK_IMAGE = 14;
	/**
	 * Remembers whether the current pick came from the gallery, so that cancelling the crop step
	 * reopens the gallery instead of ending the flow.
	 */
	private boolean fromAlbum = false;
	/**
	 * Most recent temporary file that a photo or picked image is written into; replaced, and the
	 * old one deleted, each time prepareTargetFile succeeds.
	 */
	private File targetFile = null;

	/**
	 * Packs the three extras that bindUserHeader reads back; the first-place flag only changes the
	 * header text.
	 */
	public static void launch(Context mContext, int userId, String userName, boolean isFirstPlace) {
		Intent intent = new Intent(mContext, MainPageActivity.class);
		intent.putExtra(MXHealth.RANKING_MAIN_PAGE_USER_ID, userId);
		intent.putExtra(MXHealth.RANKING_MAIN_PAGE_USER_NAME, userName);
		intent.putExtra(MXHealth.RANKING_MAIN_PAGE_IS_FIRST_PLACE, isFirstPlace);
		mContext.startActivity(intent);
	}


	/**
	 * Order matters: the scroll view and its inner views must exist before bindUserHeader touches
	 * them, and bindUserHeader sets userId before loadStepData sends it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_page);

		scrollView = (PullToZoomScrollViewEx) findViewById(R.id.scroll_view);
		initScrollView();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int screenH = displayMetrics.heightPixels;
		int screenW = displayMetrics.widthPixels;
		// The zoomable header takes the full width and half the height, e.g. a 1080x1920 screen
		// gives a 1080x960 header.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenW, screenH / 2);
		scrollView.setHeaderLayoutParams(lp);
		scrollView.setParallax(false);//关闭背景滑动速度
		stepChart = (LineChart) findViewById(R.id.lineChart);
		stepsText = (TextView) findViewById(R.id.tv_activity_main_steps);
		leftButton = (ImageButton) findViewById(R.id.mx_health_header_left);
		titleText = (TextView) findViewById(R.id.mx_health_header_title);
		topContentText = (TextView) findViewById(R.id.tv_activity_main_page_top_content);

		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainPageActivity.this.finish();
			}
		});

		bindUserHeader();

		loadStepData();
	}

	/**
	 * Inflates the three parts of the pull-to-zoom view, finds the views inside them, and shows
	 * the bundled cover in sharp and blurred form until a server image replaces it.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void initScrollView() {
		//下拉可放大部分区域
		View headView = LayoutInflater.from(this).inflate(R.layout.mx_health_main_page_head_view, null, false);
		zoomView = LayoutInflater.from(this).inflate(R.layout.mx_health_main_page_zoom_view, null, false);
		//滑动部分区域
		View contentView = LayoutInflater.from(this).inflate(R.layout.mx_health_main_page_content_view, null, false);

		scrollView.setHeaderView(headView);
		scrollView.setZoomView(zoomView);
		scrollView.setScrollContentView(contentView);

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_health_main_page_cover);
		// A blurred copy (radius 10) goes under the sharp original; the scroll listener below
		// fades the sharp one so the blurred one shows through.
		Bitmap ownBitmap = BitmapBlurHelper.blurBitmap(bitmap, 10);

		// These views live inside the inflated parts, so they are looked up from the root view
		// instead of the activity layout.
		emptyView = scrollView.getRootView().findViewById(R.id.view_empty);  //步数空视图

		dateToggle = (ToggleButton) scrollView.getRootView().findViewById(R.id.toggle_mx_health_page_main_page_date);

		stepsMineText = (TextView) scrollView.getRootView().findViewById(R.id.tv_mx_health_main_page_steps_mime);
		stepsOthersText = (TextView) scrollView.getRootView().findViewById(R.id.tv_mx_health_main_page_steps_others);

		blurImage = (ImageView) scrollView.getZoomView().findViewById(R.id.activity_main_blur_img);
		originImage = (ImageView) scrollView.getZoomView().findViewById(R.id.activity_main_origin_img);

		headImage = (RoundImageView) scrollView.getHeaderView().findViewById(R.id.iv_user_head);

		actionButtons = (LinearLayout) scrollView.getHeaderView().findViewById(R.id.ll_action_button);

		blurImage.setImageBitmap(ownBitmap);
		originImage.setImageBitmap(bitmap);

		//设置scrollview滑动监听计算透明度
		((PullToZoomScrollViewEx.InternalScrollView) scrollView.getPullRootView()).setOnScrollViewChangedListener(new PullToZoomScrollViewEx.OnScrollViewChangedListener() {
			@Override
			public void onScrollViewChanged(int l, int t, int oldl, int oldt) {
				// Scroll offset is divided by 4 with integer division and mapped to alpha, e.g.
				// t=200 gives m=50 and alpha 255-127.5, truncated to 127; from t=400 upward the
				// alpha is clamped to 0.
				int m = t / 4;
				originImage.setImageAlpha(Math.max(0, (int) (255 - 2.55 * m)));
			}
		});

	}

	/**
	 * 绑定用户信息
	 */
	private void bindUserHeader() {
		// Reads the launch extras and compares the requested id with the logged-in identity to
		// decide which controls and labels to show.
		userId = getIntent().getIntExtra(MXHealth.RANKING_MAIN_PAGE_USER_ID, -1);
		String userName = getIntent().getStringExtra(MXHealth.RANKING_MAIN_PAGE_USER_NAME);
		boolean isFirstPlace = getIntent().getBooleanExtra(MXHealth.RANKING_MAIN_PAGE_IS_FIRST_PLACE, false);
		UserAccount userAccount = CacheManager.getInstance().getUserAccount();
		// Without a logged-in identity the method stops here, so the title, toggle and step labels
		// keep their layout defaults and the first-place text is never set.
		if (userAccount == null || userAccount.getCurrentIdentity() == null) {
			return;
		}

		int id = userAccount.getCurrentIdentity().getId(); //登录人员id
		// Only on one's own page are the date toggle and "my steps" label shown and the cover made
		// tappable to change the background.
		if (userId == id) {
			titleText.setText(R.string.mx_chat_health_my_home_page);
			dateToggle.setVisibility(View.VISIBLE);
			stepsMineText.setVisibility(View.VISIBLE);
			stepsOthersText.setVisibility(View.GONE);
			actionButtons.setOnClickListener(null);

			zoomView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dialog item 0 is the camera; any other index opens the gallery.
					new AlertDialog.Builder(MainPageActivity.this).setTitle(getString(R.string.mx_chat_health_my_home_page_change_background_image)).setItems(new String[]{getString(R.string.mx_chat_health_my_home_page_take_a_picture), getString(R.string.mx_chat_health_my_home_page_select_from_phone_album)}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								takePhoto();
							} else {
								openAlbum(true);
							}
						}
					}).show();
				}
			});
		} else {
			// On another user's page the toggle is hidden, so the chart stays on the week view set
			// after loading.
			titleText.setText(userName + "的主页");
			dateToggle.setVisibility(View.GONE);
			stepsMineText.setVisibility(View.GONE);
			stepsOthersText.setVisibility(View.VISIBLE);
		}

		if (isFirstPlace) {
			topContentText.setText(R.string.mx_chat_health_my_home_take_cover);
		}

	}

	/**
	 * 加载页面数据
	 */
	private void loadStepData() {

		// Always requests a month of data; the week view is cut from the end of this list rather
		// than fetched separately.
		dateRange = "month";

		// ToastCallBack shows a progress dialog with the given title and message while the request
		// runs.
		new HealthApi().getMainPage(userId, dateRange, new ToastCallBack(this, true, getString(R.string.mx_warning_dialog_title), getString(R.string.mx_warning_dialog_in_progress)) {
			@Override
			public void success(Object obj) {
				super.success(obj);
				stepChart.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				HealthMainPage healthMainPage = (HealthMainPage) obj;

				if (obj != null) {
					stepList = healthMainPage.getStepList();
				}
				// The avatar path from the server is relative, so it is prefixed with the
				// configured server host.
				final String headUrl = healthMainPage.getAvatar_url();
				if (headUrl != null && !"".equals(headUrl)) {
					String serverHost = MXKit.getInstance().getKitConfiguration().getServerHost();
					String headUrlPath = serverHost + headUrl;
					ImageLoader.getInstance().displayImage(headUrlPath, headImage, Constants.AVATAR_IMAGE_OPTIONS, Constants.DEFAULT_IMAGE_LOADING_LISTENER);
				}
				String imageUrl = healthMainPage.getImage_url();
				if (imageUrl != null && !"".equals(imageUrl)) {
					String serverHost = MXKit.getInstance().getKitConfiguration().getServerHost();
					UserToken userToken = null;
					try {
						userToken = PreferenceEngine.getInstance(mContext).getUserToken();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The cover image is fetched with the access token added as an mx_token query
					// parameter, using the same host prefix as the avatar.
					String imageUrlPath = serverHost + imageUrl + "?mx_token=" + userToken.getAccess_token();
					ImageLoader.getInstance().displayImage(imageUrlPath, originImage, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String s, View view) {

						}

						@Override
						public void onLoadingFailed(String s, View view, FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String s, View view, Bitmap bitmap) {
							// When the server cover arrives, both layers are replaced: the sharp
							// image and a fresh blurred copy of it.
							originImage.setImageBitmap(bitmap);
							Bitmap bitmapOwn = BitmapBlurHelper.blurBitmap(bitmap, 10);
							blurImage.setImageBitmap(bitmapOwn);
						}

						@Override
						public void onLoadingCancelled(String s, View view) {

						}
					});
				}
				// The chart first opens on the week view, which matches the toggle's unchecked
				// state.
				refreshChart(DateType.WEEK); //折线图
				stepChart.invalidate();
			}

			@Override
			public void failure(MXError mxError) {
				super.failure(mxError);
				// On failure the empty view replaces the chart.
				emptyView.setVisibility(View.VISIBLE);
				stepChart.setVisibility(View.GONE);
			}
		});

		// The listener is registered right after the request is sent; checked means the month view
		// and unchecked the week view, and each switch rebuilds and redraws the chart.
		dateToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					refreshChart(DateType.MONTH);
				} else {
					refreshChart(DateType.WEEK);
				}
				stepChart.invalidate();
			}
		});

	}

	/**
	 * 刷新折线图
	 */
	private void refreshChart(DateType index) {

		LineData lineData = null;

		// Week mode builds 7 labels from the last seven steps; month mode uses one label per entry
		// in stepList.
		if (index == DateType.WEEK) {
			List<Integer> weekSteps = getRecentWeekSteps();
			lineData = buildLineData(7, weekSteps);
		} else if (index == DateType.MONTH) {
			lineData = buildLineData(stepList.size(), stepList);
		}

		// Styling also sets the data on the chart, so it must run before updateStepCount reads
		// values back from lineData.
		applyChartStyle(stepChart, lineData, index, -1);

		updateStepCount(lineData, index);
	}

	/**
	 * 获取最近一周的步数
	 */
	private List<Integer> getRecentWeekSteps() {
		// Returns the last seven entries in order, e.g. for a 30-entry list the indices 23 through
		// 29; with an empty or null list it returns null, which buildLineData treats as no points.
		if (stepList != null && stepList.size() != 0) {
			List<Integer> weekSteps = new ArrayList<Integer>();
			for (int i = stepList.size() - 7; i < stepList.size(); i++) {
				weekSteps.add(stepList.get(i));
			}
			return weekSteps;
		}
		return null;
	}

	private void applyChartStyle(LineChart mChart, LineData mLineData, DateType index, int maxColor) {
		mChart.setDrawBorders(false);
		mChart.setNoDataText(null);
		mChart.setDescription(null);
		mChart.setNoDataTextDescription(null);
		mChart.setDrawGridBackground(false);
		// The AND mask keeps the RGB of the green and replaces its alpha with 0x70.
		mChart.setGridBackgroundColor(Color.rgb(77, 192, 148) & 0x70FFFFFF);
		mChart.setTouchEnabled(true);
		mChart.setDragEnabled(false);
		mChart.setScaleEnabled(false);
		mChart.setPinchZoom(false);
		// Clears any fixed axis maximum left over from an earlier refresh so getYChartMax reflects
		// only the new data.
		mChart.getAxisLeft().resetAxisMaxValue();
		mChart.getAxisRight().resetAxisMaxValue();
		mChart.setData(mLineData);

		//自定义markerView
		CustomMarkerView mv = new CustomMarkerView(this, R.layout.custom_main_page_marker_view);
		// The marker view shows the touched value because touch is enabled while drag, scale and
		// pinch are off.
		mv.setPadding(10, 0, 10, 0);
		mChart.setMarkerView(mv);
		mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {

			}

			@Override
			public void onNothingSelected() {

			}
		});

		//设置右下角表
		Legend mLegend = mChart.getLegend();
		mLegend.setEnabled(false);
		mLegend.setForm(Legend.LegendForm.SQUARE);
		mLegend.setFormSize(7f);
		mLegend.setTextColor(Color.WHITE);

		applyAxisStyle(mChart, mLineData, index);
	}

	private void applyAxisStyle(LineChart mChart, LineData mLineData, DateType index) {
		//设置X轴样式
		XAxis xAxis = mChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setEnabled(true);
		xAxis.setDrawAxisLine(true);
		xAxis.setDrawGridLines(false);
		xAxis.setTextColor(Color.rgb(255, 255, 255));
		xAxis.setAxisLineColor(Color.WHITE);
		xAxis.setSpaceBetweenLabels(0);
		// Month view shows every fifth label (4 skipped between), week view shows all seven.
		if (index == DateType.MONTH) {
			xAxis.setLabelsToSkip(4);
		} else {
			xAxis.setLabelsToSkip(0);
		}
		xAxis.setAvoidFirstLastClipping(true);

		//设置Y轴左侧样式
		YAxis leftAxis = mChart.getAxisLeft();
		leftAxis.setDrawLabels(false);  //是否显示Y轴刻度值
		leftAxis.setDrawGridLines(false);
		leftAxis.setDrawAxisLine(false);

		//设置Y轴右侧样式
		YAxis rightAxis = mChart.getAxisRight();
		rightAxis.setDrawLabels(false); //是否显示Y轴刻度值
		rightAxis.setDrawGridLines(false);
		rightAxis.setDrawAxisLine(false);
		rightAxis.setTextColor(Color.WHITE);

		// Axes never go below 20000 at the top, so the 10000 line sits at or below mid-height;
		// above that the chart scales to the data.
		if (mChart.getYChartMax() < 20000) {
			leftAxis.setAxisMaxValue(20000);
			rightAxis.setAxisMaxValue(20000);
		}

		// Data is set again and redrawn so the new axis maximum takes effect.
		mChart.setData(mLineData);
		mChart.invalidate();

		// A dashed green line marks 10000 steps, labelled at its right end and drawn behind the
		// data.
		LimitLine limitLine = new LimitLine(10000, "1W");  //1w线
		limitLine.enableDashedLine(10f, 10f, 0f);
		limitLine.setTextSize(8f);
		limitLine.setTextColor(Color.rgb(77, 192, 148));
		limitLine.setLineColor(Color.rgb(77, 192, 148));
		limitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);  //设置在右侧
		rightAxis.addLimitLine(limitLine);
		rightAxis.setDrawLimitLinesBehindData(true);
	}

	/**
	 * 构建LineData 数据
	 */
	private LineData buildLineData(int count, List<Integer> data) {
		// Builds the x labels as day numbers ending today, with the month on the first label only,
		// plus one entry per step value.
		ArrayList<String> xValues = new ArrayList<String>();
		try {

			SimpleDateFormat dateSimpleDateFormat = new SimpleDateFormat("M/dd");
			SimpleDateFormat dateDaySimpleDateFormat = new SimpleDateFormat("dd");
			Calendar calendarToday = Calendar.getInstance();
			Calendar calendarBefore = Calendar.getInstance();
			int indexToday;
			int indexBefore;

			// Start day is today minus 6 for a week or minus 29 for a month; the day after it is
			// kept to detect a month change.
			if (count == 7) {
				indexToday = (calendarToday.get(Calendar.DAY_OF_MONTH)) - 6;
				indexBefore = (calendarToday.get(Calendar.DAY_OF_MONTH)) - 5;
			} else {
				indexToday = (calendarToday.get(Calendar.DAY_OF_MONTH)) - 29;
				indexBefore = (calendarToday.get(Calendar.DAY_OF_MONTH)) - 28;
			}
			// Calendar is lenient by default, so a zero or negative day rolls back into the
			// previous month, e.g. day -3 in June becomes May 28.
			calendarToday.set(Calendar.DAY_OF_MONTH, indexToday);
			calendarBefore.set(Calendar.DAY_OF_MONTH, indexBefore);

			String calendarTodayString = dateSimpleDateFormat.format(calendarToday.getTime());
			String calendarBeforeString = dateSimpleDateFormat.format(calendarBefore.getTime());
			String calendarDayString = dateDaySimpleDateFormat.format(calendarToday.getTime());


			// Month number of the start date, taken from the text before the slash in the "M/dd"
			// format.
			int firstIndexMonth = Integer.parseInt(calendarTodayString.substring(0, calendarTodayString.indexOf("/")));
			// Starts one below the first day because the loop increments day before using it.
			int day = Integer.parseInt(calendarDayString) - 1;  //起始日期前一天
			int beforIndexDay = Integer.parseInt(calendarDayString);
			// False only when the start day and the next day fall in different months, that is,
			// when the start day is a month's last day.
			boolean monthEquals = (calendarTodayString.substring(0, calendarTodayString.indexOf("/"))).equals(calendarBeforeString.substring(0, calendarBeforeString.indexOf("/")));

			// Worked case, today June 15 for a week: start June 9, labels "6月9", 10, 11, 12, 13,
			// 14, 15.
			for (int i = 0; i < count; i++) {
				day = day + 1; //日期+1
				if (i == 0) {
					xValues.add(firstIndexMonth + "月" + day); //添加月份
					// When the start day is the last day of its month, the count restarts at 1 on
					// the next label.
					if (!monthEquals) {
						day = 0;  //天数归0
					}

				} else {
					xValues.add("" + day);
					// When the start lies in the previous month, beforIndexDay minus indexToday
					// equals that month's length, e.g. today June 3: start May 28, 28-(-3)=31, so
					// after "31" the count restarts at 1, 2, 3. When the start lies in the current
					// month the threshold is 0, which day never reaches.
					if (day == beforIndexDay - indexToday) {
						day = 0;
					}
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

		// create a dataset
		ArrayList<Entry> yValues = new ArrayList<Entry>();

		if (data != null && data.size() != 0) {
			for (int i = 0; i < data.size(); i++) {
				int stepCount = data.get(i);
				// Each step count becomes a point at x index i, so points line up with labels by
				// position.
				yValues.add(new Entry(stepCount, i));
			}
		}


		LineDataSet yDataset = new LineDataSet(yValues, null);
		yDataset.setLineWidth(1.75f);
		yDataset.setCircleSize(2f);
		yDataset.setColor(Color.WHITE);
		yDataset.setCircleColor(Color.WHITE);
		yDataset.setValueTextColor(Color.WHITE);
		yDataset.setHighlightEnabled(true);
		// A highlight color of 0 is fully transparent, so tapping shows only the marker and no
		// highlight lines.
		yDataset.setHighLightColor(0);
		yDataset.setDrawFilled(true);
		yDataset.setFillColor(Color.rgb(245, 245, 245));

		ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
		dataSets.add(yDataset);

		// With no step data the labels are dropped too, leaving an empty chart with no axis text.
		if (stepList == null || stepList.size() == 0) {
			xValues = new ArrayList<>();
		}

		LineData lineData = new LineData(xValues, dataSets);
		lineData.setDrawValues(false);

		return lineData;
	}

	/**
	 * 更新步数
	 */
	private void updateStepCount(LineData lineData, DateType index) {
		// Reads the value at the last label position, index 29 for the month or 6 for the week, as
		// the step count shown in the text field.
		ILineDataSet iLineDataSet = lineData.getDataSetByIndex(0);
		if (index == DateType.MONTH) {
			stepsText.setText((int) iLineDataSet.getYValForXIndex(29) + "");
		} else {
			stepsText.setText((int) iLineDataSet.getYValForXIndex(6) + "");
		}
	}

	/**
	 * 拍照
	 */
	private void takePhoto() {
		// Clears the gallery flag so that cancelling the crop after a photo does not reopen the
		// gallery.
		this.fromAlbum = false;
		prepareTargetFile();
		if (targetFile == null) {
			return;
		}
		// The file path is stored here so onActivityResult can read it back; the camera writes its
		// picture straight into this file.
		TempImagePathHolder.getInstance().setImagePath(targetFile.getAbsolutePath());
		Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(targetFile));
		startActivityForResult(intent1, REQUEST_CODE_TAKE_PHOTO);
	}

	/**
	 * 打开相册
	 */
	public void openAlbum(boolean editable) {
		// Sets the gallery flag that onActivityResult uses to reopen the gallery when the crop is
		// cancelled.
		this.fromAlbum = true;
		prepareTargetFile();
		if (targetFile == null) {
			return;
		}
		TempImagePathHolder.getInstance().setImagePath(targetFile.getAbsolutePath());
		Intent intent1 = new Intent(this, GalleryGroupActivity.class);
		// Single selection: the result carries one path in the "single_path" extra.
		intent1.putExtra("is_multi_select", false);
		startActivityForResult(intent1, REQUEST_CODE_PICK_IMAGE);
	}

	public void prepareTargetFile() {
		// Without mounted external storage no new file is made and targetFile keeps its earlier
		// value, so the null check in the callers only stops the flow if no file was ever
		// prepared.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return;
		}
		if (targetFile != null) {
			// The previous temporary file is deleted before a new one takes its place.
			targetFile.delete();
		}
		// New empty file in the kit cache root, named by the current time in milliseconds.
		targetFile = new File(MXKit.getInstance().getKitConfiguration().getCacheRoot(), System.currentTimeMillis() + "");
		try {
			targetFile.createNewFile();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	public void uploadCoverImage(String uploadCoverPath) {

		// Decoded before uploading so the same bitmap can be shown at once on success; an
		// unreadable file ends the flow without any request.
		final Bitmap bitmap = ImageLoader.getInstance().loadImageSync("file://" + uploadCoverPath);
		if (bitmap == null) {
			return;
		}
		//上传封面图片
		new HealthApi().uploadMainPageAvatar(uploadCoverPath, new ToastCallBack(this, true, getString(R.string.mx_warning_dialog_title), getResources().getString(R.string.mx_warning_dialog_in_progress)) {
			@Override
			public void success(Object o) {
				// On success the new cover and its blurred copy replace both header layers and a
				// success toast is shown.
				originImage.setImageBitmap(bitmap);
				Bitmap bitmapOwn = BitmapBlurHelper.blurBitmap(bitmap, 10);
				blurImage.setImageBitmap(bitmapOwn);
				UiHelper.showToast(MainPageActivity.this, getString(R.string.mx_tip_handle_success), Toast.LENGTH_SHORT);
			}

			@Override
			public void failure(MXError error) {
				// On failure the preloaded bitmap is recycled, since it will not be shown.
				bitmap.recycle();
				super.failure(error);
			}
		});
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 6709: 裁剪请求
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_TAKE_PHOTO || requestCode == REQUEST_CODE_PICK_IMAGE || requestCode == ImageCropper.REQUEST_CROP) {
				// All three results work on the same temporary path stored by takePhoto or
				// openAlbum.
				String uploadCoverPath = TempImagePathHolder.getInstance().getImagePath();
				if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
					//相机拍照
					this.fromAlbum = false;

					Bitmap bitmap = ImageLoader.getInstance().loadImageSync("file://" + uploadCoverPath);

					if (bitmap == null) {
						return;
					}

					// The photo is rotated upright by its stored orientation and saved over the
					// same file, then cropped in place with source and target the same file.
					AvatarLoader.saveBitmap(AvatarLoader.rotateBitmap(bitmap, AvatarLoader.readPictureDegree(uploadCoverPath)), uploadCoverPath);
					ImageCropper.of(Uri.fromFile(new File(uploadCoverPath)), Uri.fromFile(new File(uploadCoverPath))).withDefaults().start(this);
				}
				if (requestCode == REQUEST_CODE_PICK_IMAGE) {
					String path = data.getStringExtra("single_path");
					if (path != null && !"".equals(path)) {
						//从相册选择图片
						this.fromAlbum = true;
						Bitmap bitmap = ImageLoader.getInstance().loadImageSync("file://" + path);
						if (bitmap == null) {
							return;
						}
						// The picked image is rotated and written into the temporary file, not its
						// own path, so cropping changes only that copy.
						AvatarLoader.saveBitmap(AvatarLoader.rotateBitmap(bitmap, AvatarLoader.readPictureDegree(path)), uploadCoverPath);
						ImageCropper.of(Uri.fromFile(new File(uploadCoverPath)), Uri.fromFile(new File(uploadCoverPath))).withDefaults().start(this);
					}
				}

				if (requestCode == ImageCropper.REQUEST_CROP) {
					// A finished crop leaves the final image at the temporary path, which is then
					// uploaded.
					uploadCoverImage(uploadCoverPath);
				}
			}
		} else if (resultCode == RESULT_CANCELED) {
			// Cancelling the crop after a gallery pick returns to the gallery; after a camera shot
			// the flow just ends.
			if (requestCode == ImageCropper.REQUEST_CROP && fromAlbum == true) {
				openAlbum(true);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Recomputes the half-height header for the new screen size, e.g. after rotation.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int screenH = displayMetrics.heightPixels;
		int screenW = displayMetrics.widthPixels;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenW, screenH / 2);
		scrollView.setHeaderLayoutParams(lp);
	}

	/**
	 * Chart range: MONTH draws the whole step list, WEEK its last seven entries.
	 */
	enum DateType {
		MONTH, WEEK
	}
}
