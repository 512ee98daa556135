/*
 * Base activity that draws edge to edge, moves its main layout below the system bars or cutout,
 * and builds its first fragments in one transaction from onCreate. Subclasses steer it through
 * hooks and flags: initFragments and showMainFragment add their own fragments, and
 * initFragmentsOnCreateEnabled can skip the setup. enableStatusFragment and
 * enableCheckMakeCallPermission must be set before this onCreate runs, because it reads them
 * there. The CALL_PHONE flow goes from checkRequestCallPhonePermission to either a rationale
 * dialog or a system request, then to onRequestPermissionsResult. It ends in
 * hideRequestPermissionCallPhone, which stores the outcome in the application and shows the main
 * fragment. A shared view model's connectionFailed value shows or dismisses a diagnostic dialog.
 */
package com.ixdatix.Presentity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.dialogs.ConnectionFailedDialog
import com.ixdatix.Presentity.livedata.reObserve

/**
 * Handles its own window insets; back stack change notifications trigger no action in this class.
 */
abstract class PresentityFragmentActivityBase: AppCompatActivity(), FragmentManager.OnBackStackChangedListener, OnApplyWindowInsetsListener {


    /**
     * Saved under the "INITIATED" key and restored in onCreate, so a recreated activity keeps the
     * value it had.
     */
    private var _activityInitiated: Boolean = false
    /**
     * Read in onCreate and set through enableCheckMakeCallPermission, so it must be set before
     * super.onCreate to trigger the start-up check; it also gates handling of request code 1.
     */
    private var _shouldCheckCallPhonePermission = false
    /**
     * Read only in onCreate to decide whether the hidden status fragment is added; a later change
     * has no effect until the activity is created again.
     */
    private var _statusFragmentEnabled = false
    /**
     * Created lazily on first access and kept across configuration changes of this activity.
     */
    private val _viewModel : PresentityViewModel by viewModels()


