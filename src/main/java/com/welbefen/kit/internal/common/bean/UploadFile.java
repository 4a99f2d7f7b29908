/*
 * Serializable description of one file to upload: the File itself, an optional name, a FileType,
 * strings for image thumbnail URIs, image URIs and a resource URL, and an original-image flag.
 * Both constructors take the File. The other fields are plain properties set afterwards.
 */
package com.welbefen.kit.internal.common.bean;

import com.welbefen.kit.internal.common.util.FileType;

import java.io.File;
import java.io.Serializable;

public class UploadFile implements Serializable {

    private static final long serialVersionUID = 8147467567907256005L;
    private String fileName;
    private File file;
    private FileType fileType;
    private String imageThumbnailUris;
    private String imageUris;
    private String resUrl;
    /**
     * Starts false and changes only through setOriginal_image.
     */
    private boolean original_image = false;

    /**
     * Leaves fileName null; the name-taking constructor below sets it after delegating here.
     */
    public UploadFile(File file) {
        this.file = file;
    }

    /**
     * Delegates to the one-argument constructor so the file is assigned the same way in both, then
     * adds the name.
     */
    public UploadFile(String fileName, File file) {
        this(file);
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public String getImageThumbnailUris() {
        return imageThumbnailUris;
    }

    public void setImageThumbnailUris(String imageThumbnailUris) {
        this.imageThumbnailUris = imageThumbnailUris;
    }

    public String getImageUris() {
        return imageUris;
    }

    public void setImageUris(String imageUris) {
        this.imageUris = imageUris;
    }

    public boolean isOriginal_image() {
        return original_image;
    }

    public void setOriginal_image(boolean original_image) {
        this.original_image = original_image;
    }

    public String getResUrl() {
        return resUrl;
    }

    public void setResUrl(String resUrl) {
        this.resUrl = resUrl;
    }
}
