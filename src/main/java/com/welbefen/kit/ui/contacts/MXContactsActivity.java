/*
 * Hosts the contact browser: it reads ContactsParams from the launching intent or builds defaults,
 * asks ContactViewFactory for a contact view, and places that view in the content area. The "home
 * screen" is normal mode at the default start department. There it shows the header view supplied
 * by the shared ContactManager, and in every other case it shows the system header. Navigation
 * callbacks from the contact view keep the back-to-root and select-all buttons in step with the
 * view's department stack. A selection confirmed in the view, or returned by the search screen,
 * ends in finishForResult, which hands the ContactsResult back to the caller. onCreate must run
 * handleIntentData before the header and view setup that read params, and fillContent before
 * addListener, which registers on contactView.
 */
package com.welbefen.kit.ui.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.CacheManager;
import com.welbefen.kit.ContactOptionManager;
import com.welbefen.kit.ContactViewFactory;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.PreferenceEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.contact.ContactsPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.contact.ContactSearchActivity;
import com.welbefen.kit.internal.contact.view.BaseContactView;
import com.welbefen.kit.internal.contact.view.MultiChoiceContactView;
import com.welbefen.kit.internal.contact.view.NormalContactView;

import java.util.Stack;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

/**
 * 联系人首页界面
 */
public class MXContactsActivity extends BaseActivity {
    /**
     * Request code for ContactSearchActivity. onActivityResult forwards only results carrying this
     * code.
     */
    public static final int SEARCH_RESULT = 100;
    /**
     * Extra key under which a ContactsResult travels, both in the intent this screen returns and
     * in the data the search screen sends back.
     */
    public static final String RESULT_FOR_CHOICE = "result_for_choice";

    /**
     * 联系人的头部，可扩展
     */
    private RelativeLayout customHeader; // 自定义的头，依赖于contactManager.getHeaderView()的返回值
    private RelativeLayout systemHeader; // 联系人依赖于“头”的主要内容

    private ImageButton headerBack;
    /**
     * Hidden at the start department, and made visible by goChildDept once the stack holds more
     * than one entry.
     */
    private ImageButton backRoot;
    /**
     * Shown only in multi-choice mode. Its label follows isAllSelected of the department entry
     * currently in view: cancel when everything is selected, select-all otherwise.
     */
    private Button allSelectedBtn;
    public LinearLayout searchBtn;
    public TextView title;

    private LinearLayout contactContent;

    /**
     * Taken from the intent or defaulted in handleIntentData. It is read by the header logic, back
     * handling, onResume, the search launcher and finishForResult.
     */
    protected ContactsParams params;

    /**
     * Created in fillContent. Most lifecycle and listener methods use it without a null check, so
     * they assume onCreate has completed.
     */
    protected BaseContactView contactView;

    private ContactManager contactManager;

    /**
     * Network id of the current identity when it was last seen. onResume compares it with the
     * account's current value to detect a switch made while paused.
     */
    private int netWorkId;

    /**
     * Time in milliseconds of the last configuration change that was acted on. Starting at 0 lets
     * the first change through.
     */
    private long lastConfigChangeTime = 0;

    /**
     * Starts the screen without expecting a result. Params go under the "mxkit_contact_params"
     * key, which handleIntentData reads back.
     */
    public static void startContactActivity(Context cx, ContactsParams params) {
        Intent intent = new Intent(cx, MXContactsActivity.class);
        intent.putExtra("mxkit_contact_params", params);
        cx.startActivity(intent);
    }

    // 只负责把params传过来，至于返回的非本类的事，这里不处理。
    // 会在activity.onActivityResult中回调，也由用户在该回调中进行处理。
    public static void startContactActivityForResult(Activity acti, ContactsParams params, int requestCode) {
        // The caller's onActivityResult receives RESULT_OK with the ContactsResult under
        // RESULT_FOR_CHOICE, plus "callbackIndex" when params carry a non-empty one.
        Intent intent = new Intent(acti, MXContactsActivity.class);
        intent.putExtra("mxkit_contact_params", params);
        acti.startActivityForResult(intent, requestCode);
    }

