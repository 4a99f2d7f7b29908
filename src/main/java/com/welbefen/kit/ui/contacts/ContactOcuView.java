/*
 * Shows the current identity's subscribed public accounts (OCUs) in a grid of three columns, with
 * placeholder cells that fill the last row. loadData reads the subscriptions from the local store.
 * When asked, it then syncs with the server, and on success it reads the local store again without
 * a request. A tap opens the account's conversation, and a long press switches delete mode on or
 * off. In delete mode the adapter sends message 0 to PublicGridHandler, which asks the user to
 * confirm the unsubscribe. An optional broadcast receiver reloads or refreshes the grid when
 * account data changes.
 */
package com.welbefen.kit.ui.contacts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.welbefen.kit.DBStoreHelper;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.PublicAccountGridAdapter;
import com.welbefen.kit.R;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.ConversationService;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.im.ConversationActivity;

import java.util.ArrayList;
import java.util.List;

public class ContactOcuView extends LinearLayout {

  private Context mContext;

  private View content = null;

  private GridView gridView = null;

  private ImageView nodata = null;

  private ProgressBar loading = null;

  /**
   * The list handed to the adapter's constructor. Code here only clears and refills it and never
   * reassigns the field. It holds real owners followed by placeholder entries.
   */
  private List<ConversationOCUOwner> ocuList = new ArrayList<ConversationOCUOwner>();

  private PublicAccountGridAdapter adapter = null;

  private ConversationService service = null;

  private UserAccount currentUserInfo = null;

  /**
   * True while the adapter is in delete mode. Only startEdit and endEdit change it, so the
   * listener callbacks fire once per actual switch.
   */
  private boolean isDeleteStatus = false;

  /**
   * Non-null only between enableOcuChangeMonitor and disableOcuChangeMonitor.
   */
  private BroadcastReceiver refreshBroadcastReceiver = null;

  private OnEditListener mEditListener = null;

  public ContactOcuView(Context context) {
    super(context);
    this.mContext = context;
    this.setOrientation(LinearLayout.VERTICAL);
    this.setClickable(false);
    this.setLongClickable(false);
    this.setFocusable(false);
    this.setFocusableInTouchMode(false);
    init();
  }

