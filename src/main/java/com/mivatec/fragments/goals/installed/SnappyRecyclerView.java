/*
 * Lets a layout manager that implements SnapLayoutManager pick where scrolling stops, and falls
 * back to plain RecyclerView behaviour otherwise. Flings are swapped for a smooth scroll to
 * findTargetPosition, and a touch that ends with the list idle is followed by a smooth scroll to
 * getSnapPosition.
 */
package com.mivatec.fragments.goals.installed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public final class SnappyRecyclerView extends RecyclerView {
   public interface SnapLayoutManager {
      int findTargetPosition( int velocityX, int velocityY );

      int getSnapPosition();
   }

   public SnappyRecyclerView( Context context, AttributeSet attrs ) {
      super( context, attrs );
   }

   @Override
   public boolean fling( final int velocityX, final int velocityY ) {
      @Nullable final LayoutManager layoutManager = getLayoutManager();

      if( layoutManager instanceof SnapLayoutManager ) {
         final SnapLayoutManager snapLayoutManager = ( SnapLayoutManager ) layoutManager;
         final int position = snapLayoutManager.findTargetPosition( velocityX, velocityY );
         smoothScrollToPosition( position );
         // Returning true marks the fling as handled, so the default momentum fling never starts.
         return true;
      }

      return super.fling( velocityX, velocityY );
   }

   @Override
   public boolean onTouchEvent( final MotionEvent event ) {
      // The superclass handles the event first, so the scroll state read below already reflects
      // any fling that this release started.
      final boolean touchEventResult = super.onTouchEvent( event );
      @Nullable final LayoutManager layoutManager = getLayoutManager();

      if( layoutManager instanceof SnapLayoutManager ) {
         if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {
            // A fling leaves the list scrolling rather than idle, so this snap only runs for slow
            // releases.
            if( getScrollState() == RecyclerView.SCROLL_STATE_IDLE ) {
               final SnapLayoutManager snapLayoutManager = ( SnapLayoutManager ) layoutManager;
               final int position = snapLayoutManager.getSnapPosition();
               smoothScrollToPosition( position );
            }
         }
      }

      return touchEventResult;
   }
}
