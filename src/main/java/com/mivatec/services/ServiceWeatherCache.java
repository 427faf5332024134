/*
 * Keeps one process-wide cached weather record and decides, for each location query, whether to
 * serve it or to start a background HTTPS fetch. getWeather compares the record's age and distance
 * against the one-hour and distance limits. loadWeather then has to pass several gates before it
 * queues LoadWeatherTask on a shared serial executor: the download switch, network, error
 * back-off, format error, installation id and in-flight flag. The task reads a JSON reply on a
 * worker thread, and onPostExecute either stores the record or maps the failure to a
 * WeatherServiceState; every state change reaches the registered Callback through setState.
 * getPreferences and setPreferences turn the record into a 20-field semicolon string and back so
 * it can outlive the process.
 */
package com.mivatec.services;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.JsonReader;
import android.widget.Toast;

import com.jalsarix.db.MatDbWaypoint;
import com.jalsarix.global.utils.Weather;
import com.jalsarix.global.utils.WeatherServiceState;
import com.mivatec.global_utils.ErrorMemory;
import com.mivatec.global_utils.Swatch;
import app.workout2.SerialExecutor;
import com.mivatec.utils.InstIdService;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.binary.StringUtils;

public class ServiceWeatherCache
{
	private static final String WEBSITE = "https://weather.service.example/400/getWeather40.php";
	/**
	 * 3,600,000 ms; a cached record older than this is refetched by getWeather and by
	 * setPreferences.
	 */
	private static final long MINDURATIONBETWEENREQUESTS = 1 * 60 * 60 * 1000; // 1 hour
	/**
	 * Compared with the value of MatDbWaypoint.getDistance between the query position and the
	 * cached lat/lon; a larger move forces a refetch.
	 */
	private static final long MINDISTANCEBETWEENREQUESTS = 20000; //distance in meters 
	/**
	 * 60,000 ms, measured from mLastErrorTime and applied only while mState is SERVERERROR,
	 * SERVERUNREACHABLE or XMLFORAMTERROR.
	 */
	private static final long MINDURATIONAFTERERROR = 1 * 60 * 1000; // wait at least one minute after an error before requesting again

	private static final boolean DEBUG = false;
	    
    /**
     * Tag passed to TrafficStats on the worker thread so the request's traffic is counted under
     * it.
     */
    private static final int THREAD_STAT_ID = 120;
	/**
	 * Created lazily by getInstance; shared by every caller.
	 */
	private static ServiceWeatherCache mServiceWeatherCacheSingleton;
	/**
	 * Filled on the worker thread by doInBackground and read on the main thread by onPostExecute;
	 * weather is set only after an HTTP 200 reply was parsed to the end without throwing.
	 */
	final public static class Result
	{
		public boolean success = true;
		public Exception exception;
		public Weather weather;
		public int httpResponseCode = 0;
		/**
		 * Defaults to false, so a reply without a "validid" field makes onPostExecute reset the
		 * installation id.
		 */
		public boolean validId;
		@Override
		public String toString()
		{
			String ret = "";
			if (weather != null)
				ret += weather.toString();
			if (exception != null)
				ret += exception.toString();
			ret += " success=" + success + " httpResponseCode=" + httpResponseCode;
			return ret;						
		}	
	}
	private final String TAG = "ServiceWeatherCache";
	/**
	 * Guards only mIsLoading, which loadWeather sets on the caller's thread and onPostExecute
	 * clears.
	 */
	private final Object mLock = new Object();
	/**
	 * True from queueing a task until its onPostExecute runs, so at most one request is pending at
	 * a time.
	 */
	private boolean mIsLoading = false;
	private boolean mIsWeatherDownloadActivated = true;
	/**
	 * Replaced as a whole by onPostExecute or setPreferences; null until one of them succeeds.
	 */
	private volatile Weather mWeather;
	/**
	 * Set on every failed fetch; together with the error states it drives the one-minute back-off.
	 */
	private long mLastErrorTime;
	
