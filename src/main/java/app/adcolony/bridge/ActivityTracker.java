/*
 * Keeps the global activity reference and the controller's shared session flags in step with
 * Android activity lifecycle callbacks. A resume marks the app as in the foreground and the
 * session as active. It then sends the controller's pending message, shows any message the dialog
 * holder kept, and may set up the session. A pause clears those flags and may start a device
 * update task. A create sets up an unconfigured session, and the other callbacks do nothing.
 */
package app.adcolony.bridge;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.adcolony.sdk.AdColony;

import core.ads.api.app.util.Globals;

import java.util.concurrent.ScheduledExecutorService;

// Tracks activity lifecycle events for the ad controller.
public class ActivityTracker implements Application.ActivityLifecycleCallbacks
{
   // A reference to the controller to access app lifecycle state
   public final AdController controller;

   public ActivityTracker(AdController controller)
   {
      this.controller = controller;
   }


   @Override
   public void onActivityResumed(Activity activity)
   {
      Globals.foreground = true;
      Globals.setActivity(activity);

      // Reads back the activity just stored, so the check below sees what other code will see
      // through the globals.
      Activity current = Globals.getActivity();
      // An AdActivity that is not yet ready, resumed while the session is already active, returns
      // here: pending messages are not flushed and no flags are reset.
      if ( current != null && controller.sessionState.active && current instanceof AdActivity && !((AdActivity) current).ready )
      {
         Logger ignoreLogger = Logger.QUIET_LOGGER;
         LogDispatcher.write(0, ignoreLogger.level, "Ignoring onActivityResumed", ignoreLogger.echo);
         return;
      }
      Logger logger = Logger.QUIET_LOGGER;
      LogDispatcher.write(0, logger.level, "onActivityResumed() Activity Lifecycle Callback", logger.echo);
      Globals.setActivity(activity);

      // Runs before the flags below change, so a reply is sent while the session flags still hold
      // their pre-resume values.
      processPending();
      controller.ignoreNextResume = false;
      controller.sessionState.active = true;
      controller.sessionState.needsUpdate = true;
      controller.sessionState.suspended = false;

      // Setup on resume happens only when the controller asks for it; creation does its own setup
      // check.
      if ( controller.configureOnResume && !controller.sessionState.configured )
         controller.sessionState.setup(true);

      // Hand over a message the holder kept pending
      AlertDialogHolder holder = controller.alertDialogHolder;
      AdMessage held = holder.pendingMessage;
      if ( held != null )
      {
         // The field is cleared after showing, so a later resume does not show the same message
         // twice.
         holder.show(held);
         holder.pendingMessage = null;
      }

      // Skip configuring while the log worker's executor is still running
      LogWorker worker = LogDispatcher.worker;
      // The final call is reached only when there is no log worker, no executor, or the executor
      // has been shut down.
      if ( worker != null )
      {
         ScheduledExecutorService executor = worker.executor;
         if ( executor != null && !executor.isShutdown() )
            return;
      }

      AdColony.a(activity, Globals.getController().options);
   }

   /**
    * Sends a reply built from the pending message's own params, then clears it so each pending
    * message is answered at most once; it does nothing when none is pending.
    */
   void processPending()
   {
      if (controller.pendingMessage == null)
         return;

      controller.pendingMessage.reply(controller.pendingMessage.params).send();
      controller.pendingMessage = null;
   }


   @Override
   public void onActivityPaused(Activity activity)
   {
      Globals.foreground = false;
      controller.sessionState.active = false;
      controller.sessionState.needsUpdate = true;

      DeviceState deviceState = Globals.getController().deviceState;
      // Device state is only compared and sent once the globals report ready.
      if ( Globals.isReady() )
      {
         int state = deviceState.getState();
         // An update goes out only on a change between 0 and 1: last 0 and now 1 sends and records
         // 1, and last 1 and now 0 sends and records 0. Any other pair leaves lastState unchanged.
         if ( state != 0 )
         {
            if ( state == 1 && deviceState.lastState == 0 )
            {
               Logger logger = Logger.QUIET_LOGGER;
               LogDispatcher.write(0, logger.level, "Sending device info update", logger.echo);
               deviceState.lastState = state;
               // Below SDK 14 the plain execute call is used, and otherwise the task is put on the
               // shared thread pool executor.
               if ( Build.VERSION.SDK_INT < 14 )
                  deviceState.new UpdateTask(null, deviceState, true).execute(new Void[0]);
               else
                  deviceState.new UpdateTask(null, deviceState, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
         }
         else if ( deviceState.lastState == 1 )
         {
            Logger logger = Logger.QUIET_LOGGER;
            LogDispatcher.write(0, logger.level, "Sending device info update", logger.echo);
            deviceState.lastState = state;
            if ( Build.VERSION.SDK_INT < 14 )
               deviceState.new UpdateTask(null, deviceState, true).execute(new Void[0]);
            else
               deviceState.new UpdateTask(null, deviceState, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
         }
      }
   }


   @Override
   public void onActivityCreated(Activity activity, Bundle bundle)
   {
      // This check does not depend on configureOnResume, so the first created activity always sets
      // up an unconfigured session.
      if ( !controller.sessionState.configured )
         controller.sessionState.setup(true);

      Globals.setActivity(activity);
   }

   @Override
   public void onActivityStarted(Activity activity) {}
   @Override
   public void onActivityStopped(Activity activity) {}
   @Override
   public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
   @Override
   public void onActivityDestroyed(Activity activity) {}
}
