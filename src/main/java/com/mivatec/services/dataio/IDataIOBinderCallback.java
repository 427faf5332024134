/*
 * Events DataIOService sends a bound client: status text, progress, and onReady with the ReadyType
 * that ended a run.
 */
package com.mivatec.services.dataio;

public interface IDataIOBinderCallback {
	public void onReady(ReadyType r, boolean backPressed);
	public void onProgress(int progress);
	public void onTextStatus(java.lang.String textStatus);
	public enum ReadyType {
		NOTHING,
		TEMPSAVED,
		GPXUNCONSUMED,
		FILEERROR,
		IMPORTERROR,
		TEMPFILESAVEERROR,
	}
}
