/*
 * Shows the login form as a dialog fragment, filling the login name, password, server address and
 * secure-connection flag from stored settings or from restored instance state, and hands these
 * values to a LoginTaskFragment through the LoginConfigurationCallbacks getters. In white-label
 * builds it also listens for the local "CONFIG_UPDATED" broadcast and fills a spinner with a
 * specific-address entry followed by the configured servers, selecting the stored server if one
 * matches, else the stored address as a custom address, else the default server. The positive
 * button's listener is replaced after the dialog is shown, so a failed check keeps the dialog
 * open. The negative button may shut the app down, and the neutral button logs out. onCreate must
 * run before onCreateDialog, because it creates the task fragment and the custom entry that the
 * dialog relies on.
 */
package com.ixdatix.Presentity.login

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.PreferenceActivity
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.configuration.ConfigurationInfo
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.debug.RunConfiguration
import com.ixdatix.Presentity.core.text.TextViewHelper
import com.ixdatix.Presentity.whitelabel.WhiteLabelConfig
import com.ixdatix.Presentity.whitelabel.WhiteLabelConfigBroadCastReceiver
import com.ixdatix.Presentity.whitelabel.WhiteLabelServer

import java.net.MalformedURLException
import java.net.URL

class LoginDialog : DialogFragment(), DialogInterface.OnClickListener, LoginConfigurationCallbacks, WhiteLabelConfigBroadCastReceiver.ConfigReceivedListener {
	private var _activity: FragmentActivity? = null
	/**
	 * Set through setExitOnAbort or restored from state; picks the cancel or abort label, and when
	 * true the negative button flags shutdown and finishes the activity.
	 */
	private var _allowCancel = false
	/**
	 * Initialized only in white-label builds, in onCreate; the other build never reads it.
	 */
	private lateinit var _customAddressServerEntry: ServerListSpecificAddressEntry
	private lateinit var _loginName: EditText
	private lateinit var _password: EditText
	private lateinit var _serverAddress: EditText
	private lateinit var _serverAddresses: ArrayAdapter<ServerListEntry>
	private lateinit var _serverAddressSelector: Spinner
	private lateinit var _useSecureConnection: CheckBox
	private lateinit var _unsecureUnsupported: TextView
	private lateinit var _serverTitle: TextView
	private var _loginFragment: LoginTaskFragment? = null
	private var _whiteLabelBroadCastReceiver: WhiteLabelConfigBroadCastReceiver? = null
	private var _whiteLabelConfig: WhiteLabelConfig? = null
	/**
	 * Blocks re-entry only while the positive-button handler itself is running, because the
	 * finally block clears it before the handler returns.
	 */
	private var isLoggingIn = false
	private var _isConfigurationVerified = false
	/**
	 * True when the stored configuration is empty; a login is then started even if nothing was
	 * modified.
	 */
	private var _isFirstConfiguration = true
	private var _oldExtension: String? = null
	private var _oldServerAddress: String? = null

	/**
	 * Only the first missing field among name and password gets an error and focus. A blank server
	 * address is checked in both build kinds and takes focus even after a name or password error,
	 * so an empty name plus an empty address leaves two errors with focus on the address.
	 */
	private fun isMissingConfiguration(): Boolean {
		val missing = if (!isLoginNameSet) {
			_loginName.error = context?.getString(R.string.prefs_xml_extension_dialog_message)
			_loginName.requestFocus()
			true
		} else if (!isPasswordSet) {
			_password.error = activity?.getString(R.string.error_pincode_missing)
			_password.requestFocus()
			true
		} else {
			false
		}
		if (RunConfiguration.isWhiteLabelApp) {
			if (isMissingServerAddress) {
				_serverAddress.error = activity?.getString(R.string.prefs_xml_serveradress_summary)
				_serverAddress.requestFocus()
				return true
			}
		} else if (isMissingServerAddress) {
			_serverAddress.error = activity?.getString(R.string.prefs_xml_serveradress_summary)
			_serverAddress.requestFocus()
			return true
		}
		return missing
	}

	/**
	 * Uses the trimmed name, so a name of only spaces counts as unset; the password is not
	 * trimmed, so spaces alone count as set.
	 */
	private val isLoginNameSet: Boolean
		private get() = 0 < getLoginName().length
	private val isMissingServerAddress: Boolean
		private get() = 0 == getServerAddress().length

