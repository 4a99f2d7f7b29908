package com.welbefen.kit.internal.im;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.DisplayUtils;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.MenuGridAdapter;
import com.welbefen.kit.SmileyGridAdapter;
import com.welbefen.kit.ViewListPagerAdapter;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.ConversationMenuInfo;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;
import com.welbefen.kit.internal.common.bean.im.ConversationMessageArticle;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuMenu;
import com.welbefen.kit.internal.common.bean.im.ConversationSmiley;
import com.welbefen.kit.internal.common.view.ConversationEditText;
import com.welbefen.kit.internal.common.view.NoScrollGridView;
import com.welbefen.kit.internal.common.view.WrapContentHeightViewPager;
import com.welbefen.kit.EmojiFormatter;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;
import com.welbefen.kit.ui.chat.ChatManager;
import com.welbefen.kit.ui.widget.OcuMenuView;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class ConversationActivity extends BaseActivity implements
		SensorEventListener {

	class OcuMenuClickListener implements View.OnClickListener {

		private ConversationOcuMenu menu;

		OcuMenuClickListener(ConversationOcuMenu menu) {
			this.menu = menu;
		}

		@Override
		public void onClick(View v) {
			// Menu types: 0 opens the submenu, 1 opens the menu content as a URL, 2 asks the
			// server for the menu's event, and 3 puts the content into the input box.
			switch (menu.getMenu_type()) {
			case 0:
				((OcuMenuView) v).showSubMenu();
				break;
			case 1:
				openMenuUrl(menu);
				break;
			case 2:
				requestOcuMenu(menu);
				break;
			case 3:
				if (menu.getContent() != null) {
					if (addIcon != null) {
						// Toggles the footer via the switch button so the input bar is shown
						// before it is filled.
						addIcon.performClick();
					}

					if (inputEditText != null) {
						// The box is cleared first so the content replaces any draft, and the
						// cursor is then placed at its end.
						inputEditText.setText("");
						inputEditText.setText(menu.getContent());
						inputEditText.setSelection(menu.getContent().length());
					}
				}
				break;
			default:
				break;
			}

		}

	}

	class ReadReceiptTask extends TimerTask {

		private ReadReceiptTask() {
		}

		@Override
		public void run() {
			if (messages == null || messages.isEmpty())
				return;
			// Looks at the second-to-last message. It needs at least two messages, a positive id
			// and send state 0.
			int index = messages.size() - 2;
			if (index >= 0) {
				ConversationMessage m = messages.get(index);
				if (m != null && m.getMessage_id() > 0
						&& m.getMessageSendState() == 0) {
					final int messageId = m.getMessage_id();
					// lastReadMessageId changes only on success. A failed call is therefore tried
					// again on the next run, and a message already marked is not sent twice.
					if (lastReadMessageId != messageId) {
						service.markMessageRead(messageId, new ToastCallBack(ConversationActivity.this) {

							@Override
							public void success(Object result) {

								lastReadMessageId = messageId;

							}

						});

					}

				}

			}

		}

	}

	private Handler messageHandler = null;

	private LinearLayout bottomBar = null;

	// footer for normal conversation
	private ViewStub bottomBarStub = null;
	// footer for ocu conversation
	private ViewStub bottomBarAltStub = null;

	private LinearLayout inputContainer = null;
	private ImageView emojiIcon = null;
	private ImageView addIcon = null;

	private LinearLayout extraContainer = null;
	private LinearLayout subMenuContainer = null;

	private FrameLayout facePanel = null;
	private LinearLayout appPanel = null;
	private WrapContentHeightViewPager appPanelFlipper = null;
	private LinearLayout appPanelDots = null;

	private List<View> appPanelViews = new ArrayList<View>();
	private List<ImageView> appPanelDotViews = null;

	private ImageButton smileButton = null;

	private boolean inputChanged = false;
	private int inputMode = 1;
	private ConversationEditText inputEditText = null;

	private boolean autoScrollFlag = true;

	private ConversationService service = null;

	private Conversation mConversation;

	private ConversationOCUOwner ocuOwner = null;

	private ConversationOcuInfo ocuInfo = null;

	private LinearLayout bottomPanel = null;
	private ViewPager mainPager = null;
	private LinearLayout pagerContainer = null;
	private int currentPageIndex = 0;
	private List<View> pageViews = new ArrayList<View>();
	private List<SmileyGridAdapter> ocuMenuItems = null;

	private OcuMenuView ocuMenuView;

	private ViewStub multiChoicePopStub;

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void initAppPanel(List<ConversationMenuInfo> org_list) {

		facePanel = (FrameLayout) findViewById(R.id.message_bottom_panel);
		appPanel = (LinearLayout) findViewById(R.id.app_panel);
		appPanelFlipper = (WrapContentHeightViewPager) findViewById(R.id.app_panel_flipper);
		appPanelDots = (LinearLayout) findViewById(R.id.app_panel_dot);

		int i = 0;
		List<ConversationMenuInfo> subMenuInfoList = null;
		List<List<ConversationMenuInfo>> menuInfo_pages = new ArrayList<List<ConversationMenuInfo>>();

		for (int j = 0; j < org_list.size(); j++) {
			if (i == 0) {
				subMenuInfoList = new ArrayList<ConversationMenuInfo>();

			}
			if (i < 8 && subMenuInfoList != null) {
				subMenuInfoList.add(org_list.get(j));
				i++;
			}

			// A page is closed when it reaches 8 items or at the last item. For example, 19 items
			// give pages of 8, 8 and 3. An empty list gives no pages, so only the two filler pages
			// below exist.
			if (i == 8
					|| (j == (org_list.size() - 1) && !subMenuInfoList
							.isEmpty())) {
				// n 分页
				menuInfo_pages.add(subMenuInfoList);
				i = 0;
			}
		}

		// A transparent filler page sits at pager index 0 and another at the last index. Selecting
		// either one bounces back to the neighbouring real page, so the first real page is index
		// 1.
		View emptyFillPage = new View(this);
		emptyFillPage.setBackgroundColor(Color.TRANSPARENT);
		appPanelViews.add(emptyFillPage);

		for (int m = 0; m < menuInfo_pages.size(); m++) {
			NoScrollGridView smileyGridView = new NoScrollGridView(this);
			final List<ConversationMenuInfo> data = menuInfo_pages.get(m);
			MenuGridAdapter adapter = new MenuGridAdapter(this, data);
			adapter.setHandler(messageHandler);
			smileyGridView.setAdapter(adapter);
			smileyGridView.setNumColumns(4);
			smileyGridView.setBackgroundColor(Color.TRANSPARENT);
			smileyGridView.setHorizontalSpacing(1);
			smileyGridView.setVerticalSpacing(1);
			smileyGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			smileyGridView.setCacheColorHint(0);
			smileyGridView.setPadding(0, 20, 0, 20);
			smileyGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			smileyGridView.setLayoutParams(new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
			smileyGridView.setGravity(Gravity.CENTER);
			appPanelViews.add(smileyGridView);
		}

		View emptyFillPage2 = new View(this);
		emptyFillPage2.setBackgroundColor(Color.TRANSPARENT);
		appPanelViews.add(emptyFillPage2);

		appPanelDotViews = new ArrayList<ImageView>();
		ImageView mImageView = null;
		for (int n = 0; n < appPanelViews.size(); n++) {
			mImageView = new ImageView(this);
			mImageView.setBackgroundResource(R.drawable.mx_d1);
			LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			mLayoutParams.leftMargin = 10;
			mLayoutParams.rightMargin = 10;
			mLayoutParams.width = 8;
			mLayoutParams.height = 8;
			appPanelDots.addView(mImageView, mLayoutParams);
			// The dots for the two filler pages are hidden. Dot index n always matches pager index
			// n.
			if (n == 0 || n == appPanelViews.size() - 1) {
				mImageView.setVisibility(View.GONE);
			}
			if (n == 1) {
				mImageView.setBackgroundResource(R.drawable.mx_d2);
			}
			appPanelDotViews.add(mImageView);
		}

		ViewListPagerAdapter adapter = new ViewListPagerAdapter(appPanelViews);
		appPanelFlipper.setAdapter(adapter);
		// Index 1 is the first real page. The listener is attached afterwards, so this initial
		// selection does not trigger onPageSelected.
		appPanelFlipper.setCurrentItem(1);
		appPanelFlipper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				updateAppDots(arg0);
				if (appPanelViews == null || appPanelViews.size() == 0) {
					return;
				}
				// Landing on a filler jumps back one page inward. That jump fires onPageSelected
				// again, which resets the dots for the real page.
				if (arg0 == appPanelDotViews.size() - 1 || arg0 == 0) {
					if (arg0 == 0) {
						appPanelFlipper.setCurrentItem(arg0 + 1);
						ImageView imageView = appPanelDotViews.get(1);
						imageView.setBackgroundResource(R.drawable.mx_d2);
					} else {
						appPanelFlipper.setCurrentItem(arg0 - 1);
						ImageView imageView = appPanelDotViews.get(arg0 - 1);
						imageView.setBackgroundResource(R.drawable.mx_d2);
					}
				}
			}
		});

	}

	private List<ImageView> pageIndicators = null;

	@TargetApi(9)
	private void initSmileyPanel() {

		bottomPanel = (LinearLayout) findViewById(R.id.message_smiley_panel);
		mainPager = (ViewPager) findViewById(R.id.smiley_panel_flipper);
		pagerContainer = (LinearLayout) findViewById(R.id.smiley_panel_dot);

		View emptyFillPage = new View(this);
		emptyFillPage.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(emptyFillPage);

		List<List<ConversationSmiley>> smileyDataList = EmojiFormatter
				.getInstance(this).smileyPages;

		ocuMenuItems = new ArrayList<SmileyGridAdapter>();

		for (int m = 0; m < smileyDataList.size(); m++) {
			GridView smileyGridView = new GridView(this);
			final List<ConversationSmiley> data = smileyDataList.get(m);
			SmileyGridAdapter adapter = new SmileyGridAdapter(this, data);
			smileyGridView.setAdapter(adapter);

			ocuMenuItems.add(adapter);

			smileyGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Uses currentPageIndex rather than the grid that was clicked, so it relies on
					// onPageSelected having kept that index in step with the visible page.
					ConversationSmiley smiley = (ConversationSmiley) ocuMenuItems
							.get(currentPageIndex).getItem(position);
					int cursorIndex = inputEditText.getSelectionStart();
					if (smiley.getImageID() == R.drawable.mx_del_btn) {
						String content = inputEditText.getText().toString();
						// With the cursor at the start there is nothing to delete. If no smiley
						// start is found, only the single character before the cursor is removed.
						// Otherwise the range from the smiley start up to the cursor is removed.
						if (cursorIndex > 0) {
							int startIndex = EmojiFormatter.getInstance(
									ConversationActivity.this)
									.findSmileyStart(content);

							if (startIndex == -1) {
								inputEditText.getText().delete(cursorIndex - 1,
										cursorIndex);
							} else {
								inputEditText.getText().delete(startIndex,
										cursorIndex);

								inputChanged = true;
								smileButton
										.setBackgroundResource(R.drawable.mx_input_smile_blue);
								inputMode = 0;

								return;
							}

						}
					} else {
						// Cells with an empty key insert nothing and leave the input state
						// unchanged.
						if (!TextUtils.isEmpty(smiley.getKey())) {
							SpannableString spannableString = EmojiFormatter
									.getInstance(ConversationActivity.this)
									.buildSmileySpan(ConversationActivity.this,
											smiley.getImageID(),
											smiley.getKey());

							// 将选择的表情，插入到编辑框中
							inputEditText.getText().insert(cursorIndex,
									spannableString);
							inputChanged = true;
							smileButton
									.setBackgroundResource(R.drawable.mx_input_smile_blue);
							inputMode = 0;
						}
					}
				}
			});
			smileyGridView.setNumColumns(7);
			smileyGridView.setBackgroundColor(Color.TRANSPARENT);
			smileyGridView.setHorizontalSpacing(1);
			smileyGridView.setVerticalSpacing(1);
			smileyGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			smileyGridView.setCacheColorHint(0);
			smileyGridView.setPadding(5, 0, 5, 0);
			smileyGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			smileyGridView.setLayoutParams(new WindowManager.LayoutParams(
					WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
			smileyGridView.setGravity(Gravity.CENTER);
			pageViews.add(smileyGridView);
		}

		View emptyFillPage2 = new View(this);
		emptyFillPage2.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(emptyFillPage2);

		pageIndicators = new ArrayList<ImageView>();
		ImageView mImageView = null;
		for (int n = 0; n < pageViews.size(); n++) {
			mImageView = new ImageView(this);
			mImageView.setBackgroundResource(R.drawable.mx_d1);
			LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			mLayoutParams.leftMargin = 10;
			mLayoutParams.rightMargin = 10;
			mLayoutParams.width = 8;
			mLayoutParams.height = 8;
			pagerContainer.addView(mImageView, mLayoutParams);
			if (n == 0 || n == pageViews.size() - 1) {
				mImageView.setVisibility(View.GONE);
			}
			if (n == 1) {
				mImageView.setBackgroundResource(R.drawable.mx_d2);
			}
			pageIndicators.add(mImageView);
		}

		ViewListPagerAdapter adapter = new ViewListPagerAdapter(pageViews);
		mainPager.setAdapter(adapter);
		mainPager.setCurrentItem(1);
		// Pager item 1 is smiley adapter 0. This is set by hand because setCurrentItem ran before
		// the listener existed.
		this.currentPageIndex = 0;
		mainPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				// Pager index minus one gives the adapter index in ocuMenuItems, because of the
				// leading filler. While a filler is briefly selected this can be -1 or out of
				// range, until the bounce below corrects it.
				ConversationActivity.this.currentPageIndex = arg0 - 1;
				updateSmileyDots(arg0);
				if (arg0 == pageIndicators.size() - 1 || arg0 == 0) {
					if (arg0 == 0) {
						mainPager.setCurrentItem(arg0 + 1);
						ImageView imageView = pageIndicators.get(1);
						imageView.setBackgroundResource(R.drawable.mx_d2);
					} else {
						mainPager.setCurrentItem(arg0 - 1);
						ImageView imageView = pageIndicators.get(arg0 - 1);
						imageView.setBackgroundResource(R.drawable.mx_d2);
					}
				}
			}
		});

	}

	private void updateSmileyDots(int selectItems) {
		ImageView imageView;
		// Starts at 1 because dot 0 belongs to the hidden leading filler.
		for (int i = 1; i < pageIndicators.size(); i++) {
			if (selectItems == i) {
				imageView = pageIndicators.get(i);
				imageView.setBackgroundResource(R.drawable.mx_d2);
			} else {
				imageView = pageIndicators.get(i);
				imageView.setBackgroundResource(R.drawable.mx_d1);
			}
		}
	}

	private void updateAppDots(int selectItems) {
		ImageView imageView;
		// Starts at 1 because dot 0 belongs to the hidden leading filler.
		for (int i = 1; i < appPanelDotViews.size(); i++) {
			if (selectItems == i) {
				imageView = appPanelDotViews.get(i);
				imageView.setBackgroundResource(R.drawable.mx_d2);
			} else {
				imageView = appPanelDotViews.get(i);
				imageView.setBackgroundResource(R.drawable.mx_d1);
			}
		}
	}

	private void initFooter() {

		// basic ocu conversations have no input footer
		if (ocuInfo == null
				|| ocuInfo.getOcuType() != ConversationOcuInfo.OCU_TYPE.BASIC) {
			// first show normal footer
			bottomBarStub = (ViewStub) findViewById(R.id.conversation_footer_normal);
			// This must be inflated before initOcuFooter, which changes bottomBarStub's
			// visibility.
			bottomBarStub.inflate();
			initInputViews();
			if (ocuInfo != null
					&& ocuInfo.getOcuType() == ConversationOcuInfo.OCU_TYPE.ADVANCED) {
				if (ocuInfo.getOcuMenus() != null
						&& ocuInfo.getOcuMenus().size() > 0) {
					bottomBarAltStub = (ViewStub) findViewById(R.id.conversation_footer_ocu);
					initOcuFooter();
				}
			}
		}
		// pop muti-choice
		multiChoicePopStub = (ViewStub) findViewById(R.id.conversation_pop_multichoice);
	}

	/**
	 * 初始化 OCU 的 footer
	 */
	private void initOcuFooter() {

		inputContainer = (LinearLayout) findViewById(R.id.footer_texttolist_container);
		inputContainer.setVisibility(View.VISIBLE);
		emojiIcon = (ImageView) findViewById(R.id.footer_texttolist_switcher);

		bottomBarAltStub = (ViewStub) findViewById(R.id.conversation_footer_ocu);
		// After inflation, setVisibility on a ViewStub is applied to the inflated layout. Which
		// footer shows depends on autoScrollFlag.
		bottomBarAltStub.inflate();
		if (autoScrollFlag) {
			bottomBarAltStub.setVisibility(View.VISIBLE);
			bottomBarStub.setVisibility(View.GONE);
		} else {
			bottomBarAltStub.setVisibility(View.GONE);
			bottomBarStub.setVisibility(View.VISIBLE);
		}

		emojiIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching to the menu footer also hides the soft keyboard. The addIcon toggle
				// below does not.
				autoScrollFlag = !autoScrollFlag;
				if (autoScrollFlag) {
					bottomBarAltStub.setVisibility(View.VISIBLE);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							inputEditText.getWindowToken(), 0);
					bottomBarStub.setVisibility(View.GONE);
				} else {
					bottomBarAltStub.setVisibility(View.GONE);
					bottomBarStub.setVisibility(View.VISIBLE);
				}
			}
		});

		// 切换到普通输入模式的按钮
		addIcon = (ImageView) findViewById(R.id.conversation_footer_switch2input);
		addIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				autoScrollFlag = !autoScrollFlag;
				if (autoScrollFlag) {
					bottomBarAltStub.setVisibility(View.VISIBLE);
					bottomBarStub.setVisibility(View.GONE);
				} else {
					bottomBarAltStub.setVisibility(View.GONE);
					bottomBarStub.setVisibility(View.VISIBLE);
				}
			}
		});

		extraContainer = (LinearLayout) findViewById(R.id.conversation_footer_menu_container);
		bottomBar = (LinearLayout) findViewById(R.id.request_loading);

		int count = 0;
		// Without an owner, the switch buttons are wired but no menu buttons are built.
		if (ocuOwner == null)
			return;

		// at most three top-level menus are shown
		count = ocuInfo.getOcuMenus().size();
		// At most three menus are shown, and the weight sum equals the count so each weight-1
		// button gets an equal share. For example, 5 menus show only the first 3, each taking a
		// third of the width.
		if (ocuInfo.getOcuMenus().size() <= 2) {
			extraContainer.setWeightSum(ocuInfo.getOcuMenus().size());
		} else {
			count = 3;
			extraContainer.setWeightSum(3.0f);
		}

		// Clears earlier buttons and submenus so that calling this again does not add duplicates.
		extraContainer.removeAllViews();

		subMenuContainer = (LinearLayout) findViewById(R.id.ocu_submenu_container);
		subMenuContainer.removeAllViews();

		View.OnClickListener menuBtnClickListener = null;
		for (int i = 0; i < count; i++) {
			final ConversationOcuMenu menu = ocuInfo.getOcuMenus().get(i);

			ocuMenuView = new OcuMenuView(this, menu, i);
			menuBtnClickListener = new OcuMenuClickListener(menu);
			ocuMenuView.setOnClickListener(menuBtnClickListener);
			ocuMenuView
					.setOnSubMenuClickListener(new SubMenuItemClickListener(menu,
							ocuMenuView));
			extraContainer.addView(ocuMenuView, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

		}

	}

	private void openMenuUrl(ConversationOcuMenu menu) {
		String content = menu.getContent();

		openUrl(content);
	}

	/**
	 * mCount must be positive, because the width is divided by it. The popup is centred over cell
	 * index, and its left edge is clamped so the popup stays on screen. For example, width 1080,
	 * left 120, mCount 3 and w 200 give cellWidth 320, and index 1 gives 120+320+160-100 = 500.
	 * With w 400 and index 2 the raw value of 720 would overflow, so it becomes 1080-400-2 = 678.
	 */
	public int computePopupOffset(int mCount, int index) {
		int left = getResources().getDimensionPixelSize(
				R.dimen.mx_footer_texttolist_switcher_width);
		int w = getResources().getDimensionPixelSize(
				R.dimen.mx_footer_tab_pop_width);
		int screenWidth = DisplayUtils.getScreenWidth(this);
		int cellWidth = (screenWidth - left) / mCount;
		int anchorWidth = left + index * cellWidth + cellWidth / 2 - w / 2;
		if (anchorWidth + w > screenWidth) {
			anchorWidth = screenWidth - w - 2;
		}
		return anchorWidth;
	}

	private void requestOcuMenu(final ConversationOcuMenu menu) {

		// The loading bar is hidden again on both success and failure, before the base callback
		// runs.
		bottomBar.setVisibility(View.VISIBLE);

		service.getConversationApiEvent(mConversation.getConversation_id(),
				menu.getId(), new ToastCallBack(this){


					@Override
					public void success(Object result) {
						bottomBar.setVisibility(View.GONE);
						super.success(result);
					}

					@Override
					public void failure(MXError error) {
						bottomBar.setVisibility(View.GONE);
						super.failure(error);
					}

				});

	}

	private void handleArticleClick(ConversationMessageArticle data) {
		ChatManager.OnArticleMessageClickLstener onlistener = MXUIEngine.getInstance()
				.getChatManager().getOnArticleMessageClickLstener();

		boolean ret = false;
		if (onlistener != null) {
			ret = onlistener.onClick(data.getUrl(), data.getApp_url(),
					String.valueOf(mConversation.getConversation_id()));
		}

		// callback return true break
		if (ret) {
			return;
		}

		// A null or empty app URL falls back to the plain URL.
		if (data.getApp_url() == null || "".equals(data.getApp_url())) {
			openUrl(data.getUrl());
		} else {
			NativeOperation op = new NativeOperation();
			// Draft conversations send no conversation_id parameter.
			if (!mConversation.isDraft())
				op.getExtParamMap().put("conversation_id",
						String.valueOf(mConversation.getConversation_id()));
			op.construct(data.getApp_url());
			// A false result from launch takes the article-operation path. Otherwise the download
			// handling runs.
			if (!UrlAppLaunchHelper.getInstance().launch(this, op, null)) {
				invokeArticleOperation(data);
			} else {
				handleFileDownloadUrl(data);
			}
		}

	}

	private boolean openUrl(String url) {

		// A null or empty URL opens nothing and returns false. Otherwise this returns true once
		// the launch has been dispatched.
		if (url != null && !"".equals(url)) {

			if (url.startsWith("launchApp://")) {
				com.welbefen.kit.ui.chat.internal.ChatController.getInstance()
						.launchPluginByUrl(this, url);

			} else {
				Intent intent = new Intent(this, MXWebActivity.class);
				intent.putExtra("MXKIT_WEB_LAUNCH_URL", url);
				// The OCU owner's name and the owner object are passed only when an owner is
				// known.
				if (ocuOwner != null) {
					intent.putExtra("conversation_webview_title",
							ocuOwner.getPerson_name());
					intent.putExtra("conversation_ocu", ocuOwner);
				}
				this.startActivity(intent);
			}

			return true;
		}
		return false;

	}

}
