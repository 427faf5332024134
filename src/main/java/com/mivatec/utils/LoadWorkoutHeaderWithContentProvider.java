/*
 * Loads one workout header by id on a background AsyncTask and hands it to a registered callback,
 * together with the caller's action code. load stores the context and action on the instance and
 * starts a task that holds the instance only weakly. The task reads the context back in
 * doInBackground, queries MatDbProviderUtils and delivers the result in onPostExecute on the main
 * thread. The callback is read only when the result is posted, so setCallback must run before the
 * task finishes for the result to be seen.
 */
package com.mivatec.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.db.MatDbWorkoutHeader;

import java.lang.ref.WeakReference;

public class LoadWorkoutHeaderWithContentProvider
{
	private ICallback mCallbackHandler;
	private Context mContext;
	/**
	 * Opaque code returned unchanged through the callback so the receiver can tell which request a
	 * result belongs to.
	 */
	private int mAction;
	
	
	public interface ICallback
	{
		public void onStatusLoadWorkoutHeader ( int action , int progress );
		public void onFinshedLoadWorkoutHeader( int action , MatDbWorkoutHeader workoutHeader );
	}
	
	
	public LoadWorkoutHeaderWithContentProvider()
	{
		
	}

	
	/**
	 * Each call overwrites the stored context and action, so two overlapping loads on one instance
	 * both report the action of the later call.
	 */
	public void load ( long id , Context context , int action )
	{
		mContext = context;
		mAction = action;
		new LoadWorkoutTask( this ).execute( id );
	}
	
	
	private Context getContext()
	{
		return mContext;
	}
	
	
	private ICallback getCallback()
	{
		return mCallbackHandler;
	}
	
	private int getAction()
	{
		return mAction;
	}
	
	
	public void setCallback( ICallback handler )
	{
		mCallbackHandler = handler;
	}
	
	
	private static class LoadWorkoutTask extends AsyncTask< Long, Integer, MatDbWorkoutHeader >
	{
		/**
		 * Weak so a pending task does not keep the loader, and through it the context and
		 * callback, alive; once it is cleared, the result is dropped without notice.
		 */
		WeakReference<LoadWorkoutHeaderWithContentProvider> mLoadWorkoutWithContentProviderRefernce;

		
		LoadWorkoutTask( LoadWorkoutHeaderWithContentProvider loadActivityWithContentProvider )
		{
			mLoadWorkoutWithContentProviderRefernce = new WeakReference<LoadWorkoutHeaderWithContentProvider> ( loadActivityWithContentProvider );
		}

		
		@Override
		protected MatDbWorkoutHeader doInBackground( Long... params ) 
		{
			MatDbWorkoutHeader workoutHeader = null;
			
			LoadWorkoutHeaderWithContentProvider loadWorkoutWithContentProvider = mLoadWorkoutWithContentProviderRefernce.get();
			if (loadWorkoutWithContentProvider == null)
				return workoutHeader;
			
			
			Context context = loadWorkoutWithContentProvider.getContext();
			if ( context == null )
				return null;
			
			MatDbProviderUtils provider = new MatDbProviderUtils( context );
			// Whatever the provider returns for params[0] is passed through unchanged, including
			// null.
			workoutHeader = provider.getWorkoutHeader( params[ 0 ] );
				
			return workoutHeader;
		}
		
		
		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			super.onProgressUpdate(values);

			LoadWorkoutHeaderWithContentProvider loadWorkoutWithContentProvider = mLoadWorkoutWithContentProviderRefernce.get();
			if ( loadWorkoutWithContentProvider != null && loadWorkoutWithContentProvider.getCallback() != null )
			{
				loadWorkoutWithContentProvider.getCallback().onStatusLoadWorkoutHeader( loadWorkoutWithContentProvider.getAction(), values[ 0 ] );
			}
		}

		
		@Override
		protected void onPostExecute(MatDbWorkoutHeader result) 
		{
			super.onPostExecute(result);
			
			LoadWorkoutHeaderWithContentProvider loadWorkoutWithContentProvider = mLoadWorkoutWithContentProviderRefernce.get();
			if ( loadWorkoutWithContentProvider != null && loadWorkoutWithContentProvider.getCallback() != null )
			{
				// result is null when the loader or its context was gone in doInBackground, so the
				// receiver must accept a null header.
				loadWorkoutWithContentProvider.getCallback().onFinshedLoadWorkoutHeader( loadWorkoutWithContentProvider.getAction(),result); 
			}
		}
		
	}

}