	private val isPasswordSet: Boolean
		private get() = 0 < getPassword().length

	/**
	 * onCreate requires a FragmentActivity host; if the cast fails it is only logged and _activity
	 * stays null.
	 */
	override fun onAttach(activity: Context) {
		try {
			_activity = activity as FragmentActivity
		} catch (ex: Exception) {
			Log.e("LoginDialog", Log.getStackTraceString(ex))
		}
		super.onAttach(activity)
	}

	override fun onDetach() {
		super.onDetach()
		_activity = null
	}

	fun setExitOnAbort(exitOnAbort: Boolean) {
		_allowCancel = exitOnAbort
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val fragmentManager = _activity!!.supportFragmentManager
		// Looks up the task fragment by tag so that a recreated dialog reuses the instance added
		// earlier instead of adding a second one.
		_loginFragment = fragmentManager.findFragmentByTag("LOGIN_TASK_FRAGMENT") as? LoginTaskFragment
		if (_loginFragment == null) {
			val loginFragment = LoginTaskFragment()
			_loginFragment = loginFragment
			fragmentManager.beginTransaction().add(loginFragment, "LOGIN_TASK_FRAGMENT").commit()
		}
		if (RunConfiguration.isWhiteLabelApp) {
			_customAddressServerEntry = ServerListSpecificAddressEntry("Specific address")
			val receiver = WhiteLabelConfigBroadCastReceiver(this)
			_whiteLabelBroadCastReceiver = receiver
			val intentFilter = IntentFilter("CONFIG_UPDATED")
			// Paired with the unregister in onDestroy.
			LocalBroadcastManager.getInstance(requireContext()).registerReceiver(receiver, intentFilter)
		}
		showsDialog = true
	}