    /**
     * Casts on each read and throws ClassCastException if the application class is not
     * PresentityApplication.
     */
    internal val appContext : PresentityApplication get() {
        return  applicationContext as PresentityApplication
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // draw behind the system bars
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // for light theme - dark icons in the system bars
        if(Build.VERSION.SDK_INT  >= 30) {
            val insetsController = window.getInsetsController()
            val appearanceLightStatusBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            insetsController?.setSystemBarsAppearance(appearanceLightStatusBars, appearanceLightStatusBars)
        } else {
            window.decorView.systemUiVisibility =  View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        super.onCreate(savedInstanceState)
        // Insets delivered to the main_layout view go to onApplyWindowInsets below, which sets
        // that view's top margin.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<ViewGroup>(R.id.main_layout), this)

        // Null on first launch, so the flag keeps its default false; on recreation the saved value
        // comes back.
        savedInstanceState?.let {
            _activityInitiated = it.getBoolean("INITIATED")
        }

        // Runs only when a subclass called enableCheckMakeCallPermission before this point.
        if(_shouldCheckCallPhonePermission) {
            checkRequestCallPhonePermission()
        }

        try {
            if(initFragmentsOnCreateEnabled()) {
                // One transaction collects the subclass fragments and the status fragment, so they
                // are committed together.
                val fragmentTransaction: FragmentTransaction = supportFragmentManager.beginTransaction()
                initFragments(savedInstanceState, fragmentTransaction)
                if(_statusFragmentEnabled) {
                    // After recreation the fragment manager restores the tagged status fragment
                    // itself, so it is added only when absent.
                    if(supportFragmentManager.findFragmentByTag("STATUS_FRAGMENT") == null) {
                        initStatusFragment(fragmentTransaction)
                    }
                }
                fragmentTransaction.commit()
            }
        } catch(ex : Exception) {
            Log.e("PresentityFragmentActivityBase", Log.getStackTraceString(ex))
        }

        // Routes the view model's connectionFailed value to showConnectionFailedDialog: true shows
        // the dialog, false dismisses it.
        reObserve(_viewModel.connectionFailed, this) {  e -> showConnectionFailedDialog(e) }
    }

    /**
     * Sets the top margin of the listened view so its content starts below the status bar or
     * cutout. For example, a system-bar top inset of 63 gives a margin of 63; a system-bar inset
     * of 0 on API 28 with a cutout safe top of 96 gives 96.
     */
    override fun onApplyWindowInsets(v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {

            val systemBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navigationBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val captionbar = windowInsets.getInsets(WindowInsetsCompat.Type.captionBar())
            val ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
            val cutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())

            printWindowInsets("Cutout", cutout)
            printWindowInsets("SystemBars", systemBarInsets)
            printWindowInsets("StatusBars", statusBarInsets)
            printWindowInsets("NavigationBars", navigationBarInsets)
            printWindowInsets("captionbar", captionbar)
            printWindowInsets("ime", ime)

            v.layoutParams.let {
                // Only FrameLayout parameters get a new topMargin here; any other layout parameter
                // type leaves the view unchanged.
                val params = it as? FrameLayout.LayoutParams
                if(params != null) {
                    if(Build.VERSION.SDK_INT > 34) {
                        //top margin takes the top system bar inset
                        params.topMargin =
                            systemBarInsets.top
                    } else {
                        params.topMargin = systemBarInsets.top
                    }
                    // A zero system-bar inset falls back to the cutout's safe top inset, read from
                    // the decor view because displayCutout needs API 28.
                    if (params.topMargin == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val rootWindowInsets = window.decorView.rootWindowInsets
                        rootWindowInsets?.displayCutout?.also {
                            it.safeInsetLeft
                            it.safeInsetTop
                            it.safeInsetRight
                            it.safeInsetBottom
                            params.topMargin = it.safeInsetTop
                        }
                    }
                }
            }

            // Consumed insets are not dispatched to child views, so they get no inset handling of
            // their own.
            return WindowInsetsCompat.CONSUMED
    }

    protected fun printWindowInsets(prefix: String, insets: Insets) {
        val x = insets.left

    }


    /**
     * Also backs the setter of the enableStatusFragment property.
     */
    protected fun setEnableStatusFragment(enable: Boolean) {
        this._statusFragmentEnabled = enable
    }

    /**
     * The setter is renamed for the JVM because its default name would clash with the
     * setEnableStatusFragment function above.
     */
    protected var enableStatusFragment: Boolean
        get() = _statusFragmentEnabled
        @JvmName("enableStatusFragmentOf") set(value) = setEnableStatusFragment(value)

    protected fun enableCheckMakeCallPermission(rationale: String) {
        // The first rationale set stays: a subclass sets its own before a base's onCreate sets one.
        if (!this._shouldCheckCallPhonePermission) this._callPermissionRationale = rationale
        this._shouldCheckCallPhonePermission = true
    }

    /**
     * Returns true only when CALL_PHONE is already granted, after recording that in the
     * application. Otherwise it shows the rationale or asks the system, and returns false;
     * forceRequest skips the rationale.
     */
    fun checkRequestCallPhonePermission(forceRequest : Boolean = false) : Boolean {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            if(!forceRequest && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                showExplainCallPermissionFragment()
            } else {
                // The user's answer comes back through onRequestPermissionsResult with request
                // code 1.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 1)
            }
        } else{
            setCallPhonePermissionApproved()
            return true
        }
        return false

    }
    /**
     * Clears the application-wide call flag, then replaces the rationale dialog with the main
     * fragment.
     */
    fun setCallPhonePermissionDenied() {
        PresentityApplication.instance().allowMakeCalls = false
        hideRequestPermissionCallPhone()
    }
    private fun setCallPhonePermissionApproved() {
        PresentityApplication.instance().allowMakeCalls = true
        hideRequestPermissionCallPhone()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only activities that ask for CALL_PHONE own request code 1; PresentityActivity uses the
        // same code for its contacts permissions.
        if(requestCode == 1 && _shouldCheckCallPhonePermission) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setCallPhonePermissionApproved()
            } else {
                setCallPhonePermissionDenied()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Removes the rationale dialog if it is present, and lets the subclass show its main fragment
     * in the same transaction.
     */
    private fun hideRequestPermissionCallPhone() {
        val fragmentTransaction: FragmentTransaction =
            supportFragmentManager.beginTransaction()
        val fragment: Fragment? =
            supportFragmentManager.findFragmentByTag("explain_call_permission")
        fragment?.let {
            fragmentTransaction.remove(it)
        }
        showMainFragment(supportFragmentManager, fragmentTransaction)
        // Committing while allowing state loss avoids an exception when this runs after the
        // activity state has been saved.
        fragmentTransaction.commitAllowingStateLoss()
    }

    /**
     * Passed to RequestPermissionFragment.newInstance when the rationale is shown; it stays empty
     * unless enableCheckMakeCallPermission set it.
     */
    private var _callPermissionRationale = ""
    private fun showExplainCallPermissionFragment() {
        try {
            // Shown under the tag that hideRequestPermissionCallPhone looks up, so that method can
            // remove it.
            RequestPermissionFragment.newInstance(_callPermissionRationale,false)
                .show(supportFragmentManager, "explain_call_permission")
        } catch (ex : Exception) {

        }
    }


    /**
     * Does nothing unless diagnostic messages are enabled in the settings. The tag lookup keeps a
     * second dialog from opening when true arrives twice, and false dismisses any open one.
     */
    private fun showConnectionFailedDialog(showDialog : Boolean) {
        if(PresentitySettings.load().enableDiagnosticMessages) {
            val failedDialog =
                supportFragmentManager.findFragmentByTag("CONNECTION_FAILED") as? DialogFragment
            if (showDialog) {
                if (failedDialog == null) {
                    ConnectionFailedDialog.newInstance()
                        .show(supportFragmentManager, "CONNECTION_FAILED")
                }
            } else {
                failedDialog?.dismiss()
            }
        }
    }

    /**
     * Hook for a subclass to add or show its main fragment inside the transaction that
     * hideRequestPermissionCallPhone commits; the default adds nothing.
     */
    protected open fun showMainFragment(fragmentManager : FragmentManager, fragmentTransaction: FragmentTransaction){}

    override fun onBackStackChanged() {
    }



    /**
     * The flag is written before calling the superclass, and any exception is logged rather than
     * thrown.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        try {
            outState.putBoolean("INITIATED", _activityInitiated)
            super.onSaveInstanceState(outState)
        } catch (ex : Exception) {
            Log.e("PresentityFragmentActivityBase", Log.getStackTraceString(ex))
        }
    }


    /**
     * Adds a new status fragment to the diversion_status container only when none exists, and
     * hides the fragment either way, so it always starts hidden.
     */
    private fun initStatusFragment(fragmentTransaction: FragmentTransaction) {
       var statusFragment = supportFragmentManager.findFragmentByTag("STATUS_FRAGMENT") as? StatusFragment
        if(statusFragment == null ) {
            statusFragment = StatusFragment.newInstance()
            fragmentTransaction.add(R.id.diversion_status, statusFragment,"STATUS_FRAGMENT" )
        }
        fragmentTransaction.hide(statusFragment)
    }

    /**
     * Hook for subclasses to add their fragments to the shared onCreate transaction; they receive
     * savedInstanceState so they can tell a first launch from a recreation.
     */
    protected open fun initFragments(savedInstanceState: Bundle?, fragmentTransaction: FragmentTransaction) {

    }
    /**
     * Returning false skips the whole onCreate transaction, including the status fragment.
     */
    protected open fun initFragmentsOnCreateEnabled() : Boolean = true

    companion object{

    }
}
