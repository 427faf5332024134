/*
 * Login screen for one sync or backup provider, chosen by the "synchronizer_name" extra. onCreate
 * maps that name to a logo, texts and a ProviderManager, then shows the visit and help buttons
 * according to the provider. The action button asks the provider for its status and branches on
 * the Result ordinal. The authorization screen answers in onActivityResult under request code 552
 * with a similar branch. Outcomes reach handleSyncResult, which closes the provider and finishes,
 * or shows a toast. The manager's loginListener is this activity from onCreate to onDestroy, and
 * the provider's listener from onStart to onStop.
 */
package com.mivatec.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.auth.AuthConfigStore;

import com.mivatec.R;

import base.ActionBarController;
import base.BaseActivity;

import app.ui2.DialogActionListener;

import app.prefs2.SyncStats;
import app.prefs2.TimeSource;

import app.backup2.DefaultBackupService;
import app.backup2.Provider;
import app.backup2.ProviderManager;

public class ProviderLoginAcivity extends BaseActivity implements View.OnClickListener,
        ProviderManager.LoginListener, Provider.ProviderListener {

    public static final int DEFAULT_STATE = 0;

    /**
     * Stays null when the name is missing or unknown, because onCreate finishes before assigning
     * it.
     */
    public ProviderManager syncController;
    public String synchronizerName;
    public Button actionButton;

    /**
     * True sets the logout label and leaves any drawables as they are. False sets the login label
     * and removes all compound drawables.
     */
    public static void applyLoginButtonStyle(Button loginButton, boolean synchronizerRequiresLogout) {
        if (synchronizerRequiresLogout) {
            loginButton.setText(R.string.logout);
        } else {
            loginButton.setText(R.string.login);
            loginButton.setCompoundDrawables(null, null, null, null);
        }
    }

    public final void handleSyncResult(Provider.Result result) {
        // The branch depends on Provider.Result ordinals. Ordinal 0 closes the provider under the
        // manager lock and finishes. Ordinals 2 and 3 show the login-failure toast. Every other
        // value is ignored.
        switch (result.ordinal()) {
            case 0:
                ProviderManager manager = syncController;
                if (manager != null) {
                    // This uses the same manager lock as onDestroy and the Up handler, so
                    // provider.close is serialized with those paths.
                    synchronized (manager) {
                        manager.provider.close();
                    }
                }
                finish();
                break;
            case 2:
            case 3:
                Toast.makeText(this, R.string.login_fail, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 552: result of the provider's authorization screen
        ProviderManager manager = syncController;
        // Only results for request code 552 are handled here, and only when a manager was built in
        // onCreate.
        if (manager != null && requestCode == 552) {
            DefaultBackupService provider = manager.provider;
            Provider.Result result = provider.handleResult(resultCode, data);
            Context context = manager.context;
            // Ordinal 0 saves the provider's auth config under its name, prepares it, and notifies
            // the listener. Ordinals 1 to 4 reset the provider and notify the listener, which acts
            // only on 2 and 3. Ordinal 5 restarts the login. Ordinal 7 runs an AuthTask. Every
            // other value does nothing.
            switch (result.ordinal()) {
                case 0: {
                    AuthConfigStore.saveAuthConfig(context, provider.getAuthConfig(), provider.getName());
                    provider.prepare(context);
                    // The cast below holds in the shown code, because loginListener is only ever
                    // set to this activity or to null.
                    ProviderManager.LoginListener listener = manager.loginListener;
                    if (listener != null) {
                        ((ProviderLoginAcivity) listener).handleSyncResult(result);
                    }
                    break;
                }
                case 1:
                case 2:
                case 3:
                case 4: {
                    provider.reset();
                    ProviderManager.LoginListener listener = manager.loginListener;
                    if (listener != null) {
                        ((ProviderLoginAcivity) listener).handleSyncResult(result);
                    }
                    break;
                }
                case 5:
                    manager.startLogin(provider);
                    break;
                case 7:
                    new ProviderManager.AuthTask(context, provider, manager).execute(new Provider[]{provider});
                    break;
                default:
                    break;
            }
        }
        // This check is independent of the manager branch. Whenever a 552 result carries both
        // error extras, a dialog shows them, even after the result was handled above.
        if (requestCode == 552
                && data != null
                && data.hasExtra("error_title")
                && data.hasExtra("error_description")) {
            String title = data.getStringExtra("error_title");
            String description = data.getStringExtra("error_description");
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(title);
            alertBuilder.setMessage(description);
            alertBuilder.setPositiveButton(R.string.ok, new DialogActionListener(0));
            alertBuilder.create();
            alertBuilder.show();
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.synchronizer_action_button) {
            // Start login
            ProviderManager manager = syncController;
            DefaultBackupService provider = manager.provider;
            // Without a provider, the click is reported as INCORRECT_USAGE. handleSyncResult acts
            // on that value only if its ordinal is 0, 2 or 3.
            if (provider == null) {
                ProviderManager.LoginListener listener = manager.loginListener;
                if (listener != null) {
                    ((ProviderLoginAcivity) listener).handleSyncResult(Provider.Result.INCORRECT_USAGE);
                }
            } else {
                Context context = manager.context;
                Provider.Result result = provider.checkStatus(context);
                // A null status leaves the click without effect.
                if (result != null) {
                    switch (result.ordinal()) {
                        // Ordinal 0 notifies the listener first, which closes the provider and
                        // finishes, and then calls startOAuth on the same provider.
                        case 0: {
                            ProviderManager.LoginListener listener = manager.loginListener;
                            if (listener != null) {
                                ((ProviderLoginAcivity) listener).handleSyncResult(result);
                            }
                            provider.startOAuth(context);
                            break;
                        }
                        case 1:
                        case 2:
                        case 3:
                        case 4: {
                            provider.reset();
                            ProviderManager.LoginListener listener = manager.loginListener;
                            if (listener != null) {
                                ((ProviderLoginAcivity) listener).handleSyncResult(result);
                            }
                            break;
                        }
                        case 5:
                            manager.startLogin(provider);
                            break;
                        // Ordinal 6 runs a RefreshTask here, while onActivityResult runs an
                        // AuthTask on ordinal 7. Ordinal 7 and every other value do nothing on
                        // click.
                        case 6:
                            new ProviderManager.RefreshTask(context, provider, manager).execute(new Provider[]{provider});
                            break;
                        default:
                            break;
                    }
                }
            }

        } else if (id == R.id.synchronizer_visit_button) {
            Provider provider = syncController.provider;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(provider != null ? provider.getVisitUrl() : null)));
            SyncStats synctats = SyncStats.getInstance(getApplicationContext());
            String name = this.synchronizerName;
            // Counting happens under the SyncStats instance lock and only for "Smashrun". For
            // example, a stored count of 254 becomes 255, while 255 stays 255. The timestamp is
            // rewritten on every press.
            synchronized (synctats) {
                // count presses of the Smashrun visit button, up to 255
                if (name != null && name.equals("Smashrun")) {
                    int count = synctats.prefs.getInt("sr_key", 0);
                    int newCount = count < 255 ? count + 1 : count;
                    SharedPreferences.Editor editor = synctats.prefs.edit();
                    editor.putInt("sr_key", newCount);
                    editor.putLong("srt_key", TimeSource.getInstance().now());
                    editor.apply();
                }
            }

        } else if (id == R.id.synchronizer_help_button) {
            // The button held in actionButton calls clear on the provider when one exists.
            Provider provider = syncController.provider;
            if (provider != null) {
                provider.clear();
            }
        }

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_synchronizer);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setToolbar(myToolbar);

        ActionBarController actionBar = getActionBarController();
        if (actionBar != null) {
            actionBar.setHomeUpEnabled(true);
        }

        ImageView logo_image_view = (ImageView) findViewById(R.id.synchronizer_logo);
        TextView title_text_view = (TextView) findViewById(R.id.synchronizer_title);
        TextView description_text_view = (TextView) findViewById(R.id.synchronizer_description);

        Button action_button = (Button) findViewById(R.id.synchronizer_action_button);
        action_button.setOnClickListener(this);

        Button visit_button = (Button) findViewById(R.id.synchronizer_visit_button);
        visit_button.setOnClickListener(this);

        actionButton = (Button) findViewById(R.id.synchronizer_help_button);
        actionButton.setOnClickListener(this);

        // obtain parameter
        Intent intent = getIntent();
        // A saved name takes priority over the launch extra, so a recreated screen keeps the same
        // provider.
        if (savedInstanceState != null) {
            synchronizerName = savedInstanceState.getString("synchronizer_name");
        } else {
            if (intent != null) {
                Bundle bd = intent.getExtras();
                if (bd != null) {
                    synchronizerName = bd.getString("synchronizer_name");
                }
            }
        }
        // test if we have a synchronizer name
        if (synchronizerName == null || synchronizerName.isEmpty()) {
            finish();
            return;
        }

        // set data
        switch (synchronizerName) {
            case "GoogleFit":
                logo_image_view.setImageResource(R.drawable.googlefit_logo);
                title_text_view.setText(R.string.login_google_fit_title);
                description_text_view.setText(R.string.login_google_fit_description);
                syncController = new ProviderManager(this, "GoogleFit");
                applyLoginButtonStyle(action_button, true);
                break;
            case "Mivatec":
                logo_image_view.setImageResource(R.drawable.mivatec_logo);
                title_text_view.setText(R.string.login_mivatec_title);
                description_text_view.setText(R.string.login_mivatec_description);
                syncController = new ProviderManager(this, "Mivatec");
                applyLoginButtonStyle(action_button, false);
                break;
            case "Smashrun":
                logo_image_view.setImageResource(R.drawable.smashrun_logo);
                title_text_view.setText(R.string.login_smashrun_title);
                description_text_view.setText(R.string.login_smashrun_description);
                syncController = new ProviderManager(this, "Smashrun");
                applyLoginButtonStyle(action_button, false);
                break;
            case "NokiaV2":
                logo_image_view.setImageResource(R.drawable.nokia_logo);
                title_text_view.setText(R.string.login_nokia_v2_title);
                description_text_view.setText(R.string.login_nokia_v2_description);
                syncController = new ProviderManager(this, "NokiaV2");
                applyLoginButtonStyle(action_button, false);
                break;
            case "GoogleDriveBackup":
                logo_image_view.setImageResource(R.drawable.ic_drive_logo);
                title_text_view.setText(R.string.drive_backup_title);
                description_text_view.setText(R.string.drive_backup_description);
                syncController = new ProviderManager(this, "GoogleDriveBackup");
                applyLoginButtonStyle(action_button, true);
                break;
            case "Twitter":
                logo_image_view.setImageResource(R.drawable.twitter_logo);
                title_text_view.setText(R.string.provider_login_activity_twitter_title);
                description_text_view.setText(R.string.provider_login_activity_twitter_description);
                syncController = new ProviderManager(this, "Twitter");
                applyLoginButtonStyle(action_button, false);
                break;
            default:
                finish();
                return;
        }

        // set visibility
        Provider provider = syncController.provider;
        // The visit button is shown only for a provider whose visit URL is non-null and non-empty.
        if (provider != null && provider.getVisitUrl() != null
                && !provider.getVisitUrl().isEmpty()) {
            visit_button.setVisibility(View.VISIBLE);
        } else {
            visit_button.setVisibility(View.GONE);
        }

        provider = syncController.provider;
        // The help button is shown only while the provider reports that it is connected.
        if (provider != null ? provider.isConnected() : false) {
            actionButton.setVisibility(View.VISIBLE);
        } else {
            actionButton.setVisibility(View.GONE);
        }
        if (syncController != null) {
            syncController.loginListener = this;
        }
    }

    @Override
    public final void onDestroy() {
        // The listener is cleared before the provider is closed under the manager lock, so later
        // results no longer reach this activity.
        ProviderManager manager = syncController;
        if (manager != null) {
            manager.loginListener = null;
            synchronized (manager) {
                if (manager.provider != null) {
                    manager.provider.close();
                }
            }
        }
        super.onDestroy();
    }


    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("synchronizer_name", synchronizerName);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = super.onOptionsItemSelected(item);

        // Up closes the provider under the manager lock, finishes, and reports the item as
        // handled. The case then falls through to the empty default.
        switch (item.getItemId()) {

            case android.R.id.home:
                // This ID represents the Home or Up button.

                ProviderManager manager = syncController;
                if (manager != null) {
                    synchronized (manager) {
                        manager.provider.close();
                    }
                }
                finish();

                retValue = true;
            default:
                break;
        }

        return retValue;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The provider's listener is this activity only while it is started; onStop removes it.
        if (syncController != null && null != syncController.provider) {
            syncController.provider.setListener(this);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (syncController != null && null != syncController.provider) {
            syncController.provider.setListener(null);
        }
    }

}
