package components;

import android.content.Context;

/** Gives facts about the environment the app runs in. */
public interface EnvironmentProvider {

    /** The name of the store that installed the app, "" when none is known. */
    String getInstallerName(Context context);
}
