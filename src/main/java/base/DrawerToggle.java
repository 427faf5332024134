/*
 * Wraps the drawer toggle so each drawer open or close runs the library's own handling first, then
 * calls a view-free hook that subclasses override.
 */
package base;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.mivatec.R;

/**
 * The drawer's home-button toggle. Subclasses hear the drawer open and close.
 */
public class DrawerToggle extends ActionBarDrawerToggle {

    public DrawerToggle(Activity activity, DrawerLayout drawerLayout) {
        // The two strings are the accessibility descriptions the toggle uses for opening and
        // closing the drawer.
        super(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        onDrawerOpened();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        onDrawerClosed();
    }

    /**
     * Empty by default, so a subclass overrides only the events it needs.
     */
    public void onDrawerOpened() {
    }

    public void onDrawerClosed() {
    }
}
