package app.goals;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;

/**
 * Listens for touch events on the drag handle of a goal item and starts an item move when the
 * handle is pressed.
 */
public final class GoalDragTouchListener implements View.OnTouchListener
{

	public final GlobalGoalAdapter.GoalViewHolder holder;
	public final GlobalGoalAdapter adapter;

	public GoalDragTouchListener(final GlobalGoalAdapter adapter,
		final GlobalGoalAdapter.GoalViewHolder holder)
	{
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public final boolean onTouch(final View view, final MotionEvent event)
	{
		switch(event.getAction()) 
		{
			case MotionEvent.ACTION_DOWN:
			{
				// Requires adapter.listener to be a GoalListFragment; any other listener type
				// throws ClassCastException here.
				ItemTouchHelper helper = ((GoalListFragment) adapter.listener).itemTouchHelper;
				helper.startDrag(holder);
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				view.performClick();
				break;
			}
		}
		
		// Returning false leaves the event unconsumed, so the view's other touch handling still
		// runs.
		return false;
	}
}
