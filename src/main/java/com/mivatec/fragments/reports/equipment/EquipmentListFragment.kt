/*
 * Inflates the equipment list layout and registers itself as the click listener for its add
 * floating action button, so tapping that button runs onClick and opens EquipmentEditorActivity.
 */
package com.mivatec.fragments.reports.equipment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.android.material.floatingactionbutton.FloatingActionButton
import androidx.fragment.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.mivatec.R
import com.mivatec.activity.EquipmentEditorActivity

class EquipmentListFragment : Fragment() , View.OnClickListener {

    override fun onClick(v: View) {
        Log.d("click", "Hello")
        // The host activity serves as the Context for launching the editor screen.
        startActivity(Intent(activity as Context?,EquipmentEditorActivity::class.java))
    }

    companion object {
        fun newInstance(num: Int): EquipmentListFragment {
            return EquipmentListFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Passing false leaves attaching the view to the fragment framework, while container still
        // supplies layout parameters.
        val rootView = inflater.inflate(R.layout.equipmentlist_fragment, container, false)

        val addFab = rootView.findViewById<FloatingActionButton>(R.id.equipmentlist_add_fab)
        // The fragment itself is the listener, so FAB taps arrive in onClick above.
        addFab.setOnClickListener(this)

        return rootView
    }
}
