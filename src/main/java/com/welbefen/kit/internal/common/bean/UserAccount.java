/*
 * Serializable account record holding ids, email, login name, push client and channel, client
 * settings, licensed modules and three collections. joined_networks and networkIdentifyMap are
 * kept in step by addNetworkInfo and removeNetworkInfo, and the map is keyed by network id as a
 * string. addUserIdentify fills identityMap, also keyed by network id, and tracks the main and
 * current identity. The collection setters replace whole instances and bypass that bookkeeping.
 */
package com.welbefen.kit.internal.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserAccount implements Serializable {

    private static final long serialVersionUID = 7286007667795187070L;

    private int account_id;
    private String email;
    private String feedback_channel;
    private String login_name;
    private ClientSettings mClientSettings;
    private LicensedModules mLicensedModules;
    /**
     * Starts empty rather than null; if a setter stores null here, the add and remove helpers
     * throw NullPointerException.
     */
    private Map<String, UserIdentity> identityMap = new HashMap<String, UserIdentity>();
    private List<WBNetworkPO> joined_networks = new ArrayList<WBNetworkPO>();
    /**
     * Maps a network id to that network's with_user_id, both kept as strings.
     */
    private Map<String, String> networkIdentifyMap = new HashMap<String, String>();
    private int mainIdentityID;
    private UserIdentity currentIdentity;
    private int push_client_id;
    private String push_channel_id;

    public int getAccount_id() {
        return account_id;
    }

    public void setAccount_id(int account_id) {
        this.account_id = account_id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLogin_name() {
        return login_name;
    }

    public void setLogin_name(String login_name) {
        this.login_name = login_name;
    }

    public String getFeedback_channel() {
        return feedback_channel;
    }

    public void setFeedback_channel(String feedback_channel) {
        this.feedback_channel = feedback_channel;
    }

    public Map<String, UserIdentity> getIdentityMap() {
        return identityMap;
    }

    public void setIdentityMap(Map<String, UserIdentity> identityMap) {
        this.identityMap = identityMap;
    }

    public List<WBNetworkPO> getJoined_networks() {
        return joined_networks;
    }

    public void setJoined_networks(List<WBNetworkPO> joined_networks) {
        this.joined_networks = joined_networks;
    }

    public Map<String, String> getNetworkIdentifyMap() {
        return networkIdentifyMap;
    }

    public void setNetworkIdentifyMap(Map<String, String> networkIdentifyMap) {
        this.networkIdentifyMap = networkIdentifyMap;
    }

    public int getMainIdentityID() {
        return mainIdentityID;
    }

    public void setMainIdentityID(int mainIdentityID) {
        this.mainIdentityID = mainIdentityID;
    }

    public UserIdentity getCurrentIdentity() {
        return currentIdentity;
    }

    public void setCurrentIdentity(UserIdentity currentIdentity) {
        this.currentIdentity = currentIdentity;
    }

    public int getPush_client_id() {
        return push_client_id;
    }

    public void setPush_client_id(int push_client_id) {
        this.push_client_id = push_client_id;
    }

    public String getPush_channel_id() {
        return push_channel_id;
    }

    public void setPush_channel_id(String push_channel_id) {
        this.push_channel_id = push_channel_id;
    }

    /**
     * A null argument is ignored. Removing by id first keeps each network id once, so adding
     * network 7 twice leaves one list entry, and the map key "7" holds the later with_user_id.
     */
    public void addNetworkInfo(WBNetworkPO networkInfo) {
        if (networkInfo != null) {
            removeNetworkInfo(networkInfo.getId());
            joined_networks.add(networkInfo);
            networkIdentifyMap
                    .put(String.valueOf(networkInfo.getId()), String.valueOf(networkInfo.getWith_user_id()));
        }
    }

    /**
     * Iterates over a copy so that removing from joined_networks inside the loop does not throw
     * ConcurrentModificationException. Every entry with the id is removed, and an unknown id
     * changes nothing.
     */
    public void removeNetworkInfo(int networkID) {
        List<WBNetworkPO> tempList = new ArrayList<WBNetworkPO>();
        tempList.addAll(joined_networks);
        for (WBNetworkPO element : tempList) {
            if (element.getId() == networkID) {
                joined_networks.remove(element);
            }
        }
        networkIdentifyMap.remove(String.valueOf(networkID));
    }

    /**
     * The key is the network id, so a second identity for the same network replaces the first. A
     * home-user identity sets mainIdentityID to its own id and becomes current only when no
     * current identity exists yet.
     */
    public void addUserIdentify(UserIdentity identity) {
        if (identity != null) {
            identityMap.put(String.valueOf(identity.getNetwork_id()), identity);
            if (identity.isHome_user()) {
                mainIdentityID = identity.getId();
                if (currentIdentity == null)
                    currentIdentity = identity;
            }
        }
    }

    /**
     * The argument is used as a map key, and addUserIdentify builds those keys from network ids,
     * so a network id is what matches; mainIdentityID and currentIdentity are left unchanged.
     */
    public void removeUserIdentify(int identity) {
        identityMap.remove(String.valueOf(identity));
    }

    public ClientSettings getmClientSettings() {
        return mClientSettings;
    }

    public void setmClientSettings(ClientSettings mClientSettings) {
        this.mClientSettings = mClientSettings;
    }

    public LicensedModules getmLicensedModules() {
        return mLicensedModules;
    }

    public void setmLicensedModules(LicensedModules mLicensedModules) {
        this.mLicensedModules = mLicensedModules;
    }
}
