/*
 * Performs one of two unrelated steps on the service. A nonzero kind broadcasts whether the
 * service started itself; zero stores -1 as the last workout id.
 */
package app.broadcast;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mivatec.services.DataCollectorService;

public final class ServiceResetTask implements Runnable {
    public final int kind;
    public final DataCollectorService service;

    public ServiceResetTask(DataCollectorService service, int kind) {
        super();
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        ServiceEventReceiver receiver;

        int variant = kind;
        DataCollectorService svc = service;

        if (variant != 0) {
            receiver = svc.eventReceiver;
            boolean selfStarted = svc.selfStarted;
            // Nothing is broadcast while the event receiver is unregistered, so the query simply
            // goes unanswered.
            if (!receiver.registered) {
                // not registered, skip
            } else {
                Intent intent = new Intent("BC_SEND_ISSELFSTARTED");
                intent.putExtra("EX_ISSELFSTARTED", selfStarted);
                LocalBroadcastManager.getInstance(receiver.context).sendBroadcast(intent);
            }
        } else {
            long lastId = -1L;
            try {
                com.google.api.client.util.RecordingKeyStore helper = svc.uploader;
                String value = Long.toString(lastId);
                // The id is written as the string "-1". A failure is printed and otherwise
                // ignored.
                helper.write(2, "LASTWORKOUTID", value);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
