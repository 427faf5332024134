/*
 * Holds the application context and crash configuration together with the collectors to run. The
 * second constructor loads every enabled Collector plugin and sorts the collectors by their
 * declared Order. CollectorRunnable reads the context and config back from here when collecting.
 */
package report.crash;

import kotlin.comparisons.ComparisonsKt;
import android.app.Application;
import android.content.Context;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

import org.acra.builder.LastActivityManager;
import org.acra.collector.Collector;
import org.acra.config.CoreConfiguration;

public final class CollectorSet {
    public final Context context;
    public final CoreConfiguration config;
    /**
     * Typed as Object because it holds either the LastActivityManager given to the first
     * constructor or the sorted collector List built by the second.
     */
    public final Object collectors;

    public CollectorSet(Application context, CoreConfiguration config, LastActivityManager builder) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.config = config;
        this.collectors = builder;
    }

    public CollectorSet(Context context, CoreConfiguration config) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.config = config;
        Collection<Collector> collectorCollection = config.pluginLoader().loadEnabled(config, Collector.class);
        Comparator orderComparator = new Comparator() {
            @Override
            public final int compare(Object first, Object second) {
                Collector firstCollector = (Collector) first;
                Collector.Order firstOrder = Collector.Order.NORMAL;
                try {
                    firstOrder = firstCollector.getOrder();
                } catch (Exception e) {
                    // an order that cannot be read counts as NORMAL
                }
                Collector secondCollector = (Collector) second;
                Collector.Order secondOrder = Collector.Order.NORMAL;
                try {
                    secondOrder = secondCollector.getOrder();
                } catch (Exception e2) {
                    // an order that cannot be read counts as NORMAL
                }
                // Orders compare by their enum declaration position, so a collector sorts before
                // any collector whose Order is declared later.
                return ComparisonsKt.compareValues(firstOrder, secondOrder);
            }
        };
        Intrinsics.checkNotNullParameter(collectorCollection, "<this>");
        List sorted;
        // Zero or one collector skips sorting and is just copied into a list. For more than one,
        // Arrays.sort on objects is stable, so collectors with equal Order keep the order the
        // plugin loader returned.
        if (collectorCollection.size() > 1) {
            Object[] array = collectorCollection.toArray(new Object[0]);
            Intrinsics.checkNotNullParameter(array, "<this>");
            if (array.length > 1) {
                Arrays.sort(array, orderComparator);
            }
            // The list is a view over the sorted array.
            sorted = ArraysKt.asList(array);
        } else {
            sorted = CollectionsKt.toList(collectorCollection);
        }
        this.collectors = sorted;
    }
}
