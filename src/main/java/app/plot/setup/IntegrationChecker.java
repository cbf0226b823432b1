/*
 * Checks at runtime that the host app's manifest and permissions match what the SDK needs, and
 * reports the first problem instead of crashing. verifySetup first requires the background
 * service. Only when that service's metadata sets debug to true does it go on to check
 * permissions, the landing activity, the notification receivers and the boot receiver, in that
 * order. Each check throws IntegrationException, which verifySetup catches to log and show a
 * toast, so a failed check skips the ones after it.
 */
package app.plot.setup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.calravik.retail.android.LandingPageActivity;
import com.calravik.retail.android.PlotBackgroundService;
import com.calravik.retail.android.PlotBootReceiver;
import com.calravik.retail.android.internal.d.m;

import java.util.List;

public class IntegrationChecker {
  public final Context context;
  public final PackageManager packageManager;

  public IntegrationChecker(Context context) {
    this.context = context;
    this.packageManager = context.getPackageManager();
  }

  public static class IntegrationException extends RuntimeException {
    public IntegrationException(String message) {
      super(message);
    }
  }

  /**
   * Outside debug mode only the service lookup runs, but a missing service still reaches the log
   * and toast path. Exceptions other than IntegrationException are not caught here and reach the
   * caller.
   */
  public final void verifySetup() {
    try {
      boolean isDebug = checkBackgroundService();

      if (isDebug) {
        checkPermissions();

        try {
          ComponentName componentName = new ComponentName(context, LandingPageActivity.class);
          packageManager.getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
          throw new IntegrationException("Activity com.calravik.retail.android.LandingPageActivity isn't registered in manifest");
        }

        checkReceivers();
        checkBootReceiver();
      }
    } catch (IntegrationException e) {
      String errorMessage = e.getMessage();
      String packageName = context.getPackageName();
      try {
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
        CharSequence appName = context.getPackageManager().getApplicationLabel(info);
        if (appName != null) { packageName = appName.toString(); }
      } catch (Exception ignored) {
        // the package name is used when no label is available
      }
      // For an app labelled Shop the tag is "Plot/Shop"; without a readable label the package name
      // follows the slash.
      String TAG = "Plot/" + packageName;

      Log.e(TAG, "Not all steps that are mentioned in the integration manual are completed. Please consult our documentation at http://www.sdk-vendor.example/app-library-documentation-latest/");
      Log.e(TAG, "Error message: " + errorMessage);

      // Toast.makeText needs a thread with a Looper, so verifySetup must be called from such a
      // thread.
      Toast.makeText(context, "Plot integration error:\n" + errorMessage, Toast.LENGTH_LONG).show();
    }
  }

  public final void checkPermissions() {

    final String[] requiredPermissions;

    // Below API 23 fine location is checked too; from API 23 on only the boot and internet
    // permissions are checked.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      requiredPermissions = new String[]{
          "android.permission.RECEIVE_BOOT_COMPLETED",
          "android.permission.INTERNET",
          "android.permission.ACCESS_FINE_LOCATION"
      };
    } else {
      requiredPermissions = new String[]{
          "android.permission.RECEIVE_BOOT_COMPLETED",
          "android.permission.INTERNET",
      };
    }

    // Checks go in array order and stop at the first denied permission, so one run reports at most
    // one missing permission.
    for (String permission : requiredPermissions) {
      if (packageManager.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
        throw new IntegrationException("Permission '" + permission + "' not defined");
      }
    }
  }

  public final void checkReceivers() {
    // Check receivers
    int receiverCount = m.a(context);
    // A count of 0 or 1 passes; only a larger count throws.
    if (receiverCount > 1) {
      String receiver = m.a(context, "plot.OpenNotification");
      throw new IntegrationException("More than one receiver for Intent '" + receiver + "'");
    }
  }

  public final void checkBootReceiver() {
    // A plot boot receiver needs to be present
    Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
    intent.addCategory(Intent.CATEGORY_HOME);
    // setClass makes the intent explicit for PlotBootReceiver, and an empty query result is taken
    // to mean that receiver is not declared.
    intent.setClass(context, PlotBootReceiver.class);

    List<?> receivers = packageManager.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
    if (receivers.size() == 0) {
      throw new IntegrationException("Unable to find PlotBootReceiver, Plot won't automatically start after reboot");
    }
  }

  /**
   * Returns true only when the service's metadata has a "debug" entry set to true; missing
   * metadata or a missing key gives false. A missing service throws, which ends verifySetup before
   * any other check.
   */
  public final boolean checkBackgroundService() {
    try {
      ComponentName componentName = new ComponentName(context, PlotBackgroundService.class);
      ServiceInfo info = packageManager.getServiceInfo(componentName, PackageManager.GET_META_DATA);
      return (info.metaData != null && info.metaData.containsKey("debug") && info.metaData.getBoolean("debug"));
    } catch (PackageManager.NameNotFoundException e) {
      throw new IntegrationException("PlotBackgroundService not found");
    }
  }
}
