package app.dialog;

import android.view.View;

import androidx.appcompat.widget.SearchView;

/**
 * The kind fixes the target's type: 0 needs a TrainingSelectDialog2 and anything else a
 * SearchView. A mismatch throws ClassCastException on click.
 */
public final class ForwardingClickListener implements View.OnClickListener
{
	public final int kind;
	public final Object target;
	
	public ForwardingClickListener(Object target, int kind)
	{
		this.kind = kind;
		this.target = target;
	}
	
	@Override
	public void onClick(View v)
	{
		// kind 0 scrolls the dialog to the bottom, any other kind focuses the search view
		switch (this.kind)
		{
			case 0:
			{
				TrainingSelectDialog2 dialog = (TrainingSelectDialog2)this.target;
				dialog.scrollView.fullScroll(View.FOCUS_DOWN);
				break;
			}
				
			default:
			{
				SearchView searchView = (SearchView)this.target;
				
		        searchView.requestFocus();
			}
		}
	}

}
