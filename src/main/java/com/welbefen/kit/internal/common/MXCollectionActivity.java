/*
 * Shows the signed-in user's saved collection items in a paged list and opens each one by its
 * message type: file, image, video, voice clip or link. allCollections holds every loaded item,
 * and refreshList copies it into displayList, the list the adapter renders, on the UI thread. The
 * first page is fetched in onCreate. Later pages load when a scroll stops at the bottom while
 * hasMore is true, and each request is keyed by the id of the last loaded item. Voice clips play
 * from a cached file or are downloaded first; during playback the proximity sensor, registered in
 * onResume and removed in onPause, switches between speaker and earpiece and blanks the screen.
 */
package com.welbefen.kit.internal.common;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXDataPlugin;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.api.bean.ShareLink;
import com.welbefen.kit.api.internal.NativeOperation;
import com.welbefen.kit.api.internal.NativeOperationInvoker;
import com.welbefen.kit.CollectionAdapter;
import com.welbefen.kit.FileViewer;
import com.welbefen.kit.CacheManager;
import com.welbefen.kit.AudioPlayer;
import com.welbefen.kit.DateUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.FileClickMenu;
import com.welbefen.kit.FileDownloadTask;
import com.welbefen.kit.DownloadCallback;
import com.welbefen.kit.FileDownloadManager2;
import com.welbefen.kit.CollectionApi;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.CollectionObject;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.ImageUrl;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.im.ConversationMessageRecordPreviewActivity;
import com.welbefen.kit.MediaCacheUtil;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.appcenter.internal.UrlAppLaunchHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MXCollectionActivity extends BaseActivity implements SensorEventListener {
  /**
   * A page that returns fewer than this many items is taken as the last one and turns hasMore off;
   * with 20 per page, a reply of 13 items ends paging.
   */
  public final static int      PAGE_SIZE           = 20; // 一页包含20项

  /**
   * Backing list handed to the adapter; it only changes inside refreshList, which rebuilds it from
   * allCollections.
   */
  private List<CollectionObject> displayList          = new ArrayList<CollectionObject>(); // 页面展示用收藏list

  /**
   * Every item loaded so far, in arrival order; deletions, search removals and new pages edit this
   * list, and the click handlers index into it by list position.
   */
  private List<CollectionObject> allCollections          = new ArrayList<CollectionObject>(); // 所有搜索到
                                                                            // 的收藏list

  private ListView             listView            = null;

  private TextView             titleName           = null;

  private ImageButton          leftbutton          = null;

  private LinearLayout         search_btn          = null;

  private ImageView            nodata              = null;

  /**
   * Shown during every page request, not only the first, and hidden again in each success or
   * failure callback.
   */
  private ProgressBar          firstloading        = null;

  private CollectionApi      collectionService      = null;

  private CollectionAdapter  adapter        = null;

  /**
   * Gates loadNextPage from the scroll listener; it is cleared while a page request is outstanding
   * and after a short, empty, null or failed page, and only a full page sets it back to true.
   */
  private boolean              hasMore             = true;

  private UserAccount                 currentUserInfo;

  private FileDownloadManager2         dlManager = null;

  private FileClickMenu filePopup = null;

  /**
   * Request code for the search screen; onActivityResult reads the removed ids only under this
   * code.
   */
  private static final int SEARCH_REQUEST_CODE = 9981;
  private SensorManager sensorManager;
  private Sensor proximitySensor;
  private KeyguardManager keyguardManager;
  /**
   * Created in onCreate; blankScreen disables the keyguard with it and restoreScreen re-enables
   * it.
   */
  private KeyguardManager.KeyguardLock keyguardLock;
  /**
   * Black overlay shown while the phone is held to the ear during voice playback and hidden by
   * restoreScreen.
   */
  private View blackPlaceHolder = null;

  /**
   * 语音播放handler message
   */
  class CollectionMessageHandler extends Handler {

    /**
     * Message what 1 carries a list position as a String in obj, e.g. "3", which is parsed and
     * used to fetch that item from allCollections before toggling its voice playback; any other
     * what is ignored.
     */
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          int position = Integer.parseInt((String) msg.obj);
          CollectionObject item = allCollections.get(position);
          togglePlayVoice(item);
          break;
        default:
          break;
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before initView calls setContentView, because window features cannot be requested
    // once content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    currentUserInfo = CacheManager.getInstance().getUserAccount();
    sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
    keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    keyguardLock = keyguardManager.newKeyguardLock(this.getClass().getName());
    proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    initView();
    dlManager = FileDownloadManager2.getInstance(this);
    collectionService = new CollectionApi();
    // The adapter sees displayList, not allCollections, so loaded data appears only after
    // refreshList copies it across.
    adapter = new CollectionAdapter(this, displayList);
    adapter.setHandler(new CollectionMessageHandler());
    listView.setAdapter(adapter);
    // Runs after collectionService and adapter exist, because its callbacks use both.
    this.loadFirstPage();
    bindListListeners();
  }

  private void bindListListeners() {
    listView.setLongClickable(true);
    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A position equal to the item count lies past the last loaded collection, so the long
        // press is consumed without opening a dialog.
        if(position == allCollections.size()){
          //已经加载完全部,再次点击，不触发。
          return true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(MXCollectionActivity.this);
        final CollectionObject selected = allCollections.get(position);
        if (selected != null) {

          builder.setMessage(R.string.mx_collections_ask_delete);
          builder.setPositiveButton(R.string.mx_ok, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The item leaves allCollections only in the success callback, so the list here
              // stays as it was when the delete does not succeed.
              collectionService.deleteCollection(selected.getId(), new ToastCallBack(MXCollectionActivity.this) {

                @Override
                public void success(Object result) {
                  allCollections.remove(selected);
                  refreshList();
                }
              });

              // The dialog closes at once, without waiting for the delete request to finish.
              dialog.dismiss();
            }
          });
          builder.setNegativeButton(R.string.mx_cancel, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          builder.create().show();
          return true;
        }
        // Reached only when the item at this position is null, leaving the long press unhandled.
        return false;
      }
    });

    // Clicks dispatch on message_type; a type not matched below does nothing.
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if(position == allCollections.size()){
          //已经加载完全部,再次点击，不触发。
          return;
        }

        CollectionObject item = allCollections.get(position);
        String message_type = item.getMessage_type();
        // When downloads are forbidden or owa_url is empty, a non-empty owa_url opens a web
        // preview at the server host plus owa_url. A forbidden download with no owa_url shows a
        // toast, and an allowed download with no owa_url opens or downloads the file. Only an
        // allowed download that has an owa_url reaches the popup menu below.
        if ("file".equals(message_type)) {
          if(item.getDownload_url()==null || "".equals(item.getDownload_url())) {
            return;
          }
          boolean isFileDownloadForbidden = MXKit.getInstance().getKitConfiguration().isFileDownloadForbidden();
          if(isFileDownloadForbidden == true || TextUtils.isEmpty(item.getOwa_url())){
            if(isFileDownloadForbidden || !TextUtils.isEmpty(item.getOwa_url())){//有预览地址时打开预览页
              if(!TextUtils.isEmpty(item.getOwa_url())){
                String launchUrl = MXKit.getInstance().getKitConfiguration().getServerHost() + item.getOwa_url();
                MXWebActivity.loadUrl(MXCollectionActivity.this, launchUrl);
              }else{
                //如果沒有打開預覽頁。就跳出
                UiHelper.showToastRes(MXCollectionActivity.this, R.string.mx_error_file_download_forbidden,Toast.LENGTH_SHORT);
                return;
              }
            }else{
              FileViewer fileViewer = new FileViewer(MXCollectionActivity.this);
              if(item.getDownload_url().startsWith("file://")){
                //如果是本地文件路径，则打开路径文件。
                fileViewer.openPath(item.getDownload_url().replaceFirst("file://", ""), item.getContent_type(), MXCollectionActivity.this);
              }else{
                // A remote file is repackaged as a FilePO for UiHelper.downloadFile; created_at is
                // parsed as a long before DateUtils formats it as ISO 8601.
                FilePO f =new FilePO();
                f.setName(item.getFile_name());
                f.setCreated_at(DateUtils.formatIso8601(Long.parseLong(item.getCreated_at())));
                f.setDownload_url(item.getDownload_url());
                f.setThumbnail_url(item.getThumbnail_url());
                f.setSize(item.getFile_size());
                f.setContent_type(item.getContent_type());
                f.setCreator_id(item.getSender_id());
                UiHelper.downloadFile(MXCollectionActivity.this, f, true);
              }
            }
            return;
          }

          // A new menu is built on every click, bound to the item and the current identity id, and
          // shown above the navigation bar.
          filePopup = new FileClickMenu(MXCollectionActivity.this,
              item, currentUserInfo.getCurrentIdentity().getId());
          if (!filePopup.isShowing()) {
            filePopup.showAtLocation(listView, Gravity.BOTTOM, 0, UiHelper.getNavigationBarHeight(MXCollectionActivity.this));
          }

        }else if("image".equals(message_type)) {
          Intent intent = new Intent(MXCollectionActivity.this, ImageDetailsActivity.class);
          List<ImageUrl> image_urls = new ArrayList<ImageUrl>();
          ImageUrl imageUrl = new ImageUrl();
          // With a thumbnail "t", the normal URL is "t/1280x1280"; without a thumbnail it falls
          // back to the download URL.
          String normal_url = TextUtils.isEmpty(item.getThumbnail_url()) ? item.getDownload_url() : item.getThumbnail_url() + "/1280x1280";
          String thumbnail_url = item.getThumbnail_url();
          String original_url = item.getDownload_url();
          imageUrl.setThumbnailUrl(thumbnail_url);


          // Fallbacks keep every URL filled: an empty normal URL puts the thumbnail in both the
          // normal and the original slot, and an empty download URL reuses the normal URL as the
          // original.
          if (normal_url == null || "".equals(normal_url)) {
            imageUrl.setNormalUrl(thumbnail_url);
            imageUrl.setOrignalUrl(thumbnail_url);
          } else {
            imageUrl.setNormalUrl(normal_url);
            if (original_url == null || "".equals(original_url)) {
              imageUrl.setOrignalUrl(normal_url);
            } else {
              imageUrl.setOrignalUrl(original_url);
            }
          }




          image_urls.add(imageUrl);

          // The viewer gets a one-element list and starts at index 0.
          intent.putExtra("image_position",0);
          intent.putExtra("image_urls",(Serializable)image_urls);

          startActivity(intent);
        }else if("video".equals(message_type)) {
          //下载url为空时不能预览
          if(item.getDownload_url()==null || "".equals(item.getDownload_url())) {
            return;
          }
          Intent intent = new Intent(MXCollectionActivity.this, ConversationMessageRecordPreviewActivity.class);
          String srcName = item.getFile_name();
          // postFix keeps the dot, so "clip.mov" gives ".mov". A name without a dot gives "".
          String postFix = srcName.lastIndexOf(".") >= 0 ? srcName.substring(srcName.lastIndexOf("."), srcName.length()) : "";
          intent.putExtra("fileName",item.getFile_id()+postFix);
          intent.putExtra("fileName",item.getFile_id()+".mp4");
          intent.putExtra("is_preview", false);
          intent.putExtra("message_id", item.getMessage_id());
          intent.putExtra("video_donwload_url", item.getDownload_url());
          // The file size is sent as a double under video_length.
          intent.putExtra("video_length", (double) item.getFile_size());
          startActivity(intent);
        } else if ("voice_file".equals(message_type)) {
          // Voice rows hand the list position to the adapter.
          adapter.togglePlay(position);
        } else if("link".equals(message_type)|| "thread".equals(message_type)){
          // A positive message_id sends the record through the link-handling chain. Otherwise its
          // url opens directly in the web view, and an empty url does nothing.
          if(item.getMessage_id()>0){
            ShareLink sLink = new ShareLink();
            sLink.setTitle(item.getTitle());
            sLink.setThumbnail(item.getThumbnail_url());
            sLink.setUrl(item.getUrl());
            sLink.setAppUrl(item.getApp_url());
            // Handling order: a registered MXShareLinkListener first, then the app URL through
            // UrlAppLaunchHelper, then NativeOperationInvoker, and finally the plain url in
            // MXWebActivity; each stage ends the chain when it reports success.
            MXDataPlugin.MXShareLinkListener l = MXDataPlugin.getInstance().getMXShareLinkListener();
            boolean proceeded = false;
            if(l!=null){
              proceeded = l.onLinkClicked(MXCollectionActivity.this, sLink);
            }
            if(!proceeded){
              NativeOperation nativeOperation = new NativeOperation();
              if(sLink.getAppUrl()!=null && !"".equals(sLink.getAppUrl())) {
                nativeOperation.construct(sLink.getAppUrl());
                if(UrlAppLaunchHelper.getInstance().launch(MXCollectionActivity.this, nativeOperation, null)){
                  return;
                }
                proceeded = NativeOperationInvoker.getInstance().handleNativeInvoke(MXCollectionActivity.this, nativeOperation, null);
                if(proceeded){
                  return ;
                }//如果action_handler没有定义的就走直接方式打开
              }
              if(sLink.getUrl()!=null && !"".equals(sLink.getUrl())) {
                Intent intent = new Intent(MXCollectionActivity.this, MXWebActivity.class);
                intent.putExtra("MXKIT_WEB_LAUNCH_URL", sLink.getUrl());
                intent.putExtra("MXKIT_WEB_SHARE_GRAPH", sLink);
                // When app_url is empty, nativeOperation is never constructed, so its ext params
                // come from a fresh NativeOperation.
                intent.putExtra("MXKIT_WEB_LAUNCH_EXT_PARAMS", nativeOperation.getExtParamForUrl());
                startActivity(intent);
              }
            }

          }else {
            if(item.getUrl()==null || "".equals(item.getUrl())) {
              return;
            }
            Intent intent = new Intent(MXCollectionActivity.this, MXWebActivity.class);
            intent.putExtra("MXKIT_WEB_LAUNCH_URL", item.getUrl());
            startActivity(intent);
          }
        }
      }
    });

    listView.setOnScrollListener(new AbsListView.OnScrollListener() {

      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 当不滚动时
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
          // 判断是否滚动到底部
          if (listView.getLastVisiblePosition() == listView.getCount() - 1) {

            if (hasMore) {
              //如果还有下页才能滚动
              loadNextPage();
              // Cleared right after the request starts, so further idle-at-bottom events do not
              // start another one; the load callback decides whether paging resumes.
              hasMore = false;// 这一页正在加载中，下一页还是加载不上的
            }
          }
        }
      }

      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,

                           int totalItemCount) {

      }
    });

  }

  private void initView() {
    setContentView(R.layout.mx_collections_list);
    blackPlaceHolder = findViewById(R.id.black_place_holder);
    nodata = (ImageView) findViewById(R.id.nodata);
    firstloading = (ProgressBar) findViewById(R.id.firstloading);
    listView = (ListView) findViewById(R.id.list);
    search_btn = (LinearLayout) findViewById(R.id.search_btn);
    search_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(MXCollectionActivity.this, MXCollectionSearchActivity.class);
        startActivityForResult(intent,SEARCH_REQUEST_CODE);
      }
    });

    initTitleBar();
  }

  private void initTitleBar() {
    leftbutton = (ImageButton) findViewById(R.id.title_left_button);

    leftbutton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    titleName = (TextView) findViewById(R.id.title_name);
    titleName.setText(R.string.mx_work_circle_pop_my_favmessage);
  }

  /**
   * The first page uses -1 as its id bound. A null or empty reply shows the no-data image and
   * leaves hasMore at its initial true.
   */
  private void loadFirstPage() {
    firstloading.setVisibility(View.VISIBLE);
    collectionService.loadCollections(null,-1, new ToastCallBack(this) {

      public void success(Object result) {
        firstloading.setVisibility(View.GONE);
        if(result!=null) {
          List<CollectionObject> collectionList = (List<CollectionObject>) result;
          if(!collectionList.isEmpty()) {
            // Replaced rather than appended, so a repeated first load does not duplicate items.
            allCollections.clear();
            allCollections.addAll(collectionList);
            refreshList();
            if(collectionList.size() < PAGE_SIZE){
              hasMore = false;
            }
          }else{
            nodata.setVisibility(View.VISIBLE);
          }
        }else{
          nodata.setVisibility(View.VISIBLE);
        }
      }

      public void failure(MXError error) {
        super.failure(error);
        firstloading.setVisibility(View.GONE);
        nodata.setVisibility(View.VISIBLE);
      }

    });
  }

  /**
   * maxId is the id of the last loaded item, e.g. 57, and is sent as the bound for the next
   * request; with nothing loaded it stays -1, as for the first page.
   */
  private synchronized void loadNextPage() {
    int maxId = -1;
    if(!allCollections.isEmpty()){
      maxId = allCollections.get(allCollections.size()-1).getId();
    }
    firstloading.setVisibility(View.VISIBLE);
    collectionService.loadCollections(null, maxId, new ToastCallBack(this) {
      public void success(Object result) {

        firstloading.setVisibility(View.GONE);
        if(result!=null) {
          List<CollectionObject> collectionList = (List<CollectionObject>) result;
          if(!collectionList.isEmpty()) {
            // Appending keeps the newest page at the end, so its last item supplies the next
            // bound.
            allCollections.addAll(collectionList);
            refreshList();
            if(collectionList.size() < PAGE_SIZE){//如果没有下页了。
              hasMore = false;
            }else{
              hasMore = true;
            }
          }else{
            hasMore = false;
          }
        }else{
          hasMore = false;
        }
      }

      public void failure(MXError error) {
        // A failed page turns paging off; only a later full page from this method would set it
        // back.
        hasMore = false;
        super.failure(error);
        firstloading.setVisibility(View.GONE);
      }

    });
  }

  private void togglePlayVoice(CollectionObject item) {

    // Any active playback is stopped first, whatever item it belongs to, so a second tap acts as a
    // stop.
    if (AudioPlayer.getInstance().isPlaying()) {
      AudioPlayer.getInstance().stopPlayback();
      adapter.setPlaying(false);
      refreshList();
      return;
    }
    // The cached voice file is looked up as file_id plus the extension it was saved with.
    File file = new File(MediaCacheUtil.getVoiceDirectory() + File.separator +
        item.getFile_id()+item.getFile_name().substring(item.getFile_name().lastIndexOf(".")));

    // A cached file plays at once on STREAM_MUSIC; the completion listener clears the adapter's
    // playing flag, refreshes the rows and stops the adapter's media.
    if (file.exists()) {
      AudioPlayer.getInstance().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
          adapter.setPlaying(false);
          refreshList();
          adapter.stopMedia();
        }
      });

      AudioPlayer.getInstance().setAudioFile(file);

      adapter.setPlaying(true);
      AudioPlayer.getInstance().play(AudioManager.STREAM_MUSIC, 0);
    } else {
      // download voice file from server
      downloadVoice(item);
    }
    // Runs in both branches so the rows reflect the playing flag set above.
    refreshList();
  }

  private void downloadVoice(final CollectionObject item) {
    String srcName = item.getFile_name();
    // postFix keeps the dot, so "memo.amr" with file_id "f1" is saved as "f1.amr" in the voice
    // directory, the same name togglePlayVoice looks for.
    final String postFix = srcName.substring(srcName.lastIndexOf("."), srcName.length());
    dlManager.downloadFromUrl( item.getDownload_url(), item.getFile_id() + postFix, MediaCacheUtil.getVoiceDirectory()
        + File.separator, new DownloadCallback() {

      @Override
      public void onStart(FileDownloadTask t) {

      }

      @Override
      public void onProgress(FileDownloadTask t) {

      }

      @Override
      public void onComplete(FileDownloadTask t) {
        // The saved path is handed to the player before togglePlayVoice runs; that call builds the
        // same path again, finds the file and plays it.
        AudioPlayer.getInstance().setAudioFile(new File(MediaCacheUtil.getVoiceDirectory() + File.separator +
            item.getFile_id()+postFix));
        // After the download, toggling again finds the saved file and plays it.
        togglePlayVoice(item);
      }

      // Errors and cancels are ignored, so a failed download just leaves the item unplayed, with
      // no message.
      @Override
      public void onError(FileDownloadTask t, Throwable e) {

      }

      @Override
      public void onCancel(FileDownloadTask t) {

      }

    });

  }

  private void refreshList() {
    // Posted to the UI thread so callers on any thread can use it, since it touches views and the
    // adapter.
    MXCollectionActivity.this.runOnUiThread(new Runnable() {
      public void run() {
        displayList.clear();
        displayList.addAll(allCollections);
        // The no-data image follows emptiness after every change, so deleting the last item shows
        // it again.
        if (displayList.isEmpty()) {
          nodata.setVisibility(View.VISIBLE);
        } else {
          nodata.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
      }
    });
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Also returns when the search screen finished with no result intent.
    if(data==null){
      return;
    }
    switch (requestCode){
      case SEARCH_REQUEST_CODE:
        // The search screen returns the ids it removed. Each one is removed here through a new
        // CollectionObject that carries only that id, so matching depends on how CollectionObject
        // defines equality.
        List<Integer> removedIds = (List<Integer>) data.getSerializableExtra("collections_search_removed_result");
        if(removedIds!=null && !removedIds.isEmpty()){
          for(int i=0;i<removedIds.size();i++){
            int id = removedIds.get(i);
            CollectionObject co = new CollectionObject();
            co.setId(id);
            allCollections.remove(co);
          }
          refreshList();
        }
        break;
    }
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // values[0] is the proximity reading, compared against the sensor's maximum range below.
    float value = event.values[0];
    /**
     * 感应靠近耳朵时会将屏幕翻黑避免不必要的触控干扰，同时会切换为听筒播放
     */
    if(!AudioPlayer.getInstance().isPlaying()){
      restoreScreen();
      return;
    }
    // A reading at or above the maximum range counts as far: with a maximum of 5.0, a reading of
    // 5.0 restores speaker output and 0.0 blanks the screen.
    if(value >= proximitySensor.getMaximumRange()){
      //脱离靠近，还原屏幕为亮
      AudioPlayer.getInstance().setMuted(false);
      //重新恢复为扬声器播放
      AudioPlayer.getInstance().play(AudioManager.STREAM_MUSIC, AudioPlayer.getInstance().getPosition());
      //停止息屏，唤醒屏幕
      restoreScreen();
    }else{
      //距离近时，切换为听筒播放
      try {
        //手机靠近耳朵时屏幕变黑
        //屏蔽控件，close ime
        blankScreen();
        // Near the ear, playback moves to STREAM_VOICE_CALL with 0 passed as the position; any
        // exception or error is printed rather than raised.
        AudioPlayer.getInstance().setMuted(true);
        AudioPlayer.getInstance().play(AudioManager.STREAM_VOICE_CALL, 0);
      } catch (Exception e) {
        e.printStackTrace();
      } catch (Throwable e) {
        e.printStackTrace();
      }

    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {

  }
  /**
   * 息屏：解除锁屏、收起输入法并显示黑色遮罩
   */
  private void blankScreen(){
    // Dismisses the keyguard, hides the soft keyboard for the focused view, then covers the screen
    // with the black overlay.
    keyguardLock.disableKeyguard();
    if(getCurrentFocus()!=null ){
      ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
          getCurrentFocus().getWindowToken(), 0);
    }
    blackPlaceHolder.setVisibility(View.VISIBLE);
  }

  /**
   * 还原屏幕为亮
   */
  private void restoreScreen(){
    try {
      // Failures while re-enabling the keyguard are swallowed, and the finally block still hides
      // the overlay.
      keyguardLock.reenableKeyguard();
    }catch (Exception e){

    }catch (Throwable e){

    }finally {
      blackPlaceHolder.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onPause() {
    // Sensor events stop first, so none arrive after playback is stopped and the screen is
    // restored.
    sensorManager.unregisterListener(this);
    AudioPlayer.getInstance().stopPlayback();
    restoreScreen();
    super.onPause();
  }

  @Override
  protected void onResume() {
    // Registered here to pair with the removal in onPause, so the sensor only reports while the
    // activity is in the foreground.
    sensorManager.registerListener(this,proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    super.onResume();
  }
}
