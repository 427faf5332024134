/*
 * Callbacks for Twitter status changes, outcomes, the sign-in URL to open, and Fit status.
 */
package com.mivatec.services.socialshare;

public interface SocialShareListener {
	public void onTwitterStatus(TwitterStatus twitterStatus);
	public void onTwitterError(TwitterError twitterError);
	public void onTwitterAuthorize(String authUrl);
	
	public void onGoogleFitStatus(GoogleFitStatus googleFitStatus);
}
