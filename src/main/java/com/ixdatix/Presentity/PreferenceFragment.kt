/*
 * Builds a settings screen as one sectioned list and keeps it in step with configuration changes
 * made elsewhere. After onAttach stores the host activity and onCreate points the three broadcast
 * receivers at this fragment, onViewCreated loads a ConfigurationInfo snapshot, creates header,
 * text, two-text and switch items (some only when a feature, gateway mode or server version
 * allows), and adds them to the adapter in display order. onStart and onStop register and
 * unregister the receivers with the local broadcast manager. Results come back through
 * onResultReceived and onFragmentResult, which rewrite item titles or switch states and then
 * notify the adapter, so those paths need onViewCreated to have run first.
 */
package com.ixdatix.Presentity

import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast

import androidx.fragment.app.FragmentResultListener
import androidx.fragment.app.ListFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.adapter.MenuItemHeader
import com.ixdatix.Presentity.adapter.SectionedAdapter
import com.ixdatix.Presentity.adapter.SwitchMenuItem
import com.ixdatix.Presentity.adapter.TextMenuItem
import com.ixdatix.Presentity.adapter.TwoTextMenuItem
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.core.configuration.ConfigurationInfo
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.data.AppSettings
import com.ixdatix.Presentity.data.PushConfig
import com.ixdatix.Presentity.data.SearchProvider
import com.ixdatix.Presentity.extensions.toInt
import com.ixdatix.Presentity.processor.receivers.ConfigsChangedReceiver
import com.ixdatix.Presentity.processor.receivers.ProcessorActionStatusReceiverBase
import com.ixdatix.Presentity.processor.receivers.PushConfigChangedReceiver
import com.ixdatix.Presentity.processor.receivers.SettingsChangedReceiver

/**
 * Is passed as the listener to the three receivers and, through showTransferModeSettingsDialog, as
 * the receiver of the transfer dialog's fragment result.
 */
