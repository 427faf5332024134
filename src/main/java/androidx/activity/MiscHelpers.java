/*
 * Collects unrelated static helpers that share no state beyond a few constant fields: map tile key
 * packing and unpacking, binary search and clamping, theme color resolution and lightness checks,
 * permission and URI grant checks, purchase signature verification, polyline batching and
 * error-code summaries. packTileKey encodes zoom, x and y into one long, and tileKeyPath and
 * tileKeyX decode it using TILE_KEY_MODULUS. addError stores [value, code] pairs, summarizeErrors
 * ranks them, and errorMessage turns the winning code into text. The instance methods wrap
 * android.util.Log, format chart labels as hours:minutes:seconds for the LabelFormatter interface,
 * or throw for WebView boundary lookups.
 */
package androidx.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.WithHint;
import androidx.core.app.AppOpsManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.core.graphics.ColorUtils;
import androidx.webkit.WebViewFeature;

import com.google.android.material.resources.MaterialAttributes;


import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import app.chart.view.LabelFormatter;

import java.io.Closeable;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

public class MiscHelpers implements LabelFormatter {

   /**
    * Created once in the static block; the class has only static fields, so this one instance
    * serves every caller of the instance methods.
    */
   public static final MiscHelpers INSTANCE;
   /**
    * Zero-length arrays built once; an empty array has no elements to change, so the same copy can
    * be handed to any caller.
    */
   public static final int[] EMPTY_INTS;
   public static final Object[] EMPTY_OBJECTS;
   public static final String[] EMPTY_STRINGS;
   /**
    * Equals 2^29, the bound for each of x and y in a tile key; tileKeyX and tileKeyPath take
    * remainders by it to split x and y back out of the packed long.
    */
   public static final int TILE_KEY_MODULUS;
   public static final int f = 0;

   static {
      INSTANCE = new MiscHelpers();
      // 1 << 29 is 536870912, which is also the tile count per axis at zoom 29, the highest zoom
      // packTileKey accepts.
      TILE_KEY_MODULUS = 1 << 29;
      EMPTY_INTS = new int[0];
      EMPTY_OBJECTS = new Object[0];
      EMPTY_STRINGS = new String[0];
   }

   /**
    * Requests a persistable read and write grant, then confirms it by scanning the persisted
    * grants for an equal URI; a SecurityException or no match leaves the result false.
    */
   public static boolean takePersistableUriPermission(Context context, Uri uri) {
      boolean persisted = false;
      try {
         context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
         for(UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if(permission.getUri().equals(uri)) {
               persisted = true;
            }
         }
      } catch (SecurityException ignored) {
      }

      return persisted;
   }

   /**
    * Fills a missing hint from the nearest ancestor that carries one (WithHint). Nothing happens without an input
    * connection or when a hint is already set.
    */
   public static void fillHintFromParent(View view, EditorInfo info, InputConnection connection) {
      if(connection != null && info.hintText == null) {
         ViewParent parent = view.getParent();

         while(true) {
            // instanceof is false for null, so reaching the top of the chain, or any parent that
            // is not a View, ends the walk without setting a hint.
            if(!(parent instanceof View)) {
               return;
            }

            if(parent instanceof WithHint) {
               info.hintText = ((WithHint)parent).getHint();
               return;
            }

            parent = parent.getParent();
         }
      }
   }

   /**
    * Inserts at index 0 a value animator that animates nothing but lasts as long as the latest end
    * time among the given animators, then plays the whole list together; the caller's list is
    * modified.
    */
   public static void playTogether(AnimatorSet set, ArrayList animators) {
      int count = animators.size();
      long totalDuration = 0L;

      for(int index = 0; index < count; ++index) {
         Animator animator = (Animator)animators.get(index);
         // End time is start delay plus duration; for example, animators with delay 100 and
         // duration 200 and with delay 0 and duration 250 give a 300 ms padding animator.
         totalDuration = Math.max(totalDuration, animator.getStartDelay() + animator.getDuration());
      }

      ValueAnimator padding = ValueAnimator.ofInt(0, 0);
      padding.setDuration(totalDuration);
      animators.add(0, padding);
      set.playTogether(animators);
   }

