/*
 * Wraps the contact endpoints behind asynchronous requests and keeps the local contact tables in
 * step with them. Each remote method fills an ApiRequest with a method, an interface and
 * name/value parameters, then builds a ViewCallback. That callback turns the raw reply into
 * contact objects, or update info, or a person extension, and passes the result, or the error
 * unchanged, to the ToastCallBack attached with setViewCallBack. A RequestExecutor then runs the
 * request. The sync methods also write the parsed reply into the personal or VIP tables through
 * DBStoreHelper before reporting success, and the local-only methods call DBStoreHelper directly
 * and synchronously.
 */
package com.welbefen.kit;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.ContactsDataUpdateInfo;
import com.welbefen.kit.internal.common.bean.UserDetailShow;
import com.welbefen.kit.internal.common.bean.WBPersonExtension;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 联系人Api
 */
public class ContactApi {

    /**
     * A new callback for each search: it parses a contact search reply and passes the result to
     * the view callback it is pointed at.
     */
    private ViewCallback newPeopleCallBack() {
        return new ViewCallback() {
            @Override
            public void success(Object o) {
                ContactParser parser = new ContactParser();
                // -999 is handed to the parser as the parent id because a search reply has no
                // department context; the department-list calls pass their real parent id in this
                // position.
                mCallBack.success(parser.parseContacts((JSONObject) o, -999));
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
    }

    /**
     * 获取 对端 联系人版本信息
     *
     * @param version
     * @param viewCallback
     */
    public void getContactsUpdateInfo(String version, ToastCallBack viewCallback) {

        // Builds a GET to the contacts-database interface, which reports the peer's current
        // contact data version.
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setMethod(MXMethod.GET);
        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
        apiRequest.setInterface(MXInterface.SQLITE_CONTACTS);
        // With a null version the request goes out with no parameters at all.
        if (version != null) {
            nvps.add(new BasicNameValuePair("contacts_version", version));
        }
        apiRequest.setHeaders(null);
        apiRequest.setUploadFiles(null);
        apiRequest.setParams(nvps);

        // Copies the reply fields one by one into a ContactsDataUpdateInfo. A missing network_id
        // or file_size becomes 0 through fastjson's getIntValue and getLongValue, while missing
        // strings stay null.
        ViewCallback callback = new ViewCallback() {
            @Override
            public void success(Object o) {
                JSONObject result = (JSONObject) o;
                // A null reply is reported as success with a null result rather than as a failure,
                // so callers must handle a null update info.
                if (result == null) {
                    mCallBack.success(null);
                    return;
                }
                ContactsDataUpdateInfo updateInfo = new ContactsDataUpdateInfo();
                updateInfo.setNetwork_id(result.getIntValue("network_id"));
                updateInfo.setFile_url(result.getString("file_url"));
                updateInfo.setVersion(result.getString("version"));
                updateInfo.setMd5(result.getString("md5"));
                updateInfo.setFile_size(result.getLongValue("file_size"));
                mCallBack.success(updateInfo);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        // The ToastCallBack is attached before execute is called.
        callback.setViewCallBack(viewCallback);
        RequestExecutor task = new RequestExecutor(callback);
        task.execute(apiRequest);
    }

    /**
     * 查询联系人，请求方法:GET，
     *
     * @param lastDeptId 上一页加载的最后部门的ID 此参数可不传
     * @param lastUserId   上一页加载的最后用户的ID
     * @param parentId     上级部门的ID
     * @param allDept      是否读取所有部门
     * @param viewCallback
     */
    public void getContactList(int lastDeptId, int lastUserId, final int parentId,
                               boolean allDept, ToastCallBack viewCallback) {

        // Fixes the page size at 20; use getContactListWithLimit for any other size.
        getContactListWithLimit(lastDeptId, lastUserId, parentId, allDept, String.valueOf(20), viewCallback);

    }

    /**
     * Pages through a department's children: the caller passes the ids of the last department and
     * the last user from the previous page, and the server continues after them. Each id, and the
     * parent id, is sent only when it is positive, so 0 means first page or root. For example, (0,
     * 57, 3, false, "20") sends last_user_id=57, parent_id=3, limit=20 and all_dept=false.
     */
    public void getContactListWithLimit(int lastDeptId, int lastUserId, final int parentId,
                                        boolean allDept, String limit, ToastCallBack viewCallback) {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setMethod(MXMethod.GET);
        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

        if (lastDeptId > 0) {
            nvps.add(new BasicNameValuePair("last_dept_id", String
                    .valueOf(lastDeptId)));
        }
        if (lastUserId > 0) {
            nvps.add(new BasicNameValuePair("last_user_id", String
                    .valueOf(lastUserId)));
        }
        if (parentId > 0) {
            nvps.add(new BasicNameValuePair("parent_id", String
                    .valueOf(parentId)));
        }
        // limit and all_dept are always sent; all_dept goes out as the string "true" or "false".
        nvps.add(new BasicNameValuePair("limit", limit));
        nvps.add(new BasicNameValuePair("all_dept", String.valueOf(allDept)));

        apiRequest.setHeaders(null);
        apiRequest.setUploadFiles(null);
        apiRequest.setParams(nvps);
        apiRequest.setInterface(MXInterface.CONTACT_LIST);
        ViewCallback callback = new ViewCallback() {

            @Override
            public void success(Object o) {
                ContactParser parser = new ContactParser();
                // parentId is passed to the parser so the parsed entries can be tied to the
                // department that was listed.
                mCallBack.success(parser.parseContacts((JSONObject) o, parentId));
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };

        callback.setViewCallBack(viewCallback);

        RequestExecutor task = new RequestExecutor(callback);
        task.execute(apiRequest);
    }

    /**
     * Same as getCustomContactListWithCodes with a fixed page size of 20.
     */
    public void getCustomContactList(int last_dept_id, int last_user_id, final int parent_id, String specific_dept_codes, boolean all_dept, boolean with_contacts, ToastCallBack viewCallback) {
        getCustomContactListWithCodes(last_dept_id, last_user_id, parent_id, String.valueOf(20),specific_dept_codes, all_dept, with_contacts, viewCallback);
    }

    /**
     *
     * @param last_dept_id 上一页加载的最后部门的ID
     * @param last_user_id 上一页加载的最后用户的ID
     * @param parent_id 上一级部门id
     * @param limit 每页数量
     * @param specific_dept_codes   直接指定根部门的code e.g.  110000,120000
     * @param all_dept      是否展示所有的子部门
     * @param with_contacts 输出中是否包含部门下的人员信息
     * @param callback
     */
    public void getCustomContactListWithCodes(int last_dept_id, int last_user_id,
                                              final int parent_id, String limit, String specific_dept_codes, boolean all_dept,
                                              boolean with_contacts, ToastCallBack callback) {

        // Follows the same rule as getContactListWithLimit: ids that are not positive are left
        // out. The department code list is sent only when it is non-empty according to
        // TextUtils.isEmpty.
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setMethod(MXMethod.GET);
        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
        if (last_dept_id > 0) {

            nvps.add(new BasicNameValuePair("last_dept_id", String.valueOf(last_dept_id)));
        }
        if (last_user_id > 0) {

            nvps.add(new BasicNameValuePair("last_user_id", String.valueOf(last_user_id)));
        }
        if(!TextUtils.isEmpty(specific_dept_codes)){
            nvps.add(new BasicNameValuePair("specific_dept_codes", specific_dept_codes));
        }
        if (parent_id > 0) {

            nvps.add(new BasicNameValuePair("parent_id", String.valueOf(parent_id)));
        }

        // limit, all_dept and with_contacts are always present, so this call never relies on
        // server defaults for them.
        nvps.add(new BasicNameValuePair("limit", limit));
        nvps.add(new BasicNameValuePair("all_dept",String.valueOf(all_dept)));
        nvps.add(new BasicNameValuePair("with_contacts",String.valueOf(with_contacts)));
        apiRequest.setHeaders(null);
        apiRequest.setUploadFiles(null);
        apiRequest.setParams(nvps);
        apiRequest.setInterface(MXInterface.CONTACT_LIST_CUSTOM);
        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object o) {
                ContactParser parser = new ContactParser();
                mCallBack.success(parser.parseContacts((JSONObject) o, parent_id));

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);

            }
        };

        viewCallback.setViewCallBack(callback);
        new RequestExecutor(viewCallback).execute(apiRequest);

    }

    /**
     * Sends q and specific_dept_codes unconditionally, even when they are null or empty, unlike
     * searchContacts, which drops an empty query. It goes to the custom contact-list interface,
     * not the search interface. from_dept_id is sent only when positive.
     */
    public void searchContactsInDept(String q, int from_dept_id, String specific_dept_codes, ToastCallBack callback) {
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setMethod(MXMethod.GET);
        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();

        nvps.add(new BasicNameValuePair("q", q));
        nvps.add(new BasicNameValuePair("specific_dept_codes", specific_dept_codes));

        if (from_dept_id > 0) {
            nvps.add(new BasicNameValuePair("from_dept_id", String.valueOf(from_dept_id)));
        }

        apiRequest.setHeaders(null);
        apiRequest.setUploadFiles(null);
        apiRequest.setParams(nvps);
        apiRequest.setInterface(MXInterface.CONTACT_LIST_CUSTOM);

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object o) {
                ContactParser parser = new ContactParser();
                // The reply is parsed with from_dept_id as the parent id, so a non-positive value
                // reaches the parser as it is rather than as -999.
                mCallBack.success(parser.parseContacts((JSONObject) o, from_dept_id));
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callback);
        new RequestExecutor(viewCallback).execute(apiRequest);

    }

    /**
     * 联系人自动补全查询
     *
     * @param gid
     * @param userId      用户id
     * @param page 页码
     * @param viewCallback
     */
    public void searchAutocompleteByUser(int gid, int userId, int page,
                                         ToastCallBack viewCallback) {
        // Builds an autocomplete GET where every filter is optional: g, models and page are each
        // added only when the matching argument is positive.
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        List<BasicNameValuePair> nvs = new ArrayList<>();

        if (gid > 0) {
            nvs.add(new BasicNameValuePair("g", String.valueOf(gid)));
        }
        if (userId > 0) {
            // The user id is sent as a model reference, e.g. 42 becomes "user:42".
            nvs.add(new BasicNameValuePair("models", "user:" + String.valueOf(userId)));
        }
        if (page > 0) {
            nvs.add(new BasicNameValuePair("page", String.valueOf(page)));
        }

        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(nvs);
        request.setInterface(MXInterface.CONTACT_AUTOCOMPLETE);
        ViewCallback callBack = new ViewCallback() {
            @Override
            public void success(Object o) {
                ContactParser parser = new ContactParser();
                // The autocomplete interface replies with a JSON array, so this parser overload
                // takes a JSONArray rather than the object form used by the list calls.
                mCallBack.success(parser.parseContacts((JSONArray) o, -999));
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(viewCallback);

        new RequestExecutor(callBack).execute(request);
    }

    /**
     * Same filters as searchAutocompleteByUser, with a text query in place of the page number.
     */
    public void searchAutocompleteByQuery(int gid, int userId, String query,
                                          ToastCallBack viewCallback) {

        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        List<BasicNameValuePair> nvs = new ArrayList<>();

        if (gid > 0) {
            nvs.add(new BasicNameValuePair("g", String.valueOf(gid)));
        }
        if (userId > 0) {
            nvs.add(new BasicNameValuePair("models", "user:" + String.valueOf(userId)));
        }
        // Both null and "" leave out the q parameter.
        if (query != null && !"".equals(query)) {
            nvs.add(new BasicNameValuePair("q", query));
        }

        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(nvs);
        request.setInterface(MXInterface.CONTACT_AUTOCOMPLETE);
        ViewCallback callBack = new ViewCallback() {
            @Override
            public void success(Object o) {
                ContactParser parser = new ContactParser();
                // The autocomplete reply is a JSON array, like the one searchAutocompleteByUser
                // reads.
                mCallBack.success(parser.parseContacts((JSONArray) o, -999));
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callBack.setViewCallBack(viewCallback);

        new RequestExecutor(callBack).execute(request);
    }

    /**
     * 搜索接口
     *
     * @param query
     * @param parentId
     * @param viewCallback
     */
    public void searchContacts(String query, int parentId, ToastCallBack viewCallback) {
        // Search asks for at most 50 results. A department restriction is sent as from_dept_id
        // only for a positive parentId.
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        List<BasicNameValuePair> nvs = new ArrayList<>();
        if (query != null && !"".equals(query)) {
            nvs.add(new BasicNameValuePair("q", query));
        }

        if (parentId > 0) {
            nvs.add(new BasicNameValuePair("from_dept_id", String.valueOf(parentId)));
        }
        nvs.add(new BasicNameValuePair("limit", "50"));
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(nvs);

        request.setInterface(MXInterface.CONTACT_SEARCH);

        // Uses the shared search callback, which parses with parent id -999.
        ViewCallback callback = newPeopleCallBack();
        callback.setViewCallBack(viewCallback);

        RequestExecutor task = new RequestExecutor(callback);
        task.execute(request);
    }

    /**
     * 获取本地联系人数据
     *
     * @param context
     * @param networkId
     * @return
     */
    public List<ContactPeople> getLocalContacts(Context context, int networkId) {
        // Reads the personal contact table for one network only. Nothing goes over the network,
        // and the call runs on the caller's thread.
        return DBStoreHelper.getInstance(context).getPersonalContacts(networkId);
    }

    /**
     * 获取本地联系人数据
     *
     * @param context
     * @param networkId
     * @param query     查询条件
     * @return
     */
    public List<ContactPeople> getLocalContactsByQuery(Context context, int networkId, String query) {
        // Filters the personal contact table of the network by the query; how the text is matched
        // is up to DBStoreHelper.
        return DBStoreHelper.getInstance(context).searchPersonalContacts(networkId, query);
    }

    /**
     * Same as searchContacts without any department restriction: only q, when non-empty, and a
     * limit of 50 are sent.
     */
    public void searchContactsRemote(String query, ToastCallBack viewCallback) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        List<BasicNameValuePair> nvs = new ArrayList<>();
        if (query != null && !"".equals(query)) {
            nvs.add(new BasicNameValuePair("q", query));
        }

        nvs.add(new BasicNameValuePair("limit", "50"));
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(nvs);

        request.setInterface(MXInterface.CONTACT_SEARCH);

        // Each call builds its own callback, so overlapping searches keep their own view callback.
        ViewCallback callback = newPeopleCallBack();
        callback.setViewCallBack(viewCallback);

        RequestExecutor task = new RequestExecutor(callback);
        task.execute(request);

    }

    /**
     * 保存联系人数据
     *
     * @param context
     * @param networkId
     * @param contacts
     * @return
     */
    public int savePersonalContacts(Context context, int networkId, List<ContactPeople> contacts) {
        // Writes the given contacts into the personal table under networkId and returns
        // DBStoreHelper's integer result as it is.
        return DBStoreHelper.getInstance(context).insertPersonalContacts(contacts, networkId);
    }

    /**
     * 删除数据库中的个人联系人
     *
     * @param context
     * @param networkId
     * @param personId
     * @return
     */
    public int deletePersonalContact(Context context, int networkId, int personId) {
        return DBStoreHelper.getInstance(context).deletePersonalContact(networkId, personId);
    }

    /**
     * Checks the personal table only; a person stored only as a VIP contact is not found here.
     */
    public boolean hasContact(Context context, int networkId, int personId) {
        return DBStoreHelper.getInstance(context).hasPersonalContact(networkId, personId);
    }

    /**
     * 获取本地个人信息联系人数据
     *
     * @param context
     * @param networkId
     * @return
     */
    public List<ContactPeople> getLocalVipContacts(Context context, int networkId) {
        // Reads the VIP table, kept separately from the personal table, for the given network.
        return DBStoreHelper.getInstance(context).getVipContacts(networkId);
    }

    /**
     * 获取本地个人信息联系人数据
     *
     * @param context
     * @param networkId
     * @param query
     * @return
     */
    public List<ContactPeople> getLocalContactsByDept(Context context, int networkId, String query) {
        // Despite its name, this runs the query against the VIP contact table through
        // searchVipContacts, not against a department.
        return DBStoreHelper.getInstance(context).searchVipContacts(networkId, query);
    }

    /**
     * 保存个人信息联系人到本地数据中
     *
     * @param context
     * @param networkId
     * @param contacts
     * @return
     */
    public int saveVipContacts(Context context, int networkId, List<ContactPeople> contacts) {
        // VIP counterpart of savePersonalContacts, writing into the VIP table.
        return DBStoreHelper.getInstance(context).insertVipContacts(contacts, networkId);
    }

    /**
     * 删除本地个人信息联系人库中的联系人
     *
     * @param context
     * @param networkId
     * @param personId
     * @return
     */
    public int deleteVipContact(Context context, int networkId, int personId) {
        return DBStoreHelper.getInstance(context).deleteVipContact(networkId, personId);
    }

    /**
     * 判断是否存在该联系人
     *
     * @param context
     * @param networkId
     * @param personId
     * @return
     */
    public boolean hasVipContact(Context context, int networkId, int personId) {
        return DBStoreHelper.getInstance(context).hasVipContact(networkId, personId);
    }

    /**
     * 获取用户详细信息资料
     *
     * @param networkId
     * @param personId
     * @param viewCallback
     */
    public void getPersonalInfo(int networkId, int personId, ToastCallBack viewCallback) {
        // An empty parameter list is sent because both ids travel in the path through insertParam.
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        request.setInterface(MXInterface.GET_PERSONAL_INFO.insertParam(String.valueOf(networkId),
                String.valueOf(personId)));
        request.setHeaders(null);
        request.setUploadFiles(null);
        request.setParams(params);
        ViewCallback callback = new ViewCallback() {
            @Override
            public void success(Object o) {
                // Maps the top-level reply onto an extension first, then merges the nested
                // user_info map into it when present, and then attaches the converted user_show
                // collection. The reply is cast to HashMap, so this interface must deliver a map
                // rather than a fastjson object.
                WBPersonExtension extension = (WBPersonExtension) new
                        WBPersonExtension().mapToBean(o);
                Object userInfo = ((HashMap) o).get("user_info");
                WBPersonExtension userExtention = null;
                if (userInfo != null) {
                    userExtention = (WBPersonExtension) new WBPersonExtension().mapToBean
                            (userInfo);
                    extension.merge(userExtention);
                }
                Object userShow = ((HashMap) o).get("user_show");
                if (userShow != null) {
                    UserDetailShow userDetailShow = new UserDetailShow();
                    extension.setUserShow(userDetailShow.collectionConvert(userShow, UserDetailShow
                            .class));
                }
                // The personal contact row, then the VIP contact row, then the cache are updated, all
                // before the caller is told of success.
                DBStoreHelper.getInstance(mContext).updatePersonalContactFromExtension(extension);
                DBStoreHelper.getInstance(mContext).updateVipContactFromExtension(extension);
                //更新数据到cache
                PersonCacheManager.getInstance(mContext).saveExtension(extension);
                // Success is reported with the merged extension only after both tables and the
                // cache have been written.
                mCallBack.success(extension);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callback.setViewCallBack(viewCallback);
        new RequestExecutor(callback).execute(request);
    }

    /**
     * 同步到本地数据之间
     *
     * @param networkId
     * @param personId
     * @param viewCallback
     */
    public void syncPersonalDeptToServer(int networkId, int personId, ToastCallBack viewCallback) {
        // POSTs with an empty parameter list and the person id in the path. The reply is a JSON
        // array of contacts that replaces the matching personal rows.
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.POST);
        request.setParams(new ArrayList<BasicNameValuePair>());
        request.setInterface(MXInterface.SYNC_PERSONAL_CONTACT_DEPT_TO_SERVER.insertParam(personId));
        request.setHeaders(null);
        request.setUploadFiles(null);

        ViewCallback callback = new ViewCallback() {
            @Override
            public void success(Object o) {
                // A null reply counts as success with a null list, and the database is not
                // touched.
                if (o == null) {
                    mCallBack.success(null);
                    return;
                }
                // Each parsed entry is cast to ContactPeople, so the reply must hold only people;
                // any other contact type would throw ClassCastException.
                JSONArray items = (JSONArray) o;
                ContactParser parser = new ContactParser();
                List<IContact> datas = parser.parseContacts(items, -999);
                DBStoreHelper helper = DBStoreHelper.getInstance(mContext);
                if (datas != null && !datas.isEmpty()) {
                    List<ContactPeople> contactPeople = new ArrayList<>();
                    for (IContact iContact : datas) {
                        contactPeople.add((ContactPeople) iContact);
                    }
                    if (!contactPeople.isEmpty()) {
                        // Delete comes before insert so each returned person ends up as exactly
                        // one fresh row instead of one kept next to the old one.
                        helper.deletePersonalContacts(contactPeople, networkId);
                        helper.insertPersonalContacts(contactPeople, networkId);
                    }
                }
                // The parsed list is passed on even when it is null or empty; in that case nothing
                // is written.
                mCallBack.success(datas);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callback.setViewCallBack(viewCallback);
        new RequestExecutor(callback).execute(request);

    }

    /**
     * @param isPost       false为删除 true为保存
     * @param viewCallback
     */
    public void syncPersonalContactToServer(boolean isPost, int personId, ToastCallBack viewCallback) {
        // isPost chooses the verb on the same path with the person id in it. POST carries an empty
        // parameter list, and DELETE sets no parameters at all.
        ApiRequest request = new ApiRequest();
        if (isPost) {
            request.setMethod(MXMethod.POST);
            request.setParams(new ArrayList<BasicNameValuePair>());
        } else {
            request.setMethod(MXMethod.DELETE);
        }

        request.setInterface(MXInterface.SYNC_PERSONAL_CONTACT_TO_SERVER.insertParam(personId));
        request.setHeaders(null);
        request.setUploadFiles(null);

        ViewCallback callback = new ViewCallback() {
            @Override
            public void success(Object o) {
                // The raw reply goes to the view callback unparsed, and nothing is written
                // locally.
                mCallBack.success(o);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callback.setViewCallBack(viewCallback);
        new RequestExecutor(callback).execute(request);
    }

    /**
     * 同步服务端个人联系人数据到本地
     *
     * @param networkId
     * @param personIds     个人联系人Id
     * @param isAll         是否使用全量接口
     * @param viewCallback
     */
    public void syncPersonalContactsFromServer(int networkId, List<String> personIds, boolean isAll, ToastCallBack viewCallback) {
        // isAll chooses between the incremental and full sync interfaces. Both replies are read
        // the same way below.
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        if (!isAll) {
            request.setInterface(MXInterface.SYNC_PERSONAL_CONTACT_FROM_SERVER);
        } else {
            request.setInterface(MXInterface.SYNC_PERSONAL_CONTACT_ALL_FROM_SERVER);
        }
        // Joins the ids with commas and cuts the trailing one, for example ["3","7"] builds "3,7,"
        // and is sent as "3,7". Because every id is followed by a comma, the check below always
        // finds one and the last character is always removed.
        if (personIds != null && !personIds.isEmpty()) {
            List<BasicNameValuePair> params = new ArrayList<>();
            StringBuffer buffer = new StringBuffer();
            for (int a = 0; a < personIds.size(); a++) {
                buffer.append(personIds.get(a)).append(",");
            }
            String ids = buffer.toString();
            int k = ids.indexOf(",");
            if (k != -1) {
                ids = ids.substring(0, ids.length() - 1);
            }
            params.add(new BasicNameValuePair("user_ids", ids));
            request.setParams(params);
        } else {
            // With no ids, no user_ids parameter is sent and the request asks for the whole set.
            request.setParams(null);
        }
        request.setHeaders(null);
        request.setUploadFiles(null);
        ViewCallback callback = new ViewCallback() {
            @Override
            public void success(Object o) {
                if (o == null) {
                    mCallBack.success(null);
                    return;
                }
                // The reply is an object: items holds contacts to insert and meta.deleted_ids
                // holds ids to remove.
                JSONObject jsonObject = (JSONObject) o;
                JSONArray items = jsonObject.getJSONArray("items");
                ContactParser parser = new ContactParser();
                List<IContact> datas = parser.parseContacts(items, -999);
                DBStoreHelper helper = DBStoreHelper.getInstance(mContext);
                if (datas != null && !datas.isEmpty()) {
                    List<ContactPeople> contactPeople = new ArrayList<>();
                    for (IContact iContact : datas) {
                        contactPeople.add((ContactPeople) iContact);
                    }
                    // Rows are only inserted here. Unlike syncPersonalDeptToServer, old rows are
                    // not deleted first.
                    helper.insertPersonalContacts(contactPeople, networkId);
                }
                // Deletions are applied after insertion. Each deleted id must be a decimal integer
                // string, because Integer.parseInt throws on anything else and success would then
                // never be reported. Only the person id of each placeholder ContactPeople is set,
                // which is all the delete call is given to match on.
                JSONObject meta = jsonObject.getJSONObject("meta");
                if (meta != null) {
                    JSONArray deletedIds = meta.getJSONArray("deleted_ids");
                    if (deletedIds != null && !deletedIds.isEmpty()) {
                        List<ContactPeople> deleteItems = new ArrayList<>();
                        for (int a = 0; a < deletedIds.size(); a++) {
                            ContactPeople people = new ContactPeople(IContact.ContactType.PEOPLE);
                            people.setPerson_id(Integer.parseInt(deletedIds.getString(a)));
                            deleteItems.add(people);
                        }
                        helper.deletePersonalContacts(deleteItems, networkId);
                    }
                }
                // datas can be null or empty even when deletions were applied.
                mCallBack.success(datas);

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callback.setViewCallBack(viewCallback);

        new RequestExecutor(callback).execute(request);
    }

    /**
     * POSTs the phone number as phone_number and passes the reply on unparsed. A null reply also
     * reaches the view callback as a null success.
     */
    public void requestDialBack(String phoneNumber, ToastCallBack viewCallback) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.POST);
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("phone_number", phoneNumber));
        request.setParams(params);
        request.setInterface(MXInterface.REQUEST_DIAL_BACK);
        request.setHeaders(null);
        request.setUploadFiles(null);

        ViewCallback callback = new ViewCallback() {
            @Override
            public void success(Object o) {
                if (o == null) {
                    mCallBack.success(null);
                    return;
                }
                mCallBack.success(o);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callback.setViewCallBack(viewCallback);
        new RequestExecutor(callback).execute(request);
    }

    /**
     * @param isPost       false为删除 true为保存
     * @param viewCallback
     */
    public void syncVipContactToServer(boolean isPost, int personId, ToastCallBack viewCallback) {
        // The two directions use different interfaces: POST sends the id as a user_ids parameter,
        // while DELETE puts it into the path and sends no parameters.
        ApiRequest request = new ApiRequest();
        if (isPost) {
            request.setMethod(MXMethod.POST);
            request.setInterface(MXInterface.SYNC_VIP_CONTACT_TO_SERVER_POST);
            List<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("user_ids", String.valueOf(personId)));
            request.setParams(params);
        } else {
            request.setMethod(MXMethod.DELETE);
            request.setInterface(MXInterface.SYNC_VIP_CONTACT_TO_SERVER_DELETE.insertParam(personId));
        }
        request.setHeaders(null);
        request.setUploadFiles(null);

        ViewCallback callback = new ViewCallback() {
            @Override
            public void success(Object o) {
                // The reply is forwarded as it is, and the VIP table is not changed here.
                mCallBack.success(o);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callback.setViewCallBack(viewCallback);
        new RequestExecutor(callback).execute(request);
    }

    /**
     * VIP version of syncPersonalContactsFromServer with a single interface and no full-sync
     * switch. It uses the same user_ids joining, for example ["5"] is sent as "5".
     */
    public void syncVipContactsFromServer(int networkId, List<String> personIds, ToastCallBack viewCallback) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        request.setInterface(MXInterface.SYNC_VIP_CONTACT_FROM_SERVER);
        if (personIds != null && !personIds.isEmpty()) {
            List<BasicNameValuePair> params = new ArrayList<>();
            StringBuffer buffer = new StringBuffer();
            for (int a = 0; a < personIds.size(); a++) {
                buffer.append(personIds.get(a)).append(",");
            }
            String ids = buffer.toString();
            int k = ids.indexOf(",");
            if (k != -1) {
                ids = ids.substring(0, ids.length() - 1);
            }
            params.add(new BasicNameValuePair("user_ids", ids));
            request.setParams(params);
        } else {
            request.setParams(null);
        }
        request.setHeaders(null);
        request.setUploadFiles(null);
        ViewCallback callback = new ViewCallback() {
            @Override
            public void success(Object o) {
                // A null reply means success with a null list, and no table is changed.
                if (o == null) {
                    mCallBack.success(null);
                    return;
                }
                JSONObject jsonObject = (JSONObject) o;
                JSONArray items = jsonObject.getJSONArray("items");
                ContactParser parser = new ContactParser();
                List<IContact> datas = parser.parseContacts(items, -999);
                DBStoreHelper helper = DBStoreHelper.getInstance(mContext);
                // The contacts in items are inserted into the VIP table without removing earlier
                // rows, and the casts require every item to be a ContactPeople.
                if (datas != null && !datas.isEmpty()) {
                    List<ContactPeople> contactPeople = new ArrayList<>();
                    for (IContact iContact : datas) {
                        contactPeople.add((ContactPeople) iContact);
                    }
                    helper.insertVipContacts(contactPeople, networkId);
                }
                // Ids in meta.deleted_ids are parsed as integers and removed from the VIP table
                // after the insert; a non-numeric id throws before success is reported.
                JSONObject meta = jsonObject.getJSONObject("meta");
                if (meta != null) {
                    JSONArray deletedIds = meta.getJSONArray("deleted_ids");
                    if (deletedIds != null && !deletedIds.isEmpty()) {
                        List<ContactPeople> deleteItems = new ArrayList<>();
                        for (int a = 0; a < deletedIds.size(); a++) {
                            ContactPeople people = new ContactPeople(IContact.ContactType.PEOPLE);
                            people.setPerson_id(Integer.parseInt(deletedIds.getString(a)));
                            deleteItems.add(people);
                        }
                        helper.deleteVipContacts(deleteItems, networkId);
                    }
                }
                mCallBack.success(datas);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        callback.setViewCallBack(viewCallback);

        new RequestExecutor(callback).execute(request);
    }

}
