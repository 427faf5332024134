/*
 * Makes Back step through a WebView's history instead of leaving the screen.
 */
package com.mivatec.services.export.oauth2client;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

public final class BackKeyListener implements View.OnKeyListener {
	@Override
	public final boolean onKey(final View pView, final int pKeyCode,
			final KeyEvent pEvent) {

		if ((pKeyCode == KeyEvent.KEYCODE_BACK)
				&& ((WebView) pView).canGoBack()) {
			// Navigation fires once, on key-up; key-down is still consumed.
			if (pEvent.getAction() == KeyEvent.ACTION_UP) {
				((WebView) pView).goBack();
			}
			return true;
		}
		return false;
	}

}