   /**
    * The getClass calls throw NullPointerException for a null tag or message before anything is
    * logged; the Log.w return value is passed back.
    */
   public int warn(String tag, String msg) {
      tag.getClass();
      msg.getClass();
      return Log.w(tag, msg);
   }

   /**
    * Only the message is null-checked here; tag and throwable go to Log.w as they are.
    */
   public int warn(String tag, String msg, Throwable e) {
      msg.getClass();
      return Log.w(tag, msg, e);
   }

   public String[] emptyStrings() {
      return EMPTY_STRINGS;
   }

   /**
    * Truncates each part and does not wrap hours at 24; for example, 3725000 ms is 3725 s, giving
    * 1 hour, a remainder of 125 s, 2 minutes and 5 seconds, so "01:02:05".
    */
   @Override
   public String format(float millis) {
      double seconds = millis / 1000.0F;
      int hours = (int)(seconds / 3600.0D);
      double remainder = seconds % 3600.0D;
      int minutes = (int)(remainder / 60.0D);
      int secs = (int)(remainder % 60.0D);
      return String.format("%02d:%02d:%02d", hours, minutes, secs);
   }

   /**
    * All three arguments are null-checked through getClass before logging.
    */
   public int error(String tag, String msg, Throwable tr) {
      tag.getClass();
      msg.getClass();
      tr.getClass();
      return Log.e(tag, msg, tr);
   }

   public int info(String tag, String msg) {
      tag.getClass();
      msg.getClass();
      return Log.i(tag, msg);
   }

   public void a(View view) {
   }

   /**
    * Always throws, so no boundary interface is ever returned from here.
    */
   public StaticsBoundaryInterface getStatics() {
      throw new UnsupportedOperationException("This should never happen, if this method was called it means we're trying to reach into WebView APK code on an incompatible device. This most likely means the current method is being called too early, or is being called on start-up rather than lazily");
   }

