/*
 * Client calls for the server's file endpoints: uploading one file, listing files by category,
 * following or unfollowing a file, and deleting an upload. Each call fills an ApiRequest and gives
 * the caller's ToastCallBack to an anonymous ViewCallback through setViewCallBack before starting
 * a new RequestExecutor. That ViewCallback reshapes the response before forwarding success or
 * failure. Listing also writes the persons and groups named in the response's references into
 * PersonCacheManager and CacheManager. It reads the current identity from CacheManager, so a user
 * account must already be cached.
 */
package com.welbefen.kit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.GroupPO;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.util.FileQueryType;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Each call builds an ApiRequest and runs it on an RequestExecutor. Results reach the caller's
 * ToastCallBack through a ViewCallback.
 */
public class FileApi {

    
    /**
     * 上传文件到服务器
     * @param callBack 回调函数的对象
     */
    public void uploadFile(final String filepath, ToastCallBack callBack) {
        // Only a single UploadFile built from filepath is attached, and the file is not checked
        // for existence before the request is sent.
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setHeaders(null);
        apiRequest.setMethod(MXMethod.POST);
        apiRequest.setInterface(MXInterface.UPLOAD_FILE);
        List<UploadFile> uploadFiles = new ArrayList<UploadFile>();
        File f = new File(filepath);
        UploadFile uploadFile = new UploadFile(f);
        uploadFiles.add(uploadFile);
        apiRequest.setUploadFiles(uploadFiles);

        ViewCallback vcallback = new ViewCallback() {
            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override
            public void success(Object obj) {
                // A null response is still reported as success, with null in place of the id list.
                if(obj!=null){
                    FilePO bean = new FilePO();
                    // The response is converted to FilePO beans and each id becomes a tagged
                    // string, e.g. a file with id 42 becomes "uploaded_file:42". The caller
                    // receives these strings in response order, not the beans.
                    List<FilePO> beans = (ArrayList<FilePO>) bean.collectionConvert(obj, FilePO.class);
                    ArrayList<String> fileIds = new ArrayList<String>();
                    for(FilePO file : beans){
                        String fileId = String.format("uploaded_file:%d", file.getId());
                        fileIds.add(fileId);
                    }

                    this.mCallBack.success(fileIds);
                }else{
                    this.mCallBack.success(null);
                }

            }

            @Override
            public void failure(MXError error) {
                this.mCallBack.failure(error);
            }
        };
        // The wrapper needs the caller's callback before execute, since both its success and
        // failure forward to mCallBack.
        vcallback.setViewCallBack(callBack);
        RequestExecutor task = new RequestExecutor(vcallback);
        task.execute(apiRequest);
    }

    public void getFileList(FileQueryType type, int group_id,int user_id, int topic_id, int page, ToastCallBack callBack) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setMethod(MXMethod.GET);
        // Each type selects a different endpoint, and only the id that type needs is inserted into
        // the path; the other ids are ignored, e.g. FILE_GROUP uses only group_id.
        switch (type) {
            case FILE_FOLLOW_BY_ME:
                apiRequest.setInterface(MXInterface.GET_FOLLOWED_FILE_LIST);
                break;
            case FILE_UPLOAD_BY_ME:
                //上传的文件
                apiRequest.setInterface(MXInterface.GET_UPLOADED_FILE_LIST);
                break;
            case FILE_OWN_BY_USERS:
                //用户文件
                apiRequest.setInterface(MXInterface.GET_USER_FILE_LIST.insertParam(user_id));
                break;
            case FILE_GROUP:
                apiRequest.setInterface(MXInterface.GET_GROUP_FILE_LIST.insertParam(group_id));
                break;
            case FILE_ABOUT_TOPIC:
                apiRequest.setInterface(MXInterface.GET_TOPIC_FILE_LIST.insertParam(topic_id));
                break;
        }

        // Page size is fixed at 20, and page is passed through as given.
        params.add(new BasicNameValuePair("limit", "20"));
        // Requires a cached user account with a current identity, whose id fills is_followed_by.
        params.add(new BasicNameValuePair("is_followed_by",
                String.valueOf(CacheManager.getInstance().getUserAccount()
                        .getCurrentIdentity().getId())));
        params.add(new BasicNameValuePair("page", String.valueOf(page)));

