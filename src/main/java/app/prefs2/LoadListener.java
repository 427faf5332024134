/*
 * Callback that receives a load status; ProviderPreferences' load task passes 1 when a map was
 * loaded and 2 when none was.
 */
package app.prefs2;

public interface LoadListener
{
    void onResult(int status);
}
