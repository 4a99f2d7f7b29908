/*
 * Turns one JSON object into a serializable record of a conversation account and its menu tree.
 * construct copies each known key into a field, and hands every element of the "menus" array to
 * ConversationOcuMenu.construct, which builds nested submenus itself. getOcuType reads the
 * account_level string, not the ocu_type integer, to choose an OCU_TYPE. ocuUserID is never read
 * from JSON and changes only through its setter. The other methods are plain accessors.
 */
package com.welbefen.kit.internal.common.bean.im;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConversationOcuInfo implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1317774797003100911L;

    /**
     * Chosen only by getOcuType from account_level; the int ocu_type field plays no part.
     */
    public enum OCU_TYPE {// 账号类型

        /**
         * 基础
         */
        BASIC,
        /***
         * 高级
         */
        ADVANCED
    }

    /**
     * Matched with equals, so the match is case-sensitive: "Basic" is not recognised and falls
     * back to BASIC.
     */
    private static final String OCU_TYPE_BASIC = "basic";

    private static final String OCU_TYPE_ADVANCED = "advanced";

    private int id;

    private String account_level;

    private String android_launcher;

    private String install_url;

    private String url;

    private String open_id;

    private boolean auto_subscribed;

    private int ocu_type;

    private int app_type;

    private String app_name;

    private int version_code;

    private String upgrade_info_url;

    private String package_name;

    private int ocuUserID;

    /**
     * Starts as true, so JSON without "conv_can_rm" leaves the conversation removable.
     */
    private boolean removable = true; // 会话是否可被删除

    /**
     * Stays null until construct finds a "menus" array or setOcuMenus is called, so callers must
     * check for null.
     */
    private List<ConversationOcuMenu> ocuMenus;// 公众号菜单

    private String launch_app_id;

    public int getId() {
        return id;
    }

    public boolean isAuto_subscribed() {
        return auto_subscribed;
    }

    public List<ConversationOcuMenu> getOcuMenus() {
        return ocuMenus;
    }

    public String getUrl() {
        return url;
    }

    public String getAndroid_launcher() {
        return android_launcher;
    }

    public String getInstall_url() {
        return install_url;
    }

    public int getOcu_type() {
        return ocu_type;
    }

    public String getLaunch_app_id() {
        return launch_app_id;
    }

    public void setLaunch_app_id(String launch_app_id) {
        this.launch_app_id = launch_app_id;
    }


    /**
     * A null argument returns at once and leaves every field unchanged. Missing int and boolean
     * keys become 0 and false through fastjson's getIntValue and getBooleanValue, and missing
     * strings become null. A second call overwrites each field but keeps the old removable value
     * and the old ocuMenus when their keys are absent.
     */
    public void construct(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        id = jsonObject.getIntValue("id");
        account_level = jsonObject.getString("account_level");
        android_launcher = jsonObject.getString("android_launcher");
        auto_subscribed = jsonObject.getBooleanValue("auto_subscribed");
        install_url = jsonObject.getString("install_url");
        url = jsonObject.getString("url");
        // The JSON key is "ocu_id", not "open_id"; getOcu_id and setOcu_id expose this field under
        // that key's name.
        open_id = jsonObject.getString("ocu_id");
        ocu_type = jsonObject.getIntValue("ocu_type");
        app_type = jsonObject.getIntValue("app_type");
        app_name = jsonObject.getString("app_name");
        version_code = jsonObject.getIntValue("version_code");
        upgrade_info_url = jsonObject.getString("upgrade_info_url");
        package_name = jsonObject.getString("package_name");
        launch_app_id = jsonObject.getString("launch_app_id");

        if (jsonObject.containsKey("conv_can_rm")) {
            removable = jsonObject.getBooleanValue("conv_can_rm");
        }

        JSONArray jsonArray = jsonObject.getJSONArray("menus");

        if (jsonArray != null) {
            // A fresh list replaces any earlier one; an empty array yields an empty list rather
            // than null.
            ocuMenus = new ArrayList<ConversationOcuMenu>();
            for (int i = 0; i < jsonArray.size(); i++) {
                // The cast requires each element to be a JSON object; any other value throws
                // ClassCastException.
                JSONObject object = (JSONObject) jsonArray.get(i);
                ConversationOcuMenu conversationOcuMenu = new ConversationOcuMenu();
                conversationOcuMenu.construct(object);

                ocuMenus.add(conversationOcuMenu);

            }
        }
    }

    /**
     * Example: "advanced" gives ADVANCED, "basic" gives BASIC, and null or "premium" also give
     * BASIC. A null account_level does not throw, because equals is called on the constant.
     */
    public OCU_TYPE getOcuType() {

        if (OCU_TYPE_BASIC.equals(account_level)) {
            return OCU_TYPE.BASIC;
        } else if (OCU_TYPE_ADVANCED.equals(account_level)) {
            return OCU_TYPE.ADVANCED;
        }
        return OCU_TYPE.BASIC; // default
    }

    public String getAccount_level() {
        return account_level;
    }

    public void setAccount_level(String account_level) {
        this.account_level = account_level;
    }

    public void setId(int id) {
        this.id = id;
    }


    public void setAndroid_launcher(String android_launcher) {
        this.android_launcher = android_launcher;
    }

    public void setInstall_url(String install_url) {
        this.install_url = install_url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAuto_subscribed(boolean auto_subscribed) {
        this.auto_subscribed = auto_subscribed;
    }

    public void setOcu_type(int ocu_type) {
        this.ocu_type = ocu_type;
    }

    public void setOcuMenus(List<ConversationOcuMenu> ocuMenus) {
        this.ocuMenus = ocuMenus;
    }

    public String getOcu_id() {
        return open_id;
    }

    public void setOcu_id(String open_id) {
        this.open_id = open_id;
    }

    public int getApp_type() {
        return app_type;
    }

    public void setApp_type(int app_type) {
        this.app_type = app_type;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public int getVersion_code() {
        return version_code;
    }

    public void setVersion_code(int version_code) {
        this.version_code = version_code;
    }

    public String getUpgrade_info_url() {
        return upgrade_info_url;
    }

    public void setUpgrade_info_url(String upgrade_info_url) {
        this.upgrade_info_url = upgrade_info_url;
    }

    public String getPackage_name() {
        return package_name;
    }

    public void setPackage_name(String package_name) {
        this.package_name = package_name;
    }

    public int getOcuUserID() {
        return ocuUserID;
    }

    public void setOcuUserID(int ocuUserID) {
        this.ocuUserID = ocuUserID;
    }

    public boolean isRemovable() {
        return removable;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }

}