class PreferenceFragment : ListFragment(),
    ProcessorActionStatusReceiverBase.ActionResultListener, FragmentResultListener {
    /**
     * Set by the cast in onAttach and cleared in onDetach; click handlers use ?. so a click after
     * detach does nothing, while onViewCreated uses !! and so must run while attached.
     */
    private var _activity: PreferenceActivity? = null
    /**
     * The recording and transfer fields stay null when their init methods return early;
     * onViewCreated adds a section only when its header is non-null, and the update methods use ?.
     * so they do nothing then.
     */
    private var _callRecordingSection: MenuItemHeader? = null
    private var _callRecordingMenuItem: TextMenuItem? = null
    private var _callTransferModeSection: MenuItemHeader? = null
    private var _callTransferModeMenuItem: TextMenuItem? = null
    /**
     * One receiver of each kind per fragment instance; each gets its listener in onCreate and is
     * registered only between onStart and onStop.
     */
    private val _configsChanged = ConfigsChangedReceiver()
    private val _settingsChanged = SettingsChangedReceiver()
    private val _pushConfigChanged = PushConfigChangedReceiver()
    /**
     * These lateinit switches are assigned only inside onViewCreated's server-version branch, and
     * the prioritize switch only when that feature is supported; reading one that was never
     * assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var _notifyDiversionUpdates: SwitchMenuItem
    private lateinit var _notifyMissedCalls: SwitchMenuItem
    private lateinit var _notifyNewVoicemail: SwitchMenuItem
    private lateinit var _notifyCallWaiting: SwitchMenuItem
    private lateinit var _prioritizeMobileNumbers: SwitchMenuItem

    /**
     * Stays null when the application has no search providers, which keeps the search engine
     * section off the list.
     */
    private var _searchProviderMenuItem: TextMenuItem? = null
    /**
     * Assigned in onViewCreated; every update method calls notifyDataSetChanged on it, so none may
     * run before the view is created.
     */
    private lateinit var _sectionedAdapter: SectionedAdapter

    /**
     * The cast throws ClassCastException if the host is not a PreferenceActivity.
     */
    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        _activity = activity as PreferenceActivity
    }

    override fun onDetach() {
        _activity = null
        super.onDetach()
    }

    /**
     * Listeners are set here, before onStart registers the receivers, so every delivered broadcast
     * reaches onResultReceived.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _pushConfigChanged.setListener(this)
        _configsChanged.setListener(this)
        _settingsChanged.setListener(this)
    }

    /**
     * Returns with the item still null when there are no providers; a blank stored source falls
     * back to the select prompt as the title.
     */
    private fun initSearchProviderMenuItem(info: ConfigurationInfo) {
        // Check if there are any search providers available
        if (PresentityApplication.instance().searchProviders.size == 0) return

        // Get the view to list the currently configured search engine in
        var searchProviderTitle = info.selectedSearchSource
        if (searchProviderTitle.isBlank()) {
            searchProviderTitle = this.getString(R.string.select_search_engine)
        }

        // Create the search provider menu item
        _searchProviderMenuItem = TextMenuItem(searchProviderTitle)
        _searchProviderMenuItem!!.setOnClickListener {
            _activity?.showSearchProviderDialog()
        }
    }

    /**
     * A null provider, a null title or a blank title all fall back to the prompt; for example a
     * provider whose title is "" shows select_search_engine.
     */
    fun updateSearchEngineMenuItemTitle(selectedSearchProvider: SearchProvider?) {
        var title: String? = null
        if (selectedSearchProvider != null) {
            title = selectedSearchProvider.title
        }

        if (title == null || title.isBlank()) {
            title = this.getString(R.string.select_search_engine)
        }

        _searchProviderMenuItem?.title = title
        _sectionedAdapter.notifyDataSetChanged()
    }

    /**
     * Initializes the call recording menu item
     */
    private fun initCallRecordingMenuItem(settings: AppSettings) {
        // Without permission to change the recording status both recording fields stay null and
        // the section is omitted.
        if (!settings.allowChangeCallRecordingStatus) {
            return
        }

        // Check if any recording types are enabled
        if (settings.activeCallRecordingFlags > 0) {
            _callRecordingSection = MenuItemHeader(this.getString(R.string.call_recording))
            var callRecordingTitle = this.getCallRecordingTitle(settings)
            _callRecordingMenuItem = TextMenuItem(callRecordingTitle)
            _callRecordingMenuItem!!.setOnClickListener {
                _activity?.showRecordingSettingsDialog()
            }
        }
    }

    private fun updateCallRecordingMenuItem(settings: AppSettings) {
        _callRecordingMenuItem?.title = this.getCallRecordingTitle(settings)
        _sectionedAdapter.notifyDataSetChanged()
    }

    /**
     * Matches the whole value, not single bits: 3 gives automatic, 1 manual and 4 smart, while any
     * other positive value such as 2 gives an empty title.
     */
    private fun getCallRecordingTitle(settings: AppSettings): String {
        return when (settings.activeCallRecordingFlags) {
            3 -> this.getString(R.string.recording_start_mode_automatic)
            1 -> this.getString(R.string.recording_start_mode_manual)
            4 -> this.getString(R.string.recording_start_mode_smart)
            else -> ""
        }
    }

    /**
     * Initializes the call transfer menu item
     */
    private fun initCallTransferMenuItem(info: ConfigurationInfo) {
        // The transfer section exists only in gateway mode; otherwise both transfer fields stay
        // null.
        if (!PresentityApplication.instance().isGateway()) {
            return
        }

        _callTransferModeSection =
            MenuItemHeader(this.getString(R.string.transfer_call))
        _callTransferModeMenuItem = TextMenuItem(this.getCallTransferModeTitle(info))
        _callTransferModeMenuItem!!.setOnClickListener {
            _activity?.showTransferModeSettingsDialog(this@PreferenceFragment)
        }
    }

    /**
     * Called from onFragmentResult once the transfer settings dialog reports back.
     */
    private fun updateCallTransferMenuItem(info: ConfigurationInfo) {
        _callTransferModeMenuItem?.title = this.getCallTransferModeTitle(info)
        _sectionedAdapter.notifyDataSetChanged()
    }

    /**
     * Values 0, 1 and 2 map to ask each time, direct and supervised; any other value shows an
     * empty title.
     */
    private fun getCallTransferModeTitle(info: ConfigurationInfo): String {
        return when (info.activeCallTransferMode) {
            0 -> this.getString(R.string.transfer_mode_ask_each_time)
            1 -> this.getString(R.string.transfer_mode_direct)
            2 -> this.getString(R.string.transfer_mode_supervised)
            else -> ""
        }
    }

    /**
     * The order of the add calls below is the on-screen order: account, transfer, recording,
     * diversions, then (from server version 10 on) colleagues, notifications and search engines,
     * then diagnostics and the two version rows.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All initial switch states below come from this single configuration snapshot; later
        // changes arrive only through the receivers and the fragment result.
        val presentityApp = PresentityApplication.instance()
        // Load the current configuration
        val configurationInfo: ConfigurationInfo =
            PresentitySettings.load(_activity!!.applicationContext)

        // --- Account Settings Section ---
        val accountSectionHeader = MenuItemHeader(this.getString(R.string.account_settings))
        val changeUserMenuItem = TextMenuItem(this.getString(R.string.user_account))
        val changePasswordMenuItem = TextMenuItem(this.getString(R.string.change_pin))

        // Initialize the call recording items
        this.initCallRecordingMenuItem(presentityApp.settings)

        // Initialize the call transfer items
        this.initCallTransferMenuItem(configurationInfo)

        // --- Diversions Settings Section ---
        val divertSettingsHeader = MenuItemHeader(this.getString(R.string.diversions_settings))
        val useVibrateAlertsMenuItem = SwitchMenuItem(this.getString(R.string.vibrate_on_diversion))

        // --- Diagnostics Section ---
        val diagnosticsHeader = MenuItemHeader(this.getString(R.string.diagnostics))
        val disableTelephonyManagerMenuItem =
            SwitchMenuItem(this.getString(R.string.disable_tm))
        // This label is a literal, not a string resource, so it is not translated.
        val enableDiagnosticMessages = SwitchMenuItem("Enable debug messages")

        // --- Client Version Section ---
        val appVersionMenuItem = TwoTextMenuItem(
            this.getString(R.string.app_version), presentityApp.appVersionName
        )
        // The numeric app version is shown as text, next to the version name in the row above.
        val buildVersionMenuItem = TwoTextMenuItem(
            this.getString(R.string.build_version), (presentityApp.appVersion).toString()
        )

        // Initialize the search engine items
        this.initSearchProviderMenuItem(configurationInfo)

        // The checked state is set before the listener is attached, so this assignment cannot
        // trigger setVibrateOnNewIc.
        useVibrateAlertsMenuItem.isChecked = configurationInfo.useVibrateAlert

        // Add the event handlers
        changeUserMenuItem.setOnClickListener { _activity?.showLoginDialog(false) }
        changePasswordMenuItem.setOnClickListener {
            _activity?.showChangePasswordDialog(
                PresentitySettings.loginName,
                false,
                null,
                false
            )
        }
        // Each toggle is written straight to the settings; there is no save step.
        useVibrateAlertsMenuItem.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            PresentitySettings.setVibrateOnNewIc(isChecked)
        }

        // Add all menu items to the list
        _sectionedAdapter = SectionedAdapter(presentityApp)

        // Account settings
        _sectionedAdapter.add(accountSectionHeader)
        _sectionedAdapter.add(changeUserMenuItem)
        _sectionedAdapter.add(changePasswordMenuItem)

        // Call Transfer mode
        if (_callTransferModeSection != null) {
            _sectionedAdapter.add(_callTransferModeSection!!)
            _sectionedAdapter.add(_callTransferModeMenuItem!!)
        }

        // Call recording mode
        if (_callRecordingSection != null) {
            _sectionedAdapter.add(_callRecordingSection!!)
            _sectionedAdapter.add(_callRecordingMenuItem!!)
        }

        // Diversion settings
        _sectionedAdapter.add(divertSettingsHeader)
        _sectionedAdapter.add(useVibrateAlertsMenuItem)

        // Register for notifications only when supported
        if (API.getVersionInfo().versionNumber >= 10.0) {
            // --- Push/Notification Settings Section ---
            val notificationsHeader = MenuItemHeader(this.getString(R.string.notifications))
            _notifyMissedCalls = SwitchMenuItem(this.getString(R.string.missed_calls))
            _notifyDiversionUpdates = SwitchMenuItem(this.getString(R.string.diversion_state_changes))
            _notifyNewVoicemail = SwitchMenuItem(this.getString(R.string.new_voicemails))

            // Update the states of the checkboxes
            _notifyMissedCalls.isChecked = isPushConfigEnabled(1)
            _notifyDiversionUpdates.isChecked =
                isPushConfigEnabled(2)
            _notifyNewVoicemail.isChecked = isPushConfigEnabled(0)

            // Subscribe the handlers to switch the push configuration
            _notifyDiversionUpdates.setOnCheckedChangeListener { _, isChecked ->
                // Update the diversion update config
                IntentUtils.setPushConfig(
                    PresentityApplication.instance(),
                    2,
                    isChecked.toInt(),
                    null
                )
            }
            _notifyNewVoicemail.setOnCheckedChangeListener { _, isChecked ->
                // Update the voicemail notification setting
                IntentUtils.setPushConfig(
                    PresentityApplication.instance(),
                    0,
                    isChecked.toInt(),
                    null
                )
            }
            _notifyMissedCalls.setOnCheckedChangeListener { _, isChecked ->
                // Update the missed calls config
                IntentUtils.setPushConfig(
                    PresentityApplication.instance(),
                    1,
                    isChecked.toInt(),
                    null
                )
            }

            // This repeats the enclosing condition and is always true here, so the call-waiting
            // switch is assigned whenever this branch runs, which the add call for it further down
            // relies on.
            if (API.getVersionInfo().versionNumber >= 10.0) {
                _notifyCallWaiting =
                    SwitchMenuItem(this.getString(R.string.call_waiting_in_voicemail))
                _notifyCallWaiting.isChecked =
                    isPushConfigEnabled(7)
                _notifyCallWaiting.setOnCheckedChangeListener { _, isChecked ->
                    IntentUtils.setPushConfig(
                        PresentityApplication.instance(),
                        7,
                        isChecked.toInt(),
                        null
                    )
                }
            }
            // The colleagues header and its switch are added at this point, so they show above the
            // notifications section.
            if (PresentityApplication.instance().supportsFeaturePrioritizeMobilenumbers()) {
                val collegueMobilnumbersHeader =
                    MenuItemHeader(this.getString(R.string.main_menu_collegues_title))
                _sectionedAdapter.add(collegueMobilnumbersHeader)

                _prioritizeMobileNumbers =
                    SwitchMenuItem(this.getString(R.string.show_mobilenumber_on_avail))
                _prioritizeMobileNumbers.isChecked =
                    configurationInfo.prioritizeMobilenumbers

                // Persists the flag through PresentitySettings.modify on every toggle.
                _prioritizeMobileNumbers.setOnCheckedChangeListener { _, isChecked ->
                    PresentitySettings.modify {
                        it.prioritizeMobilenumbers = isChecked
                    }
                }

                _sectionedAdapter.add(_prioritizeMobileNumbers)
            }

            // The notifications section is added in this order, which differs from the order in
            // which the switches were created above.
            _sectionedAdapter.add(notificationsHeader)
            _sectionedAdapter.add(_notifyDiversionUpdates)
            _sectionedAdapter.add(_notifyMissedCalls)
            _sectionedAdapter.add(_notifyNewVoicemail)
            _sectionedAdapter.add(_notifyCallWaiting)

            // Search Engine settings
            if (_searchProviderMenuItem != null) {
                val searchEnginesHeader = MenuItemHeader(this.getString(R.string.search_engines))
                _sectionedAdapter.add(searchEnginesHeader)
                _sectionedAdapter.add(_searchProviderMenuItem!!)
            }
        }

        // Finalize the diagnostics section
        disableTelephonyManagerMenuItem.isChecked = configurationInfo.disableTelephonyManagerConnection
        // The flag is saved on every toggle, but the restart notice is shown only when the switch
        // is turned on.
        disableTelephonyManagerMenuItem.setOnCheckedChangeListener { _, isChecked ->
            PresentitySettings.modify {
                it.disableTelephonyManagerConnection = isChecked
            }

            if (isChecked) {
                // The toast is posted to the main looper and runs after the listener returns;
                // requireContext throws IllegalStateException if the fragment is detached by then.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(
                        requireContext(),
                        this@PreferenceFragment.getString(R.string.restart_to_disable_cti),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }


        // Set before the listener below, so loading the stored value does not show the toast.
        enableDiagnosticMessages.isChecked = configurationInfo.enableDiagnosticMessages

        enableDiagnosticMessages.setOnCheckedChangeListener { _, isChecked ->
            PresentitySettings.modify {
                it.enableDiagnosticMessages = isChecked
            }

            if (isChecked) {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(
                        requireContext(),
                        "Debug messages enabled",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }



        // The diagnostics rows come after every conditional section.
        _sectionedAdapter.add(diagnosticsHeader)
        _sectionedAdapter.add(disableTelephonyManagerMenuItem)
        _sectionedAdapter.add(enableDiagnosticMessages)

        // Finalize the about section
        _sectionedAdapter.add(appVersionMenuItem)
        _sectionedAdapter.add(buildVersionMenuItem)
        // The list is shown only after every item has been added to the adapter.
        listAdapter = _sectionedAdapter
        setListShown(true)

    }

    /**
     * Registration is skipped when _activity is null; two of the actions are namespaced and
     * settings_changed is not.
     */
    override fun onStart() {
        super.onStart()

        // Register the broadcast receivers on the intent broadcast manager
        val activity = _activity
        if (activity != null) {
            val manager = LocalBroadcastManager.getInstance(activity)
            manager.registerReceiver(
                _configsChanged,
                IntentFilter("com.ixdatix.presentity.CONFIGS_CHANGED")
            )
            manager.registerReceiver(
                _settingsChanged,
                IntentFilter("settings_changed")
            )
            manager.registerReceiver(
                _pushConfigChanged,
                IntentFilter("com.ixdatix.presentity.PUSH_CONFIG_CHANGED")
            )
        }
    }

    /**
     * Unregisters with the same guard and the same manager lookup as onStart, before calling
     * super.onStop.
     */
    override fun onStop() {
        // Unregister the broadcast receivers from the intent broadcast manager
        val activity = _activity
        if (activity != null) {
            val manager = LocalBroadcastManager.getInstance(activity)
            manager.unregisterReceiver(_configsChanged)
            manager.unregisterReceiver(_settingsChanged)
            manager.unregisterReceiver(_pushConfigChanged)
        }
        super.onStop()
    }

    /**
     * Only the call transfer settings key is handled, matched without regard to case; this reload
     * uses the no-argument load, unlike the context-based load in onViewCreated.
     */
    override fun onFragmentResult(requestKey: String, result: Bundle) {
        if ("com.ixdatix.Presentity.dialogs.CALL_TRANSFER_SETTINGS".equals(requestKey, ignoreCase = true)) {
            // Load the configuration info and update the menu
            val configurationInfo: ConfigurationInfo = PresentitySettings.load()
            updateCallTransferMenuItem(configurationInfo)
        }
    }


    /**
     * Event handler for when a processor action result is received
     *
     * @param args EventArgs parameter holding the data about the action result
     */
    override fun onResultReceived(args: ProcessorActionStatusReceiverBase.ProcessorActionEventArgsBase?) {
        // Null or unsuccessful results are ignored; the rest are handled according to their
        // event-args type.
        if (args != null && args.success) {
            if (args is PushConfigChangedReceiver.PushconfigChangedEventArgs) {
                // Only bit indices 0, 1, 2 and 7 have switches; an event for any other index
                // changes no switch but still notifies the adapter.
                if (args.bitIndex == 0) {
                    _notifyNewVoicemail.isChecked = isPushConfigEnabled(0)
                } else if (args.bitIndex == 1) {
                    _notifyMissedCalls.isChecked = isPushConfigEnabled(1)
                } else if (args.bitIndex == 2) {
                    _notifyDiversionUpdates.isChecked =
                        isPushConfigEnabled(2)
                } else if (args.bitIndex == 7) {
                    _notifyCallWaiting.isChecked = isPushConfigEnabled(7)
                }
                // The switches take the new state only when their rows are rebuilt.
                _sectionedAdapter.notifyDataSetChanged()
            } else if (args is SettingsChangedReceiver.SettingsChangedEventArgs) {
                // Has the recording configuration been changed?
                if ("SetRecordingConfig".equals(args.settingsName, ignoreCase = true)) {
                    // Update the menu item
                    updateCallRecordingMenuItem(PresentityApplication.instance().settings)
                }
            }
        }
    }

    /**
     * A missing push config for the index counts as disabled, so the switch starts unchecked.
     */
    private fun isPushConfigEnabled(pushConfigBitIndex: Int): Boolean {
        val config: PushConfig? = PresentityApplication.instance().settings.getPushConfig(pushConfigBitIndex)
        return config != null && config.value
    }

    /**
     * Runs after onStop has already unregistered the receivers, and clears the listeners set on
     * the configs and settings receivers.
     */
    override fun onDestroy() {
        _configsChanged.clearListener()
        _settingsChanged.clearListener()
        super.onDestroy()
    }

    companion object {
        /**
         * Use this factory method to create a new instance
         *
         * @return new instance
         */
        fun newInstance(): PreferenceFragment {
            // The arguments bundle is empty, but setting it means getArguments returns a bundle
            // rather than null.
            val fragment = PreferenceFragment()

            // Prepare the arguments
            val args = Bundle()
            fragment.setArguments(args)
            return fragment
        }
    }
}
