/*
 * Feeds four Collector instances to CollectorSet through a PluginLoader. It runs them one by one
 * with CollectorRunnable in the set's order, then checks the run order and which ones wrote data.
 * A second test checks the package's own CrashReportData: how null strings are stored, that keys
 * keep insertion order, and its JSON content.
 */
package report.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.acra.builder.ReportBuilder;
import org.acra.collector.Collector;
import org.acra.collector.CollectorException;
import org.acra.config.CoreConfiguration;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.plugins.Plugin;
import org.acra.plugins.PluginLoader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollectorSetTest {

    private final List<String> ran = new ArrayList<>();

    /**
     * When run, each collector appends its name to ran. It then throws the given failure, or
     * stores its name as true if there is none. getOrder throws when orderFailure is set.
     */
    private Collector collector(String name, Collector.Order order, RuntimeException orderFailure, Exception collectFailure) {
        return new Collector() {
            @Override
            public void collect(Context context, CoreConfiguration config, ReportBuilder builder,
                                org.acra.data.CrashReportData data) throws CollectorException {
                ran.add(name);
                if (collectFailure instanceof CollectorException) throw (CollectorException) collectFailure;
                if (collectFailure != null) throw (RuntimeException) collectFailure;
                data.put(name, true);
            }

            @Override
            public Order getOrder() {
                if (orderFailure != null) throw orderFailure;
                return order;
            }
        };
    }

    @Test
    public void collectorsRunByOrderAndAFailingOneDoesNotStopTheRest() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Listed out of order on purpose, so the sorted order below must come from CollectorSet.
        List<Collector> found = Arrays.asList(
                collector("last", Collector.Order.LAST, null, null),
                collector("unreadable", null, new IllegalStateException(), new RuntimeException("broken")),
                collector("first", Collector.Order.FIRST, null, new CollectorException("no data")),
                collector("normal", Collector.Order.NORMAL, null, null));
        // Returns the four collectors for Collector and an empty list for any other plugin type.
        // loadEnabled delegates to load, so all four count as enabled.
        CoreConfiguration config = new CoreConfigurationBuilder(app).setPluginLoader(new PluginLoader() {
            @Override
            public <T extends Plugin> List<T> load(Class<T> clazz) {
                return clazz == Collector.class ? (List<T>) found : new ArrayList<>();
            }

            @Override
            public <T extends Plugin> List<T> loadEnabled(CoreConfiguration c, Class<T> clazz) {
                return load(clazz);
            }
        }).build();

        CollectorSet set = new CollectorSet(app, config);
        org.acra.data.CrashReportData data = new org.acra.data.CrashReportData();
        for (Object c : (List<?>) set.collectors) {
            // Each runnable is run directly on this thread, so ran records exactly the set's
            // order.
            new CollectorRunnable((Collector) c, set, new ReportBuilder(), data).run();
        }

        // an order that can't be read counts as NORMAL and keeps its place among the NORMAL ones
        assertEquals(Arrays.asList("first", "unreadable", "normal", "last"), ran);
        assertTrue(data.containsKey("normal"));
        assertTrue(data.containsKey("last"));
        // "first" and "unreadable" both threw before storing anything. "normal" and "last" still
        // ran after them and wrote their keys.
        assertFalse(data.containsKey("first"));
    }

    @Test
    public void missingValuesAreStoredAsNotAvailableAndTheMapKeepsKeyOrder() throws Exception {
        CrashReportData data = new CrashReportData();
        assertTrue(data.toMap().isEmpty());
        data.putString("b", null);
        // A null string is stored as N/A.
        assertEquals("{b=N/A}", data.toMap().toString());
        // The value comes first here and the key second.
        data.putInt(3, "a");
        data.putBoolean("c", true);
        Map<String, Object> map = data.toMap();
        // The keys come back in insertion order, not sorted: b, a, c.
        assertEquals(Arrays.asList("b", "a", "c"), new ArrayList<>(map.keySet()));
        assertEquals(3, map.get("a"));
        // content holds the same entries as JSON, with the slash in N/A escaped as \/.
        assertEquals("{\"b\":\"N\\/A\",\"a\":3,\"c\":true}", data.content.toString());
    }
}
