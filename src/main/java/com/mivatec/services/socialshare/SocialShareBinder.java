/*
 * Methods a bound client calls on the service: register one listener, run Twitter sign-in and
 * posting, manage the stored token, and hand over a Fit session to insert.
 */
package com.mivatec.services.socialshare;

import com.google.android.gms.fitness.request.SessionInsertRequest;

public interface SocialShareBinder {
	public void setListener(SocialShareListener listener);
	public SocialShareService getService();
	
	public TwitterStatus getTwitterStatus();
	public void authorizeTwitter();
	public void tweet(String message);
	public void resetTwitterAccessToken();
	public boolean hasTwitterAccessToken();
	public String getTwitterAuthUrl();
	public void setTwitterToken(String url);
	
	public void gooleFit(SessionInsertRequest request);
}
