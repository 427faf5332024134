package pager;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

/**
 * A ViewPager adapter whose subclasses handle the pager's callbacks without the container or
 * position arguments: destroyItem(container, page), finishUpdate() and commitTransaction() run when the pager finishes an
 * update, setPrimaryItem(Object) gets the page shown, getItemPosition() answers for every page and
 * onDataSetChanged() runs before the pager is told of a change.
 */
public abstract class BasePagerAdapter extends PagerAdapter {

    @Override
    public final void finishUpdate(@NonNull ViewGroup container) {
        commitTransaction();
        finishUpdate();
    }

    public void finishUpdate() {
    }

    public void commitTransaction() {
    }

    @Override
    public final void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        setPrimaryItem(object);
    }

    public void setPrimaryItem(@NonNull Object object) {
    }

    @Override
    public final void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        destroyItem(container, object);
    }

    public abstract void destroyItem(@NonNull ViewGroup container, @NonNull Object object);

    @Override
    public final int getItemPosition(@NonNull Object object) {
        return getItemPosition();
    }

    public int getItemPosition() {
        return POSITION_UNCHANGED;
    }

    @Override
    public void notifyDataSetChanged() {
        onDataSetChanged();
        super.notifyDataSetChanged();
    }

    public void onDataSetChanged() {
    }
}