  public ContactOcuView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.mContext = context;
    this.setOrientation(LinearLayout.VERTICAL);
    this.setClickable(false);
    this.setLongClickable(false);
    this.setFocusable(false);
    this.setFocusableInTouchMode(false);
    init();
  }

  public void setEditListener(OnEditListener mEditListener) {
    this.mEditListener = mEditListener;
  }

  @SuppressLint("InflateParams")
  private void init() {
    // Cached once here. reLoad reads it again, and it must have a current identity before loadData
    // runs.
    currentUserInfo = CacheManager.getInstance().getUserAccount();
    // Inflated with no parent. Its layout params are supplied when it is added to this view at the
    // end of init.
    content = LayoutInflater.from(this.mContext).inflate(R.layout.mx_ocu_grid_view, null);
    gridView = (GridView) content.findViewById(R.id.mx_gridview);
    nodata = (ImageView) content.findViewById(R.id.nodata);
    loading = (ProgressBar) content.findViewById(R.id.firstloading);
    service = new ConversationService();
    adapter = new PublicAccountGridAdapter(this.mContext, ocuList);
    adapter.setHandler(new PublicGridHandler());
    gridView.setAdapter(adapter);
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        ConversationOCUOwner ocu = ocuList.get(i);
        // Placeholder cells only pad the last row and carry no account, so taps on them are
        // ignored.
        if (ocu.isPlaceHolder()) {
          return;
        }

        Conversation conversation = DBStoreHelper.getInstance(mContext).getConversationByGraphId(ocu.getPublic_person_id(), currentUserInfo.getCurrentIdentity().getId(), null);
        final Intent intent = new Intent(mContext, ConversationActivity.class);
        if (conversation != null) {
          intent.putExtra("conversation_object", conversation);
          UiHelper.onConversationOpened(mContext, conversation, intent);
          mContext.startActivity(intent);
        } else {
          // No local conversation exists for this account, so one is requested from the server
          // while the progress message is shown.
          new ConversationService().queryConversationByOcu(ocu.getPublic_person_id(), new ToastCallBack(mContext, true, mContext.getResources().getString(R.string.mx_warning_dialog_title), mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)) {

            @Override
            public void success(Object responseObj) {
              Conversation conv = (Conversation) responseObj;
              if (conv != null) {
                conv.setDraft("true");
                intent.putExtra("conversation_object", conv);
                mContext.startActivity(intent);
              }
            }

            @Override
            public void failure(MXError mxError) {
              super.failure(mxError);
            }
          });
        }

      }
    });

    gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        ConversationOCUOwner ocu = ocuList.get(position);
        // Returning false leaves long presses on placeholders unconsumed, so they do not switch
        // delete mode.
        if (ocu.isPlaceHolder()) return false;
        if (isDeleteStatus) {
          endEdit();
        } else {
          startEdit();
        }
        return true;
      }

    });

    this.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

  }

  public void enableOcuChangeMonitor() {
    // Drops any earlier receiver first, so repeated calls leave exactly one registered.
    if (refreshBroadcastReceiver != null) {
      mContext.unregisterReceiver(refreshBroadcastReceiver);
      refreshBroadcastReceiver = null;
    }

    IntentFilter filter = new IntentFilter();
    filter.addAction("com.welbefen.refresh.ocuinfos");

    refreshBroadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.welbefen.refresh.ocuinfos")) {
          // Refresh list
          if (intent.getBooleanExtra("isNeedReoload", false)) {
            // Rebuilds the list from the local store only. refresh merely redraws the current
            // list.
            loadData(false);
          } else {
            refresh();
          }
        }
      }
    };

    // Only senders holding the permission returned by MXKit can deliver this broadcast.
    mContext.registerReceiver(refreshBroadcastReceiver, filter, MXKit.getInstance().getAppSignaturePermission(), null);
  }

  public void disableOcuChangeMonitor() {
    if (refreshBroadcastReceiver != null) {
      mContext.unregisterReceiver(refreshBroadcastReceiver);
      refreshBroadcastReceiver = null;
    }
  }

  public void refresh() {
    // When the list is empty there is nothing to redraw, and the nodata image keeps its current
    // state.
    if (ocuList == null || ocuList.isEmpty()) {
      return;
    }
    prepareViewData();
    onLoad();
  }

  public void reLoad() {
    currentUserInfo = CacheManager.getInstance().getUserAccount();
    // loadData dereferences the current identity without checking it, so the call is skipped when
    // there is none.
    if (currentUserInfo == null || currentUserInfo.getCurrentIdentity() == null) return;
    nodata.setVisibility(View.GONE);
    loadData(true);
  }

  private void prepareViewData() {
    adapter.notifyDataSetChanged();
  }

  public void startEdit() {
    boolean changeStatus = false;
    // Calling this while already editing only redraws the grid. The listener fires only on a real
    // switch.
    if (!isDeleteStatus) {
      adapter.enterDeleteMode();
      changeStatus = true;
      isDeleteStatus = !isDeleteStatus;
    }
    prepareViewData();
    if (mEditListener != null && changeStatus) {
      mEditListener.onStartEdit();
    }

  }

  public void endEdit() {
    boolean changeStatus = false;
    if (isDeleteStatus) {
      adapter.exitDeleteMode();
      changeStatus = true;
      isDeleteStatus = !isDeleteStatus;
    }
    if (currentUserInfo != null) {
      prepareViewData();
    }
    if (mEditListener != null && changeStatus) {
      mEditListener.onEndEdit();
    }
  }

  /**
   * The local list shadows the field with the same name. Only the field feeds the adapter, and it
   * is replaced through clearOcuList and addToOcuList.
   */
  public synchronized void loadData(boolean needRequest) {
    int user_id = currentUserInfo.getCurrentIdentity().getId();
    List<ConversationOCUOwner> ocuList = service.getSubscribedOcus(mContext, user_id);
    // Leave out owners of OCU type "2".
    List<ConversationOCUOwner> will_removes = new ArrayList<ConversationOCUOwner>();
    // Matches are collected first and removed afterwards, so the list is not modified while being
    // indexed.
    for (int i = 0; i < ocuList.size(); i++) {
      if (ocuList.get(i).getOcuType().equals("2")) {
        will_removes.add(ocuList.get(i));
      }
    }
    for (ConversationOCUOwner ocu : will_removes) {
      if (ocuList.contains(ocu)) {
        ocuList.remove(ocu);
      }
    }

    if (ocuList != null && !ocuList.isEmpty()) {
      clearOcuList();
      addToOcuList(ocuList);
      prepareViewData();

      // Returns before onLoad. The sync callback calls loadData(false), which updates the nodata
      // image, and an offline check updates it directly.
      if (needRequest) {
        requestSubscribedPublicAccount(ocuList);
        return;
      }
    } else {
      if (needRequest) {
        // An empty local result is passed as null. The previous grid contents stay visible until
        // the sync finishes.
        requestSubscribedPublicAccount(null);
        return;
      } else {
        clearOcuList();
        prepareViewData();
      }
    }

    onLoad();

  }

  private void requestSubscribedPublicAccount(final List<ConversationOCUOwner> lastTimeocuList) {
    // Offline, no sync is attempted, and only the nodata image is updated for the current list.
    if (!UiHelper.isNetworkAvailable(mContext)) {
      onLoad();
      return;
    }

    loading.setVisibility(View.VISIBLE);

    service.syncSubscribedOcus(currentUserInfo.getCurrentIdentity().getId(), -1, lastTimeocuList, new ToastCallBack(mContext) {
      @Override
      public void success(Object responseObj) {
        loading.setVisibility(View.GONE);
        // Re-reads the synced local data with needRequest false, so the sync does not trigger
        // itself again.
        loadData(false);
      }

      @Override
      public void failure(MXError mxError) {
        loading.setVisibility(View.GONE);
        super.failure(mxError);
      }
    });
  }

  private void onLoad() {
    if (ocuList != null && ocuList.size() > 0) {
      nodata.setVisibility(View.GONE);
    } else {
      nodata.setVisibility(View.VISIBLE);
    }
  }

  private void clearOcuList() {
    synchronized (ocuList) {
      ocuList.clear();
    }
  }

  private void addToOcuList(List<ConversationOCUOwner> list) {
    synchronized (ocuList) {
      int controledViewCount = 3;
      // Pads to a multiple of three. For example, 7 owners give a delta of 1 and 2 placeholders, 9
      // cells in all. 6 owners give a delta of 0 and no placeholders. An empty list adds nothing.
      int delta = list.size() % controledViewCount;

      int placeHolderViewCount = delta > 0 ? controledViewCount - delta : 0;

      ocuList.addAll(list);

      for (int i = 0; i < placeHolderViewCount; i++) {
        ConversationOCUOwner holder = new ConversationOCUOwner();
        holder.setPlaceHolder(true);
        ocuList.add(holder);
      }
    }
  }

  /**
   * Receives messages from the adapter. Message 0 carries the public person id as a String, and
   * the handler confirms and performs the unsubscribe.
   */
  class PublicGridHandler extends Handler {

    private PublicGridHandler() {
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 0:
          // A non-numeric or null obj would throw here, before any dialog is shown.
          final int personId = Integer.parseInt(((String) msg.obj));

          AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
          builder.setMessage(R.string.mx_ask_delete_star);
          builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              service.setOcuSubscribedSync(false, personId, new ToastCallBack(mContext, true, mContext.getResources().getString(R.string.mx_warning_dialog_title), mContext.getResources().getString(R.string.mx_warning_dialog_in_progress)) {
                @Override
                public void success(Object responseObj) {
                  // After the server unsubscribe succeeds, the local conversation with this
                  // account is deleted as well.
                  service.deleteConversationById(mContext, currentUserInfo.getCurrentIdentity().getId(), personId);
                  // Removes only the first entry with this id.
                  for (int i = 0; i < ocuList.size(); i++) {
                    if (personId == ocuList.get(i).getPublic_person_id()) {
                      ocuList.remove(i);
                      break;
                    }
                  }

                  // Placeholders are stripped and added back through addToOcuList, so the padding
                  // matches the new count. For example, 7 owners plus 2 placeholders minus one
                  // owner leaves 6 owners and no placeholders.
                  List<ConversationOCUOwner> remaining = new ArrayList<ConversationOCUOwner>();
                  for (ConversationOCUOwner o : ocuList) {
                    if (!o.isPlaceHolder()) remaining.add(o);
                  }
                  clearOcuList();
                  addToOcuList(remaining);
                  prepareViewData();
                  // Shows the nodata image if this was the last subscription.
                  onLoad();
                }

                @Override
                public void failure(MXError mxError) {
                  super.failure(mxError);
                }
              });
            }
          });
          builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          builder.create().show();

          break;

        default:
          break;
      }
    }
  }

  /**
   * Notified by startEdit and endEdit only when delete mode actually switches on or off.
   */
  public interface OnEditListener {
    void onStartEdit();

    void onEndEdit();
  }
}
