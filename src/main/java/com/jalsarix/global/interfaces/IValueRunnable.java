/*
 * Generic callback that receives a typed value plus one or three views.
 */
package com.jalsarix.global.interfaces;

import android.view.View;

public interface IValueRunnable<T> {

	void setValue(T value);

	void setView(View view);

	void setViews( View view1, View view2,View view3);

}
