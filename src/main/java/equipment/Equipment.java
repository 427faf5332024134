/*
 * Holds one piece of equipment as public fields and converts it to and from an Android Bundle:
 * toBundle writes the editable fields under fixed keys, and the Bundle constructor reads them back
 * under the same keys. The image travels as PNG bytes. toPngBytes encodes them and decodeBitmap
 * decodes them, and the adapter, loader and saver call these same two methods when they read or
 * write the image column. The sports list is bundled too, and containsSport searches it.
 */
package equipment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public final class Equipment {
    public double carriedDuration;
    public double additionalDistance;
    public double notificationDistance;
    public double carriedDistance;
    public double carriedAscent;
    public long lastUsedDate;
    public long retiredDate;
    public long notificationDate;
    public long inUseSince;
    /**
     * -1 marks an item that is not stored yet. The saver inserts when id is -1 or lower and
     * updates otherwise, and after an insert it sets id from the new row.
     */
    public long id = -1L;

    public Bitmap bitmap = null;

    public final void setName(String name) {
        this.name = name;
    }

    public String name = "";
    public String type = "";
    public String brand = "";
    public String model = "";
    public String uuid = "";
    public int status = 0;

    public final void setVersion(long version) {
        this.version = version;
    }
    /**
     * Scans every entry, even after a match, and returns false when sports is null or empty.
     * Example: sports [1, 4] with mSport 4 gives true.
     */
    public final boolean containsSport(int mSport) {
        boolean found = false;
        if (sports !=null)
            for (int sport : sports) {
                if (sport == mSport) found = true;
            }
        return found;
    }

    public long version;

    public ArrayList<Integer> sports = new ArrayList<>();

    public Equipment() {
    }

    /**
     * Reads back exactly the keys toBundle writes. lastUsedDate and the carried distance, duration
     * and ascent are not among them, so they stay 0 in the rebuilt object.
     */
    public Equipment(Bundle instate) {
        id = instate.getLong("mId");
        // This key is absent when the bundled item had no image, and then bitmap stays null.
        byte[] mEquipmentBitmap = instate.getByteArray("mEquipmentBitmap");
        if (mEquipmentBitmap != null) {
            decodeBitmap(mEquipmentBitmap);
        }

        name = instate.getString("mNameString");
        type = instate.getString("mTypeString");
        brand = instate.getString("mBrandString");
        model = instate.getString("mModelString");
        inUseSince = instate.getLong("mInUseSince");
        additionalDistance = instate.getDouble("mAdditionalDistance");
        notificationDistance = instate.getDouble("mNotificationDistance");
        status = instate.getInt("mStatus");
        version = instate.getLong("mVersion");
        uuid = instate.getString("mUUID");
        retiredDate = instate.getLong("mRetiredDate");
        notificationDate = instate.getLong("mNotificationDate");
        sports = instate.getIntegerArrayList("mSportList");
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect. Callers check that bitmap is
     * non-null before calling this, as toBundle and the saver do.
     */
    public final byte[] toPngBytes() {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Produces the bundle that the Bundle constructor consumes, so the key strings in both must
     * stay identical.
     */
    public final Bundle toBundle() {
        Bundle state = new Bundle();
        state.putLong("mId", id);

        // bitmap transformed to PNG bytes
        if (bitmap != null) state.putByteArray("mEquipmentBitmap",toPngBytes());
        state.putString("mNameString", name);
        state.putString("mTypeString", type);
        state.putString("mBrandString", brand);
        state.putString("mModelString", model);

        state.putLong("mInUseSince", inUseSince);
        state.putDouble("mAdditionalDistance", additionalDistance);
        state.putDouble("mNotificationDistance", notificationDistance);

        state.putInt("mStatus", status);
        state.putLong("mVersion", version);
        state.putString("mUUID", uuid);
        state.putLong("mRetiredDate", retiredDate);
        state.putLong("mNotificationDate", notificationDate);
        state.putIntegerArrayList("mSportList", sports);
        return state;
    }

    /**
     * Null bytes leave the current bitmap untouched. Data that BitmapFactory cannot decode gives a
     * null bitmap. A thrown exception is printed and leaves bitmap as it was.
     */
    public final void decodeBitmap(byte [] bytes) {
        if (bytes != null ) {
            try {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
    /**
     * Returns the live list, not a copy, so the saver's set differences see exactly the caller's
     * current sports.
     */
    public final ArrayList getSports() {
        return sports;
    }
    public final void setBrand(String brand) {
        this.brand = brand;
    }
    public final void setInUseSince(long inUseSince) {
        this.inUseSince = inUseSince;
    }
    public final void setAdditionalDistance(double additionalDistance) {
        this.additionalDistance = additionalDistance;
    }
    public final void setNotificationDistance(double notificationDistance) {
        this.notificationDistance = notificationDistance;
    }
    public final void setStatus(int status) {
        this.status = status;
    }
    public final void setUuid(String uuid) {
        this.uuid = uuid;
    }
    public final void setRetiredDate(long retiredDate) {
        this.retiredDate = retiredDate;
    }
    public final void setNotificationDate(long notificationDate) {
        this.notificationDate = notificationDate;
    }
    public final void setType(String type) {
        this.type = type;
    }
    public final void setModel(String model) {
        this.model = model;
    }
}
