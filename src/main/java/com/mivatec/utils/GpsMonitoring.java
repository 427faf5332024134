/*
 * Measures how often location updates arrive compared with calls made while a fix is available,
 * during an outdoor recording, with separate counts for display on and display off. trigger()
 * counts fix-available calls and onLocationChanged() counts received locations. Both first pass
 * through shallMontior(), which needs setSportType() and setRecordingState() to have been called,
 * and then run analyse(). analyse() turns the counters into ratios capped at 1, published as
 * 0..255 rates. It also writes the warn flag and the don't-ask-for-rating flag to the default
 * shared preferences. reset() restores all counters and clears both flags.
 */
package com.mivatec.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.jalsarix.global.utils.RecordingState;
import com.mivatec.global_utils.Swatch;

public class GpsMonitoring
{
    @SuppressWarnings("unused")
    private final static String       TAG                               = "GpsMonitoring";
    private static final boolean      DEBUG                             = false;
    public static final String        SP_KEY_GPSMONITOR_DONTASKFORRATING = "SP_KEY_GPSMONITOR_DONTASKFORRATING";
    public static final String        SP_KEY_GPSMONITOR_WARN_TIMESTAMP  = "SP_KEY_GPSMONITOR_WARN_TIMESTAMP";
    private static final String       SP_KEY_GPSMONITOR_WARN            = "SP_KEY_GPSMONITOR_WARN";

    /**
     * A ratio below 0.7 received locations per trigger is treated as poor.
     */
    private static final double       RATIO_LIMIT                       = 0.7d;
    /**
     * Ratios are computed only once a trigger counter exceeds 30. Counters start at 20, so at
     * least 11 counted triggers are needed after construction or reset().
     */
    private static final long         GATE                              = 30;
    private static final long         INITVALUE                         = 20;

    private PowerManager              mPowerManager;
    private SharedPreferences         mSharedPreferences;
    private RecordingState            mRecordingState;
    private boolean                   isOutdoor;
    private long                      mTriggerCounterDisplayAlways;
    private long                      mLocationCounterDisplayAlways;
    private long                      mTriggerCounterDisplayOn;
    private long                      mLocationCounterDisplayOn;
    private long                      mTriggerCounterDisplayOff;
    private long                      mLocationCounterDisplayOff;
    /**
     * Last published ratios. They stay at 1 until the matching trigger counter passes GATE.
     */
    private double                    mRatioDisplayOff                  = 1d;
    private double                    mRatioDisplayOn                   = 1d;
    /**
     * Display state seen at the previous check. It is null until the first check so the first
     * reading is not treated as a change.
     */
    private Boolean                   mPrevIsDisplayOn;
    
    public GpsMonitoring(Context context)
    {
        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mTriggerCounterDisplayAlways = INITVALUE;
        mLocationCounterDisplayAlways = INITVALUE;
        mTriggerCounterDisplayOn = INITVALUE;
        mLocationCounterDisplayOn = INITVALUE;
        mTriggerCounterDisplayOff = INITVALUE;
        mLocationCounterDisplayOff = INITVALUE;
    }
    
    /**
     * Calls without a fix are ignored, so only time with a fix counts toward the expected number
     * of locations. timestamp is not read.
     */
    public void trigger(long timestamp, boolean isFixAvailable)
    {
        if (shallMontior() == false)
            return;

        if (isFixAvailable == false)
            return;

        mTriggerCounterDisplayAlways++;
        boolean isDisplayOn = isDisplayOn();
        if (isDisplayOn)
            mTriggerCounterDisplayOn++;
        else 
            mTriggerCounterDisplayOff++;
        
        analyse(isDisplayOn);
    }
        
    public void onLocationChanged(Location location)
    {
        if (shallMontior() == false)
            return;
        
        // Locations are counted in the same three buckets as triggers. Locations can outnumber
        // triggers, so ratios above 1 are capped in analyse().
        mLocationCounterDisplayAlways++;
        boolean isDisplayOn = isDisplayOn();
        if (isDisplayOn)
            mLocationCounterDisplayOn++;
        else 
            mLocationCounterDisplayOff++;
        
        analyse(isDisplayOn);
    }
    
    public void setSportType(Sport.Type type)
    {
        isOutdoor = type == Sport.Type.OUTDOOR;
    }   
    
    public void setRecordingState(RecordingState state)
    {
        mRecordingState = state;
    }  
    
    /**
     * Also clears both preference flags so they do not carry over past the reset.
     */
    public void reset()
    {
        mTriggerCounterDisplayAlways = INITVALUE;
        mLocationCounterDisplayAlways = INITVALUE;
        mTriggerCounterDisplayOn = INITVALUE;
        mLocationCounterDisplayOn = INITVALUE;
        mTriggerCounterDisplayOff = INITVALUE;
        mLocationCounterDisplayOff = INITVALUE;
        mRatioDisplayOn = 1.0d;
        mRatioDisplayOff = 1.0d;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(SP_KEY_GPSMONITOR_DONTASKFORRATING, false);
        editor.putBoolean(SP_KEY_GPSMONITOR_WARN, false);
        editor.apply();
    }
    
