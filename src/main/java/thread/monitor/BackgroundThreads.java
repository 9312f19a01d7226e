/*
 * Creates one shared pair of started handler threads, one for monitoring and one for uploading,
 * each with a Handler bound to its looper.
 */
package thread.monitor;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * 管理监控和上传相关的线程资源对象。
 */
public final class BackgroundThreads {
  private HandlerThread monitorThread;
  private HandlerThread uploadThread;
  private Handler monitorHandler;
  private Handler uploadHandler;

  private static final class SingletonHolder {

    /**
     * The holder class is initialized only on first access, so the threads start on the first
     * getter call, and class initialization runs this creation once.
     */
    private static final BackgroundThreads INSTANCE = new BackgroundThreads();
  }

  public static Handler getMonitorHandler() {
    return SingletonHolder.INSTANCE.monitorHandler;
  }

  public static Handler getUploadHandler() {
    return SingletonHolder.INSTANCE.uploadHandler;
  }

  public static HandlerThread getUploadThread() {
    return SingletonHolder.INSTANCE.uploadThread;
  }

  private BackgroundThreads() {
    monitorThread = new HandlerThread("MONITOR");
    uploadThread = new HandlerThread("UPLOAD");
    monitorThread.start();
    uploadThread.start();
    monitorHandler = new Handler(monitorThread.getLooper());
    uploadHandler = new Handler(uploadThread.getLooper());
  }

}
