/*
 * Static file helpers for copying, reading, writing, deleting, zipping and unzipping files, and
 * for mapping MIME types or file names to categories and icons. The copy and delete helpers
 * recurse through directory trees and build on copyFile and deleteFile. installZippedApp chains
 * them into a fixed sequence: unzip into a staging directory, copy the archive beside the unpacked
 * files, replace the app's install directory, then remove staging. Most helpers print or swallow
 * I/O errors rather than throw. readFile wraps errors in RuntimeException, and unzip and
 * installZippedApp wrap them in MXException.
 */
package com.welbefen.kit;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.welbefen.kit.exception.MXException;
import com.welbefen.kit.ui.appcenter.internal.AppcenterUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.http.util.EncodingUtils;

/**
 * Holds only static methods; no instance state is kept, and the only shared lock is the class
 * monitor taken by the synchronized writeText overload.
 */
public final class FileUtils {

    /**
     * Charset name that writeText passes to EncodingUtils when it re-decodes the content's bytes.
     */
    public static final String ENCODING_UTF8 = "UTF-8";

    /**
     * A fixed "\n", whatever the host platform's own line separator is.
     */
    public static final String LINE_SEPARATOR = "\n";

    /**
     * Returns the root of the external storage directory.
     */
    public static File getExternalStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Picks the mode from dest. If dest is an existing directory, the contents of src are copied
     * into it, not src itself. Otherwise a single file copy to dest is made. IOExceptions from
     * either path are printed, never thrown.
     */
    public static void copy(final File src, File dest) {

        if (dest.exists() && dest.isDirectory()) {
            try {
                copyDirectory(src.getPath(), dest.getPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                copyFile(src, dest);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Streams f1 into f2 through a 5 KB buffer. FileOutputStream truncates f2, so any prior
     * content is replaced. A missing f1 throws FileNotFoundException before f2 is opened.
     */
    public static void copyFile(File f1, File f2) throws IOException {

        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(f1));

            out = new BufferedOutputStream(new FileOutputStream(f2));

            byte[] buffer = new byte[5 * 1024];
            int len = 0;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The buffered stream must be flushed before close so the last partial buffer reaches
            // the file.
            out.flush();
        } finally {
            if (in != null) in.close();
            if (out != null) out.close();
        }
    }

    /**
     * Recursively mirrors sourceDir under targetDir, creating targetDir and any missing parents
     * first. Entries that are neither plain files nor directories are skipped. For example, source
     * "a" holding "x.txt" and "sub/y.txt" yields "t/x.txt" and, through recursion, "t/sub/y.txt".
     */
    public static void copyDirectory(String sourceDir, String targetDir) throws IOException {
        (new File(targetDir)).mkdirs();
        File[] files = new File(sourceDir).listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                copyFile(files[i], new File(new File(targetDir).getAbsolutePath() + File.separator + files[i].getName()));
            }
            if (files[i].isDirectory()) {
                // Child paths are joined with "/" here, while file targets above use
                // File.separator with an absolute target path. Both resolve the same on Android.
                copyDirectory(sourceDir + "/" + files[i].getName(), targetDir + "/" + files[i].getName());
            }
        }
    }

    public static void createDirectory(String dirpath) {
        File file = new File(dirpath);
        if (!file.exists()) file.mkdirs();
    }

