/*
 * Loads the item names and images linked to one workout from the content provider on a background
 * thread and hands them to a listener as Thumbnail objects. load stores the context and starts
 * LoadTask on the shared thread pool. The task reaches the loader through a weak reference and, on
 * the UI thread, passes the resulting array to listener.onThumbnailsLoaded. Thumbnail carries a
 * name and an optional bitmap, and writes them to a Parcel as the name followed by a
 * length-prefixed PNG.
 */
package app.workout2;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalsarix.db.MatDbProvider;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class ThumbnailLoader {
    public Context context;

    public Listener listener;

    public interface Listener {
        void onThumbnailsLoaded(Thumbnail[] thumbnails);
    }

    public static final class Thumbnail implements Parcelable {
        public static final android.os.Parcelable.Creator<Thumbnail> CREATOR = new android.os.Parcelable.Creator<Thumbnail>() {

            @Override
            public final Thumbnail createFromParcel(Parcel parcel) {
                return new Thumbnail(parcel);
            }

            @Override
            public final Thumbnail[] newArray(int i) {
                return new Thumbnail[i];
            }
        };
        /**
         * Null when the stored image was missing or could not be decoded.
         */
        public final Bitmap bitmap;
        public final String name;

        @Override
        public final void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(name);
            Bitmap bitmap2 = bitmap;
            if (bitmap2 != null) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap2.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                // The explicit length lets the Parcel constructor size its buffer before calling
                // readByteArray. For example, a 500-byte PNG writes 500 and then the bytes.
                parcel.writeInt(byteArray.length);
                parcel.writeByteArray(byteArray);
            } else {
                // empty image, so the Parcel constructor always finds the same layout
                parcel.writeInt(0);
                parcel.writeByteArray(new byte[0]);
            }
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        public Thumbnail(Parcel parcel) {
            name = parcel.readString();
            int byteCount = parcel.readInt();
            // A count of 0 gives an empty array, which decodeByteArray cannot decode, so a
            // thumbnail written with a null bitmap reads back with a null bitmap.
            byte[] bytes = new byte[byteCount];
            parcel.readByteArray(bytes);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, byteCount);
        }

        public Thumbnail(Bitmap bitmap, String name) {
            this.name = name;
            this.bitmap = bitmap;
        }
    }

    public static final class LoadTask extends AsyncTask<Long, Integer, Thumbnail[]> {
        public final WeakReference<ThumbnailLoader> owner;

        public LoadTask(ThumbnailLoader thumbnailLoader) {
            owner = new WeakReference<>(thumbnailLoader);
        }

        @Override
        public final void onPostExecute(Thumbnail[] thumbnailArr) {
            super.onPostExecute(thumbnailArr);
            ThumbnailLoader thumbnailLoader = owner.get();
            if (thumbnailLoader != null && thumbnailLoader.listener != null) {
                thumbnailLoader.listener.onThumbnailsLoaded(thumbnailArr);
            }
        }

        @Override
        public final Thumbnail[] doInBackground(Long... ids) {
            long workoutId = ids[0].longValue();
            ArrayList thumbnails = new ArrayList();
            ThumbnailLoader thumbnailLoader = owner.get();
            // A negative id, a missing context or a cleared loader skips the query and yields an
            // empty array.
            if (!(thumbnailLoader == null || thumbnailLoader.context == null || workoutId < 0)) {
                String[] selectionArgs = {String.valueOf(workoutId)};
                // The id is passed only in selectionArgs, with a null selection and no projection.
                // Columns are then read by position: 1 is the name and 2 is the image blob.
                Cursor cursor = thumbnailLoader.context.getContentResolver().query(MatDbProvider.WORKOUT_ITEMS_URI, null, null, selectionArgs, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(1);
                        byte[] blob = cursor.getBlob(2);
                        Bitmap bitmap = null;
                        if (blob != null) {
                            try {
                                bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Rows without a usable image are still added with a null bitmap, so the
                        // result holds one thumbnail per row.
                        thumbnails.add(new Thumbnail(bitmap, name));
                    }
                    cursor.close();
                }
            }
            // An empty array, not null, stands for "nothing found".
            Thumbnail[] thumbnailArr = new Thumbnail[0];
            if (thumbnails.size() > 0) {
                thumbnailArr = new Thumbnail[thumbnails.size()];
                thumbnails.toArray(thumbnailArr);
            }
            return thumbnailArr;
        }
    }

    public final void load(long workoutId, Context context) {
        this.context = context;
        // THREAD_POOL_EXECUTOR lets several loads run at once instead of queuing behind other
        // AsyncTasks. The listener must be set before the task finishes, or the result is dropped.
        new LoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{workoutId});
    }
}
