/*
 * Shows a static help layout and sets the activity title.
 */
package com.mivatec.fragments.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.mivatec.R;

/**
 * The drawer's help screen.
 */
public class HelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.help_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the title on each resume puts the help title back whenever this fragment returns
        // to the front.
        requireActivity().setTitle(R.string.help);
    }
}
