/*
 * Opens files, attachments and URIs in other activities. It builds view intents with
 * FLAG_ACTIVITY_NEW_TASK so that a context that is not an activity can start them. Each entry
 * point picks a route: video and audio go to media handlers, the "image" type goes to
 * ImageDetailsActivity with one entry, and everything else goes to openDocument. openDocument
 * prefers the built-in viewer action for office, text and PDF files when that library is present.
 * When no activity handles an intent, the user gets a toast instead of a crash.
 */
package com.welbefen.kit;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.welbefen.kit.internal.common.ImageDetailsActivity;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.ImageUrl;
import com.welbefen.kit.internal.common.bean.circle.WBNormalMessageAttachmentPO;
import com.welbefen.kit.internal.common.bean.im.ConversationMessage;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileViewer
{
  /**
   * Used only by openVideo and openAudio; the other methods use the context passed to them.
   */
  private Context context;

  public FileViewer(Context context){
      this.context = context;
  }

  /**
   * type is a category word ("video", "audio", "image"), not a MIME type. For media, ext is passed
   * on as the intent's MIME type.
   */
  public void open(String filePath, String type, String ext, String filename, Context context)
  {
    Log.d("FileViewTool", "filePath=" + filePath);
    if ("video".equals(type))
    {
      openVideo(filePath, ext);
    }
    else if ("audio".equals(type))
    {
      openAudio(filePath, ext);
    }
    else if("image".equals(type))
    {
      openImage(context, filePath);
    }
    else
    {
      openByPath(filePath, ext, context);
    }
  }

  private void openImage(Context context, String filePath){
    if (TextUtils.isEmpty(filePath)){
      return;
    }

    if (!filePath.startsWith("file://") && !filePath.startsWith("http")) {
      filePath = "file://" + filePath;
    }

    // All three sizes point to the same source, so the viewer loads one image whatever size it
    // asks for.
    List<ImageUrl> urls = new ArrayList<ImageUrl>();
    ImageUrl imageUrl = new ImageUrl();
    imageUrl.setThumbnailUrl(filePath);
    imageUrl.setOrignalUrl(filePath);
    imageUrl.setNormalUrl(filePath);
    urls.add(imageUrl);

    Intent intent = new Intent(context, ImageDetailsActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.putExtra("image_position", 0);
    // ArrayList is Serializable, so the cast holds. Position 0 selects the only entry.
    intent.putExtra("image_urls", (Serializable)urls);

    context.startActivity(intent);
  }

  public void openAttachment(String filePath, WBNormalMessageAttachmentPO attachment, Context context)
  {
    Log.d("FileViewTool", "filePath=" + filePath);
    // Only AUDIO and VIDEO get media handlers; every other file type, images included, goes to the
    // document route.
    switch (attachment.getFileType())
    {
      case AUDIO:
        openAudio(filePath, attachment.getContent_type());
        break;
      case VIDEO:
        openVideo(filePath, attachment.getContent_type());
        break;
      default:
        openByPath(filePath, attachment.getContent_type(), context);
    }
  }

  public void openUri(Uri uri, String type, Context context)
  {
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The read grant lets the receiving app open a content URI that this app can read.
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    i.setDataAndType(uri, type);
    try
    {
      context.startActivity(i);
    }
    catch (ActivityNotFoundException e)
    {
      UiHelper.showToast(context, context.getResources().getString(R.string.mx_toast_can_not_open_this_file),
          Toast.LENGTH_SHORT);
    }
  }

  public void openFile(File file, String type, Context context)
  {
    // Routes by MIME type through FileUtils rather than by a category word.
    if (FileUtils.isVideoMimeType(type))
      openVideo(file.getPath(), type);
    else if (FileUtils.isAudioMimeType(type))
      openAudio(file.getPath(), type);
    else
      openDocument(file, type, context);
  }

  public void openMessageFile(String filePath, ConversationMessage message, Context context)
  {
    Log.d("FileViewTool", "filePath=" + filePath);
    // The message's content type becomes the intent type.
    openByPath(filePath, message.getContent_type(), context);
  }

  public void openFileRecord(String filePath, FilePO fp, Context context)
  {
    Log.d("FileViewTool", "filePath=" + filePath);
    // The stored record's content type becomes the intent type.
    openByPath(filePath, fp.getContent_type(), context);
  }

  public void openPath(String filePath, String type, Context context)
  {
    Log.d("FileViewTool", "filePath=" + filePath);
    openByPath(filePath, type, context);
  }

  /**
   * Uses the context given to the constructor, not a caller's context. As on the document path,
   * a missing viewer gives a toast.
   */
  private void openVideo(final String filePath, final String type)
  {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Uri.parse takes the path as written, whereas openAudio and openDocument use Uri.fromFile,
    // which encodes characters such as spaces.
    intent.setDataAndType(Uri.parse("file://" + filePath), type);
    try
    {
      context.startActivity(intent);
    }
    catch (ActivityNotFoundException e)
    {
      UiHelper.showToast(context, context.getResources().getString(R.string.mx_toast_can_not_open_this_file),
          Toast.LENGTH_SHORT);
    }
  }

  private void openAudio(String filePath, final String type)
  {
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.putExtra("oneshot", 0);
    i.putExtra("configchange", 0);
    i.setDataAndType(Uri.fromFile(new File(filePath)), type);
    try
    {
      context.startActivity(i);
    }
    catch (ActivityNotFoundException e)
    {
      UiHelper.showToast(context, context.getResources().getString(R.string.mx_toast_can_not_open_this_file),
          Toast.LENGTH_SHORT);
    }
  }

  private void openByPath(String filePath, final String type, Context context) {
    openDocument(new File(filePath), type, context);
  }

  private void openDocument(File file, String type, Context context)
  {
    Intent i = null;

    // Checked on each call, so the route follows whether the library is present right now.
    boolean isSupported = MXKit.getInstance().isOfficeLibraryExits();

    String filePath = file.getPath();
    // Office and PDF documents go to the built-in viewer when its library is present
    if(isSupported && (FileUtils.isTextFile(filePath, type) || FileUtils.isWordFile(filePath, type) || FileUtils.isExcelFile(filePath, type) || FileUtils.isPowerPointFile(filePath, type) || FileUtils.isPdfFile(filePath, type))){
      // If no activity handles this custom action, the catch below shows a toast; the intent does
      // not fall back to ACTION_VIEW. The path is sent both as the "FILE" extra and as the data
      // URI.
      i = new Intent("mx.intent.action.VIEW");
      i.putExtra("FILE", filePath);
    }else {
      i = new Intent(Intent.ACTION_VIEW);
    }

    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Set after the action is chosen, so both routes carry the URI and the type.
    i.setDataAndType(Uri.fromFile(file), type);
    try
    {
      context.startActivity(i);
    }
    catch (ActivityNotFoundException e)
    {
      UiHelper.showToast(context, context.getResources().getString(R.string.mx_toast_can_not_open_this_file),
          Toast.LENGTH_SHORT);
    }
  }
}
