package com.mivatec.fragments.setup;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Base of a setup page: holds the host it reports to, the parent fragment when nested or the
 * activity otherwise, from attach to detach.
 */
public class SetupGenericFragment extends Fragment {

    protected SetupActivityCallback mSetupActivityCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if (getParentFragment() != null) {
                mSetupActivityCallback = (SetupActivityCallback) getParentFragment();
            } else {
                mSetupActivityCallback = (SetupActivityCallback) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement SetupActivityCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mSetupActivityCallback = null;
    }
}
