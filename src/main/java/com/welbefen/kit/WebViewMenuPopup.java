/*
 * A dropdown menu popup for a web view with share, collect, copy-link, open-in-browser and
 * font-size entries. The one-argument constructor wires fixed buttons in the layout to Handler
 * messages. The two-argument constructor builds an item list, either defaults or parsed from JSON,
 * inflates one row per item into the container, and routes each click by item key. The Handler
 * receives what codes 0 (share to conversation), 1 (share to circle), 6 (collect), 2 (copy link),
 * 3 (open browser) and 4 (font size). JSON-built menus instead pass the key to WebManager's popup
 * listener. applyTheme recolors the rows that populateMenu created.
 */
package com.welbefen.kit;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.webview.WebViewPopItemPO;
import com.welbefen.kit.ui.web.WebManager;
import com.welbefen.kit.ui.web.WebManager.WebViewPopuListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class WebViewMenuPopup extends PopupWindow {

	private Context mContext;
	private View popupView = null;
	private LinearLayout buttonContainer;
	private LinearLayout shareConversationButton;
	private LinearLayout shareCircleButton;
	private LinearLayout collectionButton;
	private LinearLayout copyLinkButton;
	private LinearLayout openBrowserButton;
	private LinearLayout fontSizeButton;
	/**
	 * Kept in the same order as the rows in buttonContainer, because click handling maps a row's
	 * child index to the item at that index.
	 */
	private List<WebViewPopItemPO> menuItems;
	/**
	 * Null or empty selects the Handler path on click, and any other value selects the WebManager
	 * listener path.
	 */
	private String itemsJson;
	private WebManager webManager;

	/**
	 * The default items use these keys, and bindItemClicks maps them to Handler what codes.
	 */
	public final static String KEY_SHARE_PEOPLE = "sharePeople";
	public final static String KEY_SHARE_WORK = "shareWork";
	public final static String KEY_FAV_LINK = "fav_link";
	public final static String KEY_COPY = "copy";
	public final static String KEY_ON_SAFARI = "onSafari";
	public final static String KEY_FONT_STYLE = "fontStyle";

	private Handler handler = null;

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	
	/**
	 * Each child of buttonContainer is cast to LinearLayout and must contain btn_popu_item_layout
	 * and mx_bg_menu_segment, as the rows inflated by populateMenu do.
	 */
	public void applyTheme(String hexColor) throws Exception{
		
		int argb = ColorUtils.parseArgb(hexColor);
		
		if (buttonContainer != null) {
			buttonContainer.setBackgroundColor(argb);
		}
		
		// The divider color is derived from the same hex color through ColorUtils.adjustArgb.
		int segmentBgArgb = ColorUtils.adjustArgb(hexColor, 0.4, true);
		
		int count = buttonContainer.getChildCount();
		
		int sdk = Build.VERSION.SDK_INT;
		
		for(int i=0;i<count;i++){
			LinearLayout layout = (LinearLayout)buttonContainer.getChildAt(i);
			LinearLayout btn_popu_item_layout = (LinearLayout)layout.findViewById(R.id.btn_popu_item_layout);
			ImageView segment = (ImageView)layout.findViewById(R.id.mx_bg_menu_segment);
			// View.setBackground exists only from API 16 (JELLY_BEAN), so older devices use
			// setBackgroundDrawable.
			if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN){
				btn_popu_item_layout.setBackgroundDrawable(ColorUtils.createPressedDrawable(hexColor));
				segment.setBackgroundDrawable(new ColorDrawable(segmentBgArgb));
			}else{
				btn_popu_item_layout.setBackground(ColorUtils.createPressedDrawable(hexColor));
				segment.setBackground(new ColorDrawable(segmentBgArgb));
			}
		}
	}
	
	public WebViewMenuPopup(final Context context) {
		super(context);
		this.mContext = context;
		popupView = LayoutInflater.from(mContext).inflate(
				R.layout.mx_webview_top_right_menu, null);

		webManager = MXUIEngine.getInstance().getWebManager();

		this.setContentView(popupView);
		/* 设置弹出窗口特征 */
		this.setWidth(LayoutParams.WRAP_CONTENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		/* 设置弹出窗口的可聚焦 */
		this.setFocusable(true);
		/* 设置弹出窗口可以外部点击 */
		this.setOutsideTouchable(true);
		/* 设置弹出窗口可触摸 */
		this.setTouchable(true);

		// 设置弹出窗体的背景
		this.setBackgroundDrawable(new BitmapDrawable());

		buttonContainer = (LinearLayout) popupView
				.findViewById(R.id.btn_container);

		shareConversationButton = (LinearLayout) popupView
				.findViewById(R.id.btn_shareto_conversation);
		shareConversationButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (handler != null) {
					handler.sendEmptyMessage(0);
				}
				dismiss();
			}

		});
		
		shareCircleButton = (LinearLayout) popupView
				.findViewById(R.id.btn_shareto_circle);
		
		shareCircleButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (handler != null) {
							handler.sendEmptyMessage(1);
						}
						dismiss();
					}

				});
		
		
		collectionButton = (LinearLayout) popupView
				.findViewById(R.id.btn_collection);
		collectionButton
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (handler != null) {
							handler.sendEmptyMessage(6);
						}
						dismiss();
					}

				});
		
		copyLinkButton = (LinearLayout) popupView
				.findViewById(R.id.btn_copy_link);

		copyLinkButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (handler != null) {
					handler.sendEmptyMessage(2);
				}
				dismiss();
			}

		});

		openBrowserButton = (LinearLayout) popupView
				.findViewById(R.id.btn_open_browser);

		openBrowserButton
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (handler != null) {
							handler.sendEmptyMessage(3);
						}
						dismiss();
					}

				});

		fontSizeButton = (LinearLayout) popupView
				.findViewById(R.id.btn_browser_font_size);

		fontSizeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (handler != null) {
					handler.sendEmptyMessage(4);
				}
				dismiss();
			}

		});
	}

	/**
	 * This constructor has no explicit super call, so PopupWindow's no-argument constructor runs.
	 */
	public WebViewMenuPopup(final Context context,
			String optionCode) {
		
		this.mContext = context;
		this.itemsJson = optionCode;
		
		popupView = LayoutInflater.from(mContext).inflate(
				R.layout.mx_webview_top_right_menu, null);

		webManager = MXUIEngine.getInstance().getWebManager();

		this.setContentView(popupView);
		/* 设置弹出窗口特征 */
		this.setWidth(LayoutParams.WRAP_CONTENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		/* 设置弹出窗口的可聚焦 */
		this.setFocusable(true);
		/* 设置弹出窗口可以外部点击 */
		this.setOutsideTouchable(true);
		/* 设置弹出窗口可触摸 */
		this.setTouchable(true);

		// 设置弹出窗体的背景
		this.setBackgroundDrawable(new BitmapDrawable());

		buttonContainer = (LinearLayout) popupView
				.findViewById(R.id.btn_container);
		// An empty string takes the JSON branch, fails to parse, and leaves the menu with no rows.
		if (optionCode == null) {
			buildDefaultItems();
		} else {
			loadItemsFromJson();
		}
		// Must run after the item list is built, because it creates one row per entry.
		populateMenu(); 

	}

	private void loadItemsFromJson() {
		if (menuItems == null) {
			menuItems = new ArrayList<WebViewPopItemPO>();
		}
		menuItems.clear();
		try {
			// On a parse error, entries before the failing one stay in the list. For example, if
			// the third object lacks "title", two items remain.
			JSONArray items = new JSONArray(itemsJson);

			for (int i = 0; i < items.length(); i++) {
				WebViewPopItemPO menuItem = new WebViewPopItemPO();
				menuItem.key = items.getJSONObject(i).getString("key");
				menuItem.icon = items.getJSONObject(i).getString("icon");
				menuItem.title = items.getJSONObject(i).getString("title");
				menuItems.add(menuItem);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void buildDefaultItems() {

		menuItems = new ArrayList<WebViewPopItemPO>();

		WebViewPopItemPO sharePerson = new WebViewPopItemPO();
		sharePerson.key = WebViewMenuPopup.KEY_SHARE_PEOPLE;
		sharePerson.icon = "mx_icon_share_to_chat";
		sharePerson.title = mContext.getResources().getString(
				R.string.mx_readerapp_alert_share_to_conversation);

		WebViewPopItemPO shareWork= new WebViewPopItemPO();
		shareWork.key = WebViewMenuPopup.KEY_SHARE_WORK;
		shareWork.icon = "mx_icon_share_to_sns";
		shareWork.title = mContext.getResources().getString(
				R.string.mx_readerapp_alert_share_to_timeline);
		
		WebViewPopItemPO addToFav = new WebViewPopItemPO();
		addToFav.key = WebViewMenuPopup.KEY_FAV_LINK;
		addToFav.icon = "mx_icon_collection";
		addToFav.title = mContext.getResources().getString(
				R.string.mx_readerapp_alert_collection);

		WebViewPopItemPO copy = new WebViewPopItemPO();
		copy.key = WebViewMenuPopup.KEY_COPY;
		copy.icon = "mx_icon_copy_link";
		copy.title = mContext.getResources().getString(
				R.string.mx_readerapp_alert_copy_link);

		WebViewPopItemPO openSafari = new WebViewPopItemPO();
		openSafari.key = WebViewMenuPopup.KEY_ON_SAFARI;
		openSafari.icon = "mx_icon_open_browser";
		openSafari.title = mContext.getResources().getString(
				R.string.mx_readerapp_alert_open_browser);

		WebViewPopItemPO fontSetting = new WebViewPopItemPO();
		fontSetting.key = WebViewMenuPopup.KEY_FONT_STYLE;
		fontSetting.icon = "mx_icon_font_style";
		fontSetting.title = mContext.getResources().getString(
				R.string.mx_readerapp_alert_browser_font_size);

		menuItems.add(sharePerson);
		// The circle-share entry is added only when that module is licensed, so the default menu
		// has five or six items.
		boolean isLicensed=ModuleLicenseChecker.getInstance(mContext).isWorkCircleLicensed();
		if(isLicensed){
			menuItems.add(shareWork);
		}
		menuItems.add(addToFav);
		menuItems.add(copy);
		menuItems.add(openSafari);
		menuItems.add(fontSetting);

	}

	private void populateMenu() {

		// Clears earlier rows so that calling this again does not duplicate them.
		buttonContainer.removeAllViews();

		for (int i = 0; i < menuItems.size(); i++) {

			LinearLayout btn = (LinearLayout) View.inflate(mContext,
					R.layout.mx_webview_top_right_menu_item, null);

			ImageView icon = (ImageView) btn
					.findViewById(R.id.mx_web_right_popu_item_icon);
			TextView text = (TextView) btn
					.findViewById(R.id.mx_web_right_popu_item_text);
			ImageView segment = (ImageView) btn
					.findViewById(R.id.mx_bg_menu_segment);

			// Only the last row hides its divider, for example index 5 of six items.
			if (i == menuItems.size() - 1) {
				segment.setVisibility(View.GONE);
			} else {
				segment.setVisibility(View.VISIBLE);
			}

			text.setText(menuItems.get(i).title);

			icon.setImageResource(resolveIconResId(menuItems.get(i).icon));

			buttonContainer.addView(btn);

		}
		// Listeners can be attached only once all rows have been added to the container.
		bindItemClicks();
	}

	private void bindItemClicks() {

		int count = buttonContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			View btn_item = buttonContainer
					.getChildAt(i);
			btn_item.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The child index at click time equals the item index, because rows were added
					// in list order.
					int currentIndex = buttonContainer.indexOfChild(v);

					final String itemKey = menuItems.get(currentIndex).key;

					if (TextUtils.isEmpty(itemsJson)) {
						if (handler != null) {

							// Keys that match none of these constants send no message, though the
							// popup still dismisses.
							if (TextUtils.equals(itemKey, KEY_SHARE_PEOPLE)) {
								handler.sendEmptyMessage(0);
							} else if (TextUtils.equals(itemKey, KEY_SHARE_WORK)) {
								handler.sendEmptyMessage(1);
							} else if (TextUtils.equals(itemKey, KEY_FAV_LINK)) {
								handler.sendEmptyMessage(6);
							} else if (TextUtils.equals(itemKey, KEY_COPY)) {
								handler.sendEmptyMessage(2);
							} else if (TextUtils.equals(itemKey, KEY_ON_SAFARI)) {
								handler.sendEmptyMessage(3);
							} else if (TextUtils.equals(itemKey, KEY_FONT_STYLE)) {
								handler.sendEmptyMessage(4);
							}
						}
					} else {
						WebViewPopuListener listener = webManager
								.getPopuListener();
						if (listener != null) {
							
							// In JSON mode the item key is forwarded unchanged, and nothing
							// happens if no listener is registered.
							listener.onPoPuItemClickListener(itemKey);
						}
					}
					dismiss();
				}

			});
		}

	}

	private int resolveIconResId(String iconName) {
		// Looks up a drawable by name in this package's resources; getIdentifier returns 0 when no
		// drawable of that name exists.
		return mContext.getResources().getIdentifier(iconName, "drawable",
				mContext.getPackageName());
	}
	
	
}
