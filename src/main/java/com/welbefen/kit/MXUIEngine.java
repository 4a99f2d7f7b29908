package com.welbefen.kit;

import android.content.Context;

import com.welbefen.kit.ui.appcenter.AppCenterManager;
import com.welbefen.kit.ui.chat.ChatManager;
import com.welbefen.kit.ui.circle.CircleManager;
import com.welbefen.kit.ui.contacts.ContactManager;
import com.welbefen.kit.ui.web.WebManager;

/**
 * Holds one manager for each of the kit's four tab screens and the web container. Screens
 * register themselves and their listeners on these managers; the host configures them through
 * the getters.
 */
public class MXUIEngine {

    private static MXUIEngine instance;

    private ChatManager chatManager;
    private ContactManager contactManager;
    private CircleManager circleManager;
    private WebManager webManager;
    private AppCenterManager appCenterManager;
    private ViewSwitchListener viewSwitchListener;

    private MXUIEngine() {
        chatManager = new ChatManager();
        contactManager = new ContactManager();
        circleManager = new CircleManager();
        webManager = new WebManager();
        appCenterManager = new AppCenterManager();
    }

    public static synchronized MXUIEngine getInstance() {
        if (instance == null) {
            instance = new MXUIEngine();
        }
        return instance;
    }

    public ChatManager getChatManager() {
        return chatManager;
    }

    public ContactManager getContactManager() {
        return contactManager;
    }

    public CircleManager getCircleManager() {
        return circleManager;
    }

    public WebManager getWebManager() {
        return webManager;
    }

    public AppCenterManager getAppCenterManager() {
        return appCenterManager;
    }

    public void setViewSwitchListener(ViewSwitchListener listener) {
        this.viewSwitchListener = listener;
    }

    /**
     * Selects the group on the circle screen and asks the host to bring its circle tab forward.
     * Without a host listener only the group is selected.
     */
    public void switchToCircle(Context context, int groupId) {
        circleManager.switchToGroup(groupId);
        if (viewSwitchListener != null) {
            viewSwitchListener.switchToCircle(context);
        }
    }

    /**
     * Implemented by the host's tab container, which shows the kit's tab screens.
     */
    public interface ViewSwitchListener {
        void switchToCircle(Context context);
    }

    /**
     * Told by a manager when the user switches to another network; the tab screens implement it.
     */
    public interface NetworkSwitchListener {
        void switchNetwork(int networkId);
    }
}
