package com.welbefen.example;

import android.app.Application;

import com.welbefen.kit.MXConstants.MXChatPluginKey;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.MXKitConfiguration;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.ui.chat.ContactCardPlugin;
import com.welbefen.kit.ui.chat.HealthPlugin;
import com.welbefen.kit.ui.chat.MXChatPlugin;
import com.welbefen.kit.ui.chat.RedPacketPlugin;
import com.welbefen.kit.ui.chat.VideoCallStatusPlugin;

/**
 * The example host's Application: configures and starts the kit, lets it tell foreground from
 * background (its messages show only in the foreground), registers the kit's chat plug-ins, then
 * prepares its resources.
 * The server and push addresses come from the system properties kit.server and kit.push.
 */
public class HostApplication extends Application {

    /** Set once prepareResource has finished, completed or failed; the tab container waits for it before logging in. */
    public static volatile boolean prepared;

    @Override
    public void onCreate() {
        super.onCreate();
        MXKitConfiguration config = new MXKitConfiguration.Builder(this)
                .hostOptions(System.getProperty("kit.server", "http://127.0.0.1:8080"),
                        System.getProperty("kit.push", "ssl://127.0.0.1:8883"))
                .build();
        MXKit.getInstance().init(this, config);
        MXKit.getInstance().initForeBackgroundDetector(this);
        addChatPlugins();
        MXKit.getInstance().prepareResource(this, true, new MXKit.MXKitPrepareResourceListener() {
            @Override
            public void onComplete() {
                prepared = true;
            }

            @Override
            public void onProcessing(String message) {
            }

            @Override
            public void onFail() {
                System.out.println("prepareResource failed");
                prepared = true;
            }
        });
    }

    /**
     * The kit's four chat plug-ins under MXConstants' keys, each named for the chat list's last
     * message; the contact card and the red packet also in the chat's panel.
     */
    private static void addChatPlugins() {
        MXChatPlugin[] plugins = {new ContactCardPlugin(), new RedPacketPlugin(), new VideoCallStatusPlugin(), new HealthPlugin()};
        String[] keys = {MXChatPluginKey.MXKIT_CHAT_PLUGIN_KEY_CONTACT_CARD, MXChatPluginKey.MXKIT_CHAT_PLUGIN_KEY_RED_PACKET,
                MXChatPluginKey.MXKIT_CHAT_PLUGIN_KEY_VIDEO_STATUS, MXChatPluginKey.MXKIT_CHAT_PLUGIN_KEY_HEALTH_WALK};
        String[] names = {"Contact card", "Red packet", "Video call", "Walking"};
        int[] icons = {R.drawable.mx_default_icon_avatar, R.drawable.mx_comm_red_button, 0, 0};
        for (int i = 0; i < plugins.length; i++) {
            plugins[i].setKey(keys[i]);
            plugins[i].setName(names[i]);
            plugins[i].setDrawableResID(icons[i]);
            plugins[i].setShowInIMFooter(icons[i] != 0);
            MXUIEngine.getInstance().getChatManager().addChatPlugin(plugins[i]);
        }
    }
}
