/*
 * Refreshes a MatDbWorkoutHeader from the content provider on an AsyncTask background thread, then
 * hands the same header object to the registered ICallback. load stores the Context and starts the
 * task. The callback is read only when the task finishes, so setCallback may be called before or
 * after load as long as it runs before completion.
 */
package com.mivatec.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.jalsarix.db.MatDbProviderUtils;
import com.jalsarix.db.MatDbWorkoutHeader;

import java.lang.ref.WeakReference;

public class UpdateWorkoutHeaderWithContentProvider {

	private Context mContext;
	private ICallback mCallbackHandler;
	
	// -----------------------------------------------------------------------------------------------
	public interface ICallback {
		void onFinshedUpdateWorkoutHeader(MatDbWorkoutHeader matDbWorkoutHeader);
	}
	
	// -----------------------------------------------------------------------------------------------
	public UpdateWorkoutHeaderWithContentProvider() {
	}
		
	public void load(MatDbWorkoutHeader matDbWorkoutHeader, Context context) {
		mContext = context;
		new LoadWorkoutTask(this).execute(matDbWorkoutHeader);
	}
	
	// -----------------------------------------------------------------------------------------------
	private static class LoadWorkoutTask extends AsyncTask<MatDbWorkoutHeader, Integer, MatDbWorkoutHeader> {

		/**
		 * Holds the owner only weakly. If the owner has been garbage collected, the background
		 * step skips the refresh, onPostExecute skips the callback, and the header is still passed
		 * through.
		 */
		private WeakReference<UpdateWorkoutHeaderWithContentProvider> mUpdateWorkoutWithContentProviderRefernce;
		
		LoadWorkoutTask(UpdateWorkoutHeaderWithContentProvider updateWorkoutWithContentProviderReferce) {
			mUpdateWorkoutWithContentProviderRefernce = new WeakReference<UpdateWorkoutHeaderWithContentProvider>(updateWorkoutWithContentProviderReferce);
		}
		@Override
		protected MatDbWorkoutHeader doInBackground(MatDbWorkoutHeader... params) {
			UpdateWorkoutHeaderWithContentProvider updateWorkoutWithContentProvider = mUpdateWorkoutWithContentProviderRefernce.get();
			if (updateWorkoutWithContentProvider != null) {
				Context context = updateWorkoutWithContentProvider.getContext();
				if (context != null) {
					MatDbWorkoutHeader matDbWorkoutHeader = params[0];
					MatDbProviderUtils providerUtils = new MatDbProviderUtils(context);
					providerUtils.refreshWorkoutHeaderContent(matDbWorkoutHeader);
				}
			}
			// Returns the header that was passed to load whether or not the refresh ran; the
			// return value of refreshWorkoutHeaderContent is not used.
			return params[0];
		}
		
		@Override
		protected void onPostExecute(MatDbWorkoutHeader matDbWorkoutHeader) {
			super.onPostExecute(matDbWorkoutHeader);
			UpdateWorkoutHeaderWithContentProvider updateWorkoutWithContentProvider = mUpdateWorkoutWithContentProviderRefernce.get();
			if (updateWorkoutWithContentProvider != null) {
				ICallback iCallback = updateWorkoutWithContentProvider.getCallback();
				// call back
				if (iCallback != null) {
					// Runs on the main thread, because AsyncTask delivers onPostExecute there.
					iCallback.onFinshedUpdateWorkoutHeader(matDbWorkoutHeader);					
				}
			}
		}
	}

	public void setCallback(ICallback callback) {
		mCallbackHandler = callback;
	}
	
	private Context getContext() {
		return mContext;
	}
	
	private ICallback getCallback() {
		return mCallbackHandler;
	}

	// -----------------------------------------------------------------------------------------------
}
