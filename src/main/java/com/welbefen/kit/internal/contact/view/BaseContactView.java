/*
 * Shows an inflated contact browser and drives it as a stack of department pages. Each load (root,
 * department, custom department or search) builds a ContactsPO and pushes it onto contactStack,
 * and refreshList draws whatever page is on top through one ContactListAdapter that is created
 * once and then given new data. onLoadMore appends further pages to the top page, and the back
 * methods pop pages and then either redraw or reload. params must be set before initView or any
 * load, because nearly every method reads it. A broadcast receiver can trigger a reload of the
 * current department.
 */
package com.welbefen.kit.internal.contact.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.AppSessionState;
import com.welbefen.kit.ConditionRequest;
import com.welbefen.kit.ContactPeopleComparator;
import com.welbefen.kit.ContactListAdapter;
import com.welbefen.kit.ContactOptionManager;
import com.welbefen.kit.DateUtils;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.StringUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactDepartment;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.common.view.XListView;
import com.welbefen.kit.ui.contacts.ContactManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Acts as its own XListView listener, so pull-to-load calls onLoadMore here; pull-to-refresh is
 * switched off in initView.
 */
public class BaseContactView extends RelativeLayout implements XListView.XListViewListener {

    /**
     * Receives navigation and search-cancel events; it may be null, and each call site checks for
     * null first.
     */
    protected OnContactViewStateChangeListener contentListener;

    /**
     * A department or paging result with fewer than 20 entries is treated as the last page and
     * turns off pull-to-load.
     */
    public static final int PAGE_SIZE = 20;
    public static final int SEARCH_PAGE_SIZE = 50;
    /**
     * Id of the cached account's current identity. It is refreshed in initView, loadRootContacts
     * and reloadContacts, and it keys both the personal contact lookup and the PreferenceEngine
     * refresh flag.
     */
    protected int currentUserID;
    /**
     * Set once a personal-contact sync succeeds so that the root load it triggers does not sync
     * again. reloadContacts clears it to force a new sync, and setInitLoaded lets callers preset
     * it.
     */
    protected boolean initLoaded;
    public XListView contactList;
    /**
     * Holds at most the newest search keyword, because it is cleared before every add. Search
     * callbacks check it to discard replies for older keywords.
     */
    private List<String> searchKeywords = new ArrayList<String>();
    public RelativeLayout searchAllLayout;
    public EditText searchInput;
    public ImageView removeIcon;
    public TextView cancelButton;
    public LinearLayout searchDefaultTips;
    public LinearLayout selectLayout;// 已选择布局
    public LinearLayout selectAvatarLayout;// 已选择头像布局
    public HorizontalScrollView selectScrollView;// 滚动条
    public Button selectFinishButton;// 已完成按钮
    public ProgressBar progressBar;
    public ImageView nodata;
    public LinearLayout indexBarLayout = null; // 右侧边索引
    public LinearLayout indexLayout = null;
    public TextView showHeadToastText = null;
    public TextView deptTitleView;
    /**
     * Maps each index letter to the first position of that letter among the root contacts. Only
     * loadRootContacts fills it. Entries that are not people all fall under a null key.
     */
    public Map<String, Integer> indexPositions = new HashMap<String, Integer>();
    /**
     * Navigation history whose top is the page on screen. refreshList, onLoadMore and the
     * load-more callbacks peek it, so they need at least one page to be present.
     */
    protected Stack<ContactsPO> contactStack = new Stack<ContactsPO>();
    /**
     * Created on the first refreshList call; later calls only swap in the top page's list.
     */
    protected ContactListAdapter contactAdapter;
    /**
     * Scope node passed to every search; it is set through setParent_id and defaults to 0.
     */
    private int parentId;
    public Context mContext;
    public ContactsParams params;
    public ContactManager contactManager;
    /**
     * Kept so that unregisterRefreshReceiver removes the same instance that
     * registerRefreshReceiver added.
     */
    private BroadcastReceiver refreshBroadcastReceiver;

    /**
     * Only records the context and the contact manager. Nothing is inflated until setParams and
     * then initView are called.
     */
    public BaseContactView(Context context) {
        super(context);
        mContext = context;

        contactManager = MXUIEngine.getInstance().getContactManager();

    }