	private volatile WeatherServiceState mState = WeatherServiceState.VALIDDATA;
	private Context mContext;
	private Callback mCallback;
	/**
	 * Filled by the constructor; keeps its initial value if the package lookup fails, and is sent
	 * as the versioncode query parameter.
	 */
	private static String mVersionCode = "";
	/**
	 * onServiceWeatherState is called from setState on whichever thread changes the state;
	 * onWeather is called on the main thread after a successful fetch.
	 */
	public interface Callback
	{		
		public void onWeather(Weather weather);
		public void onServiceWeatherState(WeatherServiceState weatherState);
	}
	
	private ServiceWeatherCache(Context context)
	{
		mContext = context;
		try
		{
			PackageInfo pinfo;
			// A NameNotFoundException is swallowed, leaving mVersionCode unchanged.
			pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			
			mVersionCode = Integer.toString(pinfo.versionCode);
		} catch (PackageManager.NameNotFoundException e)
		{
		}	
	}
	
	/**
	 * Switching on marks the cached record invalid, so the next getWeather with a location
	 * refetches regardless of its age or distance.
	 */
	public void setWeatherDownloadActivated(boolean activated)
	{
		/* if it is off, then the we are in 'deactivated' state this is not only a visual state, it should not connect to the server*/
		mIsWeatherDownloadActivated = activated;
		if (!mIsWeatherDownloadActivated )
			setState(WeatherServiceState.DEACTIVATED);
		else
		{
			setState(WeatherServiceState.WAITFORGPS);
			if (mWeather != null)
				mWeather.valid = false;
		}
	}
	public  WeatherServiceState getServiceWeatherCacheState()
	{
		return mState;
	}
	
	/**
	 * localTime is stamped by onPostExecute with the device clock when the reply arrives; -1 means
	 * nothing is cached.
	 */
	public long getLastUpdateTime()
	{
		long t = -1;
		if (mWeather != null)
				t = mWeather.localTime;
		return t;
	}
	
	/**
	 * A null location returns the cache without any checks. When a refetch is started, the method
	 * returns null and the new record arrives later through Callback.onWeather. During the error
	 * back-off it returns the cache even if stale.
	 */
	public Weather getWeather(Location location)
	{
		Weather weather = null;
		
		if (location == null)
		{
			weather = mWeather;
			return weather;
		}
			
		// do not reload shortly after a server error
		if (!((mState == WeatherServiceState.SERVERERROR) || (mState == WeatherServiceState.SERVERUNREACHABLE) || (mState == WeatherServiceState.XMLFORAMTERROR))
			|| ((Swatch.getInstance().currentTimeMillis() - mLastErrorTime) >= MINDURATIONAFTERERROR))
		{
			// load data and store insiede memory	
			double latitude = location.getLatitude(); 
			double longitude = location.getLongitude(); 
			
			if (mWeather != null)
			{
				// Example: a record cached at 10:00 and queried at 11:30 gives 5,400,000 ms, which
				// exceeds 3,600,000, so it is refetched even at the same spot.
				long duration = Swatch.getInstance().currentTimeMillis() - mWeather.localTime;
				double distance = MatDbWaypoint.getDistance(latitude, longitude, mWeather.lat, mWeather.lon);	
				// check for weather again
				if ((duration > MINDURATIONBETWEENREQUESTS) || (distance > MINDISTANCEBETWEENREQUESTS) || (mWeather.valid == false))
				{	
					// Set before loadWeather so listeners see UNVALIDDATA; loadWeather may
					// overwrite it with DEACTIVATED, NONETWORK or LOADING.
					setState(WeatherServiceState.UNVALIDDATA);													
					loadWeather(latitude, longitude);
				}
				else
				{
					// A fresh record near the current position is served from memory with no
					// request.
					weather = mWeather;
				}
			}
			else
			{
				setState(WeatherServiceState.UNVALIDDATA);													
				loadWeather(latitude, longitude);
			}		
		}	
		else
			weather = mWeather;
		return weather;
	}
	
	
	
