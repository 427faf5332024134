/*
 * Tracks the inputs that decide the auto-pause indicator and folds them into one of the four
 * public AUTOPAUSE_* codes. The inputs are the feature switch, recording, pause type, and blocking
 * by the lock button or by a manual pause. Every setter stores its input and then pushes the
 * recomputed code to the callback given at construction, so the listener sees each change at once.
 * No call order is required: all fields start false or zero, which yields AUTOPAUSE_OFF.
 */
package com.mivatec.gpsfilter;

public class AutoPauseState {
    public static final int AUTOPAUSE_OFF = 0;
    public static final int AUTOPAUSE_ON = 1;
    public static final int AUTOPAUSE_ACTIVATED = 2;
    public static final int AUTOPAUSE_DEACTIVATED = 3;
    private static final int AUTOPAUSE_TYPE_NO = 0;
    private static final int AUTOPAUSE_TYPE_ACC_AND_GPS = 1;
    private static final int AUTOPAUSE_TYPE_GPS = 2;
    private static final int AUTOPAUSE_TYPE_ACC = 3;
    /**
     * Receiver of every state push; when null, the setters only store their value.
     */
    private AutoPauseStateCallback mAutoPauseStateCallback;
    private boolean mIsRecording;
    private boolean mAutomaticPauseOn;
    private int mAutoPauseType;
    private boolean mBlockAutoPauseByLockButton;
    private boolean mBlockAutoPauseByManualPause;

    /**
     * Only code in this package can create an instance; a null callback is accepted and silences
     * all pushes.
     */
    AutoPauseState(final AutoPauseStateCallback callback){
        mAutoPauseStateCallback = callback;
    }

    public void setAutomaticPauseOn(boolean automaticPauseOn) {
        mAutomaticPauseOn = automaticPauseOn;
        if (mAutoPauseStateCallback != null) {
            mAutoPauseStateCallback.onAutomaticPauseState(this.calcAutopauseState());
        }
    }

    public void setIsRecording(boolean isRecording){
        mIsRecording = isRecording;
        if (mAutoPauseStateCallback != null) {
            mAutoPauseStateCallback.onAutomaticPauseState(this.calcAutopauseState());
        }
    }

    public void setBlockAutoPauseByLockbutton(boolean lockButton) {
        mBlockAutoPauseByLockButton = lockButton;
        if (mAutoPauseStateCallback != null) {
            mAutoPauseStateCallback.onAutomaticPauseState(this.calcAutopauseState());
        }
    }

    public void setBlockAutpauseByManualPause(boolean autoPauseBlocked) {
        mBlockAutoPauseByManualPause = autoPauseBlocked;
        if (mAutoPauseStateCallback != null) {
            mAutoPauseStateCallback.onAutomaticPauseState(this.calcAutopauseState());
        }
    }

    public void setAutoPauseType(int autoPauseType){
        mAutoPauseType = autoPauseType;
        if (mAutoPauseStateCallback != null) {
            mAutoPauseStateCallback.onAutomaticPauseState(this.calcAutopauseState());
        }
    }

    /**
     * Delivers the current code through the callback on the calling thread instead of returning
     * it; without a callback it does nothing.
     */
    public void getAutoPauseStateAsync(){
        if (mAutoPauseStateCallback != null) {
            mAutoPauseStateCallback.onAutomaticPauseState(this.calcAutopauseState());
        }
    }

    /**
     * Returns the code directly and does not notify the callback.
     */
    public int getAutoPauseState(){
        return this.calcAutopauseState();
    }

    /**
     * Only types GPS and ACC_AND_GPS yield anything but OFF; NO, ACC and unknown values fall
     * through every switch. With the feature on and type GPS: not recording gives ON, recording
     * gives ACTIVATED, and recording with a block flag set gives DEACTIVATED.
     */
    private int calcAutopauseState(){
        int autoPauseState = AutoPauseState.AUTOPAUSE_OFF;
        boolean autoPauseBlocked = false;
        // Either block source alone is enough, so both must be cleared before ACTIVATED can
        // return.
        if (mBlockAutoPauseByManualPause || mBlockAutoPauseByLockButton){
            autoPauseBlocked = true;
        }
        if (mAutomaticPauseOn){
            if (mIsRecording){
                if (autoPauseBlocked){
                    switch (mAutoPauseType){
                        case AutoPauseState.AUTOPAUSE_TYPE_GPS:
                        case AutoPauseState.AUTOPAUSE_TYPE_ACC_AND_GPS:
                            autoPauseState = AutoPauseState.AUTOPAUSE_DEACTIVATED;
                            break;
                    }
                } else {
                    switch (mAutoPauseType){
                        case AutoPauseState.AUTOPAUSE_TYPE_GPS:
                        case AutoPauseState.AUTOPAUSE_TYPE_ACC_AND_GPS:
                            autoPauseState = AutoPauseState.AUTOPAUSE_ACTIVATED;
                            break;
                    }
                }
            }else{
                switch (mAutoPauseType){
                    case AutoPauseState.AUTOPAUSE_TYPE_GPS:
                    case AutoPauseState.AUTOPAUSE_TYPE_ACC_AND_GPS:
                        autoPauseState = AutoPauseState.AUTOPAUSE_ON;
                        break;
                }
            }
        }
        return autoPauseState;
    }

    // a simple callback that we're setting from the caller
    public interface AutoPauseStateCallback {
        void onAutomaticPauseState(final int autoPauseState);
    }

}