    /**
     * Constructor used when the view is created from XML; it does the same setup as the
     * single-argument constructor.
     */
    public BaseContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        contactManager = MXUIEngine.getInstance().getContactManager();

    }

    /**
     * Inflates the screen and binds every child view, then picks search or browse mode from params
     * and wires listeners. It needs params to be set already. With no logged-in identity it
     * returns before currentUserID and the scroll listener are set.
     */
    public void initView() {
        View view = View.inflate(mContext, R.layout.mx_contacts_screen, null);
        // 联系人列表
        contactList = (XListView) view.findViewById(R.id.mx_contact_list);
        // 搜索框
        searchAllLayout = (RelativeLayout) view.findViewById(R.id.mx_search_all_parent);
        searchInput = (EditText) view.findViewById(R.id.search_input);
        removeIcon = (ImageView) view.findViewById(R.id.remove_icon);
        cancelButton = (TextView) view.findViewById(R.id.cancel_btn);

        // 搜索框缺省提示
        searchDefaultTips = (LinearLayout) view.findViewById(R.id.mx_contact_search_default_tips);

        // 已选择
        selectLayout = (LinearLayout) view.findViewById(R.id.contact_select_layout);
        selectScrollView = (HorizontalScrollView) view.findViewById(R.id.selectd_scroll);
        selectAvatarLayout = (LinearLayout) view.findViewById(R.id.selectd_avatar);
        selectFinishButton = (Button) view.findViewById(R.id.select_finish_btn);
        progressBar = (ProgressBar) view.findViewById(R.id.firstloading);
        nodata = (ImageView) view.findViewById(R.id.nodata);
        // The spinner and the empty image stay hidden until a load starts or a result comes back
        // empty.
        progressBar.setVisibility(View.GONE);
        nodata.setVisibility(View.GONE);

        // 右侧边索引
        indexBarLayout = (LinearLayout) view.findViewById(R.id.index_bar);
        indexLayout = (LinearLayout) view.findViewById(R.id.index);
        showHeadToastText = (TextView) view.findViewById(R.id.show_head_toast_text);
        // 当前部门名称
        deptTitleView = (TextView) view.findViewById(R.id.deptTitle);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Pull-to-refresh stays off, which is why onRefresh is empty; pull-to-load is turned on
        // later by the loaders.
        contactList.setXListViewListener(this);
        contactList.setPullRefreshEnable(false);
        // In search mode the search bar and its hint are shown and the list is hidden until a
        // keyword is typed.
        if (params.isNeedSearch()) {
            searchAllLayout.setVisibility(View.VISIBLE);
            searchDefaultTips.setVisibility(View.VISIBLE);
            contactList.setVisibility(View.GONE);
            // The keyboard is raised 200 ms later on the main looper, after this method has added
            // the inflated view.
            new Handler(mContext.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    UiHelper.showSoftInput(mContext, searchInput);
                }
            }, 200);
        } else {
            searchAllLayout.setVisibility(View.GONE);
            searchDefaultTips.setVisibility(View.GONE);
            contactList.setVisibility(View.VISIBLE);
            // In browse mode the keyboard is hidden after the same 200 ms delay.
            new Handler(mContext.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    UiHelper.hideSoftInput(mContext, searchInput);
                }
            }, 200);
        }

        // Text, clear and cancel listeners are attached only in search mode; otherwise the search
        // views get no handlers.
        if (params.isNeedSearch()) {
            initSearchListeners();
        }
        UserAccount ua = CacheManager.getInstance().getUserAccount();
        if (ua == null || ua.getCurrentIdentity() == null) {
            return;
        }
        currentUserID = ua.getCurrentIdentity().getId();
        // Any change in scroll state hides the keyboard, so starting to scroll the list dismisses
        // it.
        contactList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 滑动时隐藏软件盘
                UiHelper.hideSoftInput(mContext, searchInput);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    private void initSearchListeners() {
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence keyword, int arg1, int arg2, int arg3) {
                // The text is trimmed first, so input made only of spaces takes the empty branch.
                final String s = keyword.toString().trim();
                if (!TextUtils.isEmpty(s)) {
                    searchDefaultTips.setVisibility(View.GONE);
                    removeIcon.setVisibility(View.VISIBLE);
                    // The keyword is replaced rather than added. For example, if the user types
                    // "a" then "ab" and the reply for "a" arrives last, that reply fails the check
                    // in searchContacts and is dropped.
                    searchKeywords.clear();
                    searchKeywords.add(s);
                    // A new search starts on every text change, scoped to parentId.
                    searchContacts(s, parentId);
                } else {
                    // Empty input restores the hint screen and hides both the list and the no-data
                    // image, while the stack stays as it is.
                    if (params.isNeedSearch()) {
                        searchKeywords.clear();
                        removeIcon.setVisibility(View.GONE);
                        searchAllLayout.setVisibility(View.VISIBLE);
                        searchDefaultTips.setVisibility(View.VISIBLE);
                        contactList.setVisibility(View.GONE);
                        nodata.setVisibility(View.GONE);
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        removeIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with an empty value, and that branch
                // resets the search UI.
                searchInput.setText("");
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Cancel only notifies the listener; this view changes none of its own state.
                if (contentListener != null) {
                    contentListener.searchCancel();
                }

            }
        });
    }

    /**
     * Chooses one of four loaders. Outside custom mode, the default start id loads the root and
     * any other id loads that department. In custom mode, the custom start id loads the configured
     * id string and any other id loads that custom department.
     */
    public void loadDepartment(final int deptId, final String deptName) {
        if (!params.isCustomDept()) {
            if (deptId == ContactsParams.DEFLAUT_START_DEPT_ID) {
                loadRootContacts(deptId);
            } else {
                loadDeptContacts(deptId, deptName);
            }
        } else {
            if (deptId == ContactsParams.CUSTOM_START_DEPT_ID) {
                loadCustomDeptContacts(params.getCustomDeptIDs());
            } else {
                loadCustomDeptContactsById(deptId, deptName);
            }
        }
    }

    /**
     * Passes a null name, so the new page gets no full name and the title keeps its previous text.
     */
    public void loadDepartmentById(final int deptId) {
        loadDepartment(deptId, null);
    }

    /**
     * Pops the top page and reloads its department, so the fresh result takes the old page's
     * place. With an empty stack it loads the start department instead. The pop also turns
     * pull-to-load off.
     */
    public void reloadCurrentDept() {
        if (!contactStack.isEmpty()) {
            int deptId = popContactsPage().getDepartID();
            loadDepartmentById(deptId);
        } else {
            loadDepartmentById(params.getStartDeptID());
        }

    }

    /**
     * Draws the top page. The stack must not be empty, because peek is called before any check.
     */
    protected void refreshList() {
        List<IContact> currentContacts = contactStack.peek().getList();
        int deptId = contactStack.peek().getDepartID();
        String deptName = contactStack.peek().getDeptFullName();
        // An empty page shows the no-data image in place of the list.
        if (currentContacts.isEmpty()) {
            nodata.setVisibility(View.VISIBLE);
            contactList.setVisibility(View.GONE);
        } else {
            nodata.setVisibility(View.GONE);
            contactList.setVisibility(View.VISIBLE);
        }
        // The adapter is built once from params and the first page; later calls only swap its data
        // and notify it.
        if (contactAdapter == null) {
            contactAdapter = new ContactListAdapter(currentContacts, mContext, params.getMode(), params.getPersonInfo(),
                    params.isDeptSelectAble(), params.getStartDeptID(), params.getSelectedPersons());
            contactAdapter.setParams(params);
            contactList.setAdapter(contactAdapter);
        } else {
            contactAdapter.setContacts(currentContacts);
            contactAdapter.notifyDataSetChanged();
        }
        // Each redraw scrolls back to the first row.
        contactList.setSelection(0);
        // The title changes only when the page has a name; otherwise it keeps the text from an
        // earlier page.
        if (!TextUtils.isEmpty(deptName)) {
            deptTitleView.setText(deptName);
        }
        // The root page never pages and hides the title. Other pages only ever turn paging off
        // here, never on. For example, a company page with 19 entries turns it off, while one with
        // 20 leaves the loader's setting.
        if (deptId == ContactsParams.DEFLAUT_START_DEPT_ID) {
            contactList.setPullLoadEnable(false);
            deptTitleView.setVisibility(View.GONE);
        } else if (deptId == ContactsParams.COMPANY_START_DEPT_ID) {
            deptTitleView.setVisibility(View.GONE);
            if (currentContacts.size() < PAGE_SIZE) {
                contactList.setPullLoadEnable(false);
            }
        } else if (deptId == ContactsParams.CUSTOM_START_DEPT_ID) {
            deptTitleView.setVisibility(View.GONE);
            contactList.setPullLoadEnable(false);
        } else {
            // For an ordinary department the title is shown except in search mode.
            if (params.isNeedSearch()) {
                deptTitleView.setVisibility(View.GONE);
            } else {
                deptTitleView.setVisibility(View.VISIBLE);
            }

            if (currentContacts.size() < PAGE_SIZE) {
                contactList.setPullLoadEnable(false);
            }
        }
    }

    /**
     * Rebuilds the root page from the option entries plus the sorted personal contacts and pushes
     * it as the only page. On the first load, when online and the session list is visible, it also
     * starts a server sync whose success calls this method again with the synced data. Local data
     * is drawn right away in the meantime.
     */
    protected void loadRootContacts(final int depID) {
        // Clearing first makes the root the bottom page. It also drops any root page pushed before
        // a sync finished.
        contactStack.clear();

        UserAccount ua = CacheManager.getInstance().getUserAccount();
        if (ua == null || ua.getCurrentIdentity() == null) {
            return;
        }
        currentUserID = ua.getCurrentIdentity().getId();
        nodata.setVisibility(View.GONE);
        contactList.setVisibility(View.VISIBLE);
        // Once a sync succeeds it hides this session flag, which blocks further syncs until
        // reloadContacts shows it again.
        boolean isNeedLoadContactFromServer = AppSessionState.getInstance().isListVisible();
        List<IContact> rootContacts = new ArrayList<IContact>();
        // Option entries come first, so the positions of personal contacts are shifted by their
        // count. For example, with 2 options, the first personal contact sits at index 2.
        rootContacts.addAll(params.getOptionList());
        final List<ContactPeople> topPeople = ContactOptionManager.getInstance().getPersonalContacts(mContext,
                currentUserID);
        // A sync needs all three conditions: not loaded yet, network available, and the session
        // list visible.
        if (!initLoaded && UiHelper.isNetworkAvailable(mContext) && isNeedLoadContactFromServer) {
            List<String> ids = new ArrayList<String>();
            // The ids of personal contacts already known locally are sent along with the sync
            // request.
            if (topPeople != null && !topPeople.isEmpty()) {
                for (ContactPeople people : topPeople) {
                    String id = String.valueOf(people.getPerson_id());
                    ids.add(id);
                }
            }
            progressBar.setVisibility(View.VISIBLE);
            boolean isShowAllPersonal = MXKit.getInstance().getKitConfiguration().isShowAllSyncPersonalContact();
            ContactOptionManager.getInstance().syncPersonalContactsFromServer(currentUserID, ids, isShowAllPersonal,
                    new ToastCallBack(mContext) {
                        @Override
                        public void success(Object entity) {
                            super.success(entity);
                            progressBar.setVisibility(View.GONE);
                            // 隐藏部门列表
                            AppSessionState.getInstance().hideList();

                            // initLoaded is set before the recursive call so that the call takes
                            // the no-sync branch.
                            initLoaded = true;
                            loadRootContacts(depID);
                            // This runs after the recursive call, whose else branch has just set
                            // the refresh flag, so a successful sync ends with the flag cleared.
                            PreferenceEngine.getInstance(mContext).clearContactRefresh(currentUserID);
                        }

                        @Override
                        public void failure(MXError error) {
                            super.failure(error);
                            progressBar.setVisibility(View.GONE);
                            // 如果本地通讯录没有同步成功，设置一个通讯录刷新标志
                            PreferenceEngine.getInstance(mContext).setContactRefresh(currentUserID);
                        }
                    });

        } else {
            // When no sync is attempted, the refresh flag is set for this user.
            PreferenceEngine.getInstance(mContext).setContactRefresh(currentUserID);
        }

        // The personal list is sorted in place with ContactPeopleComparator and must not be null
        // at this point, since it is dereferenced.
        Collections.sort(topPeople, new ContactPeopleComparator());
        rootContacts.addAll(topPeople);
        indexPositions.clear();
        for (int i = 0; i < rootContacts.size(); i++) {
            IContact contact = rootContacts.get(i);
            String indexName = null;
            // Only PEOPLE entries get an index letter; every other type keeps a null name.
            switch (contact.getContactType()) {
            case PEOPLE:
                ContactPeople contactPeople = (ContactPeople) contact;
                indexName = StringUtils.getFirstLetter(contactPeople.getShort_pinyin());
                break;
            }
            // The first occurrence wins, so each letter maps to the earliest position that carries
            // it.
            if (!indexPositions.keySet().contains(indexName)) {
                indexPositions.put(indexName, i);
            }
        }

        // The page is keyed by the requested depID, which refreshList compares against the known
        // start ids.
        contactStack.push(new ContactsPO(depID, rootContacts));
        refreshList();
    }

    // 加载某个部门
    protected void loadDeptContacts(final int depID, final String depName) {
        // Start time for the "mx_contacts_loading" duration event that is reported on success.
        final long start = System.currentTimeMillis();
        progressBar.setVisibility(View.VISIBLE);
        ContactOptionManager.getInstance().loadContactList(depID, params.isAllDept(),
                new ToastCallBack(mContext) {
                    @Override
                    public void success(Object entity) {
                        super.success(entity);
                        long end = System.currentTimeMillis();
                        Map<String, String> attr = new HashMap<String, String>();
                        // Reports the load time in milliseconds with an empty attribute map.
                        MXKit.getInstance().callBackCountDurationEvent(context, "mx_contacts_loading", attr,
                                DateUtils.differenceMillis(end, start));

                        progressBar.setVisibility(View.GONE);
                        if (entity != null) {
                            nodata.setVisibility(View.GONE);
                            contactList.setVisibility(View.VISIBLE);
                            // The entity is cast unchecked and must be a List of IContact.
                            List<IContact> data = (List<IContact>) entity;
                            ContactsPO cpo = new ContactsPO(depID, data);
                            // The isEmpty guard is needed because isAllSelected returns true for
                            // an empty list.
                            if (!data.isEmpty() && isAllSelected(data)) {
                                cpo.setAllSelected(true);
                            }
                            if (!TextUtils.isEmpty(depName)) {
                                cpo.setDeptFullName(depName);
                            }
                            // Paging is set before refreshList, which can only turn it off
                            // further. For example, 20 entries enable pull-to-load and 7 disable
                            // it.
                            contactStack.push(cpo);
                            if (data.size() < PAGE_SIZE) {
                                contactList.setPullLoadEnable(false);
                                contactList.setPullRefreshEnable(false);
                            } else {
                                contactList.setPullLoadEnable(true);
                            }
                            refreshList();

                            // The listener hears about the new page only after it has been drawn.
                            if (contentListener != null) {
                                contentListener.goChildDept(cpo);
                            }

                        } else {
                            // A null result shows no data and pushes no page, so the stack keeps
                            // its previous top.
                            nodata.setVisibility(View.VISIBLE);
                            contactList.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void failure(MXError error) {
                        super.failure(error);
                        // On failure only the spinner is hidden; the stack and the list stay as
                        // they were.
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Loads the custom root: -1 fills the node, last and type slots and the configured id string
     * is sent. The page is keyed CUSTOM_START_DEPT_ID, so refreshList hides the title and turns
     * paging off. The listener is not notified.
     */
    protected void loadCustomDeptContacts(final String deptIDString) {
        progressBar.setVisibility(View.VISIBLE);
        ContactOptionManager.getInstance().loadCustomContactList(-1, -1, -1, deptIDString, params.isAllDept(),
                params.isCustomPersonalContactEnable(), new ToastCallBack(mContext) {
                    @Override
                    public void success(Object entity) {
                        super.success(entity);
                        progressBar.setVisibility(View.GONE);
                        if (entity != null) {
                            List<IContact> contacts = (List<IContact>) entity;
                            nodata.setVisibility(View.GONE);
                            contactList.setVisibility(View.VISIBLE);
                            contactStack.push(new ContactsPO(ContactsParams.CUSTOM_START_DEPT_ID, contacts));
                            refreshList();
                        } else {
                            nodata.setVisibility(View.VISIBLE);
                            contactList.setVisibility(View.GONE);

                        }
                    }

                    @Override
                    public void failure(MXError error) {
                        super.failure(error);
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Loads one custom department by putting its id in the third slot, with no id string and no
     * personal contacts. Paging and notification work as in loadDeptContacts.
     */
    protected void loadCustomDeptContactsById(final int deptID, final String deptName) {
        progressBar.setVisibility(View.VISIBLE);
        ContactOptionManager.getInstance().loadCustomContactList(-1, -1, deptID, null, params.isAllDept(), false,
                new ToastCallBack(mContext) {
                    @Override
                    public void success(Object entity) {
                        super.success(entity);
                        progressBar.setVisibility(View.GONE);
                        if (entity != null) {
                            List<IContact> contacts = (List<IContact>) entity;
                            nodata.setVisibility(View.GONE);
                            contactList.setVisibility(View.VISIBLE);
                            ContactsPO cpo = new ContactsPO(deptID, contacts);
                            if (!TextUtils.isEmpty(deptName)) {
                                cpo.setDeptFullName(deptName);
                            }
                            contactStack.push(cpo);
                            if (contacts.size() < PAGE_SIZE) {
                                contactList.setPullLoadEnable(false);
                                contactList.setPullRefreshEnable(false);
                            } else {
                                contactList.setPullLoadEnable(true);
                            }
                            refreshList();
                            if (contentListener != null) {
                                contentListener.goChildDept(cpo);
                            }
                        } else {
                            nodata.setVisibility(View.VISIBLE);
                            contactList.setVisibility(View.GONE);

                        }
                    }

                    @Override
                    public void failure(MXError error) {
                        super.failure(error);
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Fetches the page after the given cursor and appends it to the top page. stopLoadMore runs on
     * both success and failure so the footer always resets.
     */
    protected void loadMoreContacts(final int nodeID, final int lastID, final int nodeType) {
        ContactOptionManager.getInstance().loadContactList(nodeID, lastID, nodeType, params.isAllDept(),
                new ToastCallBack(mContext) {

                    @Override
                    public void success(Object entity) {
                        super.success(entity);
                        contactList.stopLoadMore();
                        if (entity != null) {
                            List<IContact> contacts = (List<IContact>) entity;
                            if (!contacts.isEmpty()) {
                                // Appends in place to the top page's list, then gives that list
                                // back to the adapter and notifies it.
                                contactStack.peek().getList().addAll(contacts);

                                if (contacts.size() < PAGE_SIZE) {
                                    contactList.setPullLoadEnable(false);
                                } else {
                                    contactList.setPullLoadEnable(true);
                                }
                                if (contactAdapter != null) {
                                    contactAdapter.setContacts(contactStack.peek().getList());
                                    contactAdapter.notifyDataSetChanged();
                                }
                            } else {
                                // An empty or null page ends paging for the current page.
                                contactList.setPullLoadEnable(false);
                            }
                        } else {
                            contactList.setPullLoadEnable(false);
                        }
                    }

                    @Override
                    public void failure(MXError error) {
                        super.failure(error);
                        contactList.stopLoadMore();
                    }
                });
    }

    /**
     * The custom id string is sent only when nodeType is the custom start id, which means paging
     * the custom root; any other page sends null.
     */
    protected void loadMoreCustomContacts(final int nodeID, final int lastID, final int nodeType) {
        ContactOptionManager.getInstance().loadCustomContactList(nodeID, lastID, nodeType,
                nodeType == ContactsParams.CUSTOM_START_DEPT_ID ? params.getCustomDeptIDs() : null, params.isAllDept(), false,
                new ToastCallBack(mContext) {

                    @Override
                    public void success(Object entity) {
                        super.success(entity);
                        contactList.stopLoadMore();
                        if (entity != null) {
                            List<IContact> contacts = (List<IContact>) entity;
                            if (!contacts.isEmpty()) {
                                contactStack.peek().getList().addAll(contacts);

                                if (contacts.size() < PAGE_SIZE) {
                                    contactList.setPullLoadEnable(false);
                                } else {
                                    contactList.setPullLoadEnable(true);
                                }
                                if (contactAdapter != null) {
                                    contactAdapter.setContacts(contactStack.peek().getList());
                                    contactAdapter.notifyDataSetChanged();
                                }
                            } else {
                                contactList.setPullLoadEnable(false);
                            }
                        } else {
                            contactList.setPullLoadEnable(false);
                        }
                    }

                    @Override
                    public void failure(MXError error) {
                        super.failure(error);
                        contactList.stopLoadMore();
                    }
                });
    }

    /**
     * Searches scoped to nodeID. Custom mode also passes the configured department ids. Each
     * non-empty reply for the current keyword pushes a new page, so successive keywords add
     * successive pages to the stack.
     */
    protected void searchContacts(final String keyword, final int nodeID) {
        progressBar.setVisibility(View.VISIBLE);
        final long start = System.currentTimeMillis();
        if (params.isCustomDept()) {
            ContactOptionManager.getInstance().searchContactsInDept(keyword, nodeID, params.getCustomDeptIDs(),
                    new ConditionRequest(mContext, keyword) {

                        @Override
                        public void success(Object entity) {
                            super.success(entity);
                            long end = System.currentTimeMillis();
                            Map<String, String> attr = new HashMap<String, String>();
                            MXKit.getInstance().callBackCountDurationEvent(context, "mx_contacts_search", attr,
                                    DateUtils.differenceMillis(end, start));
                            // The spinner is hidden before the stale check, so an outdated reply
                            // still clears it.
                            progressBar.setVisibility(View.GONE);
                            // The request was built with its keyword. If searchKeywords no longer
                            // holds that condition, the text has changed or been cleared since,
                            // and the reply is ignored.
                            if (!searchKeywords.contains(getCondition())) {
                                // 过时的数据，丢弃
                                return;
                            }
                            if (entity != null) {
                                List<IContact> data = (List<IContact>) entity;
                                if (!data.isEmpty()) {
                                    contactList.setVisibility(View.VISIBLE);
                                    nodata.setVisibility(View.GONE);
                                    // Search pages are keyed by the scope nodeID, so refreshList
                                    // handles them like that node's page.
                                    contactStack.push(new ContactsPO(nodeID, data));
                                    refreshList();
                                    // In both branches search pages end with pull-to-load
                                    // disabled.
                                    if (data.size() < SEARCH_PAGE_SIZE) {
                                        contactList.setPullLoadEnable(false);
                                    } else {
                                        contactList.setPullLoadEnable(false);
                                    }

                                } else {
                                    // An empty result shows the no-data image without pushing
                                    // anything.
                                    contactList.setVisibility(View.GONE);
                                    nodata.setVisibility(View.VISIBLE);

                                }
                            } else {
                                contactList.setVisibility(View.GONE);
                                nodata.setVisibility(View.VISIBLE);

                            }
                        }

                        @Override
                        public void failure(MXError error) {
                            super.failure(error);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
        } else {
            // Outside custom mode the search uses only the keyword and the scope node; handling of
            // the reply is identical to the custom branch.
            ContactOptionManager.getInstance().searchContacts(keyword, nodeID,
                    new ConditionRequest(mContext, keyword) {
                        @Override
                        public void success(Object entity) {
                            super.success(entity);
                            long end = System.currentTimeMillis();
                            Map<String, String> attr = new HashMap<String, String>();
                            MXKit.getInstance().callBackCountDurationEvent(context, "mx_contacts_search", attr,
                                    DateUtils.differenceMillis(end, start));
                            progressBar.setVisibility(View.GONE);
                            // The same stale-keyword check as in the custom branch.
                            if (!searchKeywords.contains(getCondition())) {
                                // 过时的数据，丢弃
                                return;
                            }
                            if (entity != null) {
                                List<IContact> data = (List<IContact>) entity;
                                if (!data.isEmpty()) {
                                    contactList.setVisibility(View.VISIBLE);
                                    nodata.setVisibility(View.GONE);
                                    contactStack.push(new ContactsPO(nodeID, data));
                                    refreshList();
                                    if (data.size() < SEARCH_PAGE_SIZE) {
                                        contactList.setPullLoadEnable(false);
                                    } else {
                                        contactList.setPullLoadEnable(false);
                                    }

                                } else {
                                    contactList.setVisibility(View.GONE);
                                    nodata.setVisibility(View.VISIBLE);

                                }
                            } else {
                                contactList.setVisibility(View.GONE);
                                nodata.setVisibility(View.VISIBLE);

                            }
                        }

                        @Override
                        public void failure(MXError error) {
                            super.failure(error);
                            progressBar.setVisibility(View.GONE);
                        }

                    });
        }
    }

    /**
     * Copies a contact into a person record field by field. The avatar uses the DB form of the
     * URL, the department id comes from the parent department, and the mobile number goes into
     * cellvoice1.
     */
    protected void copyPeopleToPo(ContactPeople people, WBPersonPO po) {
        po.setId(people.getPerson_id());
        po.setName(people.getPerson_name());
        po.setAvatar_url(people.getAvatar_urlForDB());
        po.setPinyin(people.getPinyin());
        po.setRole_code(people.getRole_code());
        po.setShort_pinyin(people.getShort_pinyin());
        po.setEmail(people.getEmail());
        po.setLogin_name(people.getLogin_name());
        po.setDept_id(people.getParentDeptID());
        po.setDept_name(people.getDept_name());
        po.setDept_code(people.getDept_code());
        po.setCellvoice1(people.getMobile_number());

    }

    /**
     * Left empty because pull-to-refresh is disabled in initView.
     */
    @Override
    public void onRefresh() {

    }

    /**
     * Derives the paging cursor from the last item of the top page: a person sets lastId and a
     * department sets nodeId, while nodeType is the page's department id. For example, dept 42
     * ending with person 1007 calls with (-1, 1007, 42). The top page must not be empty.
     */
    @Override
    public void onLoadMore() {
        int nodeType = contactStack.peek().getDepartID();
        int nodeId = -1;
        int lastId = -1;
        List<IContact> currentContacts = contactStack.peek().getList();
        IContact lastItem = currentContacts.get(currentContacts.size() - 1);
        if (lastItem instanceof ContactPeople) {
            lastId = ((ContactPeople) lastItem).getPerson_id();
        } else if (lastItem instanceof ContactDepartment) {
            nodeId = ((ContactDepartment) lastItem).getDept_id();
        }

        if (!params.isCustomDept()) {
            loadMoreContacts(nodeId, lastId, nodeType);
        } else {
            loadMoreCustomContacts(nodeId, lastId, nodeType);
        }

    }

    /**
     * Returns true only when every person and department in the list appears in the manager's
     * selected map; other contact types are ignored and an empty list returns true.
     */
    private boolean isAllSelected(List<IContact> contacts) {
        Map<String, ?> selectedContacts = ContactOptionManager.getInstance().getContactMap();

        for (IContact contact : contacts) {
            if (contact instanceof ContactPeople) {
                int id = ((ContactPeople) contact).getPerson_id();
                // Person keys have the form "user" plus the id, for example "user15"; department
                // keys use "department".
                if (!selectedContacts.keySet().contains("user" + String.valueOf(id))) {
                    return false;
                }
            } else if (contact instanceof ContactDepartment) {
                int id = ((ContactDepartment) contact).getDept_id();
                if (!selectedContacts.keySet().contains("department" + String.valueOf(id))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Does nothing on the root page. Otherwise it pops one page, reloads the root when back at a
     * default-start root in normal mode, and redraws in every other case, then gives the listener
     * the new top page.
     */
    public void backToParentPage() {
        if (contactStack.size() > 1) {
            popContactsPage();
            if (contactStack.size() == 1 && params.getMode() == ContactsParams.CONTACT_NORMAL_MODE
                    && params.getStartDeptID() == ContactsParams.DEFLAUT_START_DEPT_ID) {
                reloadCurrentDept();
            } else {
                refreshList();
            }

            if (contentListener != null && contactStack != null) {
                contentListener.backToParent(contactStack.peek());

            }
        }
    }

    /**
     * Pops down to one page, then reloads or redraws using the same rule as backToParentPage and
     * reports the root page to the listener.
     */
    public void popToRootPage() {
        while (contactStack.size() > 1) {
            popContactsPage();
        }
        if (contactStack.size() == 1 && params.getMode() == ContactsParams.CONTACT_NORMAL_MODE
                && params.getStartDeptID() == ContactsParams.DEFLAUT_START_DEPT_ID) {
            reloadCurrentDept();
        } else {
            refreshList();
        }

        if (contentListener != null) {
            contentListener.backToRoot(contactStack.peek());
        }
    }

    /**
     * Every pop turns pull-to-load off, and refreshList never turns it back on, so a restored page
     * cannot page until a loader enables it again.
     */
    private ContactsPO popContactsPage() {
        contactList.setPullLoadEnable(false);
        return contactStack.pop();
    }

    /**
     * Listens for the contact-refresh action. The app signature permission is passed as the
     * broadcast permission, so only senders holding it can deliver.
     */
    public void registerRefreshReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.welbefen.refresh.contact");
        refreshBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On the refresh action the current department is reloaded, which replaces the top
                // page.
                if (intent.getAction().equals("com.welbefen.refresh.contact")) {
                    reloadCurrentDept();
                }
            }
        };
        mContext.registerReceiver(refreshBroadcastReceiver, intentFilter,
                MXKit.getInstance().getAppSignaturePermission(), null);
    }

    /**
     * Full reset. It needs a logged-in identity, clears initLoaded and shows the session list so a
     * root load syncs again, then empties the stack and loads the start department.
     */
    public void reloadContacts() {
        UserAccount ua = CacheManager.getInstance().getUserAccount();
        if (ua == null || ua.getCurrentIdentity() == null) {
            return;
        }
        initLoaded = false;
        currentUserID = ua.getCurrentIdentity().getId();
        AppSessionState.getInstance().showList();
        contactStack.clear();
        loadDepartmentById(params.getStartDeptID());
    }

    /**
     * Must follow registerRefreshReceiver, because it removes the instance stored there.
     */
    public void unregisterRefreshReceiver() {
        mContext.unregisterReceiver(refreshBroadcastReceiver);
    }

    /**
     * Callbacks from this view: goChildDept fires after a department page is pushed, backToParent
     * and backToRoot fire after pops, and searchCancel fires from the cancel button.
     */
    public interface OnContactViewStateChangeListener {

        // 退到跟部门
        void backToRoot(ContactsPO page);

        // 退到上级
        void backToParent(ContactsPO page);

        // 进入下级部门
        void goChildDept(ContactsPO page);

        // 确认选择
        void selectConfirm(ContactsResult result);

        // 点击搜索框的取消按钮
        void searchCancel();
    }

    /**
     * @param contentListener
     *            the contentListener to set
     */
    public void setOnContactViewStateChangeListener(OnContactViewStateChangeListener contentListener) {
        this.contentListener = contentListener;
    }

    /**
     * @param initLoaded
     *            the initLoaded to set
     */
    public void setInitLoaded(boolean initLoaded) {
        // Setting this to true makes the next root load skip the server sync.
        this.initLoaded = initLoaded;
    }

    /**
     * @return the contactStack
     */
    public Stack<ContactsPO> getContactStack() {
        // Returns the live stack rather than a copy, so caller changes affect navigation and
        // paging directly.
        return contactStack;
    }

    /**
     * @param params
     *            the params to set
     */
    public void setParams(ContactsParams params) {
        // Must be called before initView and before any load, since both read params right away.
        this.params = params;
    }

    /**
     * Sets the scope node that every later search from the text field is limited to.
     */
    public void setParent_id(int parentId) {
        this.parentId = parentId;
    }

}
