package base;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The app's activities: an AppCompat activity whose layout brings its own toolbar, set as the
 * action bar and reached through an ActionBarController.
 */
public class BaseActivity extends AppCompatActivity {

    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    public void setActionBarToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    /**
     * The controller of the current action bar, or null while the activity has none.
     */
    public ActionBarController getActionBarController() {
        return createActionBarController();
    }

    public ActionBarController createActionBarController() {
        ActionBar actionBar = getSupportActionBar();
        return actionBar != null ? new ActionBarController(actionBar) : null;
    }
}
