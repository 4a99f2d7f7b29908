/*
 * Lets the user pick topics for a circle message, or view a thread's topics read-only, depending
 * on the page type in the launching intent. In search mode, keystrokes are debounced through a
 * Handler and passed through a single-thread executor back to the UI thread. From there they go to
 * CircleMessageService.autocompleteTopics. An empty box instead reloads the full list through
 * loadTopics. Results land in topics, updateTopicList copies them into the adapter's attachments
 * list, and the checked topics are mirrored as removable tags in a list header. Saving either
 * posts the checked ids to the message's thread or returns them to the caller.
 */
package com.welbefen.kit.internal.circle;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.TopicAttachmentAdapter;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.CircleMessageService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO;
import com.welbefen.kit.internal.common.view.FlowLayout;
import com.welbefen.kit.ui.widget.MXButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Nearly all state here is read and written on the UI thread; the search executor only passes work
 * back through runOnUiThread, so these fields need no locking.
 */
public class MessageTopicChangeActivity extends BaseActivity {

    /**
     * Values for EXTRA_CURRENT_PAGE_TYPE; the same value is handed to TopicAttachmentAdapter, so
     * both sides must agree on them.
     */
    public static final int             PAGE_TYPE_TOPIC_SEARCH       = 0;
    public static final int             PAGE_TYPE_MESSAGE_TOPICS     = 1;

    /**
     * Intent extra keys read in onCreate; EXTRA_MESSAGE_KEY must hold a Serializable MessagePO or
     * be absent.
     */
    public static final String          EXTRA_CURRENT_PAGE_TYPE      = "current_page_type";
    public static final String          EXTRA_MESSAGE_KEY            = "message_key";

    private int                         currentPageType              = PAGE_TYPE_TOPIC_SEARCH;
    private ImageButton                 backButton;
    private TextView                    titleView;
    private ListView                    listView;
    private TopicAttachmentAdapter      topicAdapter;
    private ProgressBar                 firstloading;
    private ImageView                   nodata;
    private LinearLayout                searchContainer;
    private EditText                    searchEditText;
    private ImageView                   remove_icon;
    private TextView                    newTopicButton;
    private MXButton                    titleRightButton;

    private LinearLayout                newTopicLayout;
    private FlowLayout                  tagContainer;
    private LinearLayout                rootFlowLayout;

    /**
     * Backing list of the adapter; it is only cleared and refilled in updateTopicList, never
     * reassigned, so the adapter keeps seeing the same object.
     */
    private List<TopicAttachmentPO>     attachments                  = new ArrayList<TopicAttachmentPO>();
    /**
     * Latest result set from a search or a full load; updateTopicList copies it into attachments
     * for display.
     */
    private List<TopicAttachmentPO>     topics                       = new ArrayList<TopicAttachmentPO>();
    /**
     * When non-null, saving writes topics to this message's thread; when null, the checked topics
     * go back to the caller in the "topics" extra.
     */
    private MessagePO                   messagePO                    = null;
    private CircleMessageService                 presenter;
    private final int                   defaultPageType              = PAGE_TYPE_TOPIC_SEARCH;
    private TopicListHandler            listHandler                  = null;
    private Handler                     searchHandler                = null;
    /**
     * Time of the previous keystroke, used to decide whether a queued search message is still
     * pending and should be dropped.
     */
    private long                        lastSearchTime               = 0;

    private Intent                      resultIntent                 = new Intent();
    /**
     * Stays RESULT_CANCELED until a save succeeds, so back or the title back button finish without
     * calling setResult.
     */
    private int                         resultCode                   = Activity.RESULT_CANCELED;

