/*
 * Connects to SocialShareService and hands a single SocialShareListener to its binder. The service
 * is started and then bound on the application context. Whichever comes last,
 * registerSocialShareListener or the connection, attaches the listener, and a connection also
 * sends the current Twitter status straight away. A lost connection triggers a restart and rebind,
 * and close detaches and unbinds.
 */
package com.mivatec.datahub;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.mivatec.services.socialshare.SocialShareBinder;
import com.mivatec.services.socialshare.SocialShareListener;
import com.mivatec.services.socialshare.SocialShareService;

public class SocialShareSource implements ServiceConnection {

	@SuppressWarnings("unused")
	private static final String TAG = DataSource.class.getSimpleName();

	private final Context mContext;
	private boolean mIsSocialShareServiceBound;
    private IBinder mSocialShareBinder;
    private SocialShareListener mSocialShareListener;

	public SocialShareSource(final Context context) {
		mContext = context;

        mIsSocialShareServiceBound = false;

        Intent service = new Intent(mContext, SocialShareService.class);
        mContext.getApplicationContext().startService(service);

        // With flags 0 the bind does not create the service itself, which is why startService runs
        // first; the result records whether a binding was set up.
        mIsSocialShareServiceBound = mContext.getApplicationContext().bindService(new Intent(mContext, SocialShareService.class), this, 0);
	}

	public void close() {
	    if (mIsSocialShareServiceBound) {
	        // The listener is cleared on the binder before unbinding, while mSocialShareListener
	        // itself is kept.
	        if (mSocialShareBinder != null) {
	            ((SocialShareBinder) mSocialShareBinder).setListener(null);
	        }
	    	mContext.getApplicationContext().unbindService(this);
	        mIsSocialShareServiceBound = false;
	        mSocialShareBinder = null;
	    }
	}

	public SocialShareBinder getSocialShareBinder() {
		return (mSocialShareBinder != null) ? (SocialShareBinder) mSocialShareBinder : null;
	}

	public void unregisterSocialShareListener() {
        mSocialShareListener = null;
        if (mSocialShareBinder != null) {
            ((SocialShareBinder) mSocialShareBinder).setListener(null);
        }
    }

    /**
     * Without a connection the listener is only stored, and onServiceConnected applies it later.
     */
    public void registerSocialShareListener(SocialShareListener socialShareListener) {
        mSocialShareListener = socialShareListener;
        if (mSocialShareBinder != null) {
            ((SocialShareBinder) mSocialShareBinder).setListener(mSocialShareListener);
        }
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        // Only a connection to SocialShareService is accepted; the casts require its binder to be
        // a SocialShareBinder.
        if (name.getClassName().equals(SocialShareService.class.getName())) {
            mSocialShareBinder = service;
            if (mSocialShareBinder != null && mSocialShareListener != null) {
                SocialShareBinder binder = (SocialShareBinder) mSocialShareBinder;
                binder.setListener(mSocialShareListener);
                mSocialShareListener.onTwitterStatus(binder.getTwitterStatus());
            }
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        if (name.getClassName().equals(SocialShareService.class.getName())) {
            mIsSocialShareServiceBound = false;
            mSocialShareBinder = null;

            // The stored listener survives this reset, so onServiceConnected attaches it again
            // once the rebind connects.
            final Intent service = new Intent(mContext, SocialShareService.class);
            mContext.getApplicationContext().startService(service);

            mIsSocialShareServiceBound = mContext.getApplicationContext().bindService(new Intent(mContext, SocialShareService.class), this, 0);
        }
    }

}
