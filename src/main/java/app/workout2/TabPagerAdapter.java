/*
 * A pager adapter that keeps one fragment per page and finds it again by using the page name as
 * its FragmentManager tag. instantiateItem and destroyItem only record attach, add or detach steps
 * in one lazily opened transaction, which commitTransaction commits and runs at once. Detached
 * fragments stay in the manager, so returning to a page reattaches the same instance.
 * setPrimaryItem keeps menu and user-visible hint on for the current page only.
 */
package app.workout2;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import pager.BasePagerAdapter;
import app.util.StringUtils2;

import java.util.List;

public abstract class TabPagerAdapter
  extends BasePagerAdapter
{
  public final FragmentManager fragmentManager;
  public FragmentTransaction curTransaction;
  /**
   * pageNames[position] is that page's tag, so it must cover every position and hold distinct
   * names; two equal names would share one fragment.
   */
  public final String[] pageNames;
  public Fragment currentPrimary = null;
  
  @Override
  public final void startUpdate(@NonNull ViewGroup container) {}
  
  @NonNull
  @Override
  public Object instantiateItem(@NonNull ViewGroup container, int position)
  {
    // Opened lazily so that every change in one pager pass goes into a single transaction.
    if (this.curTransaction == null) {
      this.curTransaction = this.fragmentManager.beginTransaction();
    }
    String name = this.pageNames[position];
    
    Fragment fragment = this.fragmentManager.findFragmentByTag(name);
    if (fragment != null) {
      // reuse the fragment already registered under this tag
      this.curTransaction.attach(fragment);
    } else {
      // otherwise create it and add it under the tag
      fragment = createFragment(position);
      this.curTransaction.add(container.getId(), fragment, name);
    }
    // Pages other than the primary start hidden from the menu and user-visible hint, so a
    // preloaded neighbour is not treated as shown.
    if (fragment != this.currentPrimary)
    {
      fragment.setMenuVisibility(false);
      fragment.setUserVisibleHint(false);
    }
    return fragment;
  }
  
  @Override
  public final void setPrimaryItem(@NonNull Object object)
  {
    Fragment fragment = (Fragment)object;
    if (fragment != this.currentPrimary)
    {
      if (this.currentPrimary != null)
      {
        this.currentPrimary.setMenuVisibility(false);
        this.currentPrimary.setUserVisibleHint(false);
      }
      if (fragment != null)
      {
        fragment.setMenuVisibility(true);
        fragment.setUserVisibleHint(true);
      }
      this.currentPrimary = fragment;
    }
  }
  
  @Override
  public final void destroyItem(@NonNull ViewGroup container, @NonNull Object object)
  {
    if (this.curTransaction == null) {
      this.curTransaction = this.fragmentManager.beginTransaction();
    }
    // Detaching destroys the view but keeps the fragment and its state in the manager, where a
    // later instantiateItem finds it by tag.
    this.curTransaction.detach((Fragment)object);
  }
  
  @Override
  public final void finishUpdate() {}
  
  @Override
  public final boolean isViewFromObject(@NonNull View view, @NonNull Object object)
  {
    return ((Fragment)object).getView() == view;
  }
  
  @Override
  public final void commitTransaction()
  {
    if (this.curTransaction != null)
    {
      // commitAllowingStateLoss lets the commit go through even after state was saved, at the cost
      // of possibly losing it on restore. executePendingTransactions then applies it at once, so
      // fragment views exist for isViewFromObject.
      this.curTransaction.commitAllowingStateLoss();
      this.curTransaction = null;
      
      this.fragmentManager.executePendingTransactions();
    }
  }
  
  @Override
  public void onDataSetChanged() {}
  
  public abstract Fragment createFragment(int position);
  
  public abstract List<Fragment> getFragments();
  
  public TabPagerAdapter(FragmentManager fm, String[] names)
  {
    this.curTransaction = null;
    this.fragmentManager = fm;
    this.pageNames = names;
  }
}