    /**
     * Number of keyword requests sent but not yet answered in the current generation; the spinner
     * hides when it drops to zero.
     */
    private int                         pendingSearchCount           = 0;
    /**
     * Bumped whenever the search box becomes empty. Requests capture it when they start and ignore
     * their answers if it has changed, so results for old text cannot overwrite the full list.
     */
    private int                         searchGeneration             = 0;
    /**
     * Id of the newest request; an answer whose captured id differs is dropped. For example,
     * searches with ids 5 and 6 are both in flight, and 5's reply arrives last. It only decrements
     * the counter and is not shown.
     */
    private int                         latestSearchId               = 0;
    /**
     * Topics the user has checked, kept across searches and shown as tags; membership tests rely
     * on TopicAttachmentPO.equals.
     */
    private List<TopicAttachmentPO>     checkedTopics                = new ArrayList<TopicAttachmentPO>();

    /**
     * Static, so every instance of this screen shares one worker thread; each task only posts back
     * to the UI thread, so requests start in submission order.
     */
    private static ExecutorService      searchExecutor               = Executors.newSingleThreadExecutor();

    /**
     * Wires the views, reads the page type and message from the intent, then sets up either the
     * searchable picker or a read-only list of the thread's current topics.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.mx_message_change_topic);

        presenter = new CircleMessageService();

        backButton = (ImageButton) findViewById(R.id.title_left_button);
        titleView = (TextView) findViewById(R.id.title_name);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finishWithResult(null);
            }
        });

        listView = (ListView) findViewById(R.id.list);
        firstloading = (ProgressBar) findViewById(R.id.firstloading);
        nodata = (ImageView) findViewById(R.id.nodata);

        searchContainer = (LinearLayout) findViewById(R.id.search_container);
        searchEditText = (EditText) findViewById(R.id.searchName);
        remove_icon = (ImageView) findViewById(R.id.remove_icon);
        newTopicButton = (TextView) findViewById(R.id.new_btn);

        titleRightButton = (MXButton) findViewById(R.id.title_right_button);
        titleRightButton.setVisibility(View.VISIBLE);
        titleRightButton.setText(R.string.mx_save);
        titleView.setText(R.string.mx_work_circle_comment_topic);

        // A missing extra falls back to PAGE_TYPE_TOPIC_SEARCH.
        currentPageType = this.getIntent().getIntExtra(EXTRA_CURRENT_PAGE_TYPE, defaultPageType);
        messagePO = (MessagePO) this.getIntent().getSerializableExtra(EXTRA_MESSAGE_KEY);
        listHandler = new TopicListHandler();

        topicAdapter = new TopicAttachmentAdapter(this, attachments, currentPageType);
        topicAdapter.setHandler(listHandler);

        // Must run before setAdapter, since older ListView versions reject addHeaderView after an
        // adapter is set. It also assigns newTopicLayout and tagContainer, which the switch below
        // uses.
        initListHeader();

        listView.setAdapter(topicAdapter);

        switch (currentPageType) {

            case PAGE_TYPE_TOPIC_SEARCH:

                // Toggles the tapped topic in checkedTopics and redraws the tag strip; tapping a
                // checked topic again removes it.
                topicAdapter.setListener(new TopicAttachmentAdapter.OnTopicCheckedListener() {

                    @Override
                    public void onTopicChecked(TopicAttachmentPO attachment) {

                        if (MessageTopicChangeActivity.this.checkedTopics.contains(attachment)) {
                            MessageTopicChangeActivity.this.checkedTopics.remove(attachment);
                        } else {
                            MessageTopicChangeActivity.this.checkedTopics.add(attachment);
                        }

                        showCheckedTopics(MessageTopicChangeActivity.this.checkedTopics);

                    }
                });

                searchEditText.setHint(R.string.mx_hint_search_topic);

                newTopicButton.setVisibility(View.GONE);

                // Clearing the text drives the watcher's empty branch, which bumps the generation
                // and reloads the full list.
                newTopicButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        nodata.setVisibility(View.GONE);

                        searchEditText.setText("");

                        pendingSearchCount = 0;
                    }

                });

                // Request code 0 is what onActivityResult matches to create the returned topic
                // name.
                newTopicLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(MessageTopicChangeActivity.this, TopicCreateActivity.class);
                        startActivityForResult(intent, 0);
                    }
                });

                // Builds a comma-separated id list, e.g. checked ids 7, 9 and 12 give "7,9,12"; no
                // checked topics give an empty string.
                titleRightButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String topic_ids = "";

                        StringBuilder sb = new StringBuilder();

                        for (int i = 0; i < MessageTopicChangeActivity.this.checkedTopics.size(); i++) {

                            if (i < MessageTopicChangeActivity.this.checkedTopics.size() - 1) {
                                sb.append(MessageTopicChangeActivity.this.checkedTopics.get(i).getId());
                                sb.append(",");
                            } else
                                sb.append(MessageTopicChangeActivity.this.checkedTopics.get(i).getId());

                        }

                        topic_ids = sb.toString();

                        // With a message, the server call must succeed before the screen finishes;
                        // on failure it stays open with the checked state unchanged.
                        if (MessageTopicChangeActivity.this.messagePO != null) {

                            MessageTopicChangeActivity.this.presenter.addTopicsToThread(
                                    MessageTopicChangeActivity.this.messagePO.getThreadVO().getId(), topic_ids,
                                    new ToastCallBack(MessageTopicChangeActivity.this, true, getResources()
                                            .getString(R.string.mx_warning_dialog_title), getResources().getString(
                                            R.string.mx_warning_dialog_in_progress)) {

                                        @Override
                                        public void success(Object result) {

                                            // Replaces the thread's topics with the list the
                                            // server returned, so the message put into the result
                                            // reflects the saved state.
                                            List<TopicAttachmentPO> topics = (List) result;

                                            MessageTopicChangeActivity.this.messagePO.getThreadVO().setTopics(topics);

                                            // finishWithResult only calls setResult for RESULT_OK,
                                            // so without this line the caller sees RESULT_CANCELED
                                            // and the saved topics are dropped.
                                            resultCode = Activity.RESULT_OK;

                                            finishWithResult(null);

                                        }
                                    });

                        } else {

                            // No server call here: the caller receives the checked list itself in
                            // the "topics" extra.
                            resultCode = Activity.RESULT_OK;

                            finishWithResult(MessageTopicChangeActivity.this.checkedTopics);
                        }
                    }
                });

                listView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // hide the soft keyboard of the search box;
                        if (searchEditText != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                        }
                        return false;
                    }
                });

                searchContainer.setVisibility(View.VISIBLE);
                // The watcher reads searchHandler only when it fires, so the handler must be
                // assigned before the first text change.
                searchEditText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        // Whitespace-only text counts as empty and restores the tag view and the
                        // Save button.
                        if (s.toString().trim().length() == 0) {

                            titleRightButton.setVisibility(View.VISIBLE);
                            titleView.setText(R.string.mx_work_circle_comment_topic);
                            remove_icon.setVisibility(View.GONE);
                            rootFlowLayout.setVisibility(View.VISIBLE);
                            newTopicButton.setVisibility(View.GONE);
                            pendingSearchCount = 0;
                            // Invalidates every in-flight keyword request; their replies check the
                            // generation and return without touching the counter, which was just
                            // reset.
                            searchGeneration++;
                            searchHandler.removeMessages(0);
                            Message msg = searchHandler.obtainMessage(0, s.toString());
                            searchHandler.sendMessage(msg);

                        } else {
                            titleRightButton.setVisibility(View.GONE);
                            titleView.setText(R.string.mx_work_circle_message_item_topic);
                            newTopicButton.setVisibility(View.VISIBLE);
                            remove_icon.setVisibility(View.VISIBLE);
                            rootFlowLayout.setVisibility(View.GONE);
                            long current = System.currentTimeMillis();
                            // Debounce: each keystroke schedules a search 500 ms later and cancels
                            // the previous one if it is still queued. For example, typing at t=0
                            // and t=200 cancels the t=500 search and leaves only one at t=700. A
                            // gap of 500 ms or more means the previous search already ran.
                            if ((current - lastSearchTime) < 500) {
                                searchHandler.removeMessages(0);
                            }
                            Message msg = searchHandler.obtainMessage(0, s.toString());
                            lastSearchTime = current;
                            searchHandler.sendMessageDelayed(msg, 500);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                // Same effect as the new-topic button's click handler: clearing the box sends the
                // watcher down its reload path.
                remove_icon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        nodata.setVisibility(View.GONE);

                        searchEditText.setText("");

                        pendingSearchCount = 0;
                    }
                });

                // Delivers debounced search text. An empty keyword reloads the full list directly;
                // anything else goes through the executor and back to the UI thread.
                searchHandler = new Handler() {

                    public void handleMessage(Message msg) {

                        final String keyword = (String) msg.obj;
                        // Captured when the message is handled, so text cleared after this point
                        // makes the request below return early.
                        final int generation = searchGeneration;
                        if (keyword == null || keyword.trim().length() == 0) {
                            loadTopics();
                            return;
                        }

                        searchExecutor.submit(new Runnable() {

                            @Override
                            public void run() {

                                try {
                                    MessageTopicChangeActivity.this.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {

                                            // This counts search requests still in flight. The
                                            // spinner is hidden only when the last one answers.
                                            // Both clear actions and the empty-text branch reset
                                            // it to zero.
                                            if (generation != searchGeneration)
                                                return;

                                            // Pre-increment gives every request a fresh id, and
                                            // latestSearchId then names the newest one.
                                            final int searchId = ++latestSearchId;
                                            pendingSearchCount++;

                                            firstloading.setVisibility(View.VISIBLE);

                                            // Cleared at request time, so topics holds only the
                                            // newest accepted search's results when it answers.
                                            topics.clear();

                                            presenter.autocompleteTopics(keyword, new ToastCallBack(
                                                    MessageTopicChangeActivity.this) {

                                                @Override
                                                public void success(Object result) {

                                                    // Return before decrementing: clearing the box
                                                    // already set the counter to zero for this
                                                    // generation.
                                                    if (generation != searchGeneration)
                                                        return;

                                                    pendingSearchCount--;

                                                    if (pendingSearchCount == 0)
                                                        firstloading.setVisibility(View.GONE);

                                                    // The counter is decremented before this check so
                                                    // stale replies still help hide the spinner, but
                                                    // their topics are discarded.
                                                    if (searchId != latestSearchId)
                                                        return;

                                                    if (result != null) {

                                                        List<TopicAttachmentPO> newTopics = (List) result;

                                                        // Refreshes the checked set from the adapter before
                                                        // marking the new results, so checks made since the
                                                        // last search carry over.
                                                        checkedTopics = topicAdapter.getCheckedTopics();

                                                        for (TopicAttachmentPO checkedTopic : checkedTopics) {

                                                            for (TopicAttachmentPO topic : newTopics) {
                                                                // Matching is by name, not equals, because search
                                                                // results are fresh objects from the server.
                                                                if (topic.getName().equals(checkedTopic.getName())) {
                                                                    topic.setChecked(true);
                                                                }
                                                            }
                                                        }

                                                        // An empty reply leaves topics empty, so
                                                        // updateTopicList shows the no-data image.
                                                        if (newTopics != null && !newTopics.isEmpty()) {
                                                            topics.addAll(newTopics);
                                                        }
                                                    }

                                                    updateTopicList();

                                                }

                                                @Override
                                                public void failure(MXError error) {

                                                    super.failure(error);

                                                    if (generation != searchGeneration)
                                                        return;

                                                    pendingSearchCount--;

                                                    if (pendingSearchCount == 0)
                                                        firstloading.setVisibility(View.GONE);
                                                }
                                            });
                                        }

                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });

                    }

                };

                // The preselection comes from the message's thread when there is one, otherwise
                // from a "topics" extra supplied by the caller.
                if (messagePO != null)
                    checkedTopics = messagePO.getThreadVO().getTopics();
                else
                    checkedTopics = (ArrayList<TopicAttachmentPO>) this.getIntent().getSerializableExtra("topics");
                // A thread without topics (or no "topics" extra) starts with none checked.
                if (checkedTopics == null)
                    checkedTopics = new ArrayList<TopicAttachmentPO>();

                loadTopics();

                break;

            // Read-only mode: no search, no check listener and no save action; the thread's topics
            // are only listed.
            case PAGE_TYPE_MESSAGE_TOPICS:

                // If the thread has no topics, updateTopicList is not called and the list stays
                // empty.
                if (messagePO != null) {
                    List<TopicAttachmentPO> threadTopics = messagePO.getThreadVO().getTopics();
                    if (threadTopics != null && !threadTopics.isEmpty()) {
                        this.topics.addAll(threadTopics);
                        updateTopicList();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Inflates the list header holding the tag strip and the new-topic row. The row's visibility
     * follows the engine's circle manager setting for topic creation.
     */
    private void initListHeader() {

        View headerView = LayoutInflater.from(this).inflate(R.layout.mx_topic_change_listheader, null);

        tagContainer = (FlowLayout) headerView.findViewById(R.id.flowlayout_tag_container);
        rootFlowLayout = (LinearLayout) headerView.findViewById(R.id.root_flowlayout);

        newTopicLayout = (LinearLayout) headerView.findViewById(R.id.rl_btn_newtopic);
        if (MXUIEngine.getInstance().getCircleManager().isAllowCreateTopicEnabled())
            newTopicLayout.setVisibility(View.VISIBLE);
        else
            newTopicLayout.setVisibility(View.GONE);

        listView.addHeaderView(headerView);
    }

