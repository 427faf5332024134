/*
 * Receives the stored account, or null, and the sync state afterward.
 */
package app.profile;

public interface ProfileCallback
{

    void onProfileResult(CrashReportSender crashReportSender, int state);
}