	/**
	 * Both paths need the views bound by onCreateDialog. A fresh start reads PresentitySettings,
	 * and a non-empty stored configuration counts as verified. A restore reads the keys written by
	 * onSaveInstanceState, including _allowCancel, which on a fresh start comes only from
	 * setExitOnAbort.
	 */
	private fun updateViewData(savedInstanceState: Bundle?) {
		if (null == savedInstanceState) {
			val configuration = PresentitySettings.load(requireContext())
			_isFirstConfiguration = PresentitySettings.isEmptyConfiguration(configuration)
			_loginName.setText(configuration.loginName)
			_password.setText(configuration.password)
			_serverAddress.setText(configuration.serverAddress)
			_useSecureConnection.isChecked = configuration.useSecureConnection
			_isConfigurationVerified = !PresentitySettings.isEmptyConfiguration(configuration)
			_oldExtension = configuration.extension
			_oldServerAddress = configuration.serverAddress
		} else {
			_loginName.setText(savedInstanceState.getString("loginname"))
			_password.setText(savedInstanceState.getString("password"))
			_serverAddress.setText(savedInstanceState.getString("uri"))
			_useSecureConnection.isChecked = savedInstanceState.getBoolean("usesecure")
			_isConfigurationVerified = savedInstanceState.getBoolean("configurationverified")
			_isFirstConfiguration = savedInstanceState.getBoolean("newconfiguration")
			_oldExtension = savedInstanceState.getString("oldExtension")
			_oldServerAddress = savedInstanceState.getString("oldServerAddress")
			_allowCancel = savedInstanceState.getBoolean("exit_on_abort")
		}
		TextViewHelper.moveCursorLast(_loginName)
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val context = requireContext()
		val builder = AlertDialog.Builder(context)
		builder.setTitle(R.string.user_account)
		val dialogView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.login, null, false)
		_loginName = dialogView.findViewById(R.id.extension)
		_password = dialogView.findViewById(R.id.pincode)
		_serverAddress = dialogView.findViewById(R.id.url)
		_serverAddressSelector = dialogView.findViewById(R.id.url_selector)
		_useSecureConnection = dialogView.findViewById(R.id.secureconnection)
		_serverTitle = dialogView.findViewById(R.id.textView3)
		_unsecureUnsupported = dialogView.findViewById(R.id.txt_unsupported_unsecure)
		val img = dialogView.findViewById<ImageView>(R.id.powered_by_ixdatix)
		// Runs after all the views are bound and before the white-label setup, so
		// populateServerAddresses can overwrite the address text.
		updateViewData(savedInstanceState)
		if (RunConfiguration.isWhiteLabelApp) {
			_serverTitle.text = this.getText(R.string.select_server)
			_serverAddressSelector.onItemSelectedListener = _serverAddressSelected
			_serverAddresses = ArrayAdapter(context, android.R.layout.simple_spinner_item, android.R.id.text1)
			_serverAddresses.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
			_serverAddressSelector.adapter = _serverAddresses
			_unsecureUnsupported.visibility = View.GONE
			_useSecureConnection.visibility = View.GONE
			val whiteLabelConfig = PresentityApplication.instance().whiteLabelConfig
			// When the config has not arrived yet, the spinner stays empty until onConfigReceived
			// calls loadConfig.
			if (whiteLabelConfig != null) {
				loadConfig(whiteLabelConfig)
			}
		} else {
			_serverAddressSelector.visibility = View.GONE
			img.visibility = View.GONE
		}
		setupForgotPasswordButton(dialogView)
		setupAboutButton(dialogView)
		builder.setView(dialogView)
		builder.setPositiveButton(R.string.general_login, this)
		builder.setNeutralButton(R.string.general_logout, this)
		if (_allowCancel) {
			builder.setNegativeButton(android.R.string.cancel, this)
		} else {
			builder.setNegativeButton(R.string.general_abort_text, this)
		}
		val newdialog = builder.create()
		// The buttons exist only once the dialog is shown, so show() has to come before getButton;
		// the listener set below replaces the default one, which would otherwise dismiss the
		// dialog on every click.
		newdialog.show()
		newdialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(object : View.OnClickListener {
			override fun onClick(v: View) {
				if (isLoggingIn) {
					return
				}
				try {
					if (isMissingConfiguration()) {
						return
					}
					isLoggingIn = true
					val config: PresentitySettings = PresentitySettings
					var oldConfig: ConfigurationInfo
					// If this is the first configuration or the stored configuration is modified,
					// a login is started; otherwise the dialog just closes.
					synchronized(config.LOCK) { oldConfig = PresentitySettings.load(this@LoginDialog.context) }
					if (_isFirstConfiguration) {
						_loginFragment!!.execute(this@LoginDialog)
					} else if (oldConfig.isModified) {
						_loginFragment!!.execute(this@LoginDialog)
					} else {
						dismiss()
					}
				} finally {
					isLoggingIn = false
				}
			}
		})
		return newdialog
	}

	override fun onResume() {
		super.onResume()
		val configuration = PresentitySettings.load(requireContext())
		// Without a minimum stored configuration, the negative and neutral buttons are hidden so
		// the user can only log in.
		if (!configuration.hasMinimumConfiguration) {
			val alert = dialog as AlertDialog?
			if (null != alert) {
				var btn: Button? = alert.getButton(AlertDialog.BUTTON_NEGATIVE)
				btn?.visibility = View.GONE
				btn = alert.getButton(AlertDialog.BUTTON_NEUTRAL)
				btn?.visibility = View.GONE
			}
		}
	}

	/**
	 * The button works only in white-label builds and only when the host is a PreferenceActivity;
	 * in other builds it is hidden.
	 */
	private fun setupAboutButton(view: View) {
		val button = view.findViewById<Button>(R.id.about)
		if (null == button) {
			return
		}
		if (RunConfiguration.isWhiteLabelApp) {
			button.setOnClickListener { v ->
				val activity = this@LoginDialog.activity
				if (activity is PreferenceActivity) {
					val handler = activity
					handler.showAboutDialog()
				}
			}
		} else {
			button.visibility = View.GONE
		}
	}

	private inner class ForgotPasswordClickListener(private val capturedActivity: FragmentActivity) : View.OnClickListener {
		override fun onClick(v: View) {
			// Checks the untrimmed name length, unlike isLoginNameSet, so a name of only spaces
			// passes here; the address check uses the trimmed value.
			if (0 == _loginName.text.toString().length) {
				_loginName.error = PresentityApplication.instance().getString(R.string.prefs_xml_extension_dialog_message)
				return
			}
			if (0 == getServerAddress().length) {
				_serverAddress.error = PresentityApplication.instance().getString(R.string.prefs_xml_serveradress_summary)
				return
			}
			_loginName.error = null
			_serverAddress.error = null
			// Removes the dialog tagged "LOGIN_DIALOG" and pops the back stack before asking the
			// host to show the forgot-password dialog with the raw name and the trimmed address.
			val fm = capturedActivity.supportFragmentManager
			val loginDialog = fm.findFragmentByTag("LOGIN_DIALOG")
			if (loginDialog is LoginDialog) {
				fm.beginTransaction().remove(loginDialog).commitAllowingStateLoss()
			}
			if (0 < fm.backStackEntryCount) {
				fm.popBackStackImmediate()
			}
			val handler = capturedActivity as? PreferenceActivity
			handler?.showForgotPasswordDialog(_loginName.text.toString(), getServerAddress())
		}
	}

	private fun setupForgotPasswordButton(view: View) {
		val button = view.findViewById<Button>(R.id.forgotpassword)
		if (null != button) {
			// Captures the activity that is attached when the dialog is built.
			button?.setOnClickListener(ForgotPasswordClickListener(_activity!!))
		}
	}

	/**
	 * Keys must match the ones read in updateViewData; a NullPointerException is only logged, and
	 * super is still called.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		try {
			outState.putString("loginname", _loginName.text.toString())
			outState.putString("password", _password.text.toString())
			outState.putString("uri", getServerAddress())
			outState.putBoolean("usesecure", _useSecureConnection.isChecked)
			outState.putBoolean("newconfiguration", _isFirstConfiguration)
			outState.putBoolean("configurationverified", _isConfigurationVerified)
			outState.putString("oldServerAddress", _oldServerAddress)
			outState.putString("oldExtension", _oldExtension)
			outState.putBoolean("exit_on_abort", _allowCancel)
		} catch (e: NullPointerException) {
			Log.e("LoginDialog", Log.getStackTraceString(e))
		}
		super.onSaveInstanceState(outState)
	}

	override fun onConfigReceived(config: WhiteLabelConfig) {
		// Ignores the passed config and reads the application's current one.
		loadConfig(PresentityApplication.instance().whiteLabelConfig)
	}

	private fun loadConfig(config: WhiteLabelConfig?) {
		_whiteLabelConfig = config
		populateServerAddresses()
		// The address field is editable only when the config allows overriding servers; a null
		// config disables it.
		_serverAddress.isEnabled = null != _whiteLabelConfig && _whiteLabelConfig!!.allowOverrideServers
	}

	/**
	 * The scheme comes from the stored secure flag: a stored address A with secure set is compared
	 * as ("https", A) against each server. The custom entry always sits at position 0. A match
	 * wins, then a non-empty stored address as a custom address, then the default server. With
	 * several matches or defaults, the last one wins. With no servers, only the custom entry is
	 * added and nothing is selected here.
	 */
	private fun populateServerAddresses() {
		val servers: List<WhiteLabelServer> = _whiteLabelConfig!!.servers
		// We get this from the configuration
		var addressScheme: String? = null
		var addressPort: String? = null
		var serverAddressMatch: ServerListServerEntry? = null
		var serverDefault: ServerListServerEntry? = null
		synchronized(PresentitySettings.LOCK) {
			val address = PresentitySettings.load(requireContext())
			if (address.hasServerAddress) {
				addressPort = address.serverAddress
				addressScheme = if (address.useSecureConnection) {
					"https"
				} else {
					"http"
				}
			} else {
				addressPort = null
				addressScheme = null
			}
		}
		_serverAddresses.clear()
		_serverAddresses.add(_customAddressServerEntry)
		if (servers.isNotEmpty()) {
			for (server in servers) {
				val serverEntry = ServerListServerEntry(server)
				_serverAddresses.add(serverEntry)
				if (server.isDefault) {
					serverDefault = serverEntry
				}
				if (null == addressPort || 0 >= addressPort!!.length) {
					continue
				}
				if (null == addressScheme || 0 >= addressScheme!!.length) {
					continue
				}
				if (server.equals(addressScheme!!, addressPort!!)) {
					serverAddressMatch = serverEntry
				}
			}
			if (null != serverAddressMatch) {
				setSelectedServer(serverAddressMatch)
			} else if (null != addressPort && 0 < addressPort!!.length) {
				setCustomServerAddress(addressPort!!)
			} else {
				setSelectedServer(serverDefault)
			}
		}
	}

	/**
	 * Selecting the custom entry makes the address field visible through _serverAddressSelected.
	 */
	private fun setCustomServerAddress(url: String) {
		_serverAddress.setText(url)
		setSelectedServer(_customAddressServerEntry)
	}

	private fun setSelectedServer(entry: ServerListEntry?) {
		if (null != entry) {
			// getPosition returns -1 for an entry not in the adapter, and that case is ignored.
			val offset = _serverAddresses.getPosition(entry)
			if (0 <= offset) {
				_serverAddressSelector.setSelection(offset)
			}
		}
	}

	/**
	 * The spinner's ArrayAdapter shows each entry's toString().
	 */
	interface ServerListEntry

	private class ServerListServerEntry(val server: WhiteLabelServer) : ServerListEntry {
		override fun toString(): String {
			return server.toString()
		}
	}

	class ServerListSpecificAddressEntry(private val title: String) : ServerListEntry {
		override fun toString(): String {
			return title
		}
	}

	/**
	 * The custom entry shows the address field for manual input. A server entry hides the field
	 * and writes only its host into it, so getServerAddress yields the host: scheme "https" with
	 * hostAddress "h:5061" gives "h". On a MalformedURLException the text is left unchanged, but
	 * the secure flag is still copied.
	 */
	private val _serverAddressSelected: AdapterView.OnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
		override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
			val entry = parent.getItemAtPosition(position) as ServerListEntry
			if (entry is ServerListSpecificAddressEntry) {
				_serverAddress.visibility = View.VISIBLE
			} else if (entry is ServerListServerEntry) {
				_serverAddress.visibility = View.GONE
				val serverEntry = entry as ServerListServerEntry
				// Show only the host part of the selected server's address
				val server = serverEntry.server
				try {
					val url = URL(server.scheme + "://" + server.hostAddress)
					_serverAddress.setText(url.host)
				} catch (e: MalformedURLException) {
					Log.e("LoginDialog", Log.getStackTraceString(e))
				}
				_useSecureConnection.isChecked = server.isSecure
			}
		}

		override fun onNothingSelected(parent: AdapterView<*>) {}
	}

	/**
	 * The name and address getters trim, and the password getter does not; the same values feed
	 * the checks in this class.
	 */
	override fun getLoginName(): String {
		return _loginName.text.toString().trim()
	}

	override fun getServerAddress(): String {
		return _serverAddress.text.toString().trim()
	}

	override fun getPassword(): String {
		return _password.text.toString()
	}

	override fun getUseSecure(): Boolean {
		return _useSecureConnection.isChecked
	}

	/**
	 * Positive clicks never reach here, because onCreateDialog replaced that button's listener.
	 * Negative dismisses, shuts down when cancel is allowed, and then pops the back stack,
	 * ignoring any exception. Neutral logs out through the task fragment.
	 */
	override fun onClick(dialog: DialogInterface, which: Int) {
		if (DialogInterface.BUTTON_NEGATIVE == which) {
			val tag = tag
			val fragment: Fragment? = parentFragmentManager.findFragmentByTag(tag)
			if (fragment is LoginDialog) {
				val alert = this.dialog
				alert?.dismiss()
				val fm = parentFragmentManager
				if (_allowCancel) {
					// Deliver shutdown flag
					PresentityApplication.instance().flagForShutdown()
					_activity!!.finish()
				}
				try {
					if (0 < fm.backStackEntryCount) {
						fm.popBackStack()
					}
				} catch (ise: Exception) {
				}
			}
		} else if (DialogInterface.BUTTON_NEUTRAL == which) {
			_loginFragment!!.logout()
		}
	}

	/**
	 * Unregisters the receiver that onCreate registered in white-label builds and drops the cached
	 * config.
	 */
	override fun onDestroy() {
		val receiver = _whiteLabelBroadCastReceiver
		_whiteLabelBroadCastReceiver = null
		if (null != receiver) {
			LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(receiver)
		}
		if (null != _whiteLabelConfig) {
			_whiteLabelConfig = null
		}
		super.onDestroy()
	}

	/**
	 * hide and show act only on the dialog window and leave the fragment's state unchanged; both
	 * do nothing when there is no dialog.
	 */
	fun hide() {
		val d = dialog
		d?.hide()
	}

	fun show() {
		val d = dialog
		d?.show()
	}

	companion object {
		/**
		 * The arguments bundle is empty; exit-on-abort must be set afterwards with setExitOnAbort.
		 */
		fun newInstance(): LoginDialog {
			val frag = LoginDialog()
			val args = Bundle()
			frag.arguments = args
			return frag
		}
	}
}
