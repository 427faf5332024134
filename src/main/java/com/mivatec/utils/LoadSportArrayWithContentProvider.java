/*
 * Reads the first column of every row of the sports table on a background thread and passes the
 * values, in cursor order, to the callback given to the constructor. load stores the resolver in a
 * field that the task then reads, so each call supplies the resolver for the query it starts.
 */
package com.mivatec.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;

import com.jalsarix.db.MatDbProvider;

public class LoadSportArrayWithContentProvider
{
	public interface ICallback
	{
		void onFinshedLoadSportArray(Integer[] sportArray);
	}
	
	private ICallback mCallbackHandler;
	private ContentResolver                 mContentResolver;
	
	public void load(ContentResolver contentResolver)
	{
		mContentResolver = contentResolver;
		new LoadSportArrayTask().execute();
	}
	
	public LoadSportArrayWithContentProvider(ICallback callback)
	{
		mCallbackHandler = callback;
	}
	
	private class LoadSportArrayTask extends AsyncTask<Long, Integer, Integer[]>
	{

		@Override
		protected Integer[] doInBackground(Long ... workoutId)
		{
			Integer[] result  =null;
			Cursor c = null;
			c = mContentResolver.query(MatDbProvider.SPORTS_URI,null,null,
					null,null);
			c.moveToFirst();
			// The array is sized from the row count, so an empty table gives an empty array, not
			// null.
			result = new Integer[c.getCount()];
			int i = 0;
			while(c.isAfterLast() == false)
			{
				int id = c.getInt(0);
				result[i] = id;
				c.moveToNext();
				i++;
			}
			c.close();	
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer[] result) 
		{
			super.onPostExecute(result);
			if(mCallbackHandler != null)
			{
				mCallbackHandler.onFinshedLoadSportArray(result);
			}
		}
	}
}