	public void setCallback(Callback callback)
	{
		mCallback = callback;
	}

	static public ServiceWeatherCache getInstance(Context context)
	{
		if (mServiceWeatherCacheSingleton == null)
		{
			// Keeps the application context rather than the caller's, so the long-lived singleton
			// holds no Activity.
			mServiceWeatherCacheSingleton = new ServiceWeatherCache(context.getApplicationContext());			
		}
		return mServiceWeatherCacheSingleton;		
	}
	
	/**
	 * Returns "" when nothing is cached or building the string throws, for example a null string
	 * field failing on getBytes; a toast then shows the message.
	 */
	public String getPreferences()
	{
		if (mWeather != null)
		{
			try
			{
				String buffer = ""; 							
				// Field order must match the indexes read in setPreferences, from 0 (localTime) to
				// 19 (sunriseTime).
				buffer += mWeather.localTime + ";";
				buffer += mWeather.lat + ";";
			    buffer += mWeather.lon + ";";
			    buffer += mWeather.temperature + ";";				    
				buffer += mWeather.temperatureMin + ";";
				buffer += mWeather.temperatureMax + ";";
				buffer += mWeather.humidity + ";";
				buffer += mWeather.preasure + ";";
				buffer += mWeather.windSpeed + ";";
				buffer += mWeather.windDirection + ";";
				// Text fields are Base64 URL-safe encoded so a ';' inside them cannot split the
				// record.
				buffer += Base64.encodeToString(mWeather.windDirectionCode.getBytes(), Base64.URL_SAFE) + ";";
			    buffer += mWeather.clouds + ";";
			    buffer += mWeather.precipitationValue + ";";
			    buffer += Base64.encodeToString(mWeather.precipitationMode.getBytes(), Base64.URL_SAFE) + ";";
			    buffer += mWeather.weatherId + ";";
			    buffer += Base64.encodeToString(mWeather.provider.getBytes(), Base64.URL_SAFE) + ";";
			    buffer += Base64.encodeToString(mWeather.city.getBytes(), Base64.URL_SAFE) + ";";
			    buffer += Base64.encodeToString(mWeather.country.getBytes(), Base64.URL_SAFE) + ";";
			    buffer += mWeather.sunsetTime + ";";
			    buffer += mWeather.sunriseTime; 
			     return buffer;
			}
			catch (Exception e)
			{
				Toast.makeText(mContext,"ServiceWeatherCache: " + e.getLocalizedMessage(),Toast.LENGTH_SHORT).show();				
			}		
		}
		return "";
	}
	
	/**
	 * Null or empty input, or any string that does not split into exactly 20 fields, is ignored;
	 * parse exceptions propagate to the caller.
	 */
	public void setPreferences(String prefs)
	{
		String[] values;		
		if (prefs == null || prefs.equals(""))
			return;	
		// String.split drops trailing empty strings, so a record ending in empty fields yields
		// fewer than 20 values and is skipped.
		values = prefs.split(";");
		if (values.length == 20)
		{
			mWeather = new Weather();
			byte[] data; 
			mWeather.localTime = Long.parseLong(values[0]);
			mWeather.lat = Double.parseDouble(values[1]);
			mWeather.lon = Double.parseDouble(values[2]);
			mWeather.temperature = Double.parseDouble(values[3]);
			mWeather.temperatureMin = Double.parseDouble(values[4]);
			mWeather.temperatureMax = Double.parseDouble(values[5]);
			mWeather.humidity = Double.parseDouble(values[6]);
			mWeather.preasure = Double.parseDouble(values[7]);			
			mWeather.windSpeed = Double.parseDouble(values[8]);
			mWeather.windDirection = Double.parseDouble(values[9]);
			data = Base64.decode(values[10], Base64.URL_SAFE); 
			mWeather.windDirectionCode = StringUtils.newStringUtf8(data);
		    mWeather.clouds = Integer.parseInt(values[11]);
		    mWeather.precipitationValue = Double.parseDouble(values[12]);
		    data = Base64.decode(values[13], Base64.URL_SAFE); 
		    mWeather.precipitationMode = StringUtils.newStringUtf8(data);
		    mWeather.weatherId = Integer.parseInt(values[14]);
		    data = Base64.decode(values[15], Base64.URL_SAFE); 
		    mWeather.provider = StringUtils.newStringUtf8(data);
		    data = Base64.decode(values[16], Base64.URL_SAFE); 
		    mWeather.city = StringUtils.newStringUtf8(data);
		    data = Base64.decode(values[17], Base64.URL_SAFE); 
		    mWeather.country = StringUtils.newStringUtf8(data);
		    mWeather.sunsetTime = Long.parseLong(values[18]);
		    mWeather.sunriseTime = Long.parseLong(values[19]);
				    
		    // Example: a record saved three hours earlier is 10,800,000 ms old, so a fetch for its
		    // stored coordinates starts at once.
		    if (Swatch.getInstance().currentTimeMillis() - mWeather.localTime > MINDURATIONBETWEENREQUESTS)
		    {
		    	loadWeather(mWeather.lat, mWeather.lon);
		    }
		}
	}
	
