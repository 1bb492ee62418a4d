/*
 * Home screen that gates clock-in and clock-out on device location and network state before
 * opening the identification step. Each button first checks the LocationManager and, if location
 * is off, asks the user to turn it on in settings. When offline, clock-in offers an offline-mode
 * dialog that navigates to the offline capture screen, while clock-out only shows a toast. When
 * both checks pass, an IdentificationBottomSheetFragment opens with the chosen task name and the
 * root view. typeName keeps the task picked by the last tap so the offline navigation and the
 * staff-code dialog can reuse it, and location updates follow the fragment's lifecycle.
 */
package com.alvalix.sundry_market_clock.ui.home

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController

import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.alvalix.sundry_market_clock.R
import com.alvalix.sundry_market_clock.data.local.location.LocationManager
import com.alvalix.sundry_market_clock.ui.dialog.StaffCodeDialog
import com.alvalix.sundry_market_clock.ui.identification.IdentificationBottomSheetFragment
import com.alvalix.sundry_market_clock.utility.NetworkUtility

class HomeFragment : Fragment() {

    /**
     * Assigned near the end of onCreateView; the click listeners read it only when tapped, and by
     * then it is set.
     */
    private lateinit var locationManager: LocationManager
    /**
     * Holds "Clock-in" or "Clock-out" and is written only by the button handlers, so reading it
     * before any tap throws for an uninitialized lateinit.
     */
    private lateinit var typeName: String
    val homeViewModel: HomeViewModel by viewModels()
    private lateinit var rootView: View
    val networkUtility = NetworkUtility()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_home, container, false)

        // show tool bar
        val toolbar = requireActivity().findViewById<Toolbar>(R.id.toolbar)
        toolbar.visibility = View.VISIBLE

        val clockInBtn = view.findViewById<MaterialButton>(R.id.clock_in_btn)
        clockInBtn.setOnClickListener {

            // if location is not enabled
            if (!locationManager.locationIsEnabled()) {
                Snackbar.make(
                    requireView(),
                    "Location is disabled, you have to enable location to clock in",
                    Snackbar.LENGTH_SHORT
                ).show()
                showLocationAlert()
                return@setOnClickListener
            }

            // Set before the network check because the offline dialog's navigation action reads
            // typeName.
            typeName = "Clock-in"
            if (!networkUtility.isNetworkConnected(requireContext())) {
                showOfflineClockInDialog()
                return@setOnClickListener
            }

            typeName = "Clock-in"
            IdentificationBottomSheetFragment.newInstance(typeName, rootView)
                .show(childFragmentManager, "Attendance Task")
        }

        val clockOutBtn = view.findViewById<MaterialButton>(R.id.clock_out_btn)
        clockOutBtn.setOnClickListener {

            // if location is not enabled
            if (!locationManager.locationIsEnabled()) {
                Snackbar.make(
                    requireView(),
                    "Location is disabled, you have to enable location to clock out",
                    Snackbar.LENGTH_SHORT
                ).show()
                showLocationAlert()
                return@setOnClickListener
            }

            // Clock-out has no offline path and stops here after the toast.
            if (!networkUtility.isNetworkConnected(requireContext())) {
                Toast.makeText(
                    requireContext(),
                    "You internet connection is not active, please check your internet connection",
                    Toast.LENGTH_LONG
                ).show()
                return@setOnClickListener
            }

            typeName = "Clock-out"
            IdentificationBottomSheetFragment.newInstance(typeName, rootView)
                .show(childFragmentManager, "Attendance Task")
        }

        // Kept so it can be handed to the bottom sheet when a button is tapped.
        rootView = view


        //Initializing location manager
        locationManager = LocationManager(requireContext())
        locationManager.checkDeviceLocation()
        locationManager.startLocationUpdates()

        return view
    }

    private fun bindViewAndSetClickListeners() {
        val clockInButton = rootView.findViewById<MaterialButton>(R.id.clock_in_btn)

        clockInButton.setOnClickListener {
            Toast.makeText(
                requireContext(),
                "Clock-in Clicked",
                Toast.LENGTH_SHORT
            ).show()
        }
    }


    /**
     * Passes the task from the most recent button tap to StaffCodeDialog, so it must run after a
     * clock-in or clock-out tap.
     */
    fun showStaffIdDialog() {
        val context = requireContext()
        val staffCodeDialog = StaffCodeDialog(context, typeName)
        staffCodeDialog.show()
    }

    private fun showOfflineClockInDialog() {
        // The only button navigates with typeName as the requestType argument; with no negative
        // button, the dialog is otherwise closed by back or an outside tap.
        val dialog = AlertDialog.Builder(context)
        dialog.setMessage("You don't have a working internet connection, tap offline mode to continue")
        dialog.setPositiveButton("Offline Mode") { dialogInterface: DialogInterface, i: Int ->
            val action =
                HomeFragmentDirections.actionHomeFragmentToAttendanceCaptureOfflineFragment(
                    typeName
                )
            findNavController().navigate(action)
        }
        dialog.show()
    }

    /**
     * Paired with onResume so location updates run only while the fragment is in the foreground.
     */
    override fun onPause() {
        super.onPause()
        locationManager.stopLocationUpdates()
    }

    override fun onResume() {
        super.onResume()
        locationManager.startLocationUpdates()
    }

    /**
     * Not cancelable, so back and outside taps do nothing; the button opens the system location
     * settings screen.
     */
    fun showLocationAlert() {
        val dialog = AlertDialog.Builder(requireContext())
        dialog.setMessage("Turn on device location in settings to use this application")
        dialog.setPositiveButton("Go to Settings") { _: DialogInterface, i: Int ->
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            requireContext().startActivity(intent)
        }
        dialog.setCancelable(false)
        dialog.show()
    }

}
