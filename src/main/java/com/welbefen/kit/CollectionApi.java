/*
 * Builds and sends requests to a collections service to list, add (by message id, by link fields
 * or from a ShareLink) and delete entries. Each public method fills an ApiRequest with an HTTP
 * method, an MXInterface and form parameters. It then wraps the caller's ToastCallBack in an
 * anonymous ViewCallback and passes the request to a new RequestExecutor. Only the list call
 * reshapes the response: it caches the referenced users before it parses the items. The other
 * calls forward the success data and errors unchanged.
 */
package com.welbefen.kit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.internal.common.bean.CollectionObject;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CollectionApi {

    /**
     * The q parameter is sent only when it is non-null and non-empty, and older_than is left out
     * when it is -1. The limit is always 20, so loadCollections("", -1, cb) sends only limit=20.
     */
    public void loadCollections(String q, int older_than, ToastCallBack callback) {
        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.GET);
        request.setHeaders(null);
        request.setUploadFiles(null);

        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
        if (q != null && !"".equals(q)) nameValuePairList.add(new BasicNameValuePair("q", q));
        if (older_than != -1) nameValuePairList.add(new BasicNameValuePair("older_than", String.valueOf(older_than)));
        nameValuePairList.add(new BasicNameValuePair("limit", String.valueOf(20)));
        request.setParams(nameValuePairList);

        request.setInterface(MXInterface.COLLECTION_LIST);

        ViewCallback viewCallback = new ViewCallback() {
            @Override
            public void success(Object data) {

                // The cast assumes the response is a JSONObject, and any other type throws
                // ClassCastException. A null body is reported as success(null), not as a failure.
                JSONObject jsonObject = (JSONObject) data;
                if (jsonObject == null) {
                    mCallBack.success(null);
                } else {
                    // Parse contacts array
                    JSONArray contactsJsonArray =
                            (JSONArray) jsonObject.get("references");
                    // When the references array is missing, the loop is skipped and item parsing
                    // still runs.
                    if (contactsJsonArray != null)
                    for (Iterator it =
                        contactsJsonArray.iterator(); it.hasNext();) {
                        JSONObject contactJsonObject = (JSONObject) it.next();
                        // Only entries whose type is "user" and whose id is non-null reach the
                        // person cache, and entries of any other type are skipped. The cache is
                        // filled before the callback fires, so a listener that looks up a person
                        // by id can find them.
                        if ("user".equals(contactJsonObject.getString("type"))
                            && contactJsonObject.getString("id") != null) {
                            CachePerson cacheObject =
                                    new CachePerson().parseJson(contactJsonObject);
                            PersonCacheManager.getInstance(mContext).savePerson(
                                cacheObject);
                        }

                    }

                    List<CollectionObject> collectionObjects = new ArrayList<CollectionObject>();
                    // When items is missing or empty, the callback still gets an empty list rather
                    // than null.
                    JSONArray jsonArray = jsonObject.getJSONArray("items");
                    if (jsonArray != null && !jsonArray.isEmpty()) {
                        CollectionObjectParser parser =
                                new CollectionObjectParser();
                        for (int i = 0; i < jsonArray.size(); i++) {
                            CollectionObject collectionObject =
                                    parser.parseCollectionObject(jsonArray.getJSONObject(i));
                            // Items the parser returns as null are dropped. For example, five
                            // items with one unparseable entry yield a list of four.
                            if (collectionObject != null) {
                                collectionObjects.add(collectionObject);
                            }

                        }

                    }
                    mCallBack.success(collectionObjects);
                }
            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        // The caller's callback is attached before the task starts, so both the success and
        // failure branches have a target.
        viewCallback.setViewCallBack(callback);
        // Each call builds its own executor and callback, and no state is shared between requests.
        RequestExecutor task = new RequestExecutor(viewCallback);
        task.execute(request);

    }

    /**
     * The message_id is always sent, even when it is 0. The success data is passed through
     * untouched.
     */
    public void addCollectionByMessage(int message_id, ToastCallBack callback) {

        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.POST);
        request.setHeaders(null);
        request.setUploadFiles(null);

        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
        nameValuePairList.add(new BasicNameValuePair("message_id",
            String.valueOf(message_id)));
        request.setParams(nameValuePairList);

        request.setInterface(MXInterface.COLLECTION_ADD);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object data) {
                mCallBack.success(data);

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callback);
        RequestExecutor task = new RequestExecutor(viewCallback);
        task.execute(request);

    }

    public void addCollectionByLink(int message_id, String title, String url, String app_url, ToastCallBack callback) {

        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.POST);
        request.setHeaders(null);
        request.setUploadFiles(null);

        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
        // A message_id of 0 is left out of the request, so a link can be saved without a source
        // message. The title, url and app_url are always added, even when they are null.
        if (message_id != 0) nameValuePairList.add(new BasicNameValuePair("message_id",
            String.valueOf(message_id)));
        nameValuePairList.add(new BasicNameValuePair("title", title));
        nameValuePairList.add(new BasicNameValuePair("url", url));
        nameValuePairList.add(new BasicNameValuePair("app_url", app_url));

        request.setParams(nameValuePairList);

        // All three add methods use the same COLLECTION_ADD interface and differ only in the
        // parameters they send.
        request.setInterface(MXInterface.COLLECTION_ADD);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object data) {
                mCallBack.success(data);

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callback);
        RequestExecutor task = new RequestExecutor(viewCallback);
        task.execute(request);

    }

    /**
     * The shareLink must be non-null, because its getters are called directly. Its title, url,
     * source_id and source_type are sent as separate parameters.
     */
    public void addCollectionByShareLink(ShareLink shareLink,
            ToastCallBack callback) {

        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.POST);
        request.setHeaders(null);
        request.setUploadFiles(null);

        List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
        nameValuePairList.add(new BasicNameValuePair("title",
            shareLink.getTitle()));
        nameValuePairList.add(new BasicNameValuePair("url", shareLink.getUrl()));
        nameValuePairList.add(new BasicNameValuePair("source_id",
            shareLink.getSource_id()));
        nameValuePairList.add(new BasicNameValuePair("source_type",
            shareLink.getSource_type()));
        request.setParams(nameValuePairList);

        request.setInterface(MXInterface.COLLECTION_ADD);

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object data) {
                mCallBack.success(data);

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callback);
        RequestExecutor task = new RequestExecutor(viewCallback);
        task.execute(request);

    }

    public void deleteCollection(int collection_id, ToastCallBack callback) {

        ApiRequest request = new ApiRequest();
        request.setMethod(MXMethod.DELETE);
        request.setHeaders(null);
        request.setUploadFiles(null);
        // The delete request has no form body, and the collection id travels in the interface
        // itself.
        request.setParams(null);

        // The id is boxed to an Integer and bound into the COLLECTION_DELETE interface through
        // insertParam, for example collection_id 42 becomes Integer 42.
        request.setInterface(MXInterface.COLLECTION_DELETE.insertParam(Integer.valueOf(collection_id)));

        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object data) {
                mCallBack.success(data);

            }

            @Override
            public void failure(MXError error) {
                mCallBack.failure(error);
            }
        };
        viewCallback.setViewCallBack(callback);
        RequestExecutor task = new RequestExecutor(viewCallback);
        task.execute(request);
    }
}
