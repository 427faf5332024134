/*
 * Receives the social-share events relayed by DataSourceManager: Twitter status, errors and
 * authorization URLs, and Google Fit status changes.
 */
package com.mivatec.datahub;

import com.mivatec.services.socialshare.GoogleFitStatus;
import com.mivatec.services.socialshare.TwitterError;
import com.mivatec.services.socialshare.TwitterStatus;

public interface SocialShareSourceListener
{
	void notifyTwitterStatusChanged(TwitterStatus twitterStatus);
	
	void notifyTwitterErrorChanged(TwitterError twitterError);
	
	void notifyTwitterAuthorize(String urlPath);	
	
	void notifyGoogleFitStatusChanged(GoogleFitStatus googleFitStatus);
	
}
