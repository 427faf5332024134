/*
 * Holds a mutable GPS state snapshot (fix state, error, accuracy, source, satellite counts,
 * provider and connection flags) behind plain getters and setters. clear() resets most fields but
 * leaves the provider-enabled and internet flags as they are. The static getWarningDialogueLevel
 * maps plain ints, including a GpsErrorInt error code, to a dialogue code without needing an
 * instance.
 */
package com.jalsarix.global.utils;

public class MatGpsStatus {

	private static final String TAG = MatGpsStatus.class.getName();
	private static final boolean DEBUG = false;

	/**
	 * Codes returned by getWarningDialogueLevel. LOCATION, MODE and RECEIVE each have an _INTERNET
	 * twin, and OK pairs with INTERNET; the twin is picked when newGps is false.
	 */
	public static final int GPSDIALOGUE_ERROR = 0;
	public static final int GPSDIALOGUE_OK = 1;
	public static final int GPSDIALOGUE_LOCATION_INTERNET = 2;
	public static final int GPSDIALOGUE_LOCATION = 3;
	public static final int GPSDIALOGUE_MODE_INTERNET = 4;
	public static final int GPSDIALOGUE_MODE = 5;
	public static final int GPSDIALOGUE_RECEIVE_INTERNET = 6;
	public static final int GPSDIALOGUE_RECEIVE = 7;
	public static final int GPSDIALOGUE_INTERNET = 8;
	public static final int GPSDIALOGUE_UNKNWON = 9;

	public static enum GpsSource {

		LOCATION,
		NMEA

	}

	private int mNextSequenceNumber = 0;
	private long mLocalTime;

	private MatGpsStateEnum mGpsState = MatGpsStateEnum.GPSOFF;
	private MatGpsError mGpsError = MatGpsError.NO;

	private double mAccuracy;
	private double mWildPointFilterQuality = 0.0d;

	/**
	 * Starts as NMEA; clear() replaces it with the source it is given.
	 */
	private GpsSource mGpsSource = GpsSource.NMEA;

	private int mProviderLocationMode;
	private boolean mHasValidGpsValues;
	private boolean mIsGpsProviderEnabled;
	private boolean mInternetconnectionOn;

	private MatGpsViewStatus mMatGpsViewStatus = MatGpsViewStatus.OFF;

	private int mSatInView;
	private int mSatUsedInFix;

	/**
	 * Resets for the given source and sets mProviderLocationMode to -1, which
	 * getWarningDialogueLevel treats as a mode not yet known.
	 */
	public void clear( GpsSource gpssource ) {
		mLocalTime = 0L;
		mNextSequenceNumber = 0;
		mGpsState = MatGpsStateEnum.GPSOFF;
		mGpsSource = gpssource;
		mGpsError = MatGpsError.NO;
		mAccuracy = 0d;
		mWildPointFilterQuality = 0.0d;
		mHasValidGpsValues = false;
		mMatGpsViewStatus = MatGpsViewStatus.OFF;
		mProviderLocationMode = -1;
		mSatUsedInFix = 0;
		mSatInView = 0;
	}

	public void setGpsError( MatGpsError gpserror ) {
		mGpsError = gpserror;
	}

	public MatGpsError getGpsError() {
		return mGpsError;
	}

	public void setGpsState( MatGpsStateEnum gpsstate ) {
		mGpsState = gpsstate;
	}

	public void setMatGpsViewStatus( MatGpsViewStatus matgpsviewstatus ) {
		mMatGpsViewStatus = matgpsviewstatus;
	}

	public MatGpsViewStatus getMatGpsViewStatus() {
		return mMatGpsViewStatus;
	}

	public MatGpsStateEnum getGpsState() {
		return mGpsState;
	}

	public void setAccuracy( double accuracy ) {
		mAccuracy = accuracy;
	}

	public double getAccuracy() {
		return mAccuracy;
	}

	public void setGpsSource( GpsSource gpssource ) {
		mGpsSource = gpssource;
	}

	public GpsSource getGpsSource() {
		return mGpsSource;
	}

	public double getWildPointFilterQuality() {
		return mWildPointFilterQuality;
	}

	public void setWildPointFilterQuality( double wpfq ) {
		mWildPointFilterQuality = wpfq;
	}

	public int getNextSequenceNumber() {
		return mNextSequenceNumber;
	}

	public long getLocalTime() {
		return mLocalTime;
	}

	public void setLocalTime( long localtime ) {
		mLocalTime = localtime;
	}

	public void setProviderLocationMode( int providerlocationmode ) {
		mProviderLocationMode = providerlocationmode;
	}