    /**
     * A null SharedPreferences gives false.
     */
    public static boolean getEnergyManagementWarning(SharedPreferences sp)
    {
        if (sp != null)
        {
            return sp.getBoolean(SP_KEY_GPSMONITOR_WARN, false);
        }
        return false;
    }
    
    public static void resetEnergyManagementWarning(SharedPreferences sp)
    {
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(SP_KEY_GPSMONITOR_WARN, false);
            editor.apply();
        }
    }
    
    /**
     * Counting happens only for an outdoor sport while the state is RECORDING. A null state or any
     * other state stops it.
     */
    private boolean shallMontior()
    {
        if (isOutdoor == false)
            return false;

        if (mRecordingState == null)
            return false;
        
        switch (mRecordingState)
        {
            case RECORDING:
                return true;
            default:
                return false;
        }
    }

    /**
     * Maps the ratio onto 0..255 with truncation. For example, ratio 0.5 gives 127.
     */
    public int getGpsRateDisplayOn()
    {
        return (int)(255d * mRatioDisplayOn);
    }
    
    public int getGpsRateDisplayOff()
    {
        return (int)(255d * mRatioDisplayOff);
    }
    
    private void analyse(boolean isDisplayOn)
    {
        // These locals start at 1, so a bucket that has not passed GATE counts as fine in the
        // warning decision below.
        double internalRatioDisplayOff = 1d;
        double internalRatioDisplayOn = 1d;
        
        // The overall ratio only feeds the don't-ask-for-rating flag. Until the overall trigger
        // counter passes GATE it is 1, so the flag is written as false.
        double ratioAlways = (mTriggerCounterDisplayAlways <= GATE) ? 1d : ((double)mLocationCounterDisplayAlways) / ((double)mTriggerCounterDisplayAlways);
        if (ratioAlways > 1d)
            ratioAlways = 1d;
        
        if (mTriggerCounterDisplayOff > GATE)
        {
            internalRatioDisplayOff = ((double)mLocationCounterDisplayOff) / ((double)mTriggerCounterDisplayOff);
            if (internalRatioDisplayOff > 1d)
                internalRatioDisplayOff = 1d;
            mRatioDisplayOff = internalRatioDisplayOff;
        }
        
        if (mTriggerCounterDisplayOn > GATE)
        {
            internalRatioDisplayOn = ((double)mLocationCounterDisplayOn) / ((double)mTriggerCounterDisplayOn);
            if (internalRatioDisplayOn > 1d)
                internalRatioDisplayOn = 1d;
            mRatioDisplayOn = internalRatioDisplayOn;
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        
        boolean isWarn = false;
        // The warn flag is updated only while the display is off. It is set only when the
        // display-on ratio is good and the display-off ratio is poor: on 0.9 with off 0.5 warns,
        // while on 0.5 with off 0.5 does not. A warning also stores the current time from Swatch.
        if (isDisplayOn == false)
        {
            if (internalRatioDisplayOn >= RATIO_LIMIT && internalRatioDisplayOff >= RATIO_LIMIT)
            {
                //all is fine
                isWarn = false;                
            }
            else if (internalRatioDisplayOn >= RATIO_LIMIT && internalRatioDisplayOff < RATIO_LIMIT)
            {
                //warn
                isWarn = true;
            }
            else if (internalRatioDisplayOn < RATIO_LIMIT && internalRatioDisplayOff >= RATIO_LIMIT)
            {
                //warn? strange...
                isWarn = false;
            }
            else if (internalRatioDisplayOn < RATIO_LIMIT && internalRatioDisplayOff < RATIO_LIMIT)
            {
                isWarn = false;
            }
            
            editor.putBoolean(SP_KEY_GPSMONITOR_WARN, isWarn);
            if (isWarn)
                editor.putLong(SP_KEY_GPSMONITOR_WARN_TIMESTAMP, Swatch.getInstance().currentTimeMillis());
        }
        
        // Written on every analysis, whatever the display state.
        boolean isDoNotAskAgain = (ratioAlways < RATIO_LIMIT)  ? true : false;
        editor.putBoolean(SP_KEY_GPSMONITOR_DONTASKFORRATING, isDoNotAskAgain);
        editor.apply();
    }
    
    private boolean isDisplayOn()
    {
        // isInteractive() is taken as the display-on state.
        boolean displayOn = mPowerManager.isInteractive();
        
        if (mPrevIsDisplayOn == null)
        {
            mPrevIsDisplayOn = displayOn;
        }
        else
        {
            // Only a switch to off restarts counters; switching back on keeps the display-on
            // counters. Starting the off counters at GATE means a single new trigger pushes them
            // past it.
            if (mPrevIsDisplayOn != displayOn)
            {
                if (displayOn == false)
                {
                    //display was turned off, so start the display-off counters at the gate to make the monitoring faster
                    mTriggerCounterDisplayOff = GATE;
                    mLocationCounterDisplayOff = GATE;
                }
                mPrevIsDisplayOn = displayOn;
            }
        }
        return displayOn;
    }
}