    /**
     * Rebuilds the tag strip from scratch on each call. A long press on a tag asks for
     * confirmation, then unchecks the topic, removes it from the given list and redraws.
     */
    private void showCheckedTopics(final List<TopicAttachmentPO> checkedTopics) {

        // One params object is shared by every tag added in this call.
        FlowLayout.FlowLayoutParams flowParams = new FlowLayout.FlowLayoutParams(15, 15);
        flowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        flowParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

        tagContainer.removeAllViews();

        if (checkedTopics != null && checkedTopics.size() > 0) {

            for (final TopicAttachmentPO topic : checkedTopics) {

                View tagView = View.inflate(this, R.layout.mx_message_topic_item, null);
                tagView.setPadding(10, 5, 10, 5);

                TextView tab_topic = (TextView) tagView.findViewById(R.id.topic_btn);

                tab_topic.setText(topic.getName());
                tab_topic.setTag(topic);
                tagContainer.addView(tagView, flowParams);

                // The topic is read back from the view's tag, so each listener acts on its own tag
                // even though the loop variable is reused.
                tab_topic.setOnLongClickListener(new View.OnLongClickListener() {

                    public boolean onLongClick(View v) {

                        final TopicAttachmentPO topic = (TopicAttachmentPO) v.getTag();

                        UiHelper.showConfirmDialog(MessageTopicChangeActivity.this, getString(R.string.mx_system_tip),
                                getString(R.string.mx_dialog_delete_topic_msg), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Clears the check on the matching row so the list and the
                                        // tag strip stay in step.
                                        for (TopicAttachmentPO listed : attachments) {
                                            if (listed.equals(topic))
                                                listed.setChecked(false);
                                        }

                                        // remove tags which the user deleted;
                                        checkedTopics.remove(topic);

                                        // refresh the topic list;
                                        topicAdapter.notifyDataSetChanged();

                                        showCheckedTopics(checkedTopics);

                                    }

                                }, null, false);

                        return true;
                    }
                });

            }