	private static boolean validWeather(double lat, double lon, long time, Weather weather)
	{
		boolean ret = false;
    	if (weather != null)
    	{
    			long dt = Swatch.getInstance().currentTimeMillis() - weather.localTime;
    			double distance = MatDbWaypoint.getDistance(lat, lon, weather.lat, weather.lon);	    			
    			if ((dt > MINDURATIONBETWEENREQUESTS) && (distance > MINDISTANCEBETWEENREQUESTS))
    			{
    				weather.valid = true;
    				ret = true;
    			}
    	}
		return ret;
	}
	
	private void loadWeather(double lat, double lon)
	{			
		if ((mIsWeatherDownloadActivated == false))
		{
			setState(WeatherServiceState.DEACTIVATED);	
			return;	
		}
		if (isNetworkAvailable() == false)
		{					
			setState(WeatherServiceState.NONETWORK);		
			return;							
		}
		// do not load data from server if weather request is pending in error state

		if (((mState == WeatherServiceState.SERVERERROR) || 
			 (mState == WeatherServiceState.SERVERUNREACHABLE) || 
			 (mState == WeatherServiceState.XMLFORAMTERROR))
			 && ((Swatch.getInstance().currentTimeMillis() - mLastErrorTime) < MINDURATIONAFTERERROR))	
		{
			// Still inside the one-minute back-off after a failed request, so no request is made.
			return; // Don't do anything, 
		}
	
		
	
		if (isNetworkAvailable() != true)
			return;
		if (mIsWeatherDownloadActivated == false)
			return;
				
		// do not reload wheather data after xml format error
		if (mState == WeatherServiceState.XMLFORAMTERROR)
			return;		
		 // Without an installation id no request is made, and the state stays as the caller left
		 // it.
		 String instId = InstIdService.getInstance(mContext).getCurrentInstId();		
		 if (instId != null)
		 {			
			synchronized (mLock)
			{		    	
		        // A second call while a task is pending does nothing; the pending task's result
		        // will update the cache.
		        if ((mIsLoading == false))
			    {      	
		        	mIsLoading = true;
		        	setState(WeatherServiceState.LOADING);
		        	String errorStr = null;
	        		// A pending error report from ErrorMemory is serialized and sent as the
	        		// request body.
	        		if(ErrorMemory.getInstance(mContext).getJson() != null)        			
	        			errorStr = ErrorMemory.getInstance(mContext).getJson().toString();
			    	
			    	// The executor is created lazily as a shared static, so its tasks run one
			    	// after another.
			    	if (SerialExecutor.instance == null)
			    		SerialExecutor.instance = new SerialExecutor();
			    	// The order of these arguments must match the indexes read in doInBackground;
			    	// the last one may be null.
			    	new LoadWeatherTask().executeOnExecutor(SerialExecutor.instance, 
			    			WEBSITE,
			    			String.valueOf(lat),
			    			String.valueOf(lon), 
			    			instId,
			    			mVersionCode,
			    			errorStr); 			
			    }		
			}			
		 }		
	}
	
