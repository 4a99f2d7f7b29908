package com.welbefen.kit;

import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.GroupMember;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.UserIdentity;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Circle group calls: the group list, members, join and leave, create, rename and delete. A group
 * answer is a group JSON object (the fields of a "group" reference, plus has_joined_by "true",
 * "pending" or "false"), mapped into a GroupPO.
 */
public class GroupManager {

    /**
     * GET /api/v1/groups. The answer's "items" are the groups; the callback receives them as an
     * ArrayList of GroupPO (empty when there are none).
     */
    public void getJoinedGroups(ToastCallBack callBack) {
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.GET);
        request.setParams(new ArrayList<BasicNameValuePair>());
        request.setInterface(MXInterface.GET_ALL_GROUPS);

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {
                ArrayList<GroupPO> groups = new ArrayList<GroupPO>();
                if (result != null) {
                    groups = (ArrayList<GroupPO>) new GroupPO().collectionConvert(((HashMap<String, Object>) result).get("items"), GroupPO.class);
                }
                mCallBack.success(groups);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * GET /api/v1/groups/{id}/all_members. The answer holds the members as "items" (user entries)
     * and two flags for the current user: "admin" (may manage the group) and "free_leave" (may
     * leave it). The callback receives a GroupMember.
     */
    public void getGroupMembers(int groupId, ToastCallBack callBack) {
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.GET);
        request.setParams(new ArrayList<BasicNameValuePair>());
        request.setInterface(MXInterface.GET_GROUP_MEMBERS.insertParam(groupId));

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {
                GroupMember groupMember = null;
                if (result instanceof JSONObject) {
                    JSONObject json = (JSONObject) result;
                    groupMember = new GroupMember();
                    groupMember.setMemberData(new ContactParser().parseContacts(json, -999));
                    groupMember.setAdmin(json.getBooleanValue("admin"));
                    groupMember.setFreeLeave(json.getBooleanValue("free_leave"));
                }
                mCallBack.success(groupMember);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Joins (POST) or leaves (DELETE) /api/v1/groups/{id}/members as the current user. The callback
     * receives the group as the server now sees it (null for an empty answer).
     */
    public void joinOrLeaveGroup(String groupId, boolean join, ToastCallBack callBack) {
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(join ? MXMethod.POST : MXMethod.DELETE);
        request.setParams(new ArrayList<BasicNameValuePair>());
        request.setInterface(MXInterface.OPERATE_GROUPS.insertParam(groupId));
        executeForGroup(request, callBack);
    }

    /**
     * POST /api/v1/groups/{id}/members with user_ids, the ids joined by commas ("3,7").
     */
    public void addGroupMembers(String groupId, String userIds, ToastCallBack callBack) {
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.POST);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("user_ids", userIds));
        request.setParams(params);
        request.setInterface(MXInterface.OPERATE_GROUPS.insertParam(groupId));
        executeRaw(request, callBack);
    }

    /**
     * DELETE /api/v1/groups/{groupId}/members/{userId}.
     */
    public void removeGroupMember(int groupId, int userId, ToastCallBack callBack) {
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.DELETE);
        request.setParams(new ArrayList<BasicNameValuePair>());
        request.setInterface(MXInterface.DELETE_GROUP_MEMBER.insertParam(groupId, userId));
        executeRaw(request, callBack);
    }

    /**
     * DELETE /api/v1/groups/{id}. The caller drops the group from the identity (need_reload).
     */
    public void deleteGroup(int groupId, ToastCallBack callBack) {
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.DELETE);
        request.setParams(new ArrayList<BasicNameValuePair>());
        request.setInterface(MXInterface.DELETE_GROUP.insertParam(groupId));
        executeRaw(request, callBack);
    }

    /**
     * POST /api/v1/groups with the group's name and user_ids, the first members' ids joined by
     * commas ("3,7"; null sends none). The new group is put into the group cache and into the
     * current identity's joined and displayed groups, so a rebuilt group popup shows it. The
     * callback receives the new GroupPO.
     */
    public void createGroup(String groupName, String userIds, ToastCallBack callBack) {
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.POST);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("name", groupName));
        if (userIds != null) {
            params.add(new BasicNameValuePair("user_ids", userIds));
        }
        request.setParams(params);
        request.setInterface(MXInterface.NEW_GROUP);

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {
                GroupPO group = (GroupPO) new GroupPO().mapToBean(result);
                if (group != null) {
                    HashMap<String, GroupPO> groups = new HashMap<String, GroupPO>();
                    groups.put(String.valueOf(group.getId()), group);
                    CacheManager.getInstance().saveGroups(groups);
                    UserAccount account = CacheManager.getInstance().getUserAccount();
                    if (account != null && account.getCurrentIdentity() != null) {
                        UserIdentity identity = account.getCurrentIdentity();
                        String id = String.valueOf(group.getId());
                        if (!identity.getJoined_groups().contains(id)) {
                            identity.getJoined_groups().add(id);
                        }
                        if (!identity.getDisplayGroups().contains(id)) {
                            identity.getDisplayGroups().add(id);
                        }
                        account.getIdentityMap().put(String.valueOf(identity.getNetwork_id()), identity);
                        CacheManager.getInstance().saveUserAccount(account);
                    }
                }
                mCallBack.success(group);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * PUT /api/v1/groups/{id} with the new name. The cached group takes the new name once the
     * server accepts it.
     */
    public void renameGroup(final int groupId, final String groupName, ToastCallBack callBack) {
        ApiRequest request = new ApiRequest();
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setMethod(MXMethod.PUT);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("name", groupName));
        request.setParams(params);
        request.setInterface(MXInterface.CHANGE_GROUP_NAME.insertParam(groupId));

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {
                GroupPO group = CacheManager.getInstance().getGroups().get(String.valueOf(groupId));
                if (group != null) {
                    group.setName(groupName);
                    HashMap<String, GroupPO> groups = new HashMap<String, GroupPO>();
                    groups.put(String.valueOf(groupId), group);
                    CacheManager.getInstance().saveGroups(groups);
                }
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Runs a request whose answer is a group JSON object and hands on the mapped GroupPO.
     */
    private void executeForGroup(ApiRequest request, ToastCallBack callBack) {
        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {
                mCallBack.success(new GroupPO().mapToBean(result));
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }

    /**
     * Runs a request and hands on its answer as it came.
     */
    private void executeRaw(ApiRequest request, ToastCallBack callBack) {
        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object result) {
                mCallBack.success(result);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(request);
    }
}