            // An empty list hides the whole strip rather than leaving an empty container.
            tagContainer.setVisibility(View.VISIBLE);

        } else
            tagContainer.setVisibility(View.GONE);

    }

    /**
     * Publishes topics to the adapter by copying into attachments, then toggles the no-data image.
     * When rows exist, it merges the adapter's checked items into checkedTopics and redraws the
     * tags.
     */
    private void updateTopicList() {

        attachments.clear();
        attachments.addAll(topics);
        if (attachments.isEmpty()) {
            nodata.setVisibility(View.VISIBLE);
            topicAdapter.notifyDataSetChanged();
        } else {
            nodata.setVisibility(View.GONE);
            topicAdapter.notifyDataSetChanged();

            // get the items that user checked before;

            for (TopicAttachmentPO topic : topicAdapter.getCheckedTopics()) {

                // The contains check keeps a topic checked in an earlier search from appearing
                // twice as a tag.
                if (!checkedTopics.contains(topic))
                    checkedTopics.add(topic);

            }
            showCheckedTopics(checkedTopics);
        }
    }

    /**
     * load topics
     */
    public void loadTopics() {

        // Captures the current id without incrementing it. If a keyword search starts before this
        // load answers, the id moves on and the full-list result is dropped. For example, a load
        // captures 3, a search takes 4, and the load's reply is ignored.
        final int searchId = latestSearchId;
        firstloading.setVisibility(View.VISIBLE);
        nodata.setVisibility(View.GONE);

        this.presenter.autocompleteTopics(null, new ToastCallBack(this) {

            @Override
            public void success(Object result) {

                // A stale load returns before hiding the spinner; the newer keyword request hides
                // it instead.
                if (searchId != latestSearchId)
                    return;

                firstloading.setVisibility(View.GONE);
                if (result != null) {
                    List<TopicAttachmentPO> newTopics = (List) result;

                    // Restores check marks by name for topics chosen earlier or just created,
                    // since the server returns new objects.
                    for (TopicAttachmentPO checkedTopic : checkedTopics) {

                        for (TopicAttachmentPO topic : newTopics) {
                            if (topic.getName().equals(checkedTopic.getName())) {
                                topic.setChecked(true);
                            }
                        }
                    }

                    // Unlike a keyword search, an empty full list keeps the previous topics rather
                    // than clearing them.
                    if (newTopics != null && !newTopics.isEmpty()) {
                        topics.clear();
                        topics.addAll(newTopics);
                    }
                }

                updateTopicList();

            }

            @Override
            public void failure(MXError error) {

                firstloading.setVisibility(View.GONE);
                super.failure(error);
            }

        });
    }

    /**
     * Routes the hardware back key through finishWithResult and consumes it, because that method
     * always returns true.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:

                return finishWithResult(null);

            default:

                return super.onKeyDown(keyCode, event);

        }

    }

    /**
     * Sets a result only after a save has set resultCode to RESULT_OK, which happens only just
     * before the save paths call this method. Every other exit finishes without calling setResult.
     */
    private boolean finishWithResult(List<TopicAttachmentPO> topics) {

        // With a message, the caller gets the updated MessagePO and an UPDATE operator; otherwise
        // it gets the topics list, which is null from the back paths.
        if (resultCode == Activity.RESULT_OK) {

            if (messagePO != null) {

                resultIntent.putExtra("message", messagePO);
                resultIntent.putExtra("operator", MessageOperator.UPDATE);

            } else
                resultIntent.putExtra("topics", (Serializable) topics);

            setResult(this.resultCode, resultIntent);
        }

        this.finish();
        return true;
    }

    /**
     * Handed to the adapter via setHandler; its switch has only a default branch, so every message
     * is ignored.
     */
    class TopicListHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            int actionType = msg.what;

            switch (actionType) {

                default:

                    break;
            }

        }

    }

    /**
     * Handles the topic name returned by TopicCreateActivity under request code 0. It creates the
     * topic on the server, preselects it, and reloads the full list so it appears checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A null intent means no name was returned, so nothing is created.
        if (data == null)
            return;

        switch (requestCode) {

            case 0:

                String topicName = data.getStringExtra("topic_name");

                presenter.createTopic(topicName, new ToastCallBack(this, true, getResources().getString(
                        R.string.mx_warning_dialog_title), getResources()
                        .getString(R.string.mx_warning_dialog_in_progress)) {

                    @Override
                    public void success(Object result) {

                        TopicAttachmentPO topic = (TopicAttachmentPO) result;
                        // Added before loadTopics so the name match in the load's success handler
                        // marks the new topic as checked.
                        checkedTopics.add(topic);
                        loadTopics();

                    }
                });

                break;

            default:
                break;
        }
    }

}
