/*
 * Callback pair to set and read a view pager lock flag.
 */
package com.jalsarix.global.interfaces;

public interface IOnViewPagerLockListener {

	void onViewPagerLock( boolean lock );

	boolean getViewPagerLock();

}
