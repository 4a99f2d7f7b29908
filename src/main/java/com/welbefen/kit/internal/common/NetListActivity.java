/*
 * Shows a list of networks under tabs, one tab per NetworkListType. A tab's index is mapped to the
 * NetworkListType constant at that position in values(). load shows a cached list for the selected
 * type when one is non-empty, otherwise it fetches, caches and shows the result. A reply for a tab
 * that is no longer selected is dropped. onConfigurationChanged re-lays out the tab indicator.
 */
package com.welbefen.kit.internal.common;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.NetworkListAdapter;
import com.welbefen.kit.NetworkManager;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.ExternalNetworkPO;
import com.welbefen.kit.internal.common.util.NetworkListType;
import com.welbefen.kit.internal.common.view.TabSwitcher;

import java.util.ArrayList;
import java.util.HashMap;

public class NetListActivity extends BaseActivity {
    private ListView listView;
    private NetworkListAdapter networkAdapter;
    private ProgressBar firstloading;
    private ImageButton titleLeftButton;
    /**
     * Per-type cache kept for the life of the activity. A missing or empty list counts as not
     * cached, so that type is fetched again each time its tab is chosen.
     */
    HashMap<NetworkListType, ArrayList<ExternalNetworkPO>> networkCache = new HashMap<NetworkListType, ArrayList<ExternalNetworkPO>>();
    /**
     * Type of the selected tab; load and updateAdapter both read it.
     */
    private NetworkListType networkType = NetworkListType.NETWORK_OURS;
    private TextView titleName;
    private TabSwitcher tabSwitcher;

    NetworkManager networkService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mx_netlist);
        networkService = new NetworkManager();

        titleLeftButton = (ImageButton) findViewById(R.id.title_left_button);
        titleName = (TextView) findViewById(R.id.title_name);
        titleLeftButton.setVisibility(View.VISIBLE);

        titleLeftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Handle the back button
                finish();

            }
        });

        titleName.setText(R.string.mx_net_list);

        tabSwitcher = (TabSwitcher) findViewById(R.id.net_list_switcher);
        tabSwitcher.setOnItemClickLisener(tabListener);

        listView = (ListView) findViewById(R.id.list);
        firstloading = (ProgressBar) findViewById(R.id.firstloading);

        load();

    }

    /**
     * The tab index must follow the declaration order of NetworkListType; index 0 selects the
     * first constant.
     */
    TabSwitcher.OnItemClickListener tabListener = new TabSwitcher.OnItemClickListener() {
        @Override
        public void onItemClick(View v, int index) {
            NetworkListType type = NetworkListType.values()[index];
            networkType = type;
            load();
        }
    };

    /**
     * 全网列表
     */
    public void load() {
        firstloading.setVisibility(View.VISIBLE);
        ArrayList<ExternalNetworkPO> list = networkCache.get(networkType);

        // Only a non-empty cached list is reused; null or empty lists trigger a request.
        if (list == null || list.size() <= 0) {
            // 缓存中没有，到网络中获取
            final NetworkListType requestedType = networkType;
            if (networkService == null) {
                return;
            }

            networkService.getNetworks(requestedType,

            new ToastCallBack(this) {
                @Override
                public void success(Object data) {
                    firstloading.setVisibility(View.GONE);

                    // Ignore results for a tab that is no longer selected
                    if (requestedType != networkType) {
                        return;
                    }

                    ArrayList<ExternalNetworkPO> resultList = (ArrayList<ExternalNetworkPO>) data;

                    // networkType equals requestedType here, so the list is cached under the type
                    // it was requested for.
                    networkCache.put(networkType, resultList);
                    updateAdapter();

                }

                public void failure(MXError error) {
                    firstloading.setVisibility(View.GONE);
                    // Rebuilds the adapter from whatever the cache holds for the current tab, so
                    // the previous tab's rows are replaced.
                    updateAdapter();
                    super.failure(error);
                }
            });

        } else {

            updateAdapter();
            firstloading.setVisibility(View.GONE);

        }

    }

    /**
     * A new adapter is built and set on each call instead of notifying an existing one.
     */
    public void updateAdapter() {
        networkAdapter = new NetworkListAdapter(this, networkCache.get(networkType));
        listView.setAdapter(networkAdapter);
    }
    
    /**
     * Android calls this only for configuration changes the activity declares it handles;
     * otherwise the activity is recreated. The tab line width is recomputed and the indicator
     * moved to match the new size.
     */
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        tabSwitcher.setLineWidth();
        tabSwitcher.animateIndicator();

        tabSwitcher.invalidate();
    }
}
