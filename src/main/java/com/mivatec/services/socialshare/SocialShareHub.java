/*
 * Twitter sign-in, posting and Google Fit session calls, the same set as the binder with shorter
 * token method names.
 */
package com.mivatec.services.socialshare;

import com.google.android.gms.fitness.request.SessionInsertRequest;

public interface SocialShareHub {
	public TwitterStatus getTwitterStatus();
	public void authorizeTwitter();
	public void tweet(String message);
	public void resetAccessToken();
	public boolean hasTwitterAccessToken();
	public String getAuthUrl();
	public void setToken(String url);
	
	public void googleFit(SessionInsertRequest request);
}
