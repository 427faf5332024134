/*
 * Builds one process-wide ServiceTextToSpeech and caches it: the API 21 variant on Lollipop and
 * later, the API 14 variant from Ice Cream Sandwich. Later calls ignore their context and
 * callback, and below API 14 the result is null. releaseServiceTextToSpeech shuts the instance
 * down and clears the cache.
 */
package com.mivatec.services.tts;

import android.content.Context;
import android.os.Build;

public class ServiceTextToSpeechFactory {

	private static ServiceTextToSpeech mServiceTextToSpeech = null;
	
	/**
	 * get ServiceTextToSpeech, different version for API >= 21 or API >= 14 are available
	 * @param context
	 * @param callback
	 * @return
	 */
	public static ServiceTextToSpeech
			getServiceTextToSpeech(Context context, ServiceTextToSpeechCallback callback) {
		
		if (mServiceTextToSpeech != null) return mServiceTextToSpeech;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mServiceTextToSpeech = new Api21ServiceTextToSpeech(context, callback);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mServiceTextToSpeech = new Api14ServiceTextToSpeech(context, callback);
		}
		return mServiceTextToSpeech;
	}
	
	public static void releaseServiceTextToSpeech() {
		if (mServiceTextToSpeech != null) {
			mServiceTextToSpeech.shutdown();
		}
		mServiceTextToSpeech = null;
	}

}
