/*
 * Shows one BannerItem at a time as a title and subtitle row inside a container, with an optional
 * icon and a tinted background that also decides clickability. show paints an item, or hides the
 * whole container when given null. showPrevious pops the newest entry off the items list, records
 * it in current and shows it, so items works as a stack that callers push onto.
 */
package app.workout2;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public final class InfoBanner {
    /**
     * Immutable data for one banner: the two texts to show, and whether the icon and the
     * clickable, tinted background are used.
     */
    public static final class BannerItem {
        public final CharSequence message;
        public final boolean clickable;
        public final boolean iconVisible;
        public final String title;

        public BannerItem(String title, CharSequence message, boolean clickable,
                          boolean iconVisible) {
            this.message = message;
            this.title = title;
            this.clickable = clickable;
            this.iconVisible = iconVisible;
        }
    }

    public BannerItem current;
    public final RelativeLayout container;
    public final ImageView iconView;
    public final ArrayList<BannerItem> items = new ArrayList<>();
    public final TextView titleView;
    public final TextView subtitleView;

    public InfoBanner(TextView titleView, TextView subtitleView, ImageView iconView,
                      RelativeLayout container) {
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.iconView = iconView;
        this.container = container;
    }

    public final void show(BannerItem item) {
        if (item != null) {
            container.setVisibility(View.VISIBLE);
            if (item.iconVisible) {
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
            // Both branches set the same color and differ only in alpha: 200 of 255 when
            // clickable, and 0 otherwise, which leaves the background fully transparent. The alpha
            // is applied after the color every time, because setting the color again replaces the
            // drawable's color together with any earlier alpha.
            int bgColor = ContextCompat.getColor(
                    container.getContext(), 2131100461);
            if (item.clickable) {
                container.setClickable(true);
                container.setBackgroundColor(bgColor);
                container.getBackground().setAlpha(200);
            } else {
                container.setClickable(false);
                container.setBackgroundColor(bgColor);
                container.getBackground().setAlpha(0);
            }
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(item.title);
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(item.message);

        } else {
            container.setVisibility(View.GONE);
        }
    }

    public final void showPrevious() {
        // On an empty stack the banner is hidden, but current keeps the item last shown.
        if (items.isEmpty()) {
            show(null);
        } else {
            BannerItem prev = items.remove(items.size() - 1);
            current = prev;
            show(prev);
        }
    }
}