	public int getProviderLocationMode() {
		return mProviderLocationMode;
	}

	@Deprecated
	public boolean getHasValidGpsValues() {
		return mHasValidGpsValues;
	}

	public void setHasValidGpsValues( boolean isvalid ) {
		mHasValidGpsValues = isvalid;
	}

	public void setSatInView( int satsinview ) {
		mSatInView = satsinview;
	}

	public int satInView() {
		return mSatInView;
	}

	public void setSatUsedInFix( int satsused ) {
		mSatUsedInFix = satsused;
	}

	public int satUsedInFix() {
		return mSatUsedInFix;
	}

	public void setInternetConnection( boolean internetconnection ) {
		mInternetconnectionOn = internetconnection;
	}

	public boolean isInternetconnectionOn() {
		return mInternetconnectionOn;
	}

	public void setIsGpsProviderEnabled( boolean isEnabled ) {
		mIsGpsProviderEnabled = isEnabled;
	}

	public boolean isGpsProviderEnabled() {
		return mIsGpsProviderEnabled;
	}

	/**
	 * The error code selects a table, then the provider location mode selects the answer, with
	 * internet status checked only in some cells. Example: NO error, mode 2, internet status 3 and
	 * newGps false give GPSDIALOGUE_INTERNET.
	 */
	public static int getWarningDialogueLevel( int gpserror, int providerlocationmode, int internetconnectionstatus, boolean newGps ) {

		// Only status values 2, 3 and 4 count as connected; any other value counts as offline.
		boolean internetOn = internetconnectionstatus == 2
			|| internetconnectionstatus == 3
			|| internetconnectionstatus == 4;

		// providerlocationmode -1 means the mode is not known yet
		switch ( gpserror ) {

			case GpsErrorInt.NO:

				// Mode 0 asks for location whatever the internet status. The unknown mode -1 is
				// handled like 1 to 3 here, unlike the timeout cases, where it joins 0.
				switch ( providerlocationmode ) {
					case 0:
						return newGps ? GPSDIALOGUE_LOCATION : GPSDIALOGUE_LOCATION_INTERNET;
					case -1:
					case 1:
					case 2:
					case 3:
						if ( internetOn )
							return newGps ? GPSDIALOGUE_OK : GPSDIALOGUE_INTERNET;
						return newGps ? GPSDIALOGUE_RECEIVE : GPSDIALOGUE_RECEIVE_INTERNET;
				}
				break;

			case GpsErrorInt.GEOTIMEOUT:

				// Internet status plays no part here; only mode 2 leads to a MODE dialogue.
				switch ( providerlocationmode ) {
					case -1:
					case 0:
						return newGps ? GPSDIALOGUE_LOCATION : GPSDIALOGUE_LOCATION_INTERNET;
					case 1:
					case 3:
						return newGps ? GPSDIALOGUE_RECEIVE : GPSDIALOGUE_RECEIVE_INTERNET;
					case 2:
						return newGps ? GPSDIALOGUE_MODE : GPSDIALOGUE_MODE_INTERNET;
				}
				break;

			case GpsErrorInt.STATUSTIMEOUT:

				// Modes 1 and 3 behave as in the NO case, where a connection gives OK or INTERNET,
				// but mode 2 asks for a mode change.
				switch ( providerlocationmode ) {
					case -1:
					case 0:
						return newGps ? GPSDIALOGUE_LOCATION : GPSDIALOGUE_LOCATION_INTERNET;
					case 2:
						return newGps ? GPSDIALOGUE_MODE : GPSDIALOGUE_MODE_INTERNET;
					case 1:
					case 3:
						if ( internetOn )
							return newGps ? GPSDIALOGUE_OK : GPSDIALOGUE_INTERNET;
						return newGps ? GPSDIALOGUE_RECEIVE : GPSDIALOGUE_RECEIVE_INTERNET;
				}
				break;

			case GpsErrorInt.COMPLETETIMEOUT:

				// Here mode 2 joins 0 and -1 in asking for location, and internet status is
				// ignored.
				switch ( providerlocationmode ) {
					case -1:
					case 0:
					case 2:
						return newGps ? GPSDIALOGUE_LOCATION : GPSDIALOGUE_LOCATION_INTERNET;
					case 1:
					case 3:
						return newGps ? GPSDIALOGUE_RECEIVE : GPSDIALOGUE_RECEIVE_INTERNET;
				}
				break;

		}
		// Reached for an error code outside 0 to 3 or a mode outside -1 to 3, since each inner
		// switch breaks out when no case matches.
		return GPSDIALOGUE_ERROR;
	}

}
