/*
 * Screen that searches circle messages by keyword, pages the results into an XListView and opens a
 * tapped message's thread. An IME search action posts the query to searchHandler with a 500 ms
 * delay. The handler stores the query in condition, clears the adapter and starts
 * loadMessage(true), while onLoadMore from the list asks for further pages with
 * loadMessage(false). page, searchGeneration and the adapter are shared between these paths and
 * the service callbacks, and a callback drops its result when searchGeneration has moved on since
 * its request. onLoad keeps the load-more footer and the no-data view in step with how many
 * results the adapter holds.
 */
package com.welbefen.kit.ui.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.welbefen.kit.CircleMessageService;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.DateUtils;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.circle.CircleSearchResult;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.internal.im.ConversationActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class CircleSearchActivity extends BaseActivity implements XListView.XListViewListener {
    private ImageButton leftBtn = null;
    private TextView title = null;
    private TextView cancel_btn = null;
    private EditText search_input = null;
    private ImageView remove_icon = null;
    private LinearLayout nodata;
    private Handler searchHandler = null;

    private CircleMessageService messageService;

    private XListView search_result_list;
    private CircleSearchResultAdapter circleSearchResultAdapter;

    /**
     * Next page to request. Each new search sets it to 1, and it only goes up after a page comes
     * back non-empty.
     */
    private int page = 1;
    /**
     * Raised by each new search. A request keeps the value it started with, so responses that
     * belong to an older query are ignored.
     */
    private int searchGeneration = 0;
    /**
     * Page size sent to the service. It is also the threshold that onLoad and loadMessage use to
     * decide whether more pages may exist.
     */
    private static int pageSize = 10;

    private ProgressBar firstloading = null;

    /**
     * Query from the last handled search message; load-more requests reuse it.
     */
    private String condition;
    private LinearLayout default_tips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_activity_circle_search);
        // The keyboard is kept hidden when the window opens; the delayed task further down forces
        // it open on the search field 200 ms later.
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_NOTHING | LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        messageService = new CircleMessageService();
        title = (TextView) findViewById(R.id.title_name);
        title.setText(R.string.mx_common_search);
        leftBtn = (ImageButton) findViewById(R.id.title_left_button);
        leftBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }

        });

        cancel_btn = (TextView) findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }

        });

        nodata = (LinearLayout) findViewById(R.id.nodata);

        firstloading = (ProgressBar) findViewById(R.id.firstloading);

        search_input = (EditText) findViewById(R.id.search_input);
        default_tips = (LinearLayout) findViewById(R.id.default_tips);

        search_input.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView arg0, int arg1, KeyEvent event) {
                // Only the IME search action starts a query. Other actions return false, so the
                // default handling still applies.
                if (arg1 == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(CircleSearchActivity.this.getCurrentFocus().getWindowToken(), 0);

                    // The query text travels as the message object with what 0; searchHandler
                    // ignores it if it is blank.
                    Message msg = searchHandler.obtainMessage(0, arg0.getText().toString());
                    searchHandler.sendMessageDelayed(msg, 500);
                    return true;
                }
                return false;
            }
        });

        search_input.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // Whitespace-only text counts as empty. The results are cleared, paging is turned
                // off and the default tips replace the no-data view.
                if (arg0.toString().trim().length() == 0) {
                    circleSearchResultAdapter.clear();
                    search_result_list.setPullLoadEnable(false);
                    remove_icon.setVisibility(View.GONE);
                    nodata.setVisibility(View.GONE);
                    default_tips.setVisibility(View.VISIBLE);
                } else {
                    remove_icon.setVisibility(View.VISIBLE);
                    default_tips.setVisibility(View.GONE);
                }
            }
        });

        remove_icon = (ImageView) findViewById(R.id.remove_icon);
        remove_icon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Setting empty text fires onTextChanged above, which resets the result list and
                // its views.
                search_input.setText("");
            }

        });

        searchHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                condition = (String) msg.obj;
                // A null or blank query does nothing, so the current results stay on screen.
                if (condition != null && condition.trim().length() > 0) {
                    circleSearchResultAdapter.clear();
                    firstloading.setVisibility(View.VISIBLE);
                    loadMessage(true);
                }
            }
        };

        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.showSoftInput(search_input, InputMethodManager.SHOW_FORCED);
            }

        }, 200);

        search_result_list = (XListView) findViewById(R.id.search_result_list);
        circleSearchResultAdapter = new CircleSearchResultAdapter(CircleSearchActivity.this);
        search_result_list.setAdapter(circleSearchResultAdapter);
        // Pull-to-refresh is off, which is why onRefresh is empty; only load-more at the bottom is
        // used.
        search_result_list.setPullRefreshEnable(false);
        search_result_list.setXListViewListener(this);
        search_result_list.stopRefresh();
        search_result_list.stopLoadMore();
        search_result_list.setPullLoadEnable(false);
        // With an empty adapter, onLoad(false) disables load-more and shows the no-data view. The
        // next statement hides that view again, so the screen starts with only the default tips.
        onLoad(false);

        nodata.setVisibility(View.GONE);

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CircleSearchResult threadMessage = (CircleSearchResult) circleSearchResultAdapter.getItem(position);
                NativeOperation operation = new NativeOperation();
                operation.construct("native://showThread?" + threadMessage.getMessage_thread_id());
                NativeOperationInvoker.getInstance().handleNativeInvoke(CircleSearchActivity.this, operation, null);
            }
        };
        circleSearchResultAdapter.setContentClicklListener(listener);
        search_result_list.setOnItemClickListener(listener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity; false is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        loadMessage(false);
    }

    /**
     * Starts one service request for the current condition and page. isSearchAgain true means a
     * new query, and false means the next page of the current one.
     */
    private void loadMessage(boolean isSearchAgain) {
        final long startTime = System.currentTimeMillis();
        // Called before the request so the footer indicators stop. For a new search the adapter
        // was just cleared, and passing true keeps the no-data view hidden while firstloading
        // shows.
        onLoad(isSearchAgain);

        // Load-more stops when the list holds fewer than pageSize items. For example, a first page
        // of 7 results with pageSize 10 means no further page is requested.
        if (!isSearchAgain && circleSearchResultAdapter.getCount() < pageSize) {
            return;
        }

        if (isSearchAgain) {
            page = 1;
            searchGeneration++;
        }
        // Captured for the callbacks: if another search starts before this response arrives,
        // searchGeneration will differ and the response is discarded.
        final int generation = searchGeneration;

        messageService.searchMessages(condition, page, pageSize, new ToastCallBack(this) {

            @Override
            public void success(Object responseData) {
                if (generation != searchGeneration) {
                    return;
                }
                // Reports the request's round-trip time, from startTime to now, as a duration
                // event.
                long end = System.currentTimeMillis();
                HashMap<String, String> hashMap = new HashMap<String, String>();
                MXKit.getInstance().callBackCountDurationEvent(context, "mx_circles_search", hashMap,
                        DateUtils.differenceMillis(end, startTime));

                default_tips.setVisibility(View.GONE);
                firstloading.setVisibility(View.GONE);
                ArrayList<CircleSearchResult> circels = (ArrayList<CircleSearchResult>) responseData;
                if (page > 0) {
                    circleSearchResultAdapter.append(circels);
                } else {
                    circleSearchResultAdapter.update(circels);
                }

                // A non-empty page moves page forward and reruns onLoad on the UI thread to update
                // the footer. An empty page ends paging for this query.
                if (circels != null && !circels.isEmpty()) {
                    page++;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CircleSearchActivity.this.onLoad(false);
                        }
                    });
                } else {
                    search_result_list.stopRefresh();
                    search_result_list.stopLoadMore();
                    search_result_list.setPullLoadEnable(false);
                }
                // The no-data view follows the total held by the adapter, not just this page.
                if (circleSearchResultAdapter.getCount() <= 0) {
                    nodata.setVisibility(View.VISIBLE);
                } else {
                    nodata.setVisibility(View.GONE);
                }
            }

            @Override
            public void failure(MXError error) {
                // A failure from an outdated search is ignored. Otherwise the loading views are
                // hidden, paging is turned off and the no-data view is shown.
                if (generation != searchGeneration) {
                    return;
                }
                default_tips.setVisibility(View.GONE);
                firstloading.setVisibility(View.GONE);
                search_result_list.stopLoadMore();
                search_result_list.stopRefresh();
                search_result_list.stopLoadMore();
                search_result_list.setPullLoadEnable(false);
                nodata.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Stops both list indicators and sets load-more from the adapter's size. With 14 items hasMore
     * is true because 14 is at least pageSize, with 7 it is false, and with none load-more is
     * disabled.
     */
    private void onLoad(boolean is_serach_again) {
        search_result_list.stopRefresh();
        search_result_list.stopLoadMore();
        if (circleSearchResultAdapter.getCount() > 0) {
            if (circleSearchResultAdapter.getCount() < pageSize) {
                search_result_list.setHasMore(false);
            } else {
                search_result_list.setHasMore(true);
            }
            search_result_list.setPullLoadEnable(true);
            nodata.setVisibility(View.GONE);
        } else {
            search_result_list.setPullLoadEnable(false);
            // The no-data view is left alone during a new search, so it does not flash while the
            // first page is loading.
            if (!is_serach_again) {
                nodata.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens ConversationActivity for the Conversation carried in msg.obj.
     * UiHelper.onConversationOpened is given the intent first, and a message whose what is 1 marks
     * the conversation as a search result before it is put in the extras.
     */
    class SearchResultHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            int type = msg.what;
            Conversation conversation = (Conversation) msg.obj;
            Intent intent = new Intent(CircleSearchActivity.this, ConversationActivity.class);

            UiHelper.onConversationOpened(CircleSearchActivity.this, conversation, intent);

            if (type == 1) {
                conversation.setSearchResult(true);
            }
            intent.putExtra("conversation_object", conversation);
            startActivity(intent);
        }
    }
}
