package com.mivatec.splashscreen;

/**
 * this class specifies the methods needed to set the progress for a linear progressbar
 *
 */
public class SplashScreen_ProgressbarDivider{

	/**
	 * this interface receives the progress
	 *
	 */
   public interface ICallback {
       public void onProgress(int progress);
   }

	private ICallback mCallback;

	private double mProgress;
	private long mLengthTemp = 0;
	private long mLengthGpx = 0;

	/**
	 *	this method is the constructor. It sets the Callback.
	 * 
	 * @param callback the Callback
	 */
	public SplashScreen_ProgressbarDivider(ICallback callback){
		mCallback = callback;
	}

	/**
	 * this method returns the progress
	 * 
	 * @return the progress
	 */
	public int getProgress(){
		return (int) mProgress;
	}
	
	/**
	 * this method resets the progress
	 */
	public void resetProgress(){
		mProgress = 0;
	}

	/**
	 * this method sets the length of the tmp file
	 * 
	 * @param length the length
	 */
	public void setLengthTemp(long length){
		mLengthTemp = length;
	}

	/**
	 * this method sets the length of the gpx file
	 * 
	 * @param length the length
	 */
	public void setLengthGpx(long length){
		mLengthGpx = length;
	}

	/**
	 * this method sets the progress for the temporary file
	 * 
	 * @param tmpProgress the progress
	 */
	public void setProgressTemp(int tmpProgress){
		// The temp file fills only 95% of its share of the bar; setTempSaved() adds the rest. With
		// temp 300 and gpx 700, tmpProgress 100 gives 28.5, shown as 28.
		mProgress = (mLengthTemp * tmpProgress *0.95) / (mLengthTemp + mLengthGpx);
		if (mCallback != null)
			mCallback.onProgress((int) mProgress);
	}

	/**
	 * this method sets the progress, when the temporary file was saved
	 */
	public void setTempSaved(){
		// Completes the temp share: 300 and 700 give 30. If both lengths are 0 the result is NaN,
		// which the int cast turns into 0.
		mProgress = (double) (100 * mLengthTemp) / (mLengthTemp + mLengthGpx);
		if (mCallback != null)
			mCallback.onProgress((int) mProgress);
	}

	/**
	 * this method sets the progress for the gpx file
	 * 
	 * @param gpxProgress the progress
	 */
	public void setProgressGpx(int gpxProgress){
		// Starts from the full temp share and adds up to 95% of the gpx share: with 300 and 700,
		// gpxProgress 50 gives 63.25 and 100 gives 96.5.
		mProgress = (100 * mLengthTemp + mLengthGpx*gpxProgress*0.95) /(mLengthTemp + mLengthGpx);
		if (mCallback != null)
			mCallback.onProgress((int) mProgress);
	}

	/**
	 * this method sets the progress, when the gpx file was saved
	 */
	public void setGpxSaved(){
		mProgress = 100;
		if (mCallback != null)
			mCallback.onProgress((int) mProgress);
	}
}