    /**
     * Sizes the buffer from available() and fills it with a single read, then decodes the bytes
     * with the given charset. Any exception, including a missing file or an unknown charset, is
     * rethrown unchecked, and the stream is still closed in finally.
     */
    public static String readFile(String filePath, String charsetName) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            int length = fis.available();
            byte[] buffer = new byte[length];
            fis.read(buffer);
            return EncodingUtils.getString(buffer, charsetName);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            close(fis);
        }
    }

    /**
     * Overwrites the file, since it delegates with isAppend false.
     */
    public static void writeText(File file, String content) {
        writeText(file, content, false);
    }

    /**
     * Static synchronized, so concurrent callers of this overload are serialized on the FileUtils
     * class lock. Content is turned into bytes with the platform default charset and decoded as
     * UTF-8 before writing. A null content throws NullPointerException, because that step runs
     * outside the try. Other failures are printed.
     */
    public synchronized static void writeText(File file, String content, boolean isAppend) {
        FileOutputStream fos = null;
        OutputStreamWriter oStreamWriter = null;
        String temp = EncodingUtils.getString(content.getBytes(), ENCODING_UTF8);
        try {
            // Creating the file first means a missing file is made empty before the stream opens.
            // A missing parent directory makes createNewFile throw, which is then printed.
            if (!file.exists()) file.createNewFile();

            fos = new FileOutputStream(file, isAppend);

            oStreamWriter = new OutputStreamWriter(fos);

            oStreamWriter.append(temp);
            oStreamWriter.flush();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(fos);
            close(oStreamWriter);
        }
    }

    /**
     * Empties a directory tree. If the directory is already empty, the directory itself is
     * deleted. Otherwise its children are removed but the directory stays. A missing path or a
     * regular file returns at once.
     */
    public static void clearDirectory(String dirPath) throws IOException {
        File f = new File(dirPath);
        if (!f.exists() || !f.isDirectory()) {
            return;
        } else {
            File[] ff = f.listFiles();
            if (ff == null) return;
            if (ff.length == 0) {
                f.delete();
            } else {
                int length = ff.length;
                for (int i = 0; i < length; i++) {
                    if (ff[i].isDirectory()) {
                        // A child directory's contents are cleared first, because File.delete
                        // fails on a non-empty directory. If the child was already empty,
                        // clearDirectory removes it, and the delete below then just returns false.
                        clearDirectory(ff[i].getAbsolutePath());
                    }
                    ff[i].delete();
                }

            }

        }

    }

    /**
     * Null-tolerant close that swallows IOException, so it can run in finally blocks without
     * masking an earlier exception.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }

    /**
     * Picks the largest 1024-based unit not exceeding size and formats the quotient. For example,
     * 1536 gives 1536/1024 = 1.5, so the result is "1.5 Kb", while 500 gives "500 byte". Negative
     * sizes fall into the byte branch. The exabyte constant is 2^60, so none of the
     * multiplications overflow a long.
     */
    public static String formatFileSize(long size) {
        long kiloByte = 1024;
        long megaByte = kiloByte * 1024;
        long gigaByte = megaByte * 1024;
        long teraBytes = gigaByte * 1024;
        long petaBytes = teraBytes * 1024;
        long exaBytes = petaBytes * 1024;

        String result = "???";

        if (size < kiloByte) {
            result = formatSizeNumber((double) size) + " byte";
        } else if (size >= kiloByte && size < megaByte) {
            result = formatSizeNumber((double) size / kiloByte) + " Kb";
        } else if (size >= megaByte && size < gigaByte) {
            result = formatSizeNumber((double) size / megaByte) + " Mb";
        } else if (size >= gigaByte && size < teraBytes) {
            result = formatSizeNumber((double) size / gigaByte) + " Gb";
        } else if (size >= teraBytes && size < petaBytes) {
            result = formatSizeNumber((double) size / teraBytes) + " Tb";
        } else if (size >= petaBytes && size < exaBytes) {
            result = formatSizeNumber((double) size / petaBytes) + " Pb";
        } else if (size >= exaBytes) {
            result = formatSizeNumber((double) size / exaBytes) + " Eb";
        }

        return result;
    }

    /**
     * Keeps at most two fraction digits and drops trailing zeros, so 2.0 gives "2" and 1.456 gives
     * "1.46". DecimalFormat rounds half-even and uses the default locale's decimal separator.
     */
    public static String formatSizeNumber(double size) {
        DecimalFormat df = new DecimalFormat("#.##");
        return df.format(size);
    }

    /**
     * Depth-first delete: children go first, because a directory must be empty before File.delete
     * succeeds. A null listing, returned on I/O error, is treated as empty so the recursion does
     * not fail. Failed deletes are not reported.
     */
    public static void deleteFile(File file) {
        if (!file.exists()) return;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) files = new File[0];
            for (File childFile : files) {
                deleteFile(childFile);
            }
        }
        file.delete();
    }

    /**
     * Same recursive removal as deleteFile, but it skips the existence check at the top level. On
     * a missing path it calls delete, which just returns false.
     */
    public static void deleteDir(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) files = new File[0];
            for (File childFile : files) {
                deleteFile(childFile);
            }
        }
        file.delete();
    }

    public static boolean isVideoMimeType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }

        if ("video/quicktime".equals(mimeType) || "application/vnd.rn-realmedia".equals(mimeType) || "video/x-msvideo".equals(mimeType) || "video/x-dv".equals(mimeType) || "application/x-dvi".equals(mimeType) || "video/mp4".equals(mimeType) || "video/mpeg".equals(mimeType) || "application/mp4".equals(mimeType) || "video/vnd.objectvideo".equals(mimeType) || "video/*".equals(mimeType)) {
            return true;
        }

        return false;
    }

    /**
     * Matches by prefix, so any "audio/..." subtype counts. Null or empty input returns false.
     */
    public static boolean isAudioMimeType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }

        if (mimeType.startsWith("audio/")) {
            return true;
        }

        return false;
    }

    public static boolean isImageMimeType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }

        if (mimeType.startsWith("image/")) {
            return true;
        }

        return false;
    }

    public static String getFileType(String mimeType) {
        String result = "unknown";

        if (mimeType == null || "".equals(mimeType)) {

        } else if (mimeType.startsWith("image/")) {
            result = "image";
        } else if ("application/msword".equals(mimeType) || "application/vnd.ms-excel".equals(mimeType) || "application/vnd.ms-powerpoint".equals(mimeType) || "application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(mimeType) || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimeType) || "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mimeType) || "application/pdf".equals(mimeType)) {
            result = "doc";
        } else if ("video/quicktime".equals(mimeType) || "application/vnd.rn-realmedia".equals(mimeType) || "video/x-msvideo".equals(mimeType) || "video/x-dv".equals(mimeType) || "application/x-dvi".equals(mimeType) || "video/mp4".equals(mimeType) || "video/mpeg".equals(mimeType) || "application/mp4".equals(mimeType) || "video/vnd.objectvideo".equals(mimeType)) {
            result = "video";
        } else if (mimeType.startsWith("audio/")) {
            result = "audio";
        } else if ("application/zip".equals(mimeType)) {
            result = "zip";
        } else if ("text/plain".equals(mimeType)) {
            result = "txt";
        }

        return result;
    }

    /**
     * Builds a relative icon path with the app version name appended as a "vc" query value.
     * MXKit.getInstance() is consulted on every branch, so the kit instance must be available
     * before this is called. Null or empty input keeps the generic file icon.
     */
    public static String getFileIconUrl(String mimeType) {
        String defaultImgUrl = "/images/files/file_90x90.png?vc=" + MXKit.getInstance().getAppVersionName();

        if (mimeType == null || "".equals(mimeType)) {

        } else if (mimeType.startsWith("image/")) {
            defaultImgUrl = "/images/files/image_90x90.png?vc=" + MXKit.getInstance().getAppVersionName();
        } else if ("application/msword".equals(mimeType) || "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mimeType)) {
            defaultImgUrl = "/images/files/word_90x90.png?vc=" + MXKit.getInstance().getAppVersionName();
        } else if ("application/vnd.ms-excel".equals(mimeType) || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimeType)) {
            defaultImgUrl = "/images/files/excel_90x90.png?vc=" + MXKit.getInstance().getAppVersionName();
        } else if ("application/vnd.ms-powerpoint".equals(mimeType) || "application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(mimeType)) {
            defaultImgUrl = "/images/files/ppt_90x90.png?vc=" + MXKit.getInstance().getAppVersionName();
        } else if ("application/pdf".equals(mimeType)) {
            defaultImgUrl = "/images/files/pdf_90x90.png?vc=" + MXKit.getInstance().getAppVersionName();
        } else if ("video/quicktime".equals(mimeType) || "application/vnd.rn-realmedia".equals(mimeType) || "video/x-msvideo".equals(mimeType) || "video/x-dv".equals(mimeType) || "application/x-dvi".equals(mimeType) || "video/mp4".equals(mimeType) || "video/mpeg".equals(mimeType) || "application/mp4".equals(mimeType) || "video/vnd.objectvideo".equals(mimeType)) {
            defaultImgUrl = "/images/files/video_90x90.png?vc=" + MXKit.getInstance().getAppVersionName();
        } else if (mimeType.startsWith("audio/")) {
            defaultImgUrl = "/images/files/video_90x90.png?vc=" + MXKit.getInstance().getAppVersionName();
        } else if ("application/zip".equals(mimeType)) {
            defaultImgUrl = "/images/files/zip_90x90.png?vc=" + MXKit.getInstance().getAppVersionName();
        } else if ("text/plain".equals(mimeType)) {
            defaultImgUrl = "/images/files/txt_90x90.png?vc=" + MXKit.getInstance().getAppVersionName();
        }

        return defaultImgUrl;
    }

    /**
     * Checks the file name suffix first, case-sensitively, and falls back to the MIME type. Either
     * match is enough. A null mimeType is fine because the literal is the receiver of equals.
     */
    public static boolean isTextFile(String fileName, String mimeType) {
        if (!TextUtils.isEmpty(fileName) && fileName.endsWith(".txt")) {
            return true;
        } else if ("text/plain".equals(mimeType)) {
            return true;
        }

        return false;
    }

    /**
     * A name ending in ".doc", ".docx" or ".txt" counts, as do the two Word MIME types.
     */
    public static boolean isWordFile(String fileName, String mimeType) {
        if (!TextUtils.isEmpty(fileName) && (fileName.endsWith(".doc") || fileName.endsWith(".docx") || fileName.endsWith(".txt"))) {
            return true;
        } else if ("application/msword".equals(mimeType) || "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mimeType)) {
            return true;
        }

        return false;
    }

    public static boolean isExcelFile(String fileName, String mimeType) {
        if (!TextUtils.isEmpty(fileName) && (fileName.endsWith(".xls") || fileName.endsWith(".xlsx"))) {
            return true;
        } else if ("application/vnd.ms-excel".equals(mimeType) || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimeType)) {
            return true;
        }

        return false;
    }

    public static boolean isPowerPointFile(String fileName, String mimeType) {
        if (!TextUtils.isEmpty(fileName) && (fileName.endsWith(".ppt") || fileName.endsWith(".pptx"))) {
            return true;
        } else if ("application/vnd.ms-powerpoint".equals(mimeType) || "application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(mimeType)) {
            return true;
        }

        return false;
    }

    public static boolean isPdfFile(String fileName, String mimeType) {
        if (!TextUtils.isEmpty(fileName) && fileName.endsWith(".pdf")) {
            return true;
        } else if ("application/pdf".equals(mimeType)) {
            return true;
        }

        return false;
    }

    public static int getFileIconResId(String mimeType) {
        int resId = R.drawable.mx_file_file_90x90;

        if (mimeType == null || "".equals(mimeType)) {

        } else if (mimeType.startsWith("image/")) {
            resId = R.drawable.mx_file_image_90x90;
        } else if ("application/msword".equals(mimeType) || "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mimeType)) {
            resId = R.drawable.mx_file_word_90x90;
        } else if ("application/vnd.ms-excel".equals(mimeType) || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimeType)) {
            resId = R.drawable.mx_file_excel_90x90;
        } else if ("application/vnd.ms-powerpoint".equals(mimeType) || "application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(mimeType)) {
            resId = R.drawable.mx_file_ppt_90x90;
        } else if ("application/pdf".equals(mimeType)) {
            resId = R.drawable.mx_file_pdf_90x90;
        } else if ("video/quicktime".equals(mimeType) || "application/vnd.rn-realmedia".equals(mimeType) || "video/x-msvideo".equals(mimeType) || "video/x-dv".equals(mimeType) || "application/x-dvi".equals(mimeType) || "video/mp4".equals(mimeType) || "video/mpeg".equals(mimeType) || "application/mp4".equals(mimeType) || "video/vnd.objectvideo".equals(mimeType) || "video/*".equals(mimeType)) {
            resId = R.drawable.mx_file_video_90x90;
        } else if (mimeType.startsWith("audio/")) {
            resId = R.drawable.mx_file_audio_90x90;
        } else if ("application/zip".equals(mimeType)) {
            resId = R.drawable.mx_file_zip_90x90;
        } else if ("text/plain".equals(mimeType)) {
            resId = R.drawable.mx_file_text_90x90;
        }

        return resId;
    }

    /**
     * Unzips the downloaded app package, keeps a copy of the archive next to the
     * unpacked files and moves everything into the web app install directory.
     */
    public static void installZippedApp(String zipPath, String unzipRoot, String appId, int versionId) throws MXException {
        // With unzipRoot "/s", appId "x" and versionId 3, staging is "/s/x" and the archive copy
        // becomes "/s/x/3.zip". The target is the install root string with "x/3" appended directly
        // after it.
        final String webAppRootPath = AppcenterUtils.getWebAppInstallRoot();

        String unzipPath = unzipRoot + File.separator + appId;
        String zipName = versionId + ".zip";
        String installTargetPath = webAppRootPath + appId + File.separator + versionId;

        unzip(zipPath, unzipPath);

        File zipFile = new File(zipPath);
        try {
            copyFile(zipFile, new File(unzipPath + File.separator + zipName));
        } catch (IOException e) {
            Log.e("Install", "copy archive", e);
            throw new MXException("Install app fail");
        }
        // The whole existing install for appId, covering every version, is removed before the new
        // copy. If the copy below throws, no version of that app remains under the install root.
        deleteDir(new File(webAppRootPath + appId));
        // The source archive is deleted only after its copy into staging succeeded, so a copy
        // failure leaves the original in place.
        deleteFile(zipFile);
        File unzipDir = new File(unzipPath);
        createDirectory(installTargetPath);

        // The install target was just created, so the unzipped tree is copied into it. On failure
        // the staging files, including the archive copy, are kept.
        try {
            copyDirectory(unzipDir.getPath(), installTargetPath);
        } catch (IOException e) {
            Log.e("Install", "copy app", e);
            throw new MXException("Install app fail");
        }
        deleteFile(unzipDir);

        // After staging is removed, the parent of unzipRoot is deleted if it lists no entries.
        // Otherwise only unzipRoot is deleted. A non-directory parent skips this cleanup.
        File parentFile = new File(unzipRoot).getParentFile();
        if (parentFile.isDirectory()) {
            File[] files = parentFile.listFiles();
            if (files != null && files.length == 0) {
                deleteFile(parentFile);
            } else {
                deleteFile(new File(unzipRoot));
            }
        }
    }

    /**
     * Extracts every entry under location, creating it if needed. Any failure, from a bad archive,
     * an I/O error or a rejected entry, is logged and rethrown as MXException, and files extracted
     * before the failure stay on disk.
     */
    public static void unzip(String zipFile, String location) throws MXException {

        File f = new File(location);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
        FileInputStream fin = null;
        ZipInputStream zin = null;
        try {
            fin = new FileInputStream(zipFile);
            zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            byte[] buffer = new byte[1024];
            String canonicalRoot = f.getCanonicalPath();
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());

                // reject entries that would end up outside the target directory
                String entryPath = new File(location, ze.getName()).getCanonicalPath();
                // The separator suffix matters. With root "/d/app", an entry resolving to
                // "/d/appX/f" starts with "/d/app" but not with "/d/app/", so it is rejected.
                if (!entryPath.equals(canonicalRoot) && !entryPath.startsWith(canonicalRoot + File.separator)) {
                    throw new IOException("Illegal zip entry: " + ze.getName());
                }

                if (ze.isDirectory()) {
                    String dirName = ze.getName();
                    File theDir = new File(location, dirName);
                    theDir.mkdirs();
                } else {
                    File file = new File(location, ze.getName());
                    Log.d("Unzipping", file.getParentFile().getPath());
                    String path = file.getParentFile().getPath();
                    // Parent directories are created for every file entry, because archives need
                    // not contain explicit directory entries before their files.
                    new File(path).mkdirs();
                    FileOutputStream output = new FileOutputStream(location + File.separator + ze.getName());
                    try {
                        int length;
                        while ((length = zin.read(buffer)) != -1) {
                            output.write(buffer, 0, length);
                        }
                    } finally {
                        // Only this entry's output stream is closed here; the ZipInputStream stays
                        // open for the next getNextEntry.
                        output.close();
                    }
                    zin.closeEntry();
                }
            }
            zin.close();

        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
            throw new MXException("Decompress file fail");
        } finally {
            close(zin);
            close(fin);
        }

    }

    /**
     * Does nothing.
     */
    public static void noOp(String source, String target) {
    }

    /**
     * A single file becomes one root-level entry. For a directory, its children are added at root
     * level without the directory's own name. For example, "docs" holding "a.txt" and "sub/b.txt"
     * yields entries "a.txt" and "sub/b.txt". The target is overwritten, and I/O errors are
     * printed rather than thrown.
     */
    public static void zipFile(String sourcePath, String targetPath) throws IOException {
        File zipFile = null;
        File sourceFile = null;
        ZipOutputStream zipStream = null;
        try {
            zipFile = new File(targetPath);
            sourceFile = new File(sourcePath);
            zipStream = new ZipOutputStream(new FileOutputStream(zipFile));
            if (sourceFile.isFile()) {
                addToZip(zipStream, sourceFile, "");
            } else {
                File[] listFile = sourceFile.listFiles();
                for (int i = 0; i < listFile.length; i++) {
                    addToZip(zipStream, listFile[i], "");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Recurses through directories, building entry names with "/" separators as the zip format
     * expects. Directories get no entry of their own, so empty directories do not appear in the
     * archive. An IOException on one file is printed inside that call, and its siblings are still
     * added.
     */
    private static void addToZip(ZipOutputStream out, File sourceFile, String parentPath) throws IOException {

        FileInputStream inputStream = null;
        try {
            if (sourceFile.isDirectory()) {
                File[] listFile = sourceFile.listFiles();
                for (int i = 0; i < listFile.length; i++) {
                    addToZip(out, listFile[i], parentPath + sourceFile.getName() + "/");
                }
            } else {
                byte[] buf = new byte[1024 * 4];
                inputStream = new FileInputStream(sourceFile);
                out.putNextEntry(new ZipEntry(parentPath + sourceFile.getName()));
                int len = -1;
                while ((len = inputStream.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                out.closeEntry();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the text after the last "/": "a/b.txt" gives "b.txt", and "a/" gives an empty
     * string. A path with no "/" returns null, and a null path throws.
     */
    public static String getFileNameFromPath(String filePath) {
        if (filePath.contains("/")) {
            return filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
        }
        return null;
    }

    /**
     * Tries the JDK's extension table in URLConnection first. Only when that yields null or empty
     * does it try MimeDecoder. The result can still be null if neither recognizes the name.
     */
    public static String guessContentTypeFromName(String fileName) {
        String type = null;
        try {
            type = URLConnection.guessContentTypeFromName(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(type)) {
            try {
                type = MimeDecoder.getMimeTypeFromName(fileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return type;
    }

    /**
     * Replaces any existing content. Both streams are closed whether or not the copy completes, and I/O
     * errors are printed, not thrown.
     */
    public static void writeStreamToFile(File targetFile, InputStream is) {

        if (!targetFile.exists()) {
            try {
                targetFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(targetFile);
            int read = -1;
            byte[] bufferByte = new byte[1024];
            while ((read = is.read(bufferByte)) != -1) {
                fos.write(bufferByte, 0, read);
            }
            // The explicit closes on success are followed by the closes in finally. Closing again
            // does nothing further, and close(...) would swallow any IOException.
            is.close();
            fos.close();
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        } finally {
            close(is);
            close(fos);
        }

    }

}
