package com.mivatec.fragments.setup;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * One row of the setup permissions page: what it asks for, whether it is granted, and its view.
 * The page saves its rows as Parcelables; the listener and the view are set again when it shows.
 */
public class SetupPermission implements Parcelable {
    public int type;
    public String title;
    public String description;
    public boolean isConfigured;
    public boolean showRationaleFinal;
    public View.OnClickListener onClickListener;
    public SetupPermissionsView setupPermissionView;

    public SetupPermission() {
    }

    protected SetupPermission(Parcel in) {
        type = in.readInt();
        title = in.readString();
        description = in.readString();
        isConfigured = in.readInt() != 0;
        showRationaleFinal = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(isConfigured ? 1 : 0);
        dest.writeInt(showRationaleFinal ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SetupPermission> CREATOR = new Creator<SetupPermission>() {
        @Override
        public SetupPermission createFromParcel(Parcel in) {
            return new SetupPermission(in);
        }

        @Override
        public SetupPermission[] newArray(int size) {
            return new SetupPermission[size];
        }
    };
}