   /**
    * Always throws UnsupportedOperationException with the same message as getStatics.
    */
   public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
      throw new UnsupportedOperationException("This should never happen, if this method was called it means we're trying to reach into WebView APK code on an incompatible device. This most likely means the current method is being called too early, or is being called on start-up rather than lazily");
   }

   public void c() {
   }

   /**
    * Returns a new empty TreeMap typed as Object, so callers must cast; with no comparator its
    * keys sort in natural order.
    */
   public Object newTreeMap() {
      return new TreeMap<>();
   }

   /**
    * Stores first as the value and second as the code, matching how summarizeErrors reads them.
    */
   public static void addError(ArrayList list, int first, int second) {
      list.add(new Integer[]{first, second});
   }

   /**
    * Always throws IllegalArgumentException; for zoom 3, value 9 and name "X" the message is
    * "MapTileIndex: X (9) is too big (zoom=3)". Callers follow the call with throw null so their
    * methods have no fall-through path.
    */
   public static void throwTooBigForZoom(int zoom, int value, String name) {
      StringBuilder message = new StringBuilder();
      message.append("MapTileIndex: ");
      message.append(name);
      message.append(" (");
      message.append(value);
      message.append(") is too big (zoom=");
      message.append(zoom);
      message.append(")");
      throw new IllegalArgumentException(message.toString());
   }

   /**
    * Returns the same String instance when no ASCII uppercase letter is present; otherwise copies
    * it once and flips bit 32 on each 'A' to 'Z', which gives 'a' to 'z', for example "abC"
    * becomes "abc". Letters outside ASCII are left unchanged.
    */
   public static String toLowerCaseAscii(String text) {
      int length = text.length();

      for(int index = 0; index < length; ++index) {
         if(text.charAt(index) >= 65 && text.charAt(index) <= 90) {
            char[] chars = text.toCharArray();

            // Starts at the first uppercase index, since every earlier character was already found
            // not to be uppercase.
            for(int pos = index; pos < length; ++pos) {
               int ch = chars[pos];
               if(ch >= 65 && ch <= 90) {
                  chars[pos] = (char)(ch ^ 32);
               }
            }

            return String.valueOf(chars);
         }
      }

      return text;
   }

   /**
    * Keeps only the first entry in iteration order, which is insertion order for a LinkedHashMap,
    * in an immutable one-entry map; an empty map makes next() throw NoSuchElementException.
    */
   public static final Map toSingletonMap(LinkedHashMap map) {
      map.getClass();
      Map.Entry entry = (Map.Entry)map.entrySet().iterator().next();
      Map single = Collections.singletonMap(entry.getKey(), entry.getValue());
      single.getClass();
      return single;
   }

   /**
    * Decodes a key from packTileKey into the path /zoom/x/y.
    */
   public static String tileKeyPath(long key) {
      StringBuilder path = new StringBuilder();
      path.append('/');
      // For zoom 2, x 1 and y 3 the key is (2 << 58) + (1 << 29) + 3; shifting right by 58 gives
      // 2, tileKeyX gives 1 and the remainder by 2^29 gives 3, so the path is "/2/1/3".
      path.append((int)(key >> 58));
      path.append('/');
      path.append(tileKeyX(key));
      path.append('/');
      path.append((int)(key % TILE_KEY_MODULUS));
      return path.toString();
   }

   /**
    * Reads the preference with a default of "0" and maps "0", "1" and "2" to night mode off, on
    * and follow-system. Any other value uses off.
    */
   public static void applyNightModePreference(Context context) {
      String mode = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(2131952824), "0");
      if("0".equals(mode)) {
         AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
      } else if("1".equals(mode)) {
         AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
      } else if("2".equals(mode)) {
         AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
      } else {
         AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
      }

   }

   /**
    * Checks that signature, after Base64 decoding, is a SHA1withRSA signature over signedData
    * under an RSA public key given as Base64 X.509 bytes. Null or empty input, undecodable
    * signature text, an unusable key or a failed check return false and log a line; an invalid key
    * specification throws IOException, and a missing algorithm throws RuntimeException.
    */
   public static boolean K(String base64Key, String signedData, String signature) throws IOException {
      if(!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(base64Key) && !TextUtils.isEmpty(signature)) {
         PublicKey key;
         try {
            byte[] keyBytes = Base64.decode(base64Key, 0);
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
         } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
         } catch (InvalidKeySpecException ex) {
            StringBuilder builder = new StringBuilder();
            builder.append("Invalid key specification: ");
            builder.append(ex);
            String message = builder.toString();
            Log.v("IABUtil/BillingSecurity", message);
            throw new IOException(message);
         }

         byte[] signatureBytes;
         try {
            signatureBytes = Base64.decode(signature, 0);
         } catch (IllegalArgumentException ex) {
            Log.v("IABUtil/BillingSecurity", "Base64 decoding failed.");
            return false;
         }

         try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // Bytes are taken in the platform default charset, so verification only succeeds if
            // the signer signed those same bytes.
            verifier.update(signedData.getBytes());
            if(verifier.verify(signatureBytes)) {
               return true;
            } else {
               Log.v("IABUtil/BillingSecurity", "Signature verification failed.");
               return false;
            }
         } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
         } catch (InvalidKeyException ex) {
            Log.v("IABUtil/BillingSecurity", "Invalid key specification.");
            return false;
         } catch (SignatureException ex) {
            Log.v("IABUtil/BillingSecurity", "Signature exception.");
            return false;
         }
      } else {
         Log.v("IABUtil/BillingSecurity", "Purchase verification failed: missing data.");
         return false;
      }
   }

   /**
    * Returns a read-only view: writes through it throw UnsupportedOperationException, while later
    * changes to the backing map still show through.
    */
   public static final Map unmodifiableMap(Map map) {
      map.getClass();
      return Collections.unmodifiableMap(map);
   }

   // Packs zoom into the top bits and x, y into 29 bits each.
   public static long packTileKey(int zoom, int x, int y) {
      // Zoom must be 0 to 29 so that x and y each fit in 29 bits and zoom, shifted left by 58,
      // still fits below the sign bit of the long.
      if(zoom < 0 || zoom > 29) {
         throwTooBigForZoom(zoom, zoom, "Zoom");
         // throwTooBigForZoom always throws, so this throw null is never reached.
         throw null;
      }

      // Each axis has 2^zoom tiles, so x and y must lie in 0 to 2^zoom minus 1; at zoom 3 that is
      // 0 to 7, and x = 8 throws with the name "X". x is checked before y.
      long size = 1 << zoom;
      if(x >= 0 && x < size) {
         if(y >= 0 && y < size) {
            return ((long)zoom << 58) + ((long)x << 29) + y;
         }

         throwTooBigForZoom(zoom, y, "Y");
         throw null;
      }

      throwTooBigForZoom(zoom, x, "X");
      throw null;
   }

   /**
    * Does nothing for an empty buffer. With append set and at least one existing polyline, the
    * points are added after the last polyline's points and the style arguments are unused;
    * otherwise a new round-jointed polyline with the given style goes on the map and into
    * polylines.
    */
   public static void flushPolylinePoints(GoogleMap map, ArrayList polylines, ArrayList points, int color, boolean append, float width, float zIndex, RoundCap startCap, RoundCap endCap) {
      if(points.size() == 0) {
         return;
      }

      if(append && polylines.size() != 0) {
         Polyline last = (Polyline)polylines.get(polylines.size() - 1);
         ArrayList merged = new ArrayList();
         merged.addAll(last.getPoints());
         merged.addAll(points);
         last.setPoints(merged);
      } else {
         PolylineOptions options = new PolylineOptions();
         options.addAll(points);
         options.width(width);
         options.color(color);
         options.zIndex(zIndex);
         options.jointType(JointType.ROUND);
         options.startCap(startCap);
         options.endCap(endCap);
         polylines.add(map.addPolyline(options));
      }

      // Clearing the buffer lets the caller collect the next batch in the same list without
      // flushing these points twice.
      points.clear();
   }

   /**
    * Appends the simple class name, then '{' and the identity hash in hex, with no closing brace;
    * null appends "null". Anonymous classes have an empty simple name, so the text after the last
    * '.' of the full name is used instead, for example "Outer$1".
    */
   public static void appendShortClassTag(Object object, StringBuilder builder) {
      if(object == null) {
         builder.append("null");
      } else {
         String name = object.getClass().getSimpleName();
         if(name.length() <= 0) {
            name = object.getClass().getName();
            int lastDot = name.lastIndexOf(46);
            if(lastDot > 0) {
               name = name.substring(lastDot + 1);
            }
         }

         builder.append(name);
         builder.append('{');
         builder.append(Integer.toHexString(System.identityHashCode(object)));
      }
   }

   /**
    * Returns PERMISSION_DENIED when the process lacks the permission, PERMISSION_GRANTED when it
    * holds it and no app op is tied to it, and otherwise PERMISSION_GRANTED only if the app op
    * mode is allowed, else PERMISSION_DENIED_APP_OP.
    */
   public static int checkSelfPermission(Context context, String permission) {
      int pid = android.os.Process.myPid();
      int uid = android.os.Process.myUid();
      String packageName = context.getPackageName();
      int checkResult = context.checkPermission(permission, pid, uid);
      int result = PermissionChecker.PERMISSION_DENIED;
      if(checkResult != PackageManager.PERMISSION_DENIED) {
         String op = AppOpsManagerCompat.permissionToOp(permission);
         if(op != null) {
            // Without a package name the first package for the uid is used; a uid with no packages
            // returns PERMISSION_DENIED.
            if(packageName == null) {
               String[] packages = context.getPackageManager().getPackagesForUid(uid);
               if(packages == null || packages.length <= 0) {
                  return result;
               }

               packageName = packages[0];
            }

            int currentUid = android.os.Process.myUid();
            String ownPackage = context.getPackageName();
            int mode;
            if(currentUid == uid && Objects.equals(ownPackage, packageName)) {
               // From Android Q the op is only checked, first for the calling uid and, if allowed,
               // then for this uid under the op package name; older versions and other packages
               // note a proxy op instead, which records the access.
               if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                  AppOpsManager manager = context.getSystemService(AppOpsManager.class);
                  mode = manager.checkOpNoThrow(op, Binder.getCallingUid(), packageName);
                  if(mode == AppOpsManager.MODE_ALLOWED) {
                     mode = manager.checkOpNoThrow(op, uid, context.getOpPackageName());
                  }
               } else {
                  mode = AppOpsManagerCompat.noteProxyOpNoThrow(context, op, packageName);
               }
            } else {
               mode = AppOpsManagerCompat.noteProxyOpNoThrow(context, op, packageName);
            }

            if(mode != AppOpsManagerCompat.MODE_ALLOWED) {
               return PermissionChecker.PERMISSION_DENIED_APP_OP;
            }
         }

         result = PermissionChecker.PERMISSION_GRANTED;
      }

      return result;
   }

   /**
    * Null is ignored, and an IOException from close is printed but not rethrown, so a caller's
    * cleanup never fails here.
    */
   public static void closeQuietly(Closeable closeable) {
      if(closeable != null) {
         try {
            closeable.close();
         } catch (IOException ex) {
            ex.printStackTrace();
         }
      }

   }

   /**
    * When the theme attribute resolves, a referenced color resource is looked up; otherwise the
    * raw data is used as the color. An attribute that does not resolve returns fallback unchanged.
    */
   public static int resolveColor(Context context, int attr, int fallback) {
      TypedValue value = MaterialAttributes.resolve(context, attr);
      if(value != null) {
         int resourceId = value.resourceId;
         int resolved;
         if(resourceId != 0) {
            resolved = ContextCompat.getColor(context, resourceId);
         } else {
            resolved = value.data;
         }

         fallback = resolved;
      }

      return fallback;
   }

   /**
    * Works like resolveColor but has no fallback. The view's class name goes to the resolver along
    * with the attribute.
    */
   public static int resolveColorOrThrow(View view, int attr) {
      Context context = view.getContext();
      TypedValue value = MaterialAttributes.resolve(view.getContext(), attr);
      if(value == null) {
         // The message gives the view's canonical class name and the attribute's numeric id.
         throw new IllegalArgumentException(view.getClass().getCanonicalName() + " requires a value for the attribute " + attr + " to be set in your app theme.");
      }
      int resourceId = value.resourceId;
      int resolved;
      if(resourceId != 0) {
         resolved = ContextCompat.getColor(context, resourceId);
      } else {
         resolved = value.data;
      }

      return resolved;
   }

   /**
    * Maps a primitive class to its wrapper, for example int to Integer.class and void to
    * Void.class; non-primitive classes come back unchanged, and a null token throws
    * NullPointerException.
    */
   public static final Class toBoxedClass(KClass token) {
      token.getClass();
      Class javaClass = JvmClassMappingKt.getJavaClass(token);
      Class boxed;
      if(!javaClass.isPrimitive()) {
         boxed = javaClass;
      } else {
         switch(javaClass.getName()) {
         case "boolean":
            boxed = Boolean.class;
            break;
         case "byte":
            boxed = Byte.class;
            break;
         case "char":
            boxed = Character.class;
            break;
         case "double":
            boxed = Double.class;
            break;
         case "float":
            boxed = Float.class;
            break;
         case "int":
            boxed = Integer.class;
            break;
         case "long":
            boxed = Long.class;
            break;
         case "short":
            boxed = Short.class;
            break;
         case "void":
            boxed = Void.class;
            break;
         default:
            boxed = javaClass;
         }
      }

      return boxed;
   }

   /**
    * Codes 0, 2 and 52 have their own strings; any other code, including the -1 that
    * summarizeErrors passes for an empty list, gets a generic string, a space and the code.
    */
   public static String errorMessage(Context context, int code) {
      if(code == 0) {
         return context.getString(2131952272);
      }

      if(code == 2) {
         return context.getString(2131951711);
      }

      if(code == 52) {
         return context.getString(2131951642);
      }

      return context.getString(2131951800) + " " + code;
   }

   /**
    * Returns two strings: the message for the highest-ranked code and the matching value in
    * parentheses. An empty list gives the message for -1 and "(0)"; if no code ranks above 0, code
    * 0 and "(0)" are reported.
    */
   public static String[] summarizeErrors(Context context, ArrayList pairs) {
      String[] result = new String[2];
      if(pairs.size() > 0) {
         int bestCode = 0;
         int bestValue = 0;
         int bestRank = 0;

         // Each pair is [value, code], the order addError stores them in.
         for(Integer[] pair : (ArrayList<Integer[]>)pairs) {
            int value = pair[0];
            int code = pair[1];
            // Each code has a fixed priority; the highest one is reported, unlisted codes rank 0.
            int rank;
            switch(code) {
            case 2:
               rank = 32;
               break;
            case 13:
               rank = 1;
               break;
            case 20:
               rank = 5;
               break;
            case 21:
               rank = 6;
               break;
            case 22:
               rank = 7;
               break;
            case 23:
               rank = 8;
               break;
            case 24:
               rank = 11;
               break;
            case 25:
               rank = 12;
               break;
            case 26:
               rank = 13;
               break;
            case 27:
               rank = 14;
               break;
            case 28:
               rank = 15;
               break;
            case 29:
               rank = 16;
               break;
            case 30:
               rank = 17;
               break;
            case 31:
               rank = 18;
               break;
            case 32:
               rank = 19;
               break;
            case 33:
               rank = 20;
               break;
            case 34:
               rank = 21;
               break;
            case 35:
               rank = 22;
               break;
            case 36:
               rank = 23;
               break;
            case 37:
               rank = 24;
               break;
            case 38:
               rank = 25;
               break;
            case 39:
               rank = 26;
               break;
            case 40:
               rank = 27;
               break;
            case 41:
               rank = 28;
               break;
            case 42:
               rank = 29;
               break;
            case 43:
               rank = 30;
               break;
            case 44:
               rank = 31;
               break;
            case 50:
               rank = 3;
               break;
            case 51:
               rank = 4;
               break;
            case 52:
               rank = 2;
               break;
            case 60:
               rank = 10;
               break;
            case 61:
               rank = 9;
               break;
            default:
               rank = 0;
            }

            // Only a strictly higher rank replaces the best, so ties keep the earliest pair; for
            // example, [7, 13] and [4, 52] rank 1 and 2, so code 52 wins and the second string is
            // "(4)". Code 2 outranks every other code at 32.
            if(rank > bestRank) {
               bestCode = code;
               bestValue = value;
               bestRank = rank;
            }
         }

         result[0] = errorMessage(context, bestCode);
         result[1] = "(" + bestValue + ")";
      } else {
         result[0] = errorMessage(context, -1);
         result[1] = "(0)";
      }

      return result;
   }

   // Converts the sRGB color to XYZ and treats it as light when the luminance exceeds 0.5.
   public static boolean isLightColor(int color) {
      // A color value of 0 returns false with no conversion; for other values alpha is ignored,
      // since only red, green and blue are read. White linearizes to 1.0 per channel, giving
      // luminance 100 and true; mid gray 0x808080 gives about 0.216 per channel, luminance near
      // 21.6, and false.
      if(color != 0) {
         // Only the luminance decides the result.
         double[] xyz = new double[3];

         int red = Color.red(color);
         int green = Color.green(color);
         int blue = Color.blue(color);
         if(xyz.length != 3) {
            throw new IllegalArgumentException("outXyz must have a length of 3.");
         }

         double redPart = red / 255.0;
         double linearRed;
         // sRGB transfer curve: values below 0.04045 are scaled by 1/12.92, others use the 2.4
         // power curve; green and blue repeat the same step.
         if(redPart < 0.04045) {
            linearRed = redPart / 12.92;
         } else {
            linearRed = Math.pow((redPart + 0.055) / 1.055, 2.4);
         }

         double greenPart = green / 255.0;
         double linearGreen;
         if(greenPart < 0.04045) {
            linearGreen = greenPart / 12.92;
         } else {
            linearGreen = Math.pow((greenPart + 0.055) / 1.055, 2.4);
         }

         double bluePart = blue / 255.0;
         double linearBlue;
         if(bluePart < 0.04045) {
            linearBlue = bluePart / 12.92;
         } else {
            linearBlue = Math.pow((bluePart + 0.055) / 1.055, 2.4);
         }

         xyz[0] = (linearBlue * 0.1805 + 0.3576 * linearGreen + 0.4124 * linearRed) * 100.0;
         // The weights 0.2126, 0.7152 and 0.0722 sum to 1, so luminance runs from 0 to 100 before
         // the division by 100.
         double luminance = (linearBlue * 0.0722 + 0.7152 * linearGreen + 0.2126 * linearRed) * 100.0;
         xyz[1] = luminance;
         xyz[2] = (linearBlue * 0.9505 + linearGreen * 0.1192 + linearRed * 0.0193) * 100.0;
         if(luminance / 100.0 > 0.5) {
            return true;
         }
      }

      return false;
   }

   public static boolean isWebViewFeatureSupported(String name) {
      return WebViewFeature.isFeatureSupported(name);
   }

   /**
    * Computes Mercator y as half the log of (1 + sin φ) / (1 − sin φ), clamps it to the range −π
    * to π and halves that, so results lie between −π/2 and π/2. Latitude 0 gives 0; at ±90 degrees
    * the log is infinite and the clamp yields ±π/2.
    */
   public static double mercatorY(double latitude) {
      double sin = Math.sin(Math.toRadians(latitude));
      return Math.max(Math.min(Math.log((1.0D + sin) / (1.0D - sin)) / 2.0D, Math.PI), -Math.PI) / 2.0D;
   }

   public static int layerColors(float alphaFactor, int background, int foreground) {
      // The foreground alpha is scaled by alphaFactor and rounded before compositing over
      // background; an opaque foreground at factor 0.5 gets alpha round(127.5) = 128.
      return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(foreground, Math.round(Color.alpha(foreground) * alphaFactor)), background);
   }

   /**
    * Gives a hash map capacity for expectedSize entries at a 0.75 load factor: sizes below 3 add
    * one, so 2 gives 3; larger sizes divide by 0.75 and add one, so 12 gives 17; 2^30 and above
    * give Integer.MAX_VALUE, and negative sizes come back unchanged.
    */
   public static final int mapCapacity(int expectedSize) {
      if(expectedSize >= 0) {
         if(expectedSize < 3) {
            ++expectedSize;
         } else if(expectedSize < 1073741824) {
            expectedSize = (int)(expectedSize / 0.75F + 1.0F);
         } else {
            expectedSize = Integer.MAX_VALUE;
         }
      }

      return expectedSize;
   }

   /**
    * Searches the first size entries, which must be sorted ascending, and returns a matching index
    * or, when absent, the complement of the insertion point. For values {1, 3, 5} and target 4,
    * mid 1 holds 3, so low becomes 2; mid 2 holds 5, so high becomes 1; the loop ends and returns
    * ~2 = −3. With duplicates, any matching index may be returned.
    */
   public static int binarySearch(int size, int target, int[] values) {
      int high = size - 1;
      int low = 0;

      while(low <= high) {
         // Addition binds tighter than >>>, so this is (low + high) >>> 1; the unsigned shift
         // keeps the midpoint correct even if the sum overflows an int.
         int mid = low + high >>> 1;
         int midValue = values[mid];
         if(midValue < target) {
            low = mid + 1;
         } else {
            if(midValue <= target) {
               return mid;
            }

            high = mid - 1;
         }
      }

      return ~low;
   }

   /**
    * Same contract as binarySearch(int, int, int[]) for long values, though the argument order
    * differs.
    */
   public static int binarySearch(long[] values, int size, long target) {
      int high = size - 1;
      int low = 0;

      while(low <= high) {
         int mid = low + high >>> 1;
         long midValue = values[mid];
         if(midValue < target) {
            low = mid + 1;
         } else {
            if(midValue <= target) {
               return mid;
            }

            high = mid - 1;
         }
      }

      return ~low;
   }

   /**
    * For example, clamp(15, 0, 10) gives 10 and clamp(-3, 0, 10) gives 0; min is tested first, so
    * when min exceeds max a value below min still gets min.
    */
   public static int clamp(int value, int min, int max) {
      if(value >= min) {
         if(value > max) {
            value = max;
         }
      } else {
         value = min;
      }

      return value;
   }

   public static int tileKeyX(long key) {
      // The shift drops the 29 y bits and the remainder removes the zoom bits, leaving x; keys
      // from packTileKey are non-negative, so % acts as a mask, and the key for zoom 2, x 1, y 3
      // yields 1.
      return (int)((key >> 29) % TILE_KEY_MODULUS);
   }
}