    // 只负责把params传过来，至于返回的非本类的事，这里不处理。
    // 会在activity.onActivityResult中回调，也由用户在该回调中进行处理。
    public static void cordovaStartContactActivityForResult(CordovaPlugin plugin, Activity acti, CordovaInterface face,
            ContactsParams params, int requestCode) {
        // Launches through the CordovaInterface rather than the activity, so the result is
        // delivered to the given plugin with requestCode.
        Intent intent = new Intent(acti, MXContactsActivity.class);
        intent.putExtra("mxkit_contact_params", params);
        face.startActivityForResult(plugin, intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new View(this).invalidate();
        setContentView(R.layout.mx_tab_contacts);

        // Registers this activity with the shared manager. onResume registers it again and onPause
        // clears it, so the manager holds a reference only while this screen is in the foreground.
        contactManager = MXUIEngine.getInstance().getContactManager();
        contactManager.setContactActivity(this);
        // Reads the account's current identity without a null check, unlike onResume. The stored
        // id is what onResume later compares against.
        netWorkId = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getNetwork_id();

        // params must be set before findViewById and initHeaderView, because initHeaderView
        // branches on its mode and start department.
        handleIntentData();
        findViewById();
        initHeaderView();

        fillContent();
        addListener();
    }

    private void handleIntentData() {
        // The key must match the one used by the start methods. Without it, defaults are built:
        // normal mode, default start department and phone person info.
        params = (ContactsParams) getIntent().getSerializableExtra("mxkit_contact_params");
        if (params == null) {
            params = new ContactsParams.Builder().setMode(ContactsParams.CONTACT_NORMAL_MODE).setStartDeptID(ContactsParams.DEFLAUT_START_DEPT_ID)
                    .setPersonInfo(ContactsParams.CONTACT_PERSON_PHONE).build(this);
        }
    }

    private void findViewById() {
        customHeader = (RelativeLayout) findViewById(R.id.custom_header);
        systemHeader = (RelativeLayout) findViewById(R.id.default_header);
        headerBack = (ImageButton) findViewById(R.id.title_left_button);
        backRoot = (ImageButton) findViewById(R.id.title_to_root);
        allSelectedBtn = (Button) findViewById(R.id.select_all_btn);
        searchBtn = (LinearLayout) findViewById(R.id.search_btn);
        title = (TextView) findViewById(R.id.title);

        contactContent = (LinearLayout) findViewById(R.id.mx_contact_content);
    }

    /**
     * Chooses the header once at creation. On the home screen the custom header is used when it
     * can be filled, and select-all is always hidden. Elsewhere the system header shows the title
     * from params.
     */
    private void initHeaderView() {
        if (params.getMode() == ContactsParams.CONTACT_NORMAL_MODE && params.getStartDeptID() == ContactsParams.DEFLAUT_START_DEPT_ID) {
            customHeader.setVisibility(View.VISIBLE);
            systemHeader.setVisibility(View.GONE);
            // The header view is added only while the custom header is still empty. In every other
            // case, including a null header view, the system header is shown instead.
            if (contactManager.getHeaderView() != null && customHeader.getChildCount() < 1) {
                customHeader.removeAllViews();
                View headerView = contactManager.getHeaderView();
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Android refuses to add a view that still has a parent. The shared header view is
                // therefore detached from any earlier container first, for example one belonging
                // to an earlier instance of this screen.
                if (headerView.getParent() != null) {
                    ((ViewGroup) headerView.getParent()).removeView(headerView);
                }
                customHeader.addView(headerView, params);
            } else {
                customHeader.setVisibility(View.GONE);
                systemHeader.setVisibility(View.VISIBLE);
            }
            allSelectedBtn.setVisibility(View.GONE);
        } else {
            customHeader.setVisibility(View.GONE);
            systemHeader.setVisibility(View.VISIBLE);
            title.setText(params.getHeadTitle());
            // Stays hidden until goChildDept finds more than one entry on the stack.
            backRoot.setVisibility(View.GONE);
            if (params.getMode() == ContactsParams.CONTACT_MULTI_COHICE_MODE) {
                allSelectedBtn.setVisibility(View.VISIBLE);
            } else {
                allSelectedBtn.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While resumed, a network switch reported by the manager updates netWorkId and reloads
        // the list at once. onPause removes this listener again.
        if (contactManager != null) {
            contactManager.setContactActivity(this);
            contactManager.setNetworkSwitchListener(new MXUIEngine.NetworkSwitchListener() {

                @Override
                public void switchNetwork(int network_id) {
                    netWorkId = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getNetwork_id();
                    contactView.reloadContacts();
                }

            });
        }

        UserAccount myAccount = CacheManager.getInstance().getUserAccount();
        // Without an account or current identity, every later step is skipped, including the
        // multi-choice refresh and the sidebar.
        if (myAccount == null || myAccount.getCurrentIdentity() == null) {
            return;
        }
        // If the user switched identity or network while this screen was paused, the list is
        // reloaded and, on the home screen, the home header is shown again.
        if (netWorkId != myAccount.getCurrentIdentity().getNetwork_id()) {
            netWorkId = myAccount.getCurrentIdentity().getNetwork_id();
            contactView.reloadContacts();
            if (params.getMode() == ContactsParams.CONTACT_NORMAL_MODE && params.getStartDeptID() == ContactsParams.DEFLAUT_START_DEPT_ID) {
                customHeader.setVisibility(View.VISIBLE);
                systemHeader.setVisibility(View.GONE);
            }
        }
        // On the home department in normal mode, the current department is reloaded only when the
        // preference flags a refresh for this identity's id.
        if (contactView != null && contactView.getContactStack().size() != 0
                && params.getMode() == ContactsParams.CONTACT_NORMAL_MODE
                && contactView.getContactStack().peek().getDepartID() == ContactsParams.DEFLAUT_START_DEPT_ID
                && PreferenceEngine.getInstance(MXContactsActivity.this).isContactRefresh(myAccount.getCurrentIdentity().getId())) {
            contactView.reloadCurrentDept();
        }

        // Runs on every resume in multi-choice mode, for example after returning from search, so
        // selections made elsewhere show up. The cast relies on the factory returning a
        // MultiChoiceContactView for this mode.
        if (params.getMode() == ContactsParams.CONTACT_MULTI_COHICE_MODE) {
            ((MultiChoiceContactView) contactView).refreshSelectedViews();
            contactView.reloadCurrentDept();
        }

        // 如果最后一级为通讯录的情况下，直接调用sidebar进行显示
        if (contactView != null && contactView.getContactStack().size() != 0
                && params.getMode() == ContactsParams.CONTACT_NORMAL_MODE
                && contactView.getContactStack().peek().getDepartID() == ContactsParams.DEFLAUT_START_DEPT_ID
                && !params.isNeedSearch()) {

            // postDelayed runs the task on the main thread 250 ms later. The instanceof check
            // skips view types that have no sidebar.
            Handler handler = new Handler(getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (contactView instanceof NormalContactView) {
                        ((NormalContactView) contactView).showSidebar();
                    }
                }
            }, 250);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the activity and the listener stops the manager from calling into this screen
        // while it is paused. onResume installs a fresh listener.
        if (contactManager != null) {
            contactManager.clearContactActivity();
            contactManager.setNetworkSwitchListener(null);
        }
    }

    private void fillContent() {
        // The factory picks the view class from params. The view is given params and initialised
        // before the start department is loaded into it.
        contactView = ContactViewFactory.getInstance().createContactView(this, params);
        contactView.setParams(params);
        contactView.initView();
        contactView.loadDepartmentById(params.getStartDeptID());

        // Removes anything already in the container, so the contact view is its only child and
        // fills it.
        contactContent.removeAllViews();
        contactContent.addView(contactView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        // Paired with unregisterRefreshReceiver in onDestroy.
        contactView.registerRefreshReceiver();

    }

    /**
     * 当用户点击返回按钮时进行的操作
     */
    private boolean handleBack() {
        // A stack of 0 or 1 entries means the start page is shown. Example: with 3 entries, the
        // view steps back to its parent. With 1 entry in multi-choice mode, the screen finishes.
        // On the home screen with no HomeScreenBackListener, nothing closes and only the
        // selections are cleared. The method returns true in every case, so the back key is always
        // consumed.
        Stack contactStack = contactView.getContactStack();
        if (contactStack.size() == 1 || contactStack.size() == 0) {
            if (params.getMode() == ContactsParams.CONTACT_NORMAL_MODE && params.getStartDeptID() == ContactsParams.DEFLAUT_START_DEPT_ID) {
                // 回调
                ContactManager.HomeScreenBackListener listener = contactManager.getBackListener();
                if (listener != null) {
                    listener.onBack(MXContactsActivity.this);
                }
            } else {
                finish();
            }

            //清空人员的选中状态
            ContactOptionManager.getInstance().getContactMap().clear();

        } else {
            contactView.backToParentPage();
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Returning handleBack's true stops the default back behaviour, so leaving the screen
            // depends entirely on handleBack.
            return handleBack();
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches registerRefreshReceiver in fillContent.
        contactView.unregisterRefreshReceiver();
    }

    private void addListener() {
        // 联系人的页面回调
        contactView.setOnContactViewStateChangeListener(new BaseContactView.OnContactViewStateChangeListener() {

            @Override
            public void backToRoot(ContactsPO po) {
                // After popping to the root, the back-to-root button is hidden and, on the home
                // screen, the custom header comes back. The select-all label then follows the root
                // entry's state.
                backRoot.setVisibility(View.GONE);
                if (params.getMode() == ContactsParams.CONTACT_NORMAL_MODE && params.getStartDeptID() == ContactsParams.DEFLAUT_START_DEPT_ID) {
                    customHeader.setVisibility(View.VISIBLE);
                    systemHeader.setVisibility(View.GONE);
                }
                if (po.isAllSelected()) {
                    allSelectedBtn.setText(R.string.mx_cancel);
                } else {
                    allSelectedBtn.setText(R.string.mx_contact_header_select_all);
                }
            }

            @Override
            public void backToParent(ContactsPO po) {
                int parentId = po.getDepartID();
                // The back-to-root button hides only when the parent reached is the start
                // department. Example: with start 5 and path 5→7→9, going back to 7 keeps it,
                // while going back to 5 hides it.
                if (parentId == params.getStartDeptID()) {
                    backRoot.setVisibility(View.GONE);
                    if (params.getMode() == ContactsParams.CONTACT_NORMAL_MODE && parentId == ContactsParams.DEFLAUT_START_DEPT_ID) {
                        customHeader.setVisibility(View.VISIBLE);
                        systemHeader.setVisibility(View.GONE);
                    }
                }
                if (po.isAllSelected()) {
                    allSelectedBtn.setText(R.string.mx_cancel);
                } else {
                    allSelectedBtn.setText(R.string.mx_contact_header_select_all);
                }
            }

            @Override
            public void goChildDept(ContactsPO po) {
                // Entering a child department swaps the custom header for the system header in
                // normal mode, and shows select-all in multi-choice mode.
                if (params.getMode() == ContactsParams.CONTACT_NORMAL_MODE) {
                    customHeader.setVisibility(View.GONE);
                    systemHeader.setVisibility(View.VISIBLE);
                } else if (params.getMode() == ContactsParams.CONTACT_MULTI_COHICE_MODE) {
                    allSelectedBtn.setVisibility(View.VISIBLE);
                }
                if (po.isAllSelected()) {
                    allSelectedBtn.setText(R.string.mx_cancel);
                } else {
                    allSelectedBtn.setText(R.string.mx_contact_header_select_all);
                }
                // More than one stack entry means there is a root to return to.
                if (contactView.getContactStack().size() > 1) {
                    backRoot.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void searchCancel() {

            }

            @Override
            public void selectConfirm(ContactsResult result) {
                // A selection confirmed in the view ends the screen with that result.
                finishForResult(result);
            }
        });

        headerBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        backRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hands navigation to the view. Header changes follow through the backToRoot
                // callback.
                contactView.popToRootPage();
            }
        });

        // 以当前的参数打开搜索界面
        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The local params shadows the field, so the field is reached through
                // MXContactsActivity.this. The copy keeps the current settings but forces search
                // on and uses the department person-info mode.
                ContactsParams params = new ContactsParams.Builder().setNeedSearch(true).setMode(MXContactsActivity.this.params.getMode())
                        .setPersonInfo(ContactsParams.CONTACT_PERSON_DEPART).setDeptSelectAble(MXContactsActivity.this.params.isDeptSelectAble())
                        .setStartDeptID(MXContactsActivity.this.params.getStartDeptID())
                        .setCustomPersonalContactEnable(MXContactsActivity.this.params.isCustomPersonalContactEnable())
                        .setAllDept(MXContactsActivity.this.params.isAllDept())
                        .setCallbackIndex(MXContactsActivity.this.params.getCallbackIndex())
                        .setCustomDept(MXContactsActivity.this.params.isCustomDept())
                        .setCustomDeptIDs(MXContactsActivity.this.params.getCustomDeptIDs())
                        .setJudgeImPermission(MXContactsActivity.this.params.isJudgeImPermission())
                        .setJudgeMailPermission(MXContactsActivity.this.params.isJudgeMailPermission())
                        .setSelectedPersons(MXContactsActivity.this.params.getSelectedPersons())
                        .setAllowSelectSelf(MXContactsActivity.this.params.isAllowSelectSelf()).build(MXContactsActivity.this);
                // Stays 0 when peek throws, as it does on an empty stack. The search then starts
                // with department id 0.
                int depId = 0;
                try {
                    depId = contactView.getContactStack().peek().getDepartID();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The search result comes back through onActivityResult under SEARCH_RESULT.
                ContactSearchActivity.start(MXContactsActivity.this, params, depId, SEARCH_RESULT);

            }
        });

        allSelectedBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acts on the department entry currently in view. The cast relies on the button
                // being visible only in multi-choice mode.
                ContactsPO po = contactView.getContactStack().peek();
                if (!po.isAllSelected()) {
                    ((MultiChoiceContactView) contactView).selectAll();
                    allSelectedBtn.setText(R.string.mx_cancel);
                } else {
                    ((MultiChoiceContactView) contactView).cancelAll();
                    allSelectedBtn.setText(R.string.mx_contact_header_select_all);
                }
            }
        });
    }

    protected void finishForResult(ContactsResult result) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_FOR_CHOICE, result);
        // callbackIndex is added only when non-empty, so callers must treat the extra as optional.
        if (!TextUtils.isEmpty(params.getCallbackIndex())) {
            intent.putExtra("callbackIndex", params.getCallbackIndex());
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled search, or any other request code, leaves this screen open. A confirmed
        // search result closes it with that same result.
        if (resultCode == RESULT_OK && requestCode == SEARCH_RESULT) {
            finishForResult((ContactsResult) data.getSerializableExtra(RESULT_FOR_CHOICE));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 防抖：1秒内只处理一次
        long currentTime = System.currentTimeMillis();
        // lastConfigChangeTime starts at 0, so the first change always passes. For example,
        // changes at t and t+600 ms show the sidebar once, and a change at t+1000 ms shows it again.
        if ((currentTime - lastConfigChangeTime) < 1000) {
            return;
        }
        // The timestamp is updated only when a change is handled, so a suppressed change does not
        // push the window forward. Example: changes at t, t+600 ms and t+1100 ms are handled at t
        // and t+1100 ms.
        lastConfigChangeTime = currentTime;

        // Same 250 ms delayed sidebar display as in onResume, but here it is not limited to normal
        // mode or the home department.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (contactView instanceof NormalContactView) {
                    ((NormalContactView) contactView).showSidebar();
                }
            }
        }, 250);
    }
}
