/*
 * Runs each start request, one at a time, on its own HandlerThread, where it syncs measurements
 * through a NokiaCloudProvider and sends the outcome as a local broadcast. If the provider answers
 * NEED_REFRESH, the handler refreshes the token, stores the new auth config and tries the sync
 * once more. Every request ends with a broadcast of a success flag and an optional message,
 * followed by stopSelf with that request's start id. The handler casts the service to
 * NokiaDownloadIntentService, so only that subclass can run it.
 */
package app.workout2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.mivatec.services.NokiaDownloadIntentService;

import app.auth.AuthConfigStore;
import app.backup2.NokiaCloudProvider;
import app.backup2.Provider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.sync.SyncResult;

/**
 * <p>
 * Service that handles its start requests one at a time on a separate handler thread, downloading the
 * Nokia data and broadcasting the outcome.
 */
public abstract class WorkerIntentService extends Service {
   /**
    * Used only to name the worker thread.
    */
   public final String NAME = "NokiaDownloadIntentService";

   /**
    * Set in onCreate; the looper is quit in onDestroy and the handler receives messages from
    * onStart.
    */
   public volatile Looper looper;
   public volatile ServiceHandler serviceHandler;

   public final class ServiceHandler extends Handler {
      public ServiceHandler(final Looper looper) {
         super(looper);
      }

      @Override
      public final void handleMessage(final Message msg) {
         final Intent intent = (Intent) msg.obj;
         // A service of any other subclass throws ClassCastException here, before the try block.
         final Context context = (NokiaDownloadIntentService) WorkerIntentService.this;
         // Tags network traffic from this worker thread with 140 in TrafficStats.
         TrafficStats.setThreadStatsTag(140);
         final Context applicationContext = context.getApplicationContext();
         final NokiaCloudProvider provider = new NokiaCloudProvider(applicationContext);
         SyncResult result = null;
         try {
            result = provider.syncMeasurements(context.getApplicationContext());
            // A null result from the sync throws here; the catch leaves result null, and that
            // leads to the failure broadcast.
            if (result.status == Provider.Result.NEED_REFRESH) {
               // refresh the access, store it and try once more
               result = provider.refreshToken();
               // Retries only when the refresh status is the enum's first constant; otherwise the
               // refresh result is what gets broadcast.
               if (result.status.ordinal() == 0) {
                  provider.setToken(result.token);
                  // The new auth config is stored under NokiaV2 before the retry, so it is kept
                  // even if the retry fails.
                  AuthConfigStore.saveAuthConfig(context.getApplicationContext(), provider.getAuthConfig(), "NokiaV2");
                  result = provider.syncMeasurements(context.getApplicationContext().getApplicationContext());
               }
            }
         } catch (Exception e) {
            // If a later step throws, result keeps the last value assigned before the failure.
            e.printStackTrace();
         }

         if (result != null) {
            final String message = result.message;
            // Only the OK status counts as success; every other status is broadcast as a failure
            // together with its message.
            final boolean success = result.status == Provider.Result.OK;
            final Intent broadcast = new Intent("NOKIADOWNLOADINTENTSERVCIE_MESSAGE");
            broadcast.putExtra("NOKIADOWNLOADINTENTSERVCIE_SUCCESS", success);
            if (message != null) {
               broadcast.putExtra("NOKIADOWNLOADINTENTSERVCIE_MESSAGE", message);
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
         } else {
            // With no result at all, the broadcast carries false and an empty message.
            final Intent broadcast = new Intent("NOKIADOWNLOADINTENTSERVCIE_MESSAGE");
            broadcast.putExtra("NOKIADOWNLOADINTENTSERVCIE_SUCCESS", false);
            broadcast.putExtra("NOKIADOWNLOADINTENTSERVCIE_MESSAGE", "");
            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
         }

         // stopSelf with a start id stops the service only when no newer start request has arrived
         // since.
         stopSelf(msg.arg1);
      }
   }

   @Override
   public final void onCreate() {
      super.onCreate();
      // A single thread per service instance means requests run one after another, in the order
      // they arrive.
      final HandlerThread thread = new HandlerThread("IntentService[" + NAME + "]");
      thread.start();

      looper = thread.getLooper();

      serviceHandler = new ServiceHandler(looper);
   }

   @Override
   public final void onStart(Intent intent, int startId) {
      // The start id travels in arg1 so the handler can pass it to stopSelf.
      final Message msg = serviceHandler.obtainMessage();
      msg.arg1 = startId;
      msg.obj = intent;
      serviceHandler.sendMessage(msg);
   }

   @Override
   public final IBinder onBind(Intent arg0) {
      // Binding is not supported; clients can only start the service.
      return null;
   }

   @Override
   public final void onDestroy() {
      // Quitting the looper drops any messages still waiting in the queue.
      looper.quit();
   }


   @Override
   public final int onStartCommand(Intent intent, int flags, int startId) {
      onStart(intent, startId);
      // The system does not restart the service after killing it unless a new start request comes
      // in.
      return START_NOT_STICKY;
   }

}
