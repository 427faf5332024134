package com.mivatec.fragments.setup;

import android.view.View;

/**
 * One row of the setup permissions page: what it asks for, whether it is granted, and its view.
 */
public class SetupPermission {
    public int type;
    public String title;
    public String description;
    public boolean isConfigured;
    public boolean showRationaleFinal;
    public View.OnClickListener onClickListener;
    public SetupPermissionsView setupPermissionView;
}
