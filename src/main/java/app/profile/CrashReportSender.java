package app.profile;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import ka.e_2;
import ka.h_2;

import org.acra.sender.ReportSenderFactory;

/**
 * The fields are Object so that either constructor fits. createSenders and sendReports cast them
 * to Context, kb.d_2 and mb.a_2, so they only work on instances built with the second constructor.
 */
public final class CrashReportSender {
    public final Object context;
    public final Serializable config;
    public final Object reportStore;

    public CrashReportSender(String user, String pass, String extra) {
        context = user;
        config = pass;
        reportStore = extra;
    }

    public CrashReportSender(Context context, kb.d_2 config) {
        this.context = context;
        this.config = config;
        this.reportStore = new mb.a_2(context);
    }

    /**
     * Creates one sender per factory found for ReportSenderFactory and calls a() on each. When
     * interruption is true, the returned list is always empty.
     */
    public final ArrayList createSenders(boolean interruption) {
        gb.a_2 logger = gb.a_2.a;
        kb.d_2 coreConfig = (kb.d_2) config;
        Iterable factories = coreConfig.A.h(coreConfig, ReportSenderFactory.class);
        ArrayList senders = new ArrayList(e_2.p0(factories));
        ReportSenderFactory factory;
        for (Iterator iterator = factories.iterator(); iterator.hasNext(); senders.add(factory.create((Context) context, coreConfig))) {
            factory = (ReportSenderFactory) iterator.next();
            logger = gb.a_2.a;
        }

        ArrayList selected = new ArrayList();
        Iterator senderIterator = senders.iterator();
        do {
            if (!senderIterator.hasNext()) {
                break;
            }
            Object sender = senderIterator.next();
            ((ub.d_2) sender).a();
            if (!interruption) {
                selected.add(sender);
            }
        } while (true);
        return selected;
    }

    public final void sendReports(Bundle bundle, boolean interruption) {
        Serializable serializable = config;
        gb.a_2 logger = gb.a_2.a;
        try {
            ArrayList senders = h_2.v0(createSenders(interruption));
            // An empty list gets a single ub.b_2, so the distributor always has at least one
            // sender.
            if (senders.isEmpty()) {
                senders.add(new ub.b_2());
            }
            File[] reports = ((mb.a_2) reportStore).a();
            ub.c_2 distributor = new ub.c_2((Context) context,
                    (kb.d_2) serializable, senders, bundle);
            int sent = 0;
            boolean anyNonSilent = false;

            for (File file : reports) {
                String name = file.getName();
                // A file counts as non-silent when the s0 test on its name against gb.b_2.a fails.
                boolean nonSilent = !ab.i_2.s0(name, gb.b_2.a);
                // Only silent reports are sent when requested
                if (!bundle.getBoolean("onlySendSilentReports") || !nonSilent) {
                    anyNonSilent |= nonSilent;
                    // At most 5 successful sends happen per call. The check runs before each send,
                    // and failed sends do not count.
                    if (sent >= 5) {
                        break;
                    }
                    if (distributor.a(file)) {
                        sent++;
                    }
                }
            }

            String message;
            if (sent > 0) {
                // Message w is used when at least one report went out, and x when none did.
                message = ((kb.d_2) serializable).w;
            } else {
                message = ((kb.d_2) serializable).x;
            }
            // The message is posted to the main thread only when a non-silent report was seen and
            // the text is non-empty.
            if (anyNonSilent && message != null && message.length() > 0) {
                gb.a_2 mainLogger = gb.a_2.a;
                new Handler(Looper.getMainLooper()).post(new c6.i_2(1, this, message));
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so callers never see it.
            gb.a_2.c.n(gb.a_2.b, "", e);
        }
        gb.a_2 endLogger = gb.a_2.a;
    }
}
