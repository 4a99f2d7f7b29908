/*
 * Records microphone audio to an AMR-NB file named by its start time. While recording, a Handler
 * timer ticks once a second and a thread polls the amplitude, and both post messages to the UI
 * handler. The expected order is startRecording, then stopRecording, then finishRecording or
 * cancelRecording. finishRecording drops empty files and recordings under two seconds, and
 * otherwise passes the path to the listener.
 */
package com.welbefen.kit;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.File;

public class VoiceRecorder {
  /**
   * Measured as wall-clock time from the recorder's start to the finishRecording call.
   */
  private final static int MIN_DURATION_MS = 2000;
  private MediaRecorder recorder = null;
  private String outputPath = null;
  private long startTime;
  private RecordFinishListener listener;
  private static final int MAX_DURATION_SECONDS = 60;
  private int elapsedSeconds = 0;
  private boolean recording = true;
  private Handler handler = null;
  private AmplitudeThread amplitudeThread;
  private Context context;
  private Handler uiHandler;

  public interface RecordFinishListener {
    void onRecordFinished(String filePath);
  }

  public VoiceRecorder(Context ctx, RecordFinishListener listener, Handler recordHandler) {
    this.context = ctx;
    this.listener = listener;
    this.uiHandler = recordHandler;
  }

  public void startRecording(String parent_dir) {
    this.recording = true;
    this.elapsedSeconds = 0;
    handler = new RecordTimerHandler();
    // parent_dir is joined without a separator, so it must end with one: "/v/" gives "/v/123.amr".
    outputPath = parent_dir + System.currentTimeMillis() + ".amr";
    deleteFile(outputPath);
    recorder = new MediaRecorder();
    try {
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
      // The recorder stops itself after 60000 ms.
      recorder.setMaxDuration(MAX_DURATION_SECONDS * 1000);
    } catch (Exception e1) {
    } catch (Throwable e1) {
    }
    File outputFile = new File(outputPath);
    try {
      outputFile.createNewFile();
      recorder.setOutputFile(outputPath);
      recorder.prepare();
      recorder.start();
      startTime = System.currentTimeMillis();
    } catch (Exception e) {
      e.printStackTrace();
      // On a failed prepare or start, the recorder is released and the file removed; neither the
      // timer nor the amplitude thread starts.
      recorder.release();
      recorder = null;
      recording = false;
      deleteFile(outputPath);
      return;
    }
    amplitudeThread = new AmplitudeThread();
    amplitudeThread.start();
    // The first tick runs at once and raises elapsedSeconds to 1.
    handler.sendEmptyMessage(0);
  }

  public void stopRecording() {
    if (amplitudeThread != null) {
      // The thread is told to exit before the recorder is released; it also works from a local
      // copy and stops on IllegalStateException.
      amplitudeThread.exit();
      amplitudeThread = null;
    }
    if (recorder != null) {
      try {
        recorder.stop();
      } catch (IllegalStateException e) {
        e.printStackTrace();
      }
      // Release runs even if stop threw.
      recorder.release();
      recorder = null;
    }
    recording = false;
    this.elapsedSeconds = 0;
    // Removing pending ticks and clearing handler stops the timer.
    if (handler != null) {
      handler.removeMessages(0);
    }
    handler = null;
  }

  public void cancelRecording(Boolean show_tips) {
    if (show_tips) {
      UiHelper.showToast(context, context.getString(R.string.mx_toast_record_cancel), Toast.LENGTH_SHORT);
    }
    // The file is deleted whether or not the toast is shown.
    deleteFile(outputPath);
  }

  /**
   * 停止录音后调用 录音完成后执行注册的监听
   */
  public void finishRecording() {
    // File.length is 0 for a missing file as well, so both cases are discarded.
    if (new File(outputPath).length() == 0) {
      deleteFile(outputPath);
      return;
    }
    long duration = System.currentTimeMillis() - startTime;
    // For example, finishing 1500 ms after start shows the too-short toast and deletes the file.
    if (duration < MIN_DURATION_MS) {
      UiHelper.showToast(context, context.getString(R.string.mx_toast_msg_too_short), Toast.LENGTH_SHORT);
      deleteFile(outputPath);
      return;
    }

    if (listener != null) {
      listener.onRecordFinished(outputPath);
    }
  }

  private void deleteFile(String path) {
    new File(path).delete();
  }

  /**
   * Sends 99 to the UI handler when time is up, or 98 with the remaining seconds during the last ten seconds.
   */
  private void updateCountdown() {
    int showVoiceHintAt = 10;
    // With elapsedSeconds 52, remaining is 8 and 98 is sent with "8". At 60, 99 is sent; past 60,
    // nothing is sent.
    int remainingSeconds = MAX_DURATION_SECONDS - elapsedSeconds;
    if (remainingSeconds < 0) {
      return;
    }
    if (remainingSeconds == 0) {
      uiHandler.sendEmptyMessage(99);
    } else if (remainingSeconds <= showVoiceHintAt) {
      Message remainingMessage = uiHandler.obtainMessage(98, String.valueOf(remainingSeconds));
      uiHandler.sendMessage(remainingMessage);
    }
  }

  /**
   * Counts elapsed seconds while recording.
   */
  class RecordTimerHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 0) {
        if (recording) {
          ++elapsedSeconds;
          updateCountdown();
          // handler is null after stopRecording, so the tick is not rescheduled.
          if (handler != null) {
            handler.sendEmptyMessageDelayed(0, 1000);
          }
        }
      }
    }
  }

  /**
   * Polls the recorder's amplitude and reports a level from 0 to 6 to the UI handler.
   */
  class AmplitudeThread extends Thread {
    private volatile boolean running = true;

    public void exit() {
      running = false;
    }

    @Override
    public void run() {

      while (running) {
        try {
          // Polls every 200 ms; an interrupt only cuts one sleep short.
          Thread.sleep(200);
        } catch (InterruptedException e1) {
          e1.printStackTrace();
        }
        // A local copy keeps a recorder nulled by stopRecording from being used partway through an
        // iteration.
        MediaRecorder current = recorder;
        if (current == null || !running) {
          break;
        }
        int amplitude;
        try {
          amplitude = current.getMaxAmplitude();
        } catch (IllegalStateException e) {
          break;
        }
        // A zero reading sends nothing.
        if (amplitude != 0) {
          // This is 10·log10(amplitude). For 500 the value is 26, giving level 0; for 1000 it is
          // 30, giving level 2; for 20000 it is 43, giving level 6.
          int value = (int) (10 * Math.log(amplitude) / Math.log(10));
          if (value < 28) {
            uiHandler.sendEmptyMessage(0);
          } else if (value < 30) {
            uiHandler.sendEmptyMessage(1);
          } else if (value < 32) {
            uiHandler.sendEmptyMessage(2);
          } else if (value < 34) {
            uiHandler.sendEmptyMessage(3);
          } else if (value < 36) {
            uiHandler.sendEmptyMessage(4);
          } else if (value < 40) {
            uiHandler.sendEmptyMessage(5);
          } else {
            uiHandler.sendEmptyMessage(6);
          }
        }
      }

    }
  }

}
