/*
 * Base activity for composing a message with attachments. It turns results from the camera, image
 * picker, video, audio and contact-chooser screens into UploadAttachment entries in uploadItems,
 * inflates a thumbnail row for each one, and hands that row to the subclass through
 * onSelectedFile. Delete buttons and the preview screens (request codes 11 and 12) remove entries
 * again and report the index the entry had through onAttachmentRemoved. checkAndUpload checks the
 * network and, when not on Wi-Fi and the video total is over a configured limit, asks for
 * confirmation. doUpload then sends every item through the uploader created in onCreate and relays
 * progress to the main thread.
 */
package com.welbefen.kit.internal.circle;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.ContactSelectionCallback;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.AvatarLoader;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.CircleMessageService;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.ImageDetailsActivity;
import com.welbefen.kit.internal.common.bean.FilePO;
import com.welbefen.kit.internal.common.bean.ImageUrl;
import com.welbefen.kit.internal.common.bean.UploadFile;
import com.welbefen.kit.internal.common.bean.WBPersonPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.common.util.FileType;
import com.welbefen.kit.internal.common.view.NewMessageBottomBar;
import com.welbefen.kit.internal.im.ConversationMessageRecordPreviewActivity;
import com.welbefen.kit.UploadManager;
import com.welbefen.kit.UploadAttachment;
import com.welbefen.kit.StringResources;
import com.welbefen.kit.Constants;
import com.welbefen.kit.ui.widget.FullScreenProgressDialog;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class NewMessageBottomBarActivity extends BaseActivity implements ContactSelectionCallback {

    /**
     * Ordered list of every pending attachment. Items are appended before their row is passed to
     * onSelectedFile, so an index here lines up with the row order the subclass keeps.
     * KEY_FILE_INDEX, the request-12 result and onAttachmentRemoved all use indexes into this
     * list.
     */
    protected List<UploadAttachment> uploadItems = new ArrayList<UploadAttachment>();
    /**
     * Image-only snapshot of uploadItems, rebuilt each time an image thumbnail is tapped. The
     * remove position returned for request 11 indexes this list, not uploadItems, so it must be
     * rebuilt just before the viewer is launched.
     */
    protected List<UploadAttachment> imageUploadItems = new ArrayList<UploadAttachment>();
    public static final String KEY_CANCELABLE = "INTENT_KEY_CANCELABLE";
    public static final String KEY_FILE_INDEX = "INTENT_KEY_FILE_INDEX";
    /**
     * Result extra read for both request 11 and request 12, with -1 meaning nothing was removed.
     */
    public static final String KEY_IMAGE_REMOVE_POSITION = "IMAGE_REMOVE_POSITION";

    /**
     * 已上传文件Id列表
     */
    private ArrayList<FilePO> uploadedFiles = new ArrayList<FilePO>();

    /**
     * Sum of getTotalSize for video attachments only; cases 4 and 5 add to it, and removals
     * subtract video sizes. Images and audio never change it. checkAndUpload compares it with the
     * no-Wi-Fi limit.
     */
    private long totalFileSize = 0;
    /**
     * Created in onCreate. doUpload and the cancel listener both use it, so uploads must not start
     * before onCreate has run.
     */
    private CircleMessageService uploader;
    /**
     * Replaced on every doUpload call; the upload callbacks and the cancel listener dismiss
     * whichever dialog is current.
     */
    private FullScreenProgressDialog progressDialog;
    /**
     * Assigned here only in the camera branch of onActivityResult; it is protected so a subclass
     * can also set it.
     */
    protected NewMessageBottomBar bottomBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uploader = new CircleMessageService();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // capture picture
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // The bottom bar holds targetFile, the file the camera was told to write to; without
            // it there is nothing to attach.
            bottomBar = (NewMessageBottomBar) findViewById(R.id.new_message_bottombar);
            if (bottomBar.targetFile == null)
                return;
            String imagePath = bottomBar.targetFile.getAbsolutePath();
            // The size check runs before the file is rewritten, so an oversize capture is left
            // untouched and not added.
            if (!UiHelper.isFileSizeAllowed(this, imagePath)) {
                UiHelper.showToastResMaybeBackground(NewMessageBottomBarActivity.this, R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
                return;
            }

            // Rotates the decoded image by the degree AvatarLoader reports and saves it over the
            // same path, so both the uploaded file and later decodes are upright.
            int degree = AvatarLoader.readPictureDegree(imagePath);
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            Bitmap newBitmap = AvatarLoader.rotateBitmap(bitmap, degree);
            AvatarLoader.saveBitmap(newBitmap, imagePath);

            UploadFile uploadFile = new UploadFile(new File(imagePath));
            // Upload name is the current time in milliseconds plus the original extension, e.g.
            // /sdcard/IMG_1.jpg at 1234567890123 gives "1234567890123.jpg".
            uploadFile.setFileName(System.currentTimeMillis()
                    + imagePath.substring(imagePath.lastIndexOf(".")));
            uploadFile.setFileType(FileType.IMAGE);
            uploadFile.setImageUris("file://" + imagePath);
            uploadFile.setImageThumbnailUris("file://" + imagePath);
            final UploadAttachment uploadFileInfo = new UploadAttachment(uploadFile);
            uploadItems.add(uploadFileInfo);

            RelativeLayout item = (RelativeLayout) LayoutInflater.from(this).inflate(
                    R.layout.mx_comm_draft_attach_icon, null);
            ImageView attach_icon = (ImageView) item.findViewById(R.id.attach_icon);
            attach_icon.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(NewMessageBottomBarActivity.this,
                            ImageDetailsActivity.class);
                    // Rebuilt at tap time so that the remove position sent back for request 11
                    // indexes the same list that is current when the result arrives.
                    imageUploadItems = filterImageItems(uploadItems);
                    ArrayList<ImageUrl> imageUrls = new ArrayList<ImageUrl>();
                    // Fills imageUrls for the viewer and returns the index of the image whose
                    // thumbnail URI equals this one; 0 if there is no match.
                    int imagePosition = collectImageUrls(imageUploadItems,
                            "file://" + imagePath, imageUrls);
                    intent.putExtra("image_position", imagePosition);
                    intent.putExtra("image_urls", imageUrls);
                    intent.putExtra(KEY_CANCELABLE, true);
                    NewMessageBottomBarActivity.this.startActivityForResult(intent, 11);
                }
            });
            ImageView del_btn = (ImageView) item.findViewById(R.id.del_btn);
            del_btn.setOnClickListener(new DeleteAttachmentListener(uploadFileInfo));
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Decodes at 1/8 of the width and height (1/64 of the pixels), enough for a small
            // icon; a 4000x3000 photo becomes 500x375.
            opt.inSampleSize = 8;
            bitmap = BitmapFactory.decodeFile(imagePath, opt);
            attach_icon.setImageBitmap(bitmap);
            // The attachment is already in uploadItems here, so the row the subclass appends takes
            // the same position.
            onSelectedFile(item);
        }

        // Requests other than 2 need data, and a cancelled picker returns null; nothing is added
        // then.
        if (data == null)
            return;
        ImageLoader imageLoader = ImageLoader.getInstance();
        switch (requestCode) {
            // image picker
            case 3:
                // thumbPaths is the same array as paths, so each image's thumbnail URI equals its
                // full URI.
                String[] paths = data.getStringArrayExtra("all_path");
                String[] thumbPaths = paths;
                // When the original is requested, the picked file is uploaded as-is, with no
                // compression and no rotation.
                boolean isOrignImageEnable = data.getBooleanExtra("IS_ORIGN_IMAGE_ENABLE", false);
                for (int i = 0; i < paths.length; i++) {
                    String imagePath = paths[i];
                    if (imagePath != null && !"".equals(imagePath.trim())) {
                        String compressimagePath = imagePath;
                        if (isOrignImageEnable == false) {
                            // compressImage yields the path of a compressed copy; a null result
                            // skips this image with no message.
                            compressimagePath = UiHelper.compressImage(imagePath);
                        }
                        if (compressimagePath != null) {

                            // continue skips only this image; the rest of the selection is still
                            // added.
                            if (!UiHelper.isFileSizeAllowed(this, compressimagePath)) {
                                UiHelper.showToastResMaybeBackground(NewMessageBottomBarActivity.this, R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
                                continue;
                            }
                            // Only the compressed copy is rotated and rewritten, so the user's
                            // original file is never modified here.
                            if (isOrignImageEnable == false) {
                                int degree = AvatarLoader.readPictureDegree(compressimagePath);
                                Bitmap bitmap = BitmapFactory.decodeFile(compressimagePath);
                                Bitmap newBitmap = AvatarLoader.rotateBitmap(bitmap, degree);
                                AvatarLoader.saveBitmap(newBitmap, compressimagePath);
                            }

                            File mediaFile = new File(compressimagePath);
                            UploadFile uploadFile = new UploadFile(mediaFile);
                            uploadFile.setOriginal_image(isOrignImageEnable);
                            // The extension comes from the picked path, not the compressed copy's
                            // path.
                            uploadFile.setFileName(System.currentTimeMillis()
                                    + imagePath.substring(imagePath.lastIndexOf(".")));
                            uploadFile.setFileType(FileType.IMAGE);
                            // The URIs point at the picked file, while the uploaded File is the
                            // compressed copy when compression ran.
                            uploadFile.setImageUris("file://" + paths[i]);
                            uploadFile.setImageThumbnailUris("file://" + thumbPaths[i]);
                            final UploadAttachment uploadFileInfo = new UploadAttachment(uploadFile);
                            uploadItems.add(uploadFileInfo);

                            RelativeLayout item = (RelativeLayout) LayoutInflater.from(this)
                                    .inflate(R.layout.mx_comm_draft_attach_icon, null);
                            ImageView attach_icon = (ImageView) item
                                    .findViewById(R.id.attach_icon);
                            // Loaded through ImageLoader, so the icon fills in asynchronously.
                            imageLoader.displayImage("file://" + imagePath, attach_icon,
                                    Constants.EXACT_SCALE_IMAGE_OPTIONS);

                            attach_icon.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(NewMessageBottomBarActivity.this,
                                            ImageDetailsActivity.class);
                                    imageUploadItems = filterImageItems(uploadItems);
                                    ArrayList<ImageUrl> imageUrls = new ArrayList<ImageUrl>();
                                    int imagePosition = collectImageUrls(imageUploadItems,
                                            "file://" + imagePath, imageUrls);
                                    intent.putExtra("image_position", imagePosition);
                                    intent.putExtra("image_urls", imageUrls);
                                    intent.putExtra(KEY_CANCELABLE, true);
                                    NewMessageBottomBarActivity.this.startActivityForResult(intent, 11);
                                }
                            });
                            ImageView del_btn = (ImageView) item.findViewById(R.id.del_btn);
                            del_btn.setOnClickListener(new DeleteAttachmentListener(uploadFileInfo));
                            onSelectedFile(item);

                        }

                    }

                }
                break;
            // video
            case 4:
                // Video results carry the file path and a prepared thumbnail path (extra key
                // "thumbail_path"); a missing file path adds nothing.
                final String filePath = data.getStringExtra("send_file_path");
                if (filePath == null)
                    break;
                if (!UiHelper.isFileSizeAllowed(this, filePath)) {
                    UiHelper.showToastResMaybeBackground(NewMessageBottomBarActivity.this, R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
                    break;
                }

                String thumbnailfilePath = data.getStringExtra("thumbail_path");
                File mediaFile = new File(filePath);
                UploadFile uploadFile = new UploadFile(mediaFile);
                uploadFile.setFileName(System.currentTimeMillis()
                        + filePath.substring(filePath.lastIndexOf(".")));
                uploadFile.setFileType(FileType.VIDEO);
                uploadFile.setImageUris("file://" + filePath);
                uploadFile.setImageThumbnailUris("file://" + thumbnailfilePath);
                final UploadAttachment uploadFileInfo = new UploadAttachment(uploadFile);
                // Only video attachments count toward totalFileSize, which drives the no-Wi-Fi
                // confirmation.
                totalFileSize += uploadFileInfo.getTotalSize();
                uploadItems.add(uploadFileInfo);

                RelativeLayout item = (RelativeLayout) LayoutInflater.from(this).inflate(
                        R.layout.mx_comm_draft_attach_icon, null);
                ImageView attach_icon = (ImageView) item.findViewById(R.id.attach_icon);
                imageLoader.displayImage("file://" + thumbnailfilePath, attach_icon);
                attach_icon.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(NewMessageBottomBarActivity.this,
                                ConversationMessageRecordPreviewActivity.class);
                        intent.putExtra("previewFilePath", filePath);
                        intent.putExtra(KEY_CANCELABLE, true);
                        // The index is looked up at tap time, so it stays correct after earlier
                        // rows were removed. The preview returns it for request 12 as a position
                        // in uploadItems.
                        intent.putExtra(KEY_FILE_INDEX, uploadItems.indexOf(uploadFileInfo));
                        NewMessageBottomBarActivity.this.startActivityForResult(intent, 12);
                    }
                });

                ImageView del_btn = (ImageView) item.findViewById(R.id.del_btn);
                del_btn.setOnClickListener(new DeleteAttachmentListener(uploadFileInfo));
                onSelectedFile(item);

                break;

            // video from a document, content or file uri
            case 5:
                // Resolves a picked video URI to a file path from a document URI, a plain content
                // URI or a file URI.
                Uri uri = data.getData();
                if (uri == null)
                    break;
                String mediaPath = null;
                Bitmap videoThumbaail = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && DocumentsContract.isDocumentUri(this, uri)) {
                    // External-storage document ids look like "primary:Movies/a.mp4": split gives
                    // ["primary","Movies/a.mp4"] and the path becomes the configured SD card
                    // folder + "/Movies/a.mp4". Other volumes leave mediaPath null, which ends in
                    // the read-failure toast.
                    if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                        String docId = DocumentsContract.getDocumentId(uri);
                        String[] split = docId.split(":");
                        String type = split[0];
                        if ("primary".equalsIgnoreCase(type)) {
                            mediaPath = MXKit.getInstance().getKitConfiguration().getSdCardFolder() + "/" + split[1];
                        }
                    } else if ("com.android.providers.downloads.documents".equals(uri
                            .getAuthority())) {
                        String id = DocumentsContract.getDocumentId(uri);
                        // "raw:/storage/x.mp4" yields "/storage/x.mp4". Any other id is treated as
                        // a numeric download id; a non-numeric id leaves mediaPath null.
                        if (id != null && id.startsWith("raw:")) {
                            mediaPath = id.substring(4);
                        } else {
                            try {
                                Uri contentUri = ContentUris.withAppendedId(
                                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                                mediaPath = getDataColumn(this, contentUri, null, null);
                            } catch (NumberFormatException e) {
                                mediaPath = null;
                            }
                        }
                    } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                        // Media document ids look like "video:42"; the id after the colon is
                        // looked up by _id in the external video table.
                        String docId = DocumentsContract.getDocumentId(uri);
                        String[] split = docId.split(":");
                        Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        String selection = "_id=?";
                        String[] selectionArgs = new String[]{
                                split[1]
                        };
                        mediaPath = getDataColumn(this, contentUri, selection, selectionArgs);
                    }
                } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                    mediaPath = getDataColumn(this, uri, null, null);
                } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                    mediaPath = uri.getPath();
                }
                if (mediaPath != null && !"".equals(mediaPath)) {
                    if (!UiHelper.isFileSizeAllowed(this, mediaPath)) {
                        UiHelper.showToastResMaybeBackground(NewMessageBottomBarActivity.this, R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
                        break;
                    }
                    // The thumbnail also works as a readability check: with no path, or a file it
                    // cannot decode, videoThumbaail stays null, the user gets the failure toast
                    // and nothing is added.
                    videoThumbaail = ThumbnailUtils.createVideoThumbnail(mediaPath,
                            MediaStore.Video.Thumbnails.MINI_KIND);
                }
                if (videoThumbaail == null) {
                    UiHelper.showToast(NewMessageBottomBarActivity.this,
                            getString(R.string.mx_toast_video_read_fail_send_fail), Toast.LENGTH_SHORT);
                    break;
                }
                final String videoPath = mediaPath;
                // Unlike case 4, no image URIs are set on this UploadFile; its preview uses
                // videoPath directly.
                File mediaVideoFile = new File(videoPath);
                UploadFile uploadVideoFile = new UploadFile(mediaVideoFile);
                uploadVideoFile.setFileName(System.currentTimeMillis()
                        + videoPath.substring(videoPath.lastIndexOf(".")));
                uploadVideoFile.setFileType(FileType.VIDEO);
                final UploadAttachment uploadVideoFileInfo = new UploadAttachment(uploadVideoFile);
                totalFileSize += uploadVideoFileInfo.getTotalSize();
                uploadItems.add(uploadVideoFileInfo);

                RelativeLayout videoItem = (RelativeLayout) LayoutInflater.from(this).inflate(
                        R.layout.mx_comm_draft_attach_icon, null);
                ImageView videoImageView = (ImageView) videoItem.findViewById(R.id.attach_icon);
                videoImageView.setImageBitmap(videoThumbaail);
                videoImageView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(NewMessageBottomBarActivity.this,
                                ConversationMessageRecordPreviewActivity.class);
                        intent.putExtra("previewFilePath", videoPath);
                        intent.putExtra(KEY_CANCELABLE, true);
                        intent.putExtra(KEY_FILE_INDEX, uploadItems.indexOf(uploadVideoFileInfo));
                        NewMessageBottomBarActivity.this.startActivityForResult(intent, 12);
                    }
                });

                ImageView videoDelBtn = (ImageView) videoItem.findViewById(R.id.del_btn);
                videoDelBtn.setOnClickListener(new DeleteAttachmentListener(uploadVideoFileInfo));
                onSelectedFile(videoItem);
                break;

            // audio
            case 6:
            case 7:
                // Reuses the uri variable declared in case 5, since all cases share the switch
                // scope.
                uri = data.getData();
                if (uri == null)
                    break;
                String path = uri.toString();
                // For content URIs the _data column replaces the path when present. Otherwise path
                // stays the URI string, the exists check below fails, and the case ends silently.
                if (path.startsWith("content:")) {
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // This reads the provider's _data column when the provider has one.
                            int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                            String dataPath = dataIndex >= 0 ? cursor.getString(dataIndex) : null;
                            if (dataPath != null) {
                                path = dataPath;
                            }
                        }
                        cursor.close();
                    }
                } else if (path.startsWith("file://")) {
                    path = path.replace("file://", "");
                    path = Uri.decode(path);
                }
                File file = new File(path);
                if (!file.exists())
                    break;
                if (!UiHelper.isFileSizeAllowed(this, path)) {
                    UiHelper.showToastResMaybeBackground(NewMessageBottomBarActivity.this, R.string.mx_attachement_oversize, Toast.LENGTH_SHORT, true);
                    break;
                }
                UploadFile uploadAudio = new UploadFile(file);
                uploadAudio.setFileName(System.currentTimeMillis()
                        + path.substring(path.lastIndexOf(".")));
                uploadAudio.setFileType(FileType.AUDIO);
                final UploadAttachment audioFileInfo = new UploadAttachment(uploadAudio);
                uploadItems.add(audioFileInfo);

                RelativeLayout audioItem = (RelativeLayout) LayoutInflater.from(this).inflate(
                        R.layout.mx_comm_draft_attach_icon, null);
                ImageView audioImageView = (ImageView) audioItem.findViewById(R.id.attach_icon);
                // Audio rows get a fixed icon and no tap handler; only the delete button acts on
                // them.
                audioImageView.setImageResource(R.drawable.mx_audio_icon);
                ImageView audioDelBtn = (ImageView) audioItem.findViewById(R.id.del_btn);
                audioDelBtn.setOnClickListener(new DeleteAttachmentListener(audioFileInfo));
                onSelectedFile(audioItem);
                break;

            case 9:
                // Contact selection is passed straight to the subclass; nothing is added to
                // uploadItems.
                ContactsResult result = (ContactsResult) data
                        .getSerializableExtra("result_for_choice");
                List<WBPersonPO> persons = result.getPersonResult();
                onPersonsChosen(persons);
                break;

            case 11:
                // The position indexes imageUploadItems, so it is mapped to the uploadItems index
                // before removal. With uploadItems [video, A, B] and imageUploadItems [A, B],
                // position 1 picks B and gives offset 2. Images never count toward totalFileSize,
                // so it is left alone here.
                int removePosition = data.getIntExtra(KEY_IMAGE_REMOVE_POSITION, -1);
                if (removePosition != -1) {
                    UploadAttachment removedFileInfo = imageUploadItems.get(removePosition);
                    int offset = uploadItems.indexOf(removedFileInfo);
                    uploadItems.remove(removedFileInfo);
                    imageUploadItems.remove(removedFileInfo);
                    onAttachmentRemoved(offset);
                }
                break;
            case 12:
                // Here the position is already an uploadItems index (from KEY_FILE_INDEX); a
                // removed video's size is taken out of totalFileSize.
                removePosition = data.getIntExtra(KEY_IMAGE_REMOVE_POSITION, -1);
                if (removePosition != -1) {
                    UploadAttachment removedVideo = uploadItems.remove(removePosition);
                    if (removedVideo.getUploadFile() != null
                            && removedVideo.getUploadFile().getFileType() == FileType.VIDEO) {
                        totalFileSize -= removedVideo.getTotalSize();
                    }
                    onAttachmentRemoved(removePosition);
                }
                break;
        }
    }

    /**
     * Holds the attachment object rather than an index, so the current index is looked up on click
     * and stays correct after earlier rows are removed. If the item is no longer in the list,
     * indexOf gives -1 and that value is still passed on.
     */
    public class DeleteAttachmentListener implements OnClickListener {

        private UploadAttachment item;

        public DeleteAttachmentListener(UploadAttachment item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            int offset = uploadItems.indexOf(item);
            uploadItems.remove(item);
            onAttachmentRemoved(offset);

            if (item.getUploadFile() != null && item.getUploadFile().getFileType() == FileType.VIDEO) {
                totalFileSize -= item.getTotalSize();
            }
        }
    }

    /**
     * Queries only the _data column and returns the first row's value. It returns null when the
     * cursor is null or empty. If the provider lacks the column, getColumnIndexOrThrow throws; the
     * finally block still closes the cursor and the exception reaches the caller.
     */
    private String getDataColumn(Context context, Uri uri, String selection,
                                 String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    @Override
    public abstract void onSelectedFile(View v);

    /**
     * Called on the main thread from upload progress callbacks, with the attachment whose progress
     * changed.
     */
    public abstract void refreshItem(UploadAttachment uploadFileInfo);

    public abstract void onAttachmentsChanged();

    /**
     * Receives the index the removed attachment had in uploadItems before removal.
     */
    public abstract void onAttachmentRemoved(int offset);

    @Override
    public abstract void onPersonsChosen(List<WBPersonPO> persons);

    /**
     * With force set, or with no attachments, nothing is uploaded and only the already-uploaded
     * ids are appended to paths. Otherwise, with no network available, a toast is shown and
     * nothing is sent.
     */
    public void checkAndUpload(boolean force) {
        final ArrayList<String> paths = new ArrayList<String>();
        if (!force && uploadItems != null && uploadItems.size() > 0) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Wi-Fi state is read separately from general availability, because the size
            // confirmation applies only when off Wi-Fi.
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (UiHelper.isNetworkAvailable(this) == true) {
                boolean isWifi = false;
                if (networkInfo.isAvailable()
                        && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    isWifi = true;
                }

                // The limit defaults to 0 when the string resource is empty, so then any video off
                // Wi-Fi asks for confirmation. With limit 100 and totalFileSize 150 on mobile
                // data, the dialog appears; on Wi-Fi the upload starts directly. A non-integer
                // value makes parseInt throw.
                int sizeLimitInWifi = 0;
                String down_file_size_limit = StringResources.getStringByName(NewMessageBottomBarActivity.this,
                        "mx_down_file_size_limit");
                if (!TextUtils.isEmpty(down_file_size_limit)) {
                    sizeLimitInWifi = Integer.parseInt(down_file_size_limit);
                }

                if (isWifi == false && totalFileSize > sizeLimitInWifi) {
                    Resources res = getResources();
                    UiHelper.showConfirmDialog(NewMessageBottomBarActivity.this, res.getString(R.string.mx_system_tip),
                            res.getString(R.string.mx_file_to_server_no_wifi_confirm), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    doUpload(paths);
                                }
                            }, null, true);
                } else {
                    doUpload(paths);
                }

            } else {
                UiHelper.showToastRes(NewMessageBottomBarActivity.this, R.string.mx_error_no_network, Toast.LENGTH_SHORT);
            }

        } else {
            // no file.

            appendUploadedIds(paths);
        }
    }

    private void doUpload(final ArrayList<String> paths) {
        // Progress runs from 0 to 100. setCancelable(false) blocks dismissal by back press, so the
        // only way out is the dialog's own cancel, which also cancels the uploader.
        progressDialog = new FullScreenProgressDialog(NewMessageBottomBarActivity.this);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.setOnUploadCancelListener(new FullScreenProgressDialog.OnUploadCancelListener() {
            @Override
            public void onCancel() {
                progressDialog.dismiss();
                uploader.cancelUpload();
            }
        });

        // Sets status from how far each item got: offset 0 means idle, and offset 40 of 100 means
        // uploading. Items with offset at or past their total keep their current status.
        for (int i = 0; i < uploadItems.size(); i++) {
            if (uploadItems.get(i).getOffset() == 0)
                uploadItems.get(i).setStatus(UploadAttachment.STATUS_IDLE);
            else if (uploadItems.get(i).getOffset() < uploadItems.get(i).getTotalSize())
                uploadItems.get(i).setStatus(UploadAttachment.STATUS_UPLOADING);

        }
        uploader.uploadAttachments(NewMessageBottomBarActivity.this,
                uploadItems, new UploadManager.BatchUploadCallback() {

                    @Override
                    public void onProgress(final UploadAttachment info, final int globalProgress,
                                           final String indicator) {
                        // Progress is posted to the main looper because it touches the row views
                        // and the dialog.
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                refreshItem(info);
                                progressDialog.setProgress(globalProgress);
                                progressDialog.setIndicator(indicator);
                            }
                        });
                    }

                    @Override
                    public void onFail(UploadAttachment info, final MXError error) {
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                UiHelper.showToast(NewMessageBottomBarActivity.this, error.getMessage(), Toast.LENGTH_SHORT);
                                progressDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onComplete(ArrayList<String> result,
                                           List<UploadAttachment> uploadFileInfos) {
                        // Server result paths come first, and the already-uploaded ids are
                        // appended after them.
                        paths.addAll(result);
                        progressDialog.dismiss();
                        appendUploadedIds(paths);
                    }
                });
    }

    /**
     * Adds one "uploaded_file:" entry per stored FilePO; an id of 17 gives "uploaded_file:17".
     */
    public void appendUploadedIds(ArrayList<String> paths) {
        for (FilePO file : uploadedFiles) {
            paths.add("uploaded_file:" + file.getId());
        }
    }

    protected ArrayList<String> toFileUrls(ArrayList<String> paths) {
        ArrayList<String> fileUrls = new ArrayList<String>();
        for (String path : paths) {
            fileUrls.add("file://" + path);
        }
        return fileUrls;
    }

    /**
     * Keeps images in their uploadItems order; the image viewer positions and the request-11
     * remove position depend on this order.
     */
    protected List<UploadAttachment> filterImageItems(List<UploadAttachment> allItems) {
        List<UploadAttachment> imageItems = new ArrayList<UploadAttachment>();
        for (UploadAttachment item : allItems) {
            if (item.getUploadFile().getFileType() == FileType.IMAGE) {
                imageItems.add(item);
            }
        }
        return imageItems;
    }

    /**
     * Returns the index in allItems of the last image whose thumbnail URI equals imagePath, and 0
     * when none matches or the list is empty. That index equals the position in imageUrls only
     * when allItems holds nothing but images, as filterImageItems output does. Each ImageUrl's
     * thumbnail field gets the image URI, and its normal field gets the thumbnail URI when that is
     * non-empty, otherwise the image URI.
     */
    protected int collectImageUrls(List<UploadAttachment> allItems, String imagePath,
                                   ArrayList<ImageUrl> imageUrls) {
        int imagePosition = 0;
        if (allItems == null || allItems.isEmpty())
            return imagePosition;
        for (int i = 0; i < allItems.size(); i++) {
            UploadAttachment item = allItems.get(i);
            UploadFile uploadFile = item.getUploadFile();
            if (uploadFile.getFileType() == FileType.IMAGE) {
                ImageUrl imageUrl = new ImageUrl();
                String iamgeThumbnailUris = uploadFile.getImageThumbnailUris();
                String imageUris = uploadFile.getImageUris();
                imageUrl.setThumbnailUrl(imageUris);
                if (iamgeThumbnailUris != null && !"".equals(iamgeThumbnailUris)) {
                    imageUrl.setNormalUrl(iamgeThumbnailUris);
                    if (iamgeThumbnailUris.equals(imagePath)) imagePosition = i;
                } else {
                    imageUrl.setNormalUrl(imageUris);
                }
                imageUrls.add(imageUrl);
            }
        }
        return imagePosition;
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers change the pending
     * attachments.
     */
    public List<UploadAttachment> getUploadItems() {
        return uploadItems;
    }

}
