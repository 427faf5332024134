/*
 * Shows the signed-in Google account's name, email and avatar, or a local-user placeholder, and
 * lets the user sign in or out. onCreate wires the views and starts a silent sign-in. Both that
 * result and an interactive sign-in result (request code 100, received in onActivityResult) go
 * through handleSignInResult, which stores the account in profileCache and redraws through
 * updateUi. A valid account also starts an avatar download through profileLoader and a
 * BackendService profile sync. The session manager and the loader's listener are attached in
 * onStart and detached in onStop.
 */
package com.mivatec.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import androidx.core.content.ContextCompat;
import app.core.util.SessionManager;
import app.core.util.account.ProfileCache;
import app.core.util.account.ProfileLoader;
import app.core.util.account.SignInConfig;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.mivatec.R;
import com.mivatec.services.backend.BackendService;

public class ProfileActivity extends AppCompatActivity implements SessionManager.Listener,
        View.OnClickListener, ProfileLoader.Listener {

    public static final String TAG = ProfileActivity.class.getSimpleName();

    public Context appContext;
    public SessionManager sessionManager;
    public ProfileLoader profileLoader;
    public GoogleSignInClient signInClient;
    public GoogleSignInAccount account;
    /**
     * The only state updateUi reads. Every sign-in and sign-out path saves into it before
     * redrawing, so the screen follows the cache rather than the account field.
     */
    public ProfileCache profileCache = new ProfileCache();

    public View signInButton;
    public View signOutButton;
    public ImageView avatarView;
    public TextView nameView;
    public TextView emailView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appContext = getApplicationContext();

        setContentView(R.layout.activity_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Replaces the default up arrow with the back arrow drawable, tinted white.
        Drawable drawable = getDrawable(R.drawable.ic_arrow_back_black_24dp);
        drawable.setTint(ContextCompat.getColor(this, R.color.colorWhite));
        actionBar.setHomeAsUpIndicator(drawable);

        this.avatarView = findViewById(R.id.profileAvatar);
        this.nameView = findViewById(R.id.profileName);
        this.emailView = findViewById(R.id.profileEmail);

        this.signOutButton = findViewById(R.id.buttonSignOut);
        this.signOutButton.setOnClickListener(this);

        this.signInButton = findViewById(R.id.buttonSignIn);
        this.signInButton.setOnClickListener(this);

        this.profileLoader = new ProfileLoader();

        this.signInClient = GoogleSignIn.getClient(this, SignInConfig.getOptions());

        // The result arrives asynchronously. Because the listener is registered with this
        // activity, the Tasks API drops it if the activity stops before the task completes.
        this.signInClient.silentSignIn().addOnCompleteListener(
            this,
            new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                        handleSignInResult(task);
                    }
            }
        );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fresh SessionManager is built on each start to pair with the stop in onStop. The
        // loader listener is set here and cleared in onStop, so the loader has no activity to call
        // back while it is stopped.
        this.sessionManager = new SessionManager(this);
        this.sessionManager.addListener(this);
        this.sessionManager.start();
        this.profileLoader.listener = this;
    }

    @Override
    public void onStop() {
        super.onStop();

        this.sessionManager.stop();
        this.profileLoader.listener = null;
    }

    /**
     * getResult throws ApiException when the sign-in task failed. A returned account is rejected
     * if it is null, has a null or empty id, or is expired. Note that updateUi at the end runs at
     * once, while a rejected account's cache clearing happens only after sign-out completes, so
     * that first redraw still shows the previous cache contents.
     */
    public final void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            this.account = task.getResult(ApiException.class);

            if (this.account == null || this.account.getId() == null ||
                    this.account.getId().isEmpty() || this.account.isExpired()) {

                signInClient.signOut().addOnCompleteListener(ProfileActivity.this,
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                ProfileActivity.this.account = null;
                                // account was set to null on the previous line, so a null account
                                // is passed to the cache, which makes updateUi fall into its
                                // local-user branch.
                                profileCache.save(account);
                                updateUi();
                            }
                        });
            }
            else {
                // Accounts without a profile photo have no URL to download
                if (account.getPhotoUrl() != null) {
                    // Runs on the thread-pool executor, so the download does not queue behind
                    // other AsyncTasks on the default serial executor.
                    new ProfileLoader.AvatarDownloadTask(this.profileLoader).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, account.getPhotoUrl().toString());
                }
                this.profileCache.save(account);
                // startProfileSync starts nothing if the last signed-in account has no ID token.
                BackendService.startProfileSync(getApplicationContext());
            }
        }
        catch (ApiException e) {
            // A failed sign-in is treated like signing out: the account and cache are cleared, and
            // the redraw below shows the local user.
            Log.w(TAG, "handleSignInResult:error", e);
            this.account = null;
            this.profileCache.save(account);
        }

        updateUi();
    }

    /**
     * Picks the layout from the cached id. A null or empty id shows "Local User", hides the email
     * and shows only the sign-in button. Any other id shows the cached name and email and only the
     * sign-out button. In both cases the avatar is the cached bitmap if there is one, otherwise
     * the default seat icon.
     */
    public final void updateUi() {
        if (this.profileCache.id == null || this.profileCache.id.isEmpty()) {
            this.nameView.setText("Local User");
            this.emailView.setVisibility(View.GONE);

            if (this.profileCache.avatar != null) {
                this.avatarView.setImageBitmap(this.profileCache.avatar);
            }
            else {
                this.avatarView.setImageResource(R.drawable.ic_airline_seat_recline_extra_black_24dp);
            }

            this.signInButton.setVisibility(View.VISIBLE);
            this.signOutButton.setVisibility(View.GONE);
        }
        else {
            this.nameView.setText(this.profileCache.name);
            this.emailView.setText(this.profileCache.email);
            this.emailView.setVisibility(View.VISIBLE);

            if (this.profileCache.avatar != null) {
                this.avatarView.setImageBitmap(this.profileCache.avatar);
            }
            else {
                this.avatarView.setImageResource(R.drawable.ic_airline_seat_recline_extra_black_24dp);
            }

            this.signInButton.setVisibility(View.GONE);
            this.signOutButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 100 is the request code onClick passes with the sign-in intent. Results with other codes
        // are ignored here.
        if (requestCode == 100) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    @Override
    public void onSessionReady() {
    }

    @Override
    public void onSessionClosed() {
    }

    @Override
    public void onProfileLoaded() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonSignIn:
                // The chosen account comes back through onActivityResult with request code 100.
                startActivityForResult(this.signInClient.getSignInIntent(), 100);
                break;

            case R.id.buttonSignOut:
                // The account and cache are cleared only after the client's sign-out completes.
                // Until then the screen keeps showing the signed-in profile.
                if (this.signInClient != null) {
                    this.signInClient.signOut().addOnCompleteListener(this,
                            new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    ProfileActivity.this.account = null;
                                    ProfileActivity.this.profileCache.save(account);
                                    updateUi();
                                }
                            });
                }
                break;
        }
    }
}
