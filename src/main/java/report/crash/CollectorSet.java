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
     * Holds the builder from the first constructor and a sorted List from the second.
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
        // A collector whose getOrder throws is sorted as NORMAL, so one faulty collector cannot
        // abort the sort.
        Comparator orderComparator = new Comparator() {
            @Override
            public final int compare(Object obj, Object obj2) {
                Collector collector = (Collector) obj;
                Collector.Order order = Collector.Order.NORMAL;
                try {
                    order = collector.getOrder();
                } catch (Exception e) {
                    // an order that cannot be read counts as NORMAL
                }
                Collector collector1 = (Collector) obj2;
                Collector.Order order2 = Collector.Order.NORMAL;
                try {
                    order2 = collector1.getOrder();
                } catch (Exception e2) {
                    // an order that cannot be read counts as NORMAL
                }
                return ComparisonsKt.compareValues(order, order2);
            }
        };
        Intrinsics.checkNotNullParameter(collectorCollection, "<this>");
        List list2;
        // Only collections of two or more are sorted. Arrays.sort on objects is stable, so
        // collectors with equal order keep the collection's iteration order.
        if (collectorCollection.size() > 1) {
            Object[] array2 = collectorCollection.toArray(new Object[0]);
            Intrinsics.checkNotNullParameter(array2, "<this>");
            if (array2.length > 1) {
                Arrays.sort(array2, orderComparator);
            }
            list2 = ArraysKt.asList(array2);
        } else {
            list2 = CollectionsKt.toList(collectorCollection);
        }
        this.collectors = list2;
    }
}
