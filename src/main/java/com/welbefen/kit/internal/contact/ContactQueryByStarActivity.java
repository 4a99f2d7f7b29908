/*
 * Lists the public accounts the current identity has not subscribed to, fetched from
 * ConversationService.getUnsubscribedOcus and shown with PublicContactAdapter. onCreate wires row
 * clicks, then refresh clears ocuList and loadOcuList sends the request; the success callback
 * filters the result and rebuilds the adapter. Tapping a row opens ContactDetailPublicActivity.
 * When that page returns RESULT_OK, sendSuccessIntent broadcasts a refresh and finishes with
 * RESULT_OK; otherwise the back actions return the stored resultCode.
 */
package com.welbefen.kit.internal.contact;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.PublicContactAdapter;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class ContactQueryByStarActivity extends BaseActivity {

  private ListView listView = null;
  private ImageButton leftbutton = null;
  private TextView system_titleName = null;
  private ImageView nodata = null;
  private ProgressBar loading = null;
  /**
   * Replaced by the server's list in the success callback. The click handler indexes whichever
   * list is current by ListView position.
   */
  private List<ConversationOCUOwner> ocuList = new ArrayList<ConversationOCUOwner>();
  private PublicContactAdapter starAdapter = null;
  private ConversationService service = null;
  /**
   * Stays RESULT_CANCELED until sendSuccessIntent sets RESULT_OK. Both the back button and the
   * title back button return this value.
   */
  private int resultCode = RESULT_CANCELED;
  /**
   * Request code for the public account detail page, matched in onActivityResult.
   */
  private static final int REQUEST_LOAD_PUBLIC_INFO = 1003;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initView();
    service = new ConversationService();
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openOwnerDetail(ocuList.get(position));
      }
    });
    // Runs after initView and after the service is created, since loadOcuList uses both the
    // loading view and the service.
    refresh();
  }

  private void initView() {
    setContentView(R.layout.mx_contact_search_star);
    nodata = (ImageView) findViewById(R.id.nodata);
    loading = (ProgressBar) findViewById(R.id.firstloading);
    listView = (ListView) findViewById(R.id.contact_list);
    leftbutton = (ImageButton) findViewById(R.id.title_left_button);
    leftbutton.setVisibility(View.VISIBLE);
    leftbutton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        ContactQueryByStarActivity.this.setResult(resultCode);
        finish();
      }
    });

    system_titleName = (TextView) findViewById(R.id.title_name);
    system_titleName.setText(R.string.mx_search_public);
  }

  private void openOwnerDetail(ConversationOCUOwner owner) {
    Intent intent = new Intent(this, ContactDetailPublicActivity.class);
    intent.putExtra("person_id", owner.getPublic_person_id());
    startActivityForResult(intent, REQUEST_LOAD_PUBLIC_INFO);
  }

  private void refresh() {
    ocuList.clear();
    loadOcuList();
  }

  private void loadOcuList() {
    loading.setVisibility(View.VISIBLE);
    UserAccount currentUserAccount = CacheManager.getInstance().getUserAccount();
    // With no cached account or no current identity, no request is made and the list stays empty.
    if (currentUserAccount == null || currentUserAccount.getCurrentIdentity() == null) return;
    service.getUnsubscribedOcus(currentUserAccount.getCurrentIdentity().getId(), new ToastCallBack(this) {

      @Override
      public void success(Object conversationOCUOwnerList) {
        // The result becomes the list itself. Items with ocuType "2" are collected first and
        // removed in a second loop, so the list is not changed while it is being indexed. For
        // example, types ["1","2","1"] leave two entries.
        ocuList = (List<ConversationOCUOwner>) conversationOCUOwnerList;
        List<ConversationOCUOwner> excludedOcus = new ArrayList<ConversationOCUOwner>();
        for (int i = 0; i < ocuList.size(); i++) {
          if ("2".equals(ocuList.get(i).getOcuType())) {
            excludedOcus.add(ocuList.get(i));
          }
        }
        for (ConversationOCUOwner ocu : excludedOcus) {
          if (ocuList.contains(ocu)) {
            ocuList.remove(ocu);
          }
        }
        // The adapter is rebuilt over the filtered list before the empty check chooses whether to
        // show the no-data image.
        prepareViewData();
        loading.setVisibility(View.GONE);
        if (ocuList.isEmpty()) {
          nodata.setVisibility(View.VISIBLE);
        } else {
          nodata.setVisibility(View.GONE);
        }
      }

      @Override
      public void failure(MXError error) {
        super.failure(error);
        loading.setVisibility(View.GONE);
        // On failure the no-data image is shown no matter what the list held before.
        nodata.setVisibility(View.VISIBLE);
      }
    });
  }

  private void prepareViewData() {
    starAdapter = new PublicContactAdapter(this, ocuList);
    listView.setAdapter(starAdapter);
    starAdapter.notifyDataSetChanged();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        ContactQueryByStarActivity.this.setResult(resultCode);
        finish();
        break;

      default:
        return super.onKeyDown(keyCode, event);

    }
    return true;
  }

  /**
   * 发送刷新公众号信息的广播，并以成功结果关闭页面
   */
  public void sendSuccessIntent() {
    Intent intent = new Intent("com.welbefen.refresh.ocuinfos");
    intent.putExtra("isNeedReoload", true);
    // Only receivers holding the permission returned by getAppSignaturePermission get the
    // broadcast, which carries isNeedReoload=true.
    sendBroadcast(intent, MXKit.getInstance().getAppSignaturePermission());
    this.resultCode = RESULT_OK;
    setResult(resultCode);
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Any result other than OK, such as the user backing out of the detail page, keeps this page
    // open.
    if (resultCode != RESULT_OK) return;
    switch (requestCode) {
    // 从公众号详情页面返回
        case REQUEST_LOAD_PUBLIC_INFO:
          sendSuccessIntent();
          break;
        default:
          break;
    }
  }

}
