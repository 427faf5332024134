/*
 * Shows the about screen: inflates its layout, writes the version label and this package's version
 * name into the version view, and sets the activity title each time the fragment resumes.
 */
package about;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mivatec.R;

/**
 * The drawer's about screen: the app's name and version.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_fragment, container, false);
        TextView version = view.findViewById(R.id.about_version);
        try {
            // Flag 0 asks for no extra package data, since only versionName is read.
            String name = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0).versionName;
            version.setText(getString(R.string.ApplicationVersion) + " " + name);
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package is not found, the stack trace is printed and the version
            // text is left unset.
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume so the title is restored whenever this fragment returns to the front.
        requireActivity().setTitle(R.string.about);
    }
}