	/**
	 * Runs the HTTPS request off the main thread; onPostExecute applies the outcome on the main
	 * thread.
	 */
	private class LoadWeatherTask extends AsyncTask<String, Integer, Result>
	{
		
		@Override
		protected Result doInBackground(String... params)
		{
			String urlString = params[0]; 
			String lat = params[1];
			String lng = params[2];
			String instid = params[3];
			String versionCode = params[4];
			String errorData = params[5]; // may be null;
			
	        // lat and lon arrive as String.valueOf(double) text, for example 48.1 becomes "48.1".
	        urlString = urlString + "?lat=" + lat + "&lon=" + lng+ "&instid=" + instid+ "&versioncode=" + versionCode;			
	        TrafficStats.setThreadStatsTag(THREAD_STAT_ID);	      
			Result result = new Result();
	        HttpsURLConnection urlConnection = null;
	        JsonReader jsonReader = null; 
	        InputStream responseInputStream = null;			
			try
			{
	            Thread.currentThread().setName("Weather Request");
	            URL url = new URL(urlString);
	            urlConnection = (HttpsURLConnection) url.openConnection();
	            // A timeout throws SocketTimeoutException, which is an IOException, so
	            // onPostExecute maps it to NONETWORK.
	            urlConnection.setConnectTimeout(15000);
	            urlConnection.setReadTimeout(20000);
	            // NO_WRAP keeps the encoded credentials on one line, as an HTTP header needs.
	            urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("WEATHER_USER:WEATHER_PASSWORD".getBytes("UTF-8"), Base64.NO_WRAP));
	         
	            // With a body to send, setDoOutput makes HttpURLConnection send a POST; otherwise
	            // the request is a GET.
	            if (errorData != null && !errorData.isEmpty()){
    	            urlConnection.setDoInput(true);
    	            urlConnection.setDoOutput(true);
    	            urlConnection.setUseCaches(false);
    	            urlConnection.setRequestProperty("Content-Type", "application/json");                    
    	        }
	            // The body is written after connect, and getResponseCode then finishes sending the
	            // request.
	            urlConnection.connect();
	            //send json error data
	            if (errorData != null && !errorData.isEmpty()){
    	            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
    	            try
    	            {
    	                wr.write(errorData.getBytes("UTF-8"));
    	            } finally
    	            {
    	                wr.close();
    	            }
    	        }
	            // A non-200 code leaves result.weather null, which onPostExecute maps to
	            // SERVERERROR.
	            result.httpResponseCode = urlConnection.getResponseCode();	            
				if (result.httpResponseCode == HttpURLConnection.HTTP_OK)
				{
					Weather weather = new Weather();
					responseInputStream = urlConnection.getInputStream();
					jsonReader =  new JsonReader(new InputStreamReader(responseInputStream, "UTF-8"));					
					// A wrong token type throws IllegalStateException and a non-numeric value
					// throws NumberFormatException, and both become XMLFORAMTERROR. Fields missing
					// from the reply keep the defaults of Weather.
					jsonReader.beginObject();					
			        while (jsonReader.hasNext()) 
			        {			        	
			            String name = jsonReader.nextName();			            
			            if (name.equals("provider")) 
			            {
			            	weather.provider = jsonReader.nextString();			            	
			            } 
			            else if (name.equals("temperature")) 
			            {				            	
			            	weather.temperature = jsonReader.nextDouble();
			            } 
			            else if (name.equals("weatherid")) 
			            {
			            	weather.weatherId = jsonReader.nextInt();
			            } 
			            else if (name.equals("lat")) 
			            {
			            	weather.lat = jsonReader.nextDouble();
			            } 
			            else if (name.equals("lon")) 
			            {
			            	weather.lon = jsonReader.nextDouble();			            	 
			            } 
			            else if (name.equals("validid")) 
			            {
			            	result.validId = jsonReader.nextBoolean();
			            } 			          
			            else 
			            {
			                // skip all values
			                jsonReader.skipValue();
			            }				   
			        }							        
			        jsonReader.endObject();					       
					result.weather = weather;
				}
			} 
			catch (Exception e)
			{
				// weather is assigned only after endObject, so any exception leaves result.weather
				// null.
				result.exception = e;
			} finally 
	        {
	            // The reader, stream and connection are each closed here whether the request
	            // succeeded or not; close failures are only printed.
	            if (responseInputStream != null) 
	            {
	                try 
	                {
	                	responseInputStream.close();
	                } catch (IOException e) 
	                {
	                    e.printStackTrace();
	                }
	            }	 
	            if (jsonReader != null) 
	            {
	                try 
	                {
	                	jsonReader.close();
	                } catch (IOException e) 
	                {
	                    e.printStackTrace();
	                }
	            }	            
	            if (urlConnection != null)
	            {
	                // getErrorStream is non-null only when the server answered with an error, and
	                // it is closed so the connection is released.
	                InputStream errorStream = urlConnection.getErrorStream();
	                if (errorStream != null)
	                {
	                    try
	                    {
	                        errorStream.close();
	                    } catch (IOException e)
	                    {
	                        e.printStackTrace();
	                    }
	                }
	                urlConnection.disconnect();
	            }
	        }						
			return result;
		}
		
