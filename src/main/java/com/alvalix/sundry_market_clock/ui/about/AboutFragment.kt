/*
 * Displays stored about text: the view inflates a layout, reads the text from AppPreference and
 * shows it in one TextView. A fragment-scoped AboutViewModel is created once the activity exists.
 */
package com.alvalix.sundry_market_clock.ui.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.alvalix.sundry_market_clock.R
import com.alvalix.sundry_market_clock.data.local.prefs.AppPreference

class AboutFragment : Fragment() {

    private lateinit var appPreference: AppPreference
    private lateinit var viewModel: AboutViewModel
    private lateinit var rootView: View
    private lateinit var aboutTextView: TextView


    companion object {
        /**
         * Takes no arguments, so the fragment has nothing to restore from a Bundle.
         */
        fun newInstance() = AboutFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_about, container, false)

        aboutTextView = rootView.findViewById(R.id.about_text_view)

        appPreference = AppPreference(requireContext())

        // The text is read once per view creation, so a changed preference only shows after the
        // view is rebuilt.
        aboutTextView.setText(appPreference.aboutInformation())

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(AboutViewModel::class.java)
    }
}
