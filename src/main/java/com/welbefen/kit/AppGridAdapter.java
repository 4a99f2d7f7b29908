package com.welbefen.kit;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.appstore.AppInfo;
import com.welbefen.kit.ui.appcenter.handler.HandleAppCenterData;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Grid adapter for app center tiles. It draws icon, name, unread badge, install and new-version
 * flags, delete button and upgrade progress. It also fires queued install callbacks once a tile
 * for that app is bound.
 */
public class AppGridAdapter extends BaseItemAdapter {

  private boolean isDeleteStatus = false;

  private Context context;

  private Handler handler;

  private OnInstallListener installListener;

  public interface OnInstallListener {
    boolean onInstall(AppInfo info, View view);
  }

  public void setOnInstallListener(OnInstallListener listener) {
    installListener = listener;
  }

  /**
   * Apps waiting for their tile to be bound so the install listener can receive that tile's view.
   * Entries leave the queue once getView has handled them.
   */
  private ArrayList<AppInfo> installQueue = new ArrayList<>();

  /**
   * Upgrade progress text keyed by app id. A missing or empty entry hides the progress label.
   */
  private HashMap<String, String> progressMap = new HashMap<>();

  public AppGridAdapter(Context context, List<?> list, int type) {
    super(context, list, type);
    this.context = context;
  }

  public void setHandler(Handler handler) {
    this.handler = handler;
  }

