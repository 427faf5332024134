/*
 * Detects the soft keyboard on each global layout by comparing the root view's height with the
 * visible window frame, and calls the listener only when the shown state changes.
 */
package app.goals;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

import app.ui2.VisibilityListener;

public final class KeyboardVisibilityDetector implements ViewTreeObserver.OnGlobalLayoutListener
{
	private static final String LOG_TAG = "Keyboard state";
	public final View rootView;
	public final int thresholdDp;
	public final Rect visibleFrame;
	public final VisibilityListener callback;
	public boolean keyboardVisible;

	public KeyboardVisibilityDetector(final View rootView, final VisibilityListener callback)
	{
		this.rootView = rootView;
		this.callback = callback;
		// 148 dp is the minimum hidden height counted as a keyboard.
		this.thresholdDp = 148;
		this.visibleFrame = new Rect();
	}

	@Override
	public final void onGlobalLayout()
	{
		boolean visible = true;
		View rootView = this.rootView;
		final Resources res = rootView.getResources();
		final DisplayMetrics metrics = res.getDisplayMetrics();
		final int thresholdPx = (int) TypedValue.applyDimension
			(TypedValue.COMPLEX_UNIT_DIP, this.thresholdDp, metrics);
		final Rect frame = this.visibleFrame;
		rootView.getWindowVisibleDisplayFrame(frame);
		final int heightExclInsets = frame.bottom - frame.top;
		rootView = rootView.getRootView();
		final int heightInclInsets = rootView.getHeight();
		// At density 2.0 the threshold is 296 px: a 2000 px root with a 1200 px visible frame
		// differs by 800, so the keyboard counts as shown.
		visible = heightInclInsets - heightExclInsets >= thresholdPx;

		// keyboardVisible starts false, so the first call reports only a shown keyboard.
		if (visible == keyboardVisible)
		{
			Log.i(LOG_TAG, "Ignoring global layout change...");
		}
		else
		{
			keyboardVisible = visible;
			this.callback.onVisibilityChanged(visible);
		}
	}
}