		@Override
		protected void onPostExecute(Result result)
		{
			if (result.weather != null)
			{
				Weather weather = result.weather;
				// Stamped with the device clock on arrival; getWeather measures the record's age
				// from this time.
				weather.localTime = Swatch.getInstance().currentTimeMillis();
				weather.valid = true;
				mWeather = weather;
				if (mCallback != null)
					mCallback.onWeather(mWeather);
				setState(WeatherServiceState.VALIDDATA);
				// The server rejected the installation id, so it is reset and a new one is used
				// for later requests.
				if (!result.validId){
					InstIdService.getInstance(mContext).resetInstId();
				}
			}
			else // handle errors 
			{
				// mWeather => keep old weather data 
				if (result.exception != null)
				{
					// The time is recorded first, so the back-off counts from this failure; the
					// exception type chooses the state.
					mLastErrorTime = Swatch.getInstance().currentTimeMillis();
					if (result.exception instanceof java.lang.NumberFormatException)
					{
						setState(WeatherServiceState.XMLFORAMTERROR);				
					} else if (result.exception instanceof java.lang.IllegalStateException)
					{
						setState(WeatherServiceState.XMLFORAMTERROR);
					} else if (result.exception instanceof UnknownHostException)
					{
						setState(WeatherServiceState.SERVERUNREACHABLE);
					} else if (result.exception instanceof IOException)
					{
						
						setState(WeatherServiceState.NONETWORK);
					} else 
					{
						setState(WeatherServiceState.UNVALIDDATA);
					}
				} else 
				{
					mLastErrorTime = Swatch.getInstance().currentTimeMillis();
					// No exception but no record means the server answered with a non-200 code.
					if (result.httpResponseCode != HttpURLConnection.HTTP_OK)
					{
						setState(WeatherServiceState.SERVERERROR);	
					}
					else
					{
						setState(WeatherServiceState.UNVALIDDATA);	
					}
													
				}			
			}
			// Cleared only after the state update, so the next loadWeather can queue a new task.
			synchronized (mLock)
			{		    	
				mIsLoading = false;
			}			
		}
		
	}
	
	private boolean isNetworkAvailable()
	{
	    ConnectivityManager connectivityManager = 
	            (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // Returns true only when an active network exists and reports itself available.
	    return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
	}
	
	private void setState(WeatherServiceState state) 
	{	
		mState = state;
		// Copied to a local so a concurrent setCallback(null) between the check and the call
		// cannot cause a NullPointerException.
		Callback callback = mCallback;
		if (callback != null)
		{
			callback.onServiceWeatherState(mState);			
		}
	}
}
