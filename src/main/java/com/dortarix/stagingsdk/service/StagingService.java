package com.dortarix.stagingsdk.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Utility class for accessing the StagingService. This class provides methods for getting an instance
 * of the service and for getting metadata about the service.
 */
public class StagingService {
  private static final String TAG = "StagingService";

  /**
   * Intent used for accessing the service.
   */
  private static final Intent serviceIntent = new Intent("com.dortarix.staging.STAGING_SERVICE");

  /**
   * The staging app, the only package whose service is bound.
   */
  private static final String STAGING_PACKAGE = "com.dortarix.staging";

  /**
   * Get an instance of the staging service. Note: This call must be done not in the UI
   * thread because it's a blocking call.
   * @param context Application context
   * @return Reference to IStagingService interface or null if service not found or not bound
   */
  public static IStagingService getInstance(Context context) {
    if (context == null) {
      throw new NullPointerException("context == null");
    }

    ensureNotOnMainThread(context);

    final BlockingQueue<IStagingService> queue = new LinkedBlockingQueue<IStagingService>(1);

    ServiceConnection conn = new ServiceConnection() {
      volatile boolean mConnectedAtLeastOnce = false;

      public void onServiceConnected(ComponentName name, IBinder service) {
        if (!mConnectedAtLeastOnce) {
          mConnectedAtLeastOnce = true;
          try {
            queue.put(IStagingService.Stub.asInterface(service));
          }
          catch (InterruptedException e) {
            // Ignored; only the first connection is delivered.
          }
        }
      }

      public void onServiceDisconnected(ComponentName name) {
      }
    };

    if (!isServiceInstalled(context)) {
      return null;
    }

    final Intent intent = serviceIntent;
    // Intent has already been checked to exist.
    ServiceInfo stagingService = getStagingService(context, intent.getAction());
    if (stagingService == null) {
      throw new IllegalStateException("Unable to find Staging service");
    }
    intent.setPackage(stagingService.packageName);
    if (!context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
      return null;
    }
    try {
      return queue.take();
    } catch (Exception e) {
      e.printStackTrace();
      Thread.currentThread().interrupt();
    }
    return null;
  }

  /**
   * Checks whether the staging service is installed on device.
   * @param context Application context
   * @return true if the staging service has been installed
   */
  public static boolean isServiceInstalled(Context context) {
    return getStagingService(context, serviceIntent.getAction()) != null;
  }

  /**
   * Get information about the service. The returned object contains the name of the package providing
   * the service and its version.
   * @param context Application context
   * @return StagingService information or null if the service hasn't been installed on device
   */
  public static ServiceInfo getStagingServiceInfo(Context context) {
    return getStagingService(context, serviceIntent.getAction());
  }

  private static ServiceInfo getStagingService(Context context, String action) {
    final List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(new Intent(action).setPackage(STAGING_PACKAGE),0);
    if (resolveInfos == null || resolveInfos.size() == 0) {
      return null;
    }
    android.content.pm.ServiceInfo masterService = resolveInfos.get(0).serviceInfo;
    // If multiple services are found, use the one with the highest version number
    if (resolveInfos.size() > 1){
      int highestVersionCode = -1;
      for (ResolveInfo info : resolveInfos) {
        if (info.serviceInfo == null) continue;
        try {
          PackageInfo packageInfo = context.getPackageManager().getPackageInfo(info.serviceInfo.packageName, 0);
          if (packageInfo.versionCode>highestVersionCode){
            masterService = info.serviceInfo;
            highestVersionCode=packageInfo.versionCode;
          }
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
      }
    }
    PackageInfo packageInfo = null;
    try {
      packageInfo = context.getPackageManager().getPackageInfo(masterService.packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    Log.d(TAG, "Selected staging service " + masterService.name + " in "+masterService.packageName+" with version "+packageInfo.versionName+" ("+packageInfo.versionCode+")");
    ServiceInfo info = new ServiceInfo();
    info.name = masterService.name;
    info.packageName = masterService.packageName;
    info.versionName = packageInfo.versionName;
    info.versionCode = packageInfo.versionCode;
    return info;
  }

  private static void ensureNotOnMainThread(Context context) {
    Looper looper = Looper.myLooper();
    if (looper != null && looper == context.getMainLooper()) {
      throw new IllegalStateException(
          "calling this from your main thread can lead to deadlock");
    }
  }
}
