/*
 * Ties the positive button of a TrainingSelectDialog2 to its scroll position. While the scroll
 * view can still scroll down, the scroll indicator is shown and the button is disabled and grey.
 * Once the bottom is reached, the indicator hides and the button is enabled in the accent colour.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.mivatec.R;

import androidx.core.content.ContextCompat;

public final class ScrollChangeListener implements ViewTreeObserver.OnScrollChangedListener
{
	public final TrainingSelectDialog2 host;
	
	public ScrollChangeListener(TrainingSelectDialog2 host)
	{
		this.host = host;
	}
	
    @Override
    public void onScrollChanged()
    {
    	final TrainingSelectDialog2 dialog = this.host;
    	
        // canScrollVertically(1) reports whether content remains below, so false means the view is
        // at its end or its content fits without scrolling.
        if (dialog.scrollView.canScrollVertically(1) == false)
        {
        	dialog.scrollIndicator.setVisibility(View.INVISIBLE);
        	
    		// scrolled to the end: enable 'Done' button & color it with the accent color
    		Button button = ((AlertDialog)dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
    		
    		// The host's dialog must be an AlertDialog whose buttons already exist; otherwise the
    		// cast or this call fails.
    		button.setEnabled(true);
    		button.setTextColor(ContextCompat.getColor(dialog.context, R.color.theme_accent));
        }
        else
        {
        	dialog.scrollIndicator.setVisibility(View.VISIBLE);
        	
    		// disable 'Done' button & color it grey
    		Button button = ((AlertDialog)dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
    		
    		button.setEnabled(false);
    		button.setTextColor(ContextCompat.getColor(dialog.context, R.color.dark_grey));
        }
    }
}