  @Override
  @SuppressWarnings("deprecation")
  public View getView(int position, View convertView, ViewGroup parent) {
    AppGridViewHolder holder = null;
    View view = convertView;
    try {
      final AppInfo appInfo = (AppInfo) getItem(position);
      // Holder fields are looked up once per inflated view, then reused through the view tag when
      // the view is recycled.
      if (convertView == null) {
        view = LayoutInflater.from(getContext()).inflate(R.layout.mx_cmcontact_public_grid_item, null);

        holder = new AppGridViewHolder();
        holder.avatarView = (ImageView) view.findViewById(R.id.app_avatar_iv);
        holder.unreadView = (TextView) view.findViewById(R.id.app_unread_tv);
        holder.deleteView = (ImageView) view.findViewById(R.id.del_btn);
        holder.nameView = (TextView) view.findViewById(R.id.brand_service_nickname);
        holder.newFlagView = (ImageView) view.findViewById(R.id.app_new_flag);
        holder.needInstallFlagView = (ImageView) view.findViewById(R.id.app_need_install_flag);
        holder.newFlagSmallView = (ImageView) view.findViewById(R.id.app_new_flag_small);
        holder.needInstallFlagSmallView = (ImageView) view.findViewById(R.id.app_need_install_flag_small);
        holder.infoContainer = (RelativeLayout) view.findViewById(R.id.app_info_container);
        holder.upgradeProgressView = (TextView) view.findViewById(R.id.app_upgrade_progress);
        view.setTag(holder);
      } else {
        holder = (AppGridViewHolder) view.getTag();
      }
      // Without a cached user account the tile is replaced by an empty view.
      if (CacheManager.getInstance().getUserAccount() == null) {
        return new View(context);
      }
      ImageLoader imgLoader = ImageLoader.getInstance();

      // Progress is reset first because a recycled view can still carry the label of another app.
      holder.upgradeProgressView.setVisibility(View.GONE);
      String progress = progressMap.get(appInfo.getApp_id());
      if (!TextUtils.isEmpty(progress)) {
        holder.upgradeProgressView.setText(progress);
        holder.upgradeProgressView.setVisibility(View.VISIBLE);
      } else {
        holder.upgradeProgressView.setText("");
      }

      // Placeholder tiles skip all binding below. Except for the one with id "more", they keep
      // their grid cell but hide content and flags.
      if (appInfo.isPlaceHolder()) {
        if (!"more".equals(appInfo.getApp_id())) {
          holder.infoContainer.setVisibility(View.INVISIBLE);
          view.setVisibility(View.VISIBLE);

          getNeedInstallView(holder).setVisibility(View.GONE);
          getNewFlagView(holder).setVisibility(View.GONE);
          holder.newFlagSmallView.setVisibility(View.GONE);
          holder.needInstallFlagSmallView.setVisibility(View.GONE);
        }
        return view;
      }
      holder.infoContainer.setVisibility(View.VISIBLE);

      if (appInfo.getAvatar_url() != null) {
        imgLoader.displayImage(appInfo.getAvatar_url(), holder.avatarView, MXKit.getInstance().getAppIconImageOptions(),
            Constants.DEFAULT_IMAGE_LOADING_LISTENER);
      } else {
        holder.avatarView.setImageResource(R.drawable.mx_brand_default_head);
      }

      // The add button reuses the tile layout, so its avatar is replaced and every badge and flag
      // is hidden.
      if(appInfo.isAppCenterAddButton()){
        holder.avatarView.setImageResource(R.drawable.mx_btn_bg_grid_add_selector);
        holder.deleteView.setVisibility(View.GONE);
        getNeedInstallView(holder).setVisibility(View.GONE);
        getNewFlagView(holder).setVisibility(View.GONE);
        holder.newFlagSmallView.setVisibility(View.GONE);
        holder.needInstallFlagSmallView.setVisibility(View.GONE);
        holder.unreadView.setVisibility(View.GONE);
      }

      holder.nameView.setText(appInfo.getName());

      UserAccount userAccount = CacheManager.getInstance().getUserAccount();

      // Delete appears only in delete mode, and never for default-installed apps or the add
      // button. A click sends message what 0 with the app id as obj to the handler given to
      // setHandler.
      if (isDeleteStatus && !appInfo.isIs_default_install() && !appInfo.isAppCenterAddButton()) {
        holder.deleteView.setVisibility(View.VISIBLE);
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Message msg = handler.obtainMessage(0, appInfo.getApp_id());
            handler.sendMessage(msg);
          }
        });

      } else {
        holder.deleteView.setVisibility(View.GONE);
      }

      if (userAccount != null && userAccount.getCurrentIdentity() != null && !appInfo.isAppCenterAddButton()) {
        // type 0 is a category holding several apps: sum their unread counts
        if (appInfo.getType() == 0) {
          List<AppInfo> appInfosList = HandleAppCenterData.getInstance().getAppInfoByCategoryId(context, appInfo.getApps());
          int appCount = 0;
          for (AppInfo categoryApp : appInfosList) {
            appCount = appCount + PreferenceEngine.getInstance(getContext()).getAppUnreadCount(categoryApp.getApp_id(),userAccount.getCurrentIdentity().getId());
            // Badge text is capped at "99+". For example, counts 40 and 70 sum to 110 and show as
            // "99+".
            if(appCount > 0) {
              String sCount = String.valueOf(appCount);
              if (appCount <= 99 && appCount > 0) {
                sCount = String.valueOf(appCount);
              } else {
                sCount = "99+";
              }
              holder.unreadView.setText(sCount);
              holder.unreadView.setVisibility(View.VISIBLE);
            }else {
              holder.unreadView.setVisibility(View.GONE);
            }
          }
        } else {
          int count = PreferenceEngine.getInstance(getContext()).getAppUnreadCount(appInfo.getApp_id(), userAccount.getCurrentIdentity().getId());
          if (count > 0) {
            String sCount = String.valueOf(count);
            if (count <= 99 && count > 0) {
              sCount = String.valueOf(count);
            } else {
              sCount = "99+";
            }
            holder.unreadView.setText(sCount);
            holder.unreadView.setVisibility(View.VISIBLE);
          } else {
            holder.unreadView.setVisibility(View.GONE);
          }
        }
        // Flags are updated only when an identity exists and the tile is not the add button.
        updateFlags(appInfo, holder);
      } else {
        holder.unreadView.setVisibility(View.GONE);
      }

      // The listener gets the bound tile's view, then the app leaves the queue so the callback
      // fires once per queued entry.
      if (installQueue.contains(appInfo)) {
        if (installListener != null) {
          installListener.onInstall(appInfo, view);
        }
        removeFromInstallQueue(appInfo);
      }
    } catch (OutOfMemoryError e) {
      // After an OutOfMemoryError a collection is requested and the view is still returned below,
      // possibly only partly bound.
      Runtime.getRuntime().gc();
    } catch (Exception e) {
      e.printStackTrace();
    }

    view.setVisibility(View.VISIBLE);
    return view;
  }

  /**
   * Flags are cleared first, then only types 1 and 3 get one. Installed version 0 shows the
   * not-installed flag. A higher version_code shows the new-version flag, e.g. installed 5 and
   * latest 7.
   */
  private void updateFlags(AppInfo info, AppGridViewHolder holder) {
    getNeedInstallView(holder).setVisibility(View.GONE);
    getNewFlagView(holder).setVisibility(View.GONE);
    holder.needInstallFlagSmallView.setVisibility(View.GONE);

    if (info.getType() != 3 && info.getType() != 1) {
      return;
    }

    int currentAppVersion = MXUIEngine.getInstance().getAppCenterManager().getCurrentVersion(context, info);
    int latestAppVersion = info.getVersion_code();
    if (currentAppVersion == 0) {
      getNeedInstallView(holder).setVisibility(View.VISIBLE);
    } else if (latestAppVersion > currentAppVersion) {
      getNewFlagView(holder).setVisibility(View.VISIBLE);
    }
  }

  /**
   * A nonzero stroke dimension selects the large flag views. At zero, both getters below return
   * the small new-version view.
   */
  private boolean hasStroke() {
    return getContext().getResources().getDimension(R.dimen.mx_appcenter_grid_item_stroke) != 0;
  }

  private ImageView getNeedInstallView(AppGridViewHolder holder) {
    if (hasStroke()) {
      return holder.needInstallFlagView;
    } else {
      return holder.newFlagSmallView;
    }
  }

  private ImageView getNewFlagView(AppGridViewHolder holder) {
    if (hasStroke()) {
      return holder.newFlagView;
    } else {
      return holder.newFlagSmallView;
    }
  }

  class AppGridViewHolder {
    // 应用头像
    ImageView avatarView;

    // 应用名称
    TextView nameView;

    // 删除按钮
    ImageView deleteView;

    // 未读数
    TextView unreadView;

    // 新版本标记
    ImageView newFlagView;

    // 新版本标记
    ImageView newFlagSmallView;

    // 未安装标记
    ImageView needInstallFlagView;

    // 未安装标记
    ImageView needInstallFlagSmallView;

    // 应用信息容器
    RelativeLayout infoContainer;

    // 更新进度
    TextView upgradeProgressView;

    private AppGridViewHolder() {}
  }

  public void enterDeleteMode() {
    this.isDeleteStatus = true;
  }

  public void exitDeleteMode() {
    this.isDeleteStatus = false;
  }

  /**
   * Matches by app id rather than by object. Returns -1 for an empty id or when no item matches.
   */
  public int indexOfApp(AppInfo appInfo) {
    if (TextUtils.isEmpty(appInfo.getApp_id())) {
      return -1;
    } else {
      int count = getCount();
      for (int i = 0; i < count; i++) {
        AppInfo temp = (AppInfo) getItem(i);
        if (appInfo.getApp_id().equals(temp.getApp_id())) {
          return i;
        }
      }
      return-1;
    }
  }

  /**
   * Type 0 entries are never queued. Duplicates by AppInfo.equals are ignored. Writes lock on the
   * list itself.
   */
  public void addToInstallQueue(AppInfo info) {
    synchronized (installQueue) {
      if (info.getType() != 0 && !installQueue.contains(info)) {
        installQueue.add(info);
      }
    }

  }

  public void removeFromInstallQueue(AppInfo info) {
    synchronized (installQueue) {
      if (installQueue.contains(info)) {
        installQueue.remove(info);
      }
    }

  }

 /**
  * Null info is ignored. Otherwise progress is stored by app id and the whole grid is redrawn.
  * Null or empty progress hides the label on the next draw.
  */
 public void updateProgress(AppInfo info, String progress) {
    if (info == null) {
      return;
    }

    Log.i("appcenter", info + info.getApp_id() + "|||progress:" + progress);
    progressMap.put(info.getApp_id(), progress);
    notifyDataSetChanged();
  }
}
