/*
 * Builds its view in code as one centred TextView rather than inflating a layout. The WorkoutPage
 * setters only store the header and footer heights the pager hands in, and the other page queries
 * answer fixed values, so this page takes no edits and never blocks.
 */
package map;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mivatec.R;
import com.mivatec.fragments.workout.WorkoutFragmentViewPager;

/**
 * First page of the live workout pager while the map view is switched off in the settings: it
 * says so instead of showing a map.
 */
public final class FallbackMapFragment extends Fragment implements WorkoutFragmentViewPager.WorkoutPage {
    public int largeHeaderHeight;
    public int smallHeaderHeight;
    public int footerHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the inflater's context so the text view picks up the host's theme.
        TextView text = new TextView(inflater.getContext());
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.map_view_off);
        return text;
    }

    @Override
    public void setLargeHeaderHeight2(int largeHeaderHeight) {
        this.largeHeaderHeight = largeHeaderHeight;
    }

    @Override
    public void setSmallHeaderHeight2(int smallHeaderHeight) {
        this.smallHeaderHeight = smallHeaderHeight;
    }

    @Override
    public void setFooterHeight2(int footerHeight) {
        this.footerHeight = footerHeight;
    }

    /**
     * A single text view has no scrolling to switch, so the call does nothing.
     */
    @Override
    public void setScrollEnabled(boolean enabled) {
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isBlocked() {
        return false;
    }

    @Override
    public int getPagePosition() {
        // The position comes from the "num" argument; it is 0 when there are no arguments or that
        // key is absent.
        return getArguments() != null ? getArguments().getInt("num") : 0;
    }
}