        apiRequest.setHeaders(null);
        apiRequest.setUploadFiles(null);
        apiRequest.setParams(params);

        ViewCallback vcallback = new ViewCallback() {

            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override
            public void success(Object obj) {
                // The response is expected to be a map holding "items" for the files and
                // "references" for the users and groups they mention.
                ArrayList<FilePO> fileBeans = (ArrayList<FilePO>) new FilePO().collectionConvert(
                        ((HashMap) obj).get("items"), FilePO.class);

                JSONArray jsonArray = (JSONArray) ((HashMap) obj).get("references");
                HashMap<String, GroupPO> cacheGroups = CacheManager.getInstance().getGroups();
                HashMap<String, GroupPO> groups = new HashMap<String, GroupPO>();
                JSONObject item_obj = null;
                GroupPO group = null;
                CachePerson cacheAccount = null;

                for (Iterator iterator = jsonArray.iterator(); iterator.hasNext(); ) {
                    item_obj = (JSONObject) iterator.next();

                    String type = item_obj.getString("type");
                    // User references are parsed into CachePerson and saved one at a time. A group
                    // reference is merged into the cached group with the same id, updating its
                    // name and avatar in place, or built fresh when none is cached. References of
                    // other types are skipped.
                    if ("user".equals(type)) {
                        cacheAccount = new CachePerson().parseJson(item_obj);
                        PersonCacheManager.getInstance(mContext).savePerson(cacheAccount);
                    } else if ("group".equals(type)) {

                        group = cacheGroups.get(String.valueOf(item_obj.getIntValue("id")));
                        if (group != null) {
                            group.setName(item_obj.getString("name"));
                            group.setAvatar_url(item_obj.getString("avatar_url"));
                        } else {
                            group = (GroupPO) new GroupPO().mapToBean(item_obj);
                        }
                        groups.put(String.valueOf(group.getId()), group);
                    }
                }
                // Groups are saved in one call, and only if at least one group reference was seen.
                if (!groups.isEmpty())
                    CacheManager.getInstance().saveGroups(groups);
                // Only the file beans reach the caller; the references are used only to update the
                // caches.
                mCallBack.success(fileBeans);
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }

        };
        vcallback.setViewCallBack(callBack);

        RequestExecutor task = new RequestExecutor(vcallback);
        task.execute(apiRequest);
    }

    public void followFile(int file_id, boolean followed, ToastCallBack callBack) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        ApiRequest apiRequest = new ApiRequest();
        // The same FOLLOW_FILE path serves both actions: followed true sends GET and false sends
        // DELETE.
        if (!followed) {
            apiRequest.setMethod(MXMethod.DELETE);
        } else {
            apiRequest.setMethod(MXMethod.GET);
        }
        apiRequest.setInterface(MXInterface.FOLLOW_FILE.insertParam(file_id));

        apiRequest.setHeaders(null);
        apiRequest.setUploadFiles(null);
        apiRequest.setParams(params);

        ViewCallback vcallback = new ViewCallback() {

            @Override
            public void success(Object obj) {
                // The raw response is forwarded unchanged.
                this.mCallBack.success(obj);
            }

            @Override
            public void failure(MXError error) {
                this.mCallBack.failure(error);
            }
        };
        vcallback.setViewCallBack(callBack);

        RequestExecutor task = new RequestExecutor(vcallback);
        task.execute(apiRequest);
    }

    public void deleteUploadedFile(int file_id, ToastCallBack callBack) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setMethod(MXMethod.DELETE);
        // Sends DELETE to the upload's path with an empty parameter list; the response is
        // forwarded unchanged.
        apiRequest.setInterface(MXInterface.DELETE_UPLOAD_FILE.insertParam(file_id));

        apiRequest.setHeaders(null);
        apiRequest.setUploadFiles(null);
        apiRequest.setParams(params);

        ViewCallback vcallback = new ViewCallback() {
            @Override
            public void success(Object obj) {
                this.mCallBack.success(obj);
            }

            @Override
            public void failure(MXError error) {
                this.mCallBack.failure(error);
            }
        };
        vcallback.setViewCallBack(callBack);

        RequestExecutor task = new RequestExecutor(vcallback);
        task.execute(apiRequest);
    }

}
