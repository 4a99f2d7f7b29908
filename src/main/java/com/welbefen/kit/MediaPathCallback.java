/*
 * Callbacks that deliver a chosen, captured or recorded media file path, or a resolved URL.
 */
package com.welbefen.kit;

public interface MediaPathCallback {
  void onFileSelected(String filePath);

  void setVideoPath(String videoPath);

  void onCameraCaptured(String filePath);

  void onAudioRecorded(String filePath);

  void onUrlResolved(String url);
}
