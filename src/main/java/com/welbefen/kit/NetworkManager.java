/*
 * Builds REST requests for the network lists and for network membership, runs them through
 * RequestExecutor and hands the converted result to the caller's ToastCallBack. Each method wraps
 * that callback in an anonymous ViewCallback whose success branch turns the raw response into
 * ExternalNetworkPO objects and whose failure branch passes the MXError on. Both branches forward
 * only when mCallBack is non-null.
 */
package com.welbefen.kit;

import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.ExternalNetworkPO;
import com.welbefen.kit.internal.common.util.NetworkListType;
import com.welbefen.kit.internal.core.MXInterface;
import com.welbefen.kit.internal.core.MXMethod;

import java.util.ArrayList;

/**
 * The network lists (ours, joined, related) and joining or leaving a network.
 */
public class NetworkManager {

    /**
     * GET the list of the type; the callback gets an ArrayList of ExternalNetworkPO.
     */
    public void getNetworks(NetworkListType type, ToastCallBack callBack) {
        MXInterface face;
        // Only the joined and related types pick their own interface; NETWORK_OURS and any other
        // enum value fall through to OUR_NETWORKS.
        switch (type) {
            case NETWORK_MY_JOINED:
                face = MXInterface.MY_NETWORKS;
                break;
            case NETWORK_RELATED:
                face = MXInterface.RELATED_NETWORKS;
                break;
            case NETWORK_OURS:
            default:
                face = MXInterface.OUR_NETWORKS;
                break;
        }
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.setMethod(MXMethod.GET);
        apiRequest.setInterface(face);
        // Headers, upload files and params are all null, so the list request carries nothing but
        // the method and interface.
        apiRequest.setHeaders(null);
        apiRequest.setUploadFiles(null);
        apiRequest.setParams(null);
        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object data) {
                ArrayList<ExternalNetworkPO> networks = new ArrayList<ExternalNetworkPO>();
                // collectionConvert yields plain objects, so each is cast into the typed list the
                // callback receives.
                for (Object item : new ExternalNetworkPO().collectionConvert(data, ExternalNetworkPO.class)) {
                    networks.add((ExternalNetworkPO) item);
                }
                // With no callback the converted list is dropped without notice; failure behaves
                // the same way.
                if (this.mCallBack != null) {
                    this.mCallBack.success(networks);
                }
            }

            @Override
            public void failure(MXError error) {
                if (this.mCallBack != null) {
                    this.mCallBack.failure(error);
                }
            }
        };
        // The caller's callback is attached before execute, so it is in place whichever branch the
        // request reaches.
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(apiRequest);
    }

    /**
     * Joins (POST) or leaves (DELETE) /api/v1/networks/&lt;id&gt;/members; the callback gets the
     * network's new state as an ExternalNetworkPO.
     */
    public void joinOrLeaveNetwork(String networkId, boolean join, ToastCallBack callBack) {
        ApiRequest apiRequest = new ApiRequest();
        // The same members path serves both directions: join true sends POST, false sends DELETE.
        apiRequest.setMethod(join ? MXMethod.POST : MXMethod.DELETE);
        apiRequest.setInterface(MXInterface.OPERATE_NETWORKS.insertParam(networkId));
        apiRequest.setHeaders(null);
        apiRequest.setUploadFiles(null);
        apiRequest.setParams(null);
        ViewCallback viewCallback = new ViewCallback() {

            @Override
            public void success(Object data) {
                // Unlike the list call, the response is mapped as one bean, not a collection.
                ExternalNetworkPO network = (ExternalNetworkPO) new ExternalNetworkPO().mapToBean(data);
                if (this.mCallBack != null) {
                    this.mCallBack.success(network);
                }
            }

            @Override
            public void failure(MXError error) {
                if (this.mCallBack != null) {
                    this.mCallBack.failure(error);
                }
            }
        };
        viewCallback.setViewCallBack(callBack);
        new RequestExecutor(viewCallback).execute(apiRequest);
    }
}
