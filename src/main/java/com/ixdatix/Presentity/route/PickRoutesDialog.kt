/*
 * Shows the application's routes in a dialog and lets the user switch between them, sending each
 * choice through IntentUtils.Routes.activate. onCreate takes the route list and registers a local
 * broadcast receiver for route logon-state changes. onCreateDialog then builds either a
 * multi-choice list of route groups or a single-choice list of routes, and hands the built dialog
 * to that receiver. When a state-change broadcast arrives, the receiver shows a toast and
 * dismisses the dialog. onDestroy unregisters the receiver again.
 */
package com.ixdatix.Presentity.route

import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Window
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.extensions.clone
import java.lang.ref.WeakReference

class PickRoutesDialog : DialogFragment(), DialogInterface.OnClickListener {
    companion object {
        fun newInstance(): PickRoutesDialog {
            val pickRoutesDialog = PickRoutesDialog()
            return pickRoutesDialog
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, and both calls must use this same
     * instance.
     */
    private var _reciever: ActiveRouteStateChangedBroadCastReceiver? = null
    /**
     * Every index used by the list builders and click handlers points into this list, so its order
     * defines the item positions.
     */
    private var _routes: List<RouteInfo>? = null
    private var _dialog : Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _reciever = ActiveRouteStateChangedBroadCastReceiver()
        _routes = PresentityApplication.instance().routes.clone()

        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(_reciever!!, IntentFilter("com.ixdatix.presentity.ACTION_ROUTE_LOGON_STATE_CHANGED"))
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val routes = _routes!!
        val len = routes.size
        // With no routes an empty single-choice list is shown, since routes.first() would throw on
        // an empty list.
        if (len == 0) {
            return createSingleChoiceItemsDialog(len)
        }

        // Only the first element decides the shape: a RouteGroupInfo there makes the whole list
        // multi-choice, and every element is then cast to RouteGroupInfo.
        when (routes.first()) {
           is RouteGroupInfo-> return createMultiChoiceItemsDialog(len)
           else -> return createSingleChoiceItemsDialog(len)
        }
    }

    private fun createMultiChoiceItemsDialog(len: Int): Dialog {
        val groupNames = arrayOfNulls<CharSequence>(len)
        val groupStates = BooleanArray(len)

        for (i in 0 until len) {
            val group = _routes!![i] as RouteGroupInfo //always a group because the decision happens based on the routes given to this method
            groupNames[i] = group.name
            groupStates[i] = group.isActive
        }


        var alertDialogBuilder = AlertDialog.Builder(requireActivity())
        alertDialogBuilder.setTitle(getString(R.string.routes))

        // Checking an item sends the group's trueId and unchecking sends its falseId. The click
        // itself does not close the dialog; the receiver closes it when a state broadcast arrives.
        alertDialogBuilder.setMultiChoiceItems(groupNames, groupStates) { dlg, which, isChecked ->
            val group = _routes!![which] as RouteGroupInfo

            if (isChecked) {
                IntentUtils.Routes.activate(requireContext(), group.trueId)
            } else {
                IntentUtils.Routes.activate(requireContext(), group.falseId)
            }
        }

        var dialog = alertDialogBuilder.create()

        dialog.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS)
        // The receiver holds the dialog only weakly, so it can dismiss the dialog without keeping
        // it alive.
        _reciever!!.setDialog(dialog)
        _dialog = dialog

        return dialog
    }

    private fun createSingleChoiceItemsDialog(len: Int): Dialog {
        val routeNames = arrayOfNulls<CharSequence>(len)
        // A value of -1 leaves no item checked. If several routes are active the last one wins:
        // with B and C active out of A, B, C the index is 2.
        var currentIndex = -1
        for (i in 0 until len) {
            val route = _routes!![i]
            routeNames[i] = route.name

            if (route.isActive) {
                currentIndex = i
            }
        }

        var alertDialogBuilder = AlertDialog.Builder(requireActivity())
        alertDialogBuilder.setTitle(getString(R.string.routes))

        alertDialogBuilder.setSingleChoiceItems(routeNames, currentIndex, this)
        var dialog = alertDialogBuilder.create()


        _reciever!!.setDialog(dialog)
        _dialog = dialog

        return dialog
    }

    /**
     * which is the clicked position, and it matches the order in which routeNames was filled from
     * _routes.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        val route = _routes!![which]

        IntentUtils.Routes.activate(requireContext(), route.id)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_reciever!!)
        _dialog = null

        super.onDestroy()
    }

    class ActiveRouteStateChangedBroadCastReceiver : BroadcastReceiver() {
        companion object

        private var weakDialog : WeakReference<Dialog>? = null

        internal fun setDialog(dialog: Dialog) {
            weakDialog = WeakReference(dialog)
        }


        /**
         * The action is matched ignoring case. States 1, 0 and 2 map to the activated, deactivated
         * and change-failed messages. A missing extra reads as -1 and falls to the else branch.
         */
        override fun onReceive(context: Context, intent: Intent) {
            if ("com.ixdatix.presentity.ACTION_ROUTE_LOGON_STATE_CHANGED".equals(intent.action, true)) {
                val state = intent.getIntExtra("com.ixdatix.presentity.EXTRA_LOGON_STATE_STATE", -1)
                val message = when (state) {
                    1 -> context.getString(R.string.route_activated)
                    0 -> context.getString(R.string.route_deactivated)
                    2 -> context.getString(R.string.route_change_failed)
                    else -> ""
                }

                // After the toast, the dialog is dismissed if it is still reachable; otherwise the
                // method returns here.
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()

                (weakDialog?.get() ?: return).dismiss()
            }
        }
    }
}
