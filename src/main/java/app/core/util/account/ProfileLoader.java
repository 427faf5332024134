package app.core.util.account;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

/** Loads the signed-in account's avatar and tells its listener when it is there. */
public final class ProfileLoader {

    public interface Listener {
        void onProfileLoaded();
    }

    public Listener listener;
    public Bitmap avatar;

    /** Downloads the picture at the URL given to execute; a failed download leaves no avatar. */
    public static final class AvatarDownloadTask extends AsyncTask<String, Void, Bitmap> {
        public final ProfileLoader loader;

        public AvatarDownloadTask(ProfileLoader loader) {
            this.loader = loader;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            try (InputStream in = new URL(urls[0]).openStream()) {
                return BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.w("ProfileLoader", "avatar download failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            loader.avatar = bitmap;
            if (loader.listener != null) {
                loader.listener.onProfileLoaded();
            }
        }
    }
}
