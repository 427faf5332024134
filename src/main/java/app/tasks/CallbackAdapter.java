/*
 * Adapts six unrelated callback interfaces onto one stored target, and each callback casts that
 * target to the type it needs. An adapter is therefore only usable for the callback that matches
 * the target it was built with; any other callback throws ClassCastException on the cast. The
 * callbacks refill a map overlay's point list from a route, react to a permission result map,
 * redraw a route once the map loads, mark a backup as disconnected, release a wakeful intent, and
 * build a date preference summary.
 */
package app.tasks;

import android.content.Intent;

import androidx.lifecycle.Observer;
import androidx.preference.Preference;

import app.backup2.GoogleFitBackup;
import app.crop.MapTypeClickListener;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import app.map.WorkoutMapFragment;
import app.prefs.SettingsFragment;
import androidx.activity.result.ActivityResultCallback;
import app.ui2.DialogClickListener;
import androidx.legacy.content.WakefulBroadcastReceiver;
import app.workout2.RouteRepository;
import app.workout2.UnitFormatter;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.mivatec.fragments.route.RouteFragment;
import com.mivatec.settings.SpXBluetoothDevicePreference;
import com.mivatec.settings.SpXDatePreference;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CallbackAdapter implements OnCompleteListener, Preference.SummaryProvider, GoogleMap.OnMapLoadedCallback, Observer, ActivityResultCallback, OnSuccessListener {
  public final Object target;

  public CallbackAdapter(Object target) {
    this.target = target;
  }

  @Override
  public void onChanged(Object r) {
    WorkoutMapFragment fragment = (WorkoutMapFragment) target;
    RouteRepository.Route route = (RouteRepository.Route) r;
    ArrayList<GeoPoint> points = fragment.overlay.cachedPoints;
    // The cached list is cleared first, so a null route leaves the overlay with no points instead
    // of the previous route's points.
    points.clear();
    if (route != null) {
      for (LatLng lng : (ArrayList<LatLng>) route.points) {
        points.add(new GeoPoint(lng.latitude, lng.longitude));
      }
      LatLngBounds bounds = route.getBounds();
      new BoundingBox(bounds.northeast.latitude, bounds.northeast.longitude,
          bounds.southwest.latitude, bounds.southwest.longitude);
    }
  }


  @Override
  public void onActivityResult(Object r) {
    SettingsFragment fragment = (SettingsFragment) target;
    Map map = (Map) r;
    // Stays true for an empty map, so an empty result counts as all granted.
    boolean allGranted = true;
    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
      if (!(Boolean) entry.getValue()) {
        allGranted = false;
      }
    }
    if (allGranted) {
      SpXBluetoothDevicePreference preference = fragment.devicePreference;
      if (preference != null) {
        // Opening the dialog also needs a device preference, so with every entry granted but a
        // null preference nothing happens.
        fragment.onDisplayPreferenceDialog(preference);
      }
    } else {
      // On any denial, three resource strings are joined with single spaces into one confirmation
      // message.
      fragment.showConfirmDialog(fragment.getString(2131952181) + " " + fragment.getString(2131952171) + " " + fragment.getString(2131952177),
          new MapTypeClickListener(fragment, 1), new DialogClickListener(2));
    }
  }


  @Override
  public void onMapLoaded() {
    RouteFragment fragment = (RouteFragment) target;
    // The flag is set before showRoute, so the fragment already counts as loaded during that call.
    fragment.mapReady = true;
    fragment.showRoute();
  }

  @Override
  public void onSuccess(Object r) {
    GoogleFitBackup backup = (GoogleFitBackup) target;
    // A successful task only clears the connected flag and ignores the result value.
    backup.connected = false;
  }

  @Override
  public void onComplete(Task r) {
    // The target here is the Intent itself, and completing it releases the wake lock that
    // WakefulBroadcastReceiver held for it.
    WakefulBroadcastReceiver.completeWakefulIntent((Intent) target);
  }

  @Override
  public CharSequence provideSummary(Preference a) {
    SettingsFragment fragment = (SettingsFragment) target;
    SpXDatePreference datePreference = (SpXDatePreference) a;
    // Stays empty if parsing or formatting throws, because the catch below only logs the error.
    String summary = "";
    String value = datePreference.getPersistedString("");
    // The raw persisted text is copied onto the preference before parsing, so it is updated even
    // when parsing then fails.
    datePreference.dateValue = value;
    try {
      Calendar calendar = Calendar.getInstance();
      DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      // The stored value must be yyyy-MM-dd in US locale. A null or empty value takes the fallback
      // string resource instead of a formatted date.
      if (value != null && !value.isEmpty()) {
        Date date = format.parse(value);
        if (date != null) {
          // If parse gave null, the calendar keeps the current time, so the summary would show
          // now.
          calendar.setTime(date);
        }
        long timeInMillis = calendar.getTimeInMillis();
        summary = UnitFormatter.formatDate(1, timeInMillis);
      } else {
        summary = fragment.getString(2131952933);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return summary;
  }
}
