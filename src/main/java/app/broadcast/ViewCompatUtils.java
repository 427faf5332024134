/*
 * Thin wrappers over three platform calls: HTML parsing with a fixed flag value, a system pointer
 * icon lookup by a fixed type, and a drag-and-drop permission request for an event.
 */
package app.broadcast;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.DragEvent;
import android.view.PointerIcon;

public final class ViewCompatUtils {
    public static Spanned fromHtmlFlags(String text) {
        return Html.fromHtml(text, 63);
    }

    public static PointerIcon systemPointerIcon(Context context) {
        return PointerIcon.getSystemIcon(context, 1002);
    }

    public static void requestDragPermissions(Activity activity, DragEvent event) {
        activity.requestDragAndDropPermissions(event);
    }
}
