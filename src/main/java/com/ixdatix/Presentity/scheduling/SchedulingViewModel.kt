package com.ixdatix.Presentity.scheduling

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.text.format.DateFormat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.data.DynamicField
import com.ixdatix.Presentity.diversion.DiversionInfo
import com.ixdatix.Presentity.diversion.HvdCodeInfo
import com.ixdatix.Presentity.extensions.clone
import com.ixdatix.Presentity.extensions.toInt
import com.ixdatix.Presentity.livedata.Event
import com.ixdatix.Presentity.telephony.dialing.CallProfile
import com.ixdatix.Presentity.telephony.dialing.CallProfileProvider
import java.io.StringWriter
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.joda.time.format.DateTimeFormatter
import org.w3c.dom.Document

/**
 * Holds editable copies of the working weeks and their breaks and sends them as XML on
 * commitChanges. Server replies arrive through StatusChangeListener.
 */
class SchedulingViewModel(appContext: Application) : AndroidViewModel(appContext), SchedulingStateChangeReceiver.StatusChangeListener {
    private val receiver: SchedulingStateChangeReceiver

    // The name of the current schedule. Note that this is _NOT_ the description of the working week
    val name = MutableLiveData<String>()

    val eowDescription = MutableLiveData<String>()

    // The schedule being edited.
    private val selectedSchedule = MutableLiveData<Schedule>()

    // All of the working weeks
    private val _schedules = MutableLiveData<MutableList<Schedule>>()
    val schedules: LiveData<MutableList<Schedule>>
        get() = _schedules

    // The active schedule
    private val _currentWeekSchedule = MutableLiveData<Schedule>()
    val currentWeekSchedule: LiveData<Schedule>
        get() = _currentWeekSchedule

    // Whether the current schedule has pending changes
    val havePendingChanges: MutableLiveData<Boolean> = MutableLiveData<Boolean>()

    // Callback to activity once changes to schedule has been synchronized to the server
    val isSaved = MutableLiveData<Event<Boolean>>()

    // Callback to activity after initial request to load schedules is finished (can be success or failure)
    val isLoadSuccess = MutableLiveData<Event<Boolean>>()

    ////////////////////////////////////////
    // Schedule editing

    // The scheduled break being edited
    private val _selectedBreak = MutableLiveData<ScheduledBreak>()

    // True if we should save this as a new schedule. Used when the form is saved.
    private val isModeCreateSchedule = MutableLiveData<Boolean>()

    // The breaks contained within the schedule being viewed
    val scheduledBreaks = MutableLiveData<MutableList<ScheduledBreak>>()

    // True if the current break being edited has been created as new. When saved, will
    // add to the scheduledBreaks list.
    val isModeCreateBreak = MutableLiveData<Boolean>()

    private val _hvdCodes = MutableLiveData<List<HvdCodeInfo>>()
    val hvdCodes: LiveData<List<HvdCodeInfo>>
        get() = _hvdCodes

    /**
     * Its id is set to -1 in init, which validation treats as no code chosen.
     */
    val hvdCodeNoneItem: HvdCodeInfo = HvdCodeInfo()

    // Shared between schedule and break form: raised when user doesn't select HVD code.
    val displayMissingHvdError = MutableLiveData<Boolean>()

    // Shared between schedule and break form: raised when user doesn't enter start time.
    val displayMissingStartTimeError = MutableLiveData<Boolean>()

    // Shared between schedule and break form: raised when user has opening time set before closing time
    val displayEndsBeforeStartingError = MutableLiveData<Boolean>()

    // List of call profiles. The first entry is the standard call profile.
    private val _callProfiles = MutableLiveData<List<CallProfile>>()

    val callProfiles: LiveData<List<CallProfile>>
        get() = _callProfiles

    // List of dynamic fields with dialable numbers
    private val _dynamicFields = MutableLiveData<List<DynamicField>>()
    val dynamicFields: LiveData<List<DynamicField>>
        get() = _dynamicFields

    // Sentinel value for No active workweek
    val curentWeekScheduleNoneItem: Schedule = Schedule()

    /**
     * The receiver is registered before refresh sends the request, so the reply broadcast can't
     * arrive unheard.
     */
    init {
        // Register server callbacks/responses
        receiver = SchedulingStateChangeReceiver(this)
        val bm = LocalBroadcastManager.getInstance(appContext)
        bm.registerReceiver(receiver, IntentFilter("action.schedules_loaded").apply { addAction("action.schedules_saved") })

        // Sentinel for 'no pabx code'
        hvdCodeNoneItem.hvdCodeId = -1
        // Id -1 marks 'no code': sanitizePabxCodeId writes it as an empty attribute, and
        // validation rejects any negative id.
        hvdCodeNoneItem.name = appContext.getString(R.string.select_diversion_reason_short)

        // Sentinel for 'no active workweek'
        curentWeekScheduleNoneItem.id = "342077a0-a216-4e7e-b603-769a656b534b"
        curentWeekScheduleNoneItem.name = appContext.getString(R.string.no_active_workweek)

        // TODO - maybe put on activity lifecycle onResume()
        refresh()
    }

    /**
     * Clears the error for any id, including -1; isValidBreak raises it again.
     */
    fun setPabxCodeForBreak(viewModel: SchemaClosingViewModel, pabxCodeId: Int) {
        viewModel.pabxCodeId.setValue(pabxCodeId)
        if (displayMissingHvdError.value == true) {
            displayMissingHvdError.postValue(false)
        }
    }

    /**
     * Throws if the schedules haven't loaded. The root element is always written, so an empty list
     * yields a root with no schema children.
     */
    private fun createSchemaDocument(): String {
        val schedules = requireSchedules()

        // Create XML document representation
        val dbf = DocumentBuilderFactory.newInstance()
        dbf.isIgnoringComments = true
        dbf.isIgnoringElementContentWhitespace = true
        dbf.isValidating = false
        val dbb = dbf.newDocumentBuilder()
        val doc = dbb.newDocument()
        val rootElement = doc.createElement("schemas").apply { setAttribute("version", "1") }
        doc.appendChild(rootElement)

        // Order should have already been set if someone removed an item

        // Only write out schedules if we have any.
        if (schedules.any()) {
            val activeSchedule = _currentWeekSchedule.value
            for (schedule in schedules) {
                val entry = doc.createElement("schema")
                rootElement.appendChild(entry)

                // TODO: Determine how we compose the id.
                entry.setAttribute("id", schedule.id.ifEmpty { UUID.randomUUID().toString() })
                entry.setAttribute("name", schedule.description)
                entry.setAttribute("order", schedule.order.toString())
                // Only entries equal to the active schedule get "1"; all others get "0".
                entry.setAttribute("active", if (activeSchedule != null && schedule == activeSchedule) "1" else "0")
                entry.setAttribute("inherited", schedule.inherited.toInt().toString())
                entry.setAttribute("open", toServerTime(schedule.workdayStarts))
                entry.setAttribute("close", toServerTime(schedule.workdayEnds))
                // Negative ids, such as the -1 no-code sentinel, are written as an empty
                // attribute.
                entry.setAttribute("pabx-code", sanitizePabxCodeId(schedule.pabxCodeId))
                entry.setAttribute("flags", schedule.flags.toString())
                entry.setAttribute("redirect-number", schedule.redirectNumber)
                entry.setAttribute("call-profile-id", schedule.callProfileId)
                // Index 0 is Monday. An array longer than seven entries throws in
                // getWeekDayIdFromIndex.
                for (day in schedule.workdays.indices) {
                    if (schedule.workdays[day]) {
                        val weekday = doc.createElement("weekday")
                        entry.appendChild(weekday)
                        weekday.setAttribute("id", getWeekDayIdFromIndex(day))
                    }
                }
                for (schedClose in schedule.breaks) {
                    val close = doc.createElement("close")
                    entry.appendChild(close)
                    // TODO: We need to figure out how to handle a schedule's description
                    val description = schedClose.description.ifEmpty {
                        PresentityApplication.instance().getHvdCodeName(schedClose.pabxCodeId)
                    }
                    close.setAttribute("name", description)
                    close.setAttribute("close", toServerTime(schedClose.closeTime))
                    close.setAttribute("open", toServerTime(schedClose.openTime))
                    close.setAttribute("pabx-code", sanitizePabxCodeId(schedClose.pabxCodeId))
                    close.setAttribute("flags", schedClose.flags.toString())
                    val csv = StringBuilder()
                    for (it in schedClose.days.indices) {
                        if (schedClose.days[it]) {
                            csv.apply {
                                append(getWeekDayIdFromIndex(it))
                                append(',')
                            }
                        }
                    }
                    // Drop the trailing commas
                    val temp = csv.toString().trimEnd(',')
                    close.setAttribute("days", temp)
                    close.setAttribute("redirect-number", schedClose.redirectNumber)
                    close.setAttribute("call-profile-id", schedClose.callProfileId)
                }
            }
        }
        // Returns an empty string when serialization fails.
        return getXmlDocument(doc)
    }

    // Reloads the observables from the application.
    fun refresh() {
        val app = PresentityApplication.instance()

        // Put the standard call profile first in the list of call profiles
        val profiles = app.callProfileProvider.callProfiles.toMutableList()
        // The standard profile always sits at index 0. toMutableList makes a new list, so the
        // provider's list is not changed.
        profiles.add(0, CallProfileProvider.standardCallProfile)
        // postValue delivers later on the main thread. Right after refresh returns,
        // getDynamicFieldName can still see the previous list of fields.
        _hvdCodes.postValue(app.hvdCodes)
        _callProfiles.postValue(profiles)

        // Generate a list of dynamic fields that have dialable numbers
        val dialables = app.dynamicFields { field -> field.isDialable && field.dialableNumber.isNotEmpty() }
        _dynamicFields.postValue(dialables)

        // Ask server for the current schedules, and we'll get a
        // response in StatusChangeListener#onSchedulesLoaded()
        IntentUtils.Schedule.get(app)
    }

    private fun requireSchedules(): MutableList<Schedule> {
        return _schedules.value ?: throw IllegalStateException("We must have an initialized list of schedules")
    }

    private fun requireSchedule(): Schedule {
        return selectedSchedule.value ?: throw IllegalStateException("We must have a schedule selected")
    }

    private fun requireBreak(): ScheduledBreak {
        return _selectedBreak.value ?: throw IllegalStateException("We must have an active scheduled break")
    }

    // Sets the *user interface* active schedule to a specified schedule from the list of known schedules
    fun setCurrentSchedule(selected: Schedule) {
        // Does nothing before the first successful load sets a value. Re-selecting the same
        // schedule doesn't flag pending changes.
        if (_currentWeekSchedule.value != null) {
            if (_currentWeekSchedule.value != selected) {
                _currentWeekSchedule.value = selected
                setHavePendingChanges()
            }
        }
    }

    private fun selectSchedule(context: Context, schedule: Schedule) {
        selectedSchedule.value = schedule
        name.value = schedule.name
        scheduleViewModel.description.value = schedule.description
        // The form gets a copy of the array, so ticking days leaves the schedule untouched until
        // saveSchedule compares it with contentEquals and assigns it.
        scheduleViewModel.workdays.value = schedule.workdays.copyOf()
        scheduleViewModel.starts.value = schedule.workdayStarts
        scheduleViewModel.ends.value = schedule.workdayEnds
        scheduleViewModel.pabxCodeId.value = schedule.pabxCodeId
        scheduleViewModel.pabxCodeName.value = schedule.pabxCodeName
        scheduleViewModel.callProfileId.value = schedule.callProfileId
        // Device diversion values are copied only when the setting allows it; otherwise the form
        // keeps whatever it held before.
        if (PresentityApplication.instance().settings.allowDivertSpecificDevices) {
            scheduleViewModel.divertFixedDevices.value = schedule.divertFixedDevice
            scheduleViewModel.divertMobileDevices.value = schedule.divertMobileDevice
        }
        scheduleViewModel.redirectNumber.value = schedule.redirectNumber
        val displayName = schedule.redirectNumberName.ifEmpty {
            getNameForRedirectNumber(context, schedule.redirectNumber)
        }
        scheduleViewModel.redirectNumberName.value = displayName
        // The resolved name is written back to the schedule, so later selections skip the lookup.
        schedule.redirectNumberName = displayName
        scheduleViewModel.isOpenDiversion.value = DiversionInfo.isOpen(schedule.flags)
        // This is the schedule's own list, not a copy. saveBreak and removeBreak change the
        // schedule's breaks at once, even if saveSchedule is never called.
        scheduledBreaks.value = schedule.breaks
        eowDescription.value = updateEowDescription(context, schedule)
        isValidSchedule()
    }

    private fun getNameForRedirectNumber(context: Context, redirectNumber: String): String {
        return when {
            // An empty redirect number means voicemail, as does the user's own voicemail address,
            // compared ignoring case.
            redirectNumber.isEmpty() -> context.getString(R.string.destination_type_voicemail)
            redirectNumber.equals(PresentityApplication.instance().myVoicemailAddress(), true) ->
                context.getString(R.string.destination_type_voicemail)
            else -> getDynamicFieldName(redirectNumber).ifEmpty { redirectNumber }
        }
    }

    /**
     * Returns the redirect number itself when it is empty, when there are no fields, or when
     * nothing matches.
     */
    private fun getDynamicFieldName(redirectNumber: String): String {
        if (redirectNumber.isEmpty()) {
            return redirectNumber
        }
        val fields = _dynamicFields.value
        if (fields.isNullOrEmpty()) {
            return redirectNumber
        }
        // first test to see if we have an exact match
        for (field in fields) {
            if (field.dialableNumber.any() && field.dialableNumber.equals(redirectNumber, true)) {
                return field.title
            }
        }
        // then test if the dialable number ends in the redirect number
        for (field in fields) {
            // Suffix matching runs only after no exact match, so an exact match always wins. E.g.
            // redirect "12345678" matches dialable "+4712345678". Fields with an empty number are
            // skipped.
            if (field.dialableNumber.any() && field.dialableNumber.endsWith(redirectNumber, true)) {
                return field.title
            }
        }
        return redirectNumber
    }

    private fun updateEowDescription(context: Context, schedule: Schedule): String {
        // An open diversion uses a template that shows only the code name, without the redirect
        // name.
        return if (schedule.openDiversion) {
            context.getString(R.string.eow_present_with_open_phone, schedule.pabxCodeName)
        } else context.getString(R.string.end_of_workday_close_template, schedule.pabxCodeName, schedule.redirectNumberName)
    }

    // Prepares a working week for editing details.
    fun createSchedule() {
        val application = PresentityApplication.instance()
        var schedule = application.scheduleTemplate
        if (schedule == null) {
            schedule = Schedule()
            schedule.isTemplate = true

            // Setup a reasonable default
            val uuid = UUID.randomUUID().toString()
            schedule.id = uuid
            schedule.workdayStarts = "08:00"
            // Start and end are equal, so the ends-before-start error is raised as soon as
            // selectSchedule validates the new schedule.
            schedule.workdayEnds = "08:00"
        }

        // Clone the template so we get a new instance, otherwise this
        // template has a schedule attached and we will override what's
        // already there.
        schedule = schedule.clone() as Schedule
        schedule.isTemplate = false
        schedule.description = ""
        // Orders continue from the last entry: a last order of 3 gives 4, and an empty list gives
        // 1. Throws if the schedules haven't loaded.
        schedule.order = (requireSchedules().lastOrNull()?.order ?: 0) + 1
        schedule.updateDisplayName(application)
        isModeCreateSchedule.value = true
        selectSchedule(application, schedule)
    }

    // Prepares a working week for viewing details and editing
    fun editSchedule(schedule: Schedule) {
        isModeCreateSchedule.value = false
        selectSchedule(getApplication(), schedule)
    }

    /**
     * A start time is required; the end time is compared only when both are set. Sets the error
     * flags the forms observe.
     */
    private fun isValidSchedule(): Boolean {
        val timeStart = scheduleViewModel.starts.value ?: ""
        if (timeStart.isNotEmpty()) {
            displayMissingStartTimeError.value = false
        } else {
            displayMissingStartTimeError.value = true
            return false
        }
        val startsAt = scheduleViewModel.starts.value ?: ""
        val endsAt = scheduleViewModel.ends.value ?: ""
        if (startsAt.isNotEmpty() && endsAt.isNotEmpty()) {
            // Each value picks its own formatter, so a start with "pm" and an end without it are
            // parsed with different patterns.
            val dtForStartTime = getTimeFormatter(startsAt).parseLocalTime(startsAt)
            val dtForEndTime = getTimeFormatter(endsAt).parseLocalTime(endsAt)
            // If end time is before start time, need to raise an error.
            if (dtForEndTime.isAfter(dtForStartTime)) {
                displayEndsBeforeStartingError.value = false
            } else {
                displayEndsBeforeStartingError.value = true
                return false
            }
        }
        return true
    }

    /**
     * Always returns true. modified stays false only when no field differs, no schedule was
     * created and no changes were already pending.
     */
    fun saveSchedule(): Boolean {
        val sched = selectedSchedule.value ?: throw IllegalStateException("A Scheduled must be initialized before calling saveSchedule().")
        var modified = havePendingChanges.value == true
        // An unset name becomes the text "null" through toString. The same holds for the start and
        // end times below.
        val newName = name.value.toString()
        if (!newName.equals(sched.name, false)) {
            modified = true
        }
        val newDescription = scheduleViewModel.description.value ?: ""
        if (!newDescription.equals(sched.description, false)) {
            modified = true
        }
        val startTime = scheduleViewModel.starts.value.toString()
        if (!startTime.equals(sched.workdayStarts, false)) {
            modified = true
        }
        val endTime = scheduleViewModel.ends.value.toString()
        if (!endTime.equals(sched.workdayEnds, false)) {
            modified = true
        }
        val newDays = scheduleViewModel.workdays.value
                ?: throw IllegalStateException("workdays is not allowed to be null")
        if (!newDays.contentEquals(sched.workdays)) {
            modified = true
        }
        sched.name = newName
        sched.description = newDescription
        sched.workdayStarts = startTime
        sched.workdayEnds = endTime
        sched.workdays = newDays

        if (PresentityApplication.instance().settings.allowDivertSpecificDevices) {
            sched.redirectNumber = scheduleViewModel.redirectNumber.value ?: ""
            sched.redirectNumberName = scheduleViewModel.redirectNumberName.value ?: ""
        }
        // An unset code falls back to 0, not to the -1 sentinel.
        sched.pabxCodeId = scheduleViewModel.pabxCodeId.value ?: 0
        sched.pabxCodeName = scheduleViewModel.pabxCodeName.value?: ""
        val schedBreaks = scheduledBreaks.value
                ?: throw IllegalStateException("Scheduled breaks must be set before calling saveScheduledBreak()")
        sched.breaks = schedBreaks

        if (isModeCreateSchedule.value == true) {
            // We've created a new schedule. Save into the list.
            val schedules = _schedules.value ?: throw IllegalStateException("A list of existing schedules must be initialized before calling saveSchedule().")
            schedules.add(sched)
            // Just created 1st schedule then make it active.
            if (schedules.size == 1) {
                _currentWeekSchedule.value = sched
            }
            modified = true // we created a schedule
        }
        if (modified) {
            setHavePendingChanges()
        }
        return true
    }

    // TODO: Do we need to mark every schedule as dirty after delete?
    fun removeSchedule() {
        val target = selectedSchedule.value
        // Only removes in edit mode. In create mode, or before any mode is set, nothing changes
        // and no pending change is flagged.
        if (isModeCreateSchedule.value == false) {
            _schedules.value?.let { schedules ->
                for (schedule in schedules) {
                    if (schedule == target) {
                        schedules.remove(schedule)
                        break
                    }
                }
                // Reset the order on the entire list
                var order = 0
                for (schedule in schedules) {
                    schedule.order = ++order
                    schedule.updateDisplayName(getApplication<PresentityApplication>().applicationContext)
                }
                setHavePendingChanges()
            }
        }
    }

    // Prepares a new scheduled break for editing.
    fun createBreak() {
        val sb = ScheduledBreak()
        // Days come from the stored schedule, not from unsaved edits in scheduleViewModel.
        sb.days = requireSchedule().workdays.copyOf()
        sb.closeTime = "12:00" // Default to 12pm
        sb.openTime = "13:00" // Default to 1pm.
        // Starts at the -1 sentinel, so isValidBreak reports a missing code until one is chosen.
        sb.pabxCodeId = hvdCodeNoneItem.hvdCodeId

        isModeCreateBreak.value = true
        selectBreak(sb)
    }

    // Prepares an existing scheduled break for editing.
    fun editBreak(scheduledBreak: ScheduledBreak) {
        isModeCreateBreak.value = false
        selectBreak(scheduledBreak)
    }

    private fun selectBreak(sb: ScheduledBreak) {
        currentBreakViewModel.pabxCodeId.value = sb.pabxCodeId
        // Break fields map crosswise onto the form: closeTime goes to starts and openTime to ends.
        // Validation therefore requires the reopening time to be after the closing time.
        currentBreakViewModel.starts.value = sb.closeTime
        currentBreakViewModel.ends.value = sb.openTime
        currentBreakViewModel.workdays.value = sb.days.copyOf()
        currentBreakViewModel.callProfileId.value = sb.callProfileId
        currentBreakViewModel.redirectNumber.value = sb.redirectNumber
        currentBreakViewModel.divertFixedDevices.value = sb.divertFixedDevice
        currentBreakViewModel.divertMobileDevices.value = sb.divertMobileDevice
        currentBreakViewModel.isOpenDiversion.value = sb.openDiversion
        currentBreakViewModel.description.value = sb.description
        _selectedBreak.value = sb
    }

    /**
     * Throws without a selected break. Only breaks opened through editBreak are removed.
     */
    fun removeBreak() {
        val selectedBreak = requireBreak()
        if (isModeCreateBreak.value == false) {
            scheduledBreaks.value?.let { schedBreaks ->
                for (schedBreak in schedBreaks) {
                    if (schedBreak == selectedBreak) {
                        schedBreaks.remove(schedBreak)
                        break
                    }
                }
                setHavePendingChanges()
            }
        }
    }

    // Copies the edited break into the list of scheduled breaks.
    fun saveBreak(): Boolean {
        // sanity checks
        val sb = _selectedBreak.value ?: throw IllegalStateException("A Scheduled break must be initialized before calling saveScheduledBreak().")
        val schedBreaks = scheduledBreaks.value ?: throw IllegalStateException("Scheduled breaks must be set before calling saveScheduledBreak()")
        // Returns false before touching the break if any form value is unset.
        val ageHvdCode = currentBreakViewModel.pabxCodeId.value ?: return false
        val ageCallProfile = currentBreakViewModel.callProfileId.value ?: return false
        val ageDestinationNumber = currentBreakViewModel.redirectNumber.value ?: return false
        val ageFixedDestination = currentBreakViewModel.divertFixedDevices.value ?: return false
        val ageMobileDestination = currentBreakViewModel.divertMobileDevices.value ?: return false
        // actions
        val sbStarts = currentBreakViewModel.starts.value ?: return false
        val sbEnds = currentBreakViewModel.ends.value ?: return false
        val sbDays = currentBreakViewModel.workdays.value ?: return false
        val sbDescription = currentBreakViewModel.description.value ?: ""
        val isOpenDiversion = currentBreakViewModel.isOpenDiversion.value == true
        // The break is changed in place. In edit mode it is already in the list, so these
        // assignments alone update it.
        sb.pabxCodeId = ageHvdCode
        sb.pabxCodeName = PresentityApplication.instance().getHvdCodeName(ageHvdCode) ?: ""
        sb.callProfileId = ageCallProfile
        sb.redirectNumber = ageDestinationNumber
        sb.closeTime = sbStarts
        sb.openTime = sbEnds
        sb.days = sbDays
        sb.description = sbDescription
        if (PresentityApplication.instance().settings.allowDivertSpecificDevices) {
            sb.divertFixedDevice = ageFixedDestination
            sb.divertMobileDevice = ageMobileDestination
        }
        sb.openDiversion = isOpenDiversion
        if (isModeCreateBreak.value == true) {
            schedBreaks.add(sb)
        }
        if (schedBreaks.size > 1) {
            // Sort breaks so they read correctly.
            schedBreaks.sortBy { toServerTime(it.openTime) }
        }
        setHavePendingChanges()
        return true
    }

    /**
     * Checks run in order (code, start time, time order) and stop at the first failure. Error
     * flags for later checks keep their previous values.
     */
    fun isValidBreak(): Boolean {
        val hvdCodeId = currentBreakViewModel.pabxCodeId.value ?: -1
        if (hvdCodeId < 0) {
            displayMissingHvdError.value = true
            return false
        }
        displayMissingHvdError.value = false
        val startTime = currentBreakViewModel.starts.value
        if (startTime!= null && startTime.isNotEmpty()) {
            displayMissingStartTimeError.value = false
        } else {
            displayMissingStartTimeError.value = true
            return false
        }
        val displayStartTime = currentBreakViewModel.starts.value ?: ""
        val displayEndTime = currentBreakViewModel.ends.value ?: ""
        val dtForStartTime = getTimeFormatter(displayStartTime).parseLocalTime(displayStartTime)
        val dtForEndTime = getTimeFormatter(displayEndTime).parseLocalTime(displayEndTime)

        // If end time is before start time, need to raise an error.
        if (dtForEndTime.isAfter(dtForStartTime)) {
            displayEndsBeforeStartingError.value = false
        } else {
            displayEndsBeforeStartingError.value = true
            return false
        }
        return true
    }

    // Uses the 12-hour format only when the device isn't in 24-hour mode and the time has an am/pm marker.
    private fun getTimeFormatter(time: String): DateTimeFormatter {
        // A device in 24-hour mode always parses as 24-hour. Otherwise the 12-hour pattern is used
        // only when the text holds am or pm.
        return if (DateFormat.is24HourFormat(getApplication<Application>().applicationContext)) {
            DateHelper.getTimeFormat(true)
        } else if (time.contains("am", true) || time.contains("pm", true)) {
            DateHelper.getTimeFormatter(getApplication<Application>().applicationContext)
        } else DateHelper.getTimeFormat(true)
    }

    /**
     * Only checks the code; a negative or unset id raises the missing-code error.
     */
    fun isValidEowConfig(): Boolean {
        val hvdCodeId = scheduleViewModel.pabxCodeId.value ?: -1
        return if (hvdCodeId >= 0) {
            // Valid. Remove any pending errors. Going to need a hvdCodeId for saveEowConfig()
            displayMissingHvdError.value = false
            true
        } else {
            // Invalid. Display an error. Won't be able to save.
            displayMissingHvdError.value = true
            false
        }
    }

    fun saveEowConfig(): Boolean {
        val sched = selectedSchedule.value ?: throw IllegalStateException("A Scheduled must be initialized before calling saveSchedule().")

        // Returns false without changing the schedule when a form value is unset. The device
        // switches are set only where devices can be chosen, and are only read there.
        val hvdCodeId = scheduleViewModel.pabxCodeId.value ?: return false
        val divertFixedDevices = scheduleViewModel.divertFixedDevices.value ?: false
        val divertMobileDevices = scheduleViewModel.divertMobileDevices.value ?: false
        val newRedirectNumber = scheduleViewModel.redirectNumber.value ?: return false
        val isOpenDiversion = scheduleViewModel.isOpenDiversion.value == true

        // Copy the details of the selected reason into the current schedule.
        sched.pabxCodeId = hvdCodeId
        sched.pabxCodeName = PresentityApplication.instance().getHvdCodeName(hvdCodeId) ?: ""
        sched.callProfileId = scheduleViewModel.callProfileId.value ?: ""
        sched.redirectNumber = newRedirectNumber
        sched.redirectNumberName = scheduleViewModel.redirectNumberName.value ?: ""
        if (PresentityApplication.instance().settings.allowDivertSpecificDevices) {
            sched.divertFixedDevice = divertFixedDevices
            sched.divertMobileDevice = divertMobileDevices
        }
        sched.openDiversion = isOpenDiversion

        // Update the EOW description.
        eowDescription.value = updateEowDescription(getApplication(), sched)
        setHavePendingChanges()
        return true
    }

    /**
     * The forms hold times as the device shows them (e.g. "02:30 PM"); the server keeps "HH:mm".
     */
    fun toServerTime(time: String): String {
        return if (time.isEmpty()) time else DateHelper.getTimeFormat(true).print(getTimeFormatter(time).parseLocalTime(time))
    }

    /**
     * E.g. -1 gives "", and 0 gives "0".
     */
    private fun sanitizePabxCodeId(id: Int): String {
        return if (id < 0) {
            ""
        } else id.toString()
    }

    private fun getXmlDocument(doc: Document): String {
        try {
            val tf = TransformerFactory.newInstance()
            val transformer = tf.newTransformer()
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
            val source = DOMSource(doc)
            val sw = StringWriter()
            val destination = StreamResult(sw)
            transformer.transform(source, destination)
            return sw.buffer.toString()
        } catch (ex: Exception) {
        }
        return ""
    }

    /**
     * Maps 0 through 6 to mon through sun.
     */
    private fun getWeekDayIdFromIndex(day: Int) : String {
        return when (day) {
            0 -> "mon"
            1 -> "tue"
            2 -> "wed"
            3 -> "thu"
            4 -> "fri"
            5 -> "sat"
            6 -> "sun"
            else -> throw IllegalArgumentException("Only values 0 through 6 are allowed")
        }
    }

    // Saves changes to the schedules to the server.
    fun commitChanges() {
        // Whatever getXmlDocument returns is sent, including an empty string.
        val doc = createSchemaDocument()
        IntentUtils.Schedule.update(getApplication(), doc)
    }

    // Callback from server when the schedules have been loaded
    override fun onSchedulesLoaded(success: Boolean) {
        // setValue notifies active observers right away, before _schedules below is replaced, so a
        // load observer still sees the old list.
        isLoadSuccess.setValue(Event(success))
        if (success) {
            // Copy the schedules and breaks from PresentityApplication. Changes here override the copies
            // in PresentityApplication and we don't want unsaved changes in the view model to overwrite the copies
            // in PresentityApplication if they're changed without being saved.
            val result: MutableList<Schedule> = ArrayList()
            result.addAll(PresentityApplication.instance().schedules.clone())
            _schedules.value = result

            // Select the active schedule, if any
            _currentWeekSchedule.value = curentWeekScheduleNoneItem
            for (schedule in result) {
                if (schedule.active) {
                    _currentWeekSchedule.value = schedule
                    break
                }
            }
        }
        // Also runs on failure, so a failed reload clears the pending-changes flag as well.
        resetModifiedFlag()
    }

    private fun setHavePendingChanges() {
        havePendingChanges.value = true
    }

    private fun resetModifiedFlag() {
        havePendingChanges.value = false
    }

    // Callback from server when the schedules have been saved
    override fun onSchedulesSaved(success: Boolean) {
        // Notify observers that the save completed
        resetModifiedFlag()
        isSaved.value = Event(success)

        // Just reload from PresentityApplication
        refresh()
    }

    /**
     * Unregistering drops the broadcast manager's hold on the receiver, which holds this view
     * model.
     */
    override fun onCleared() {
        receiver.clear()
        val bm = LocalBroadcastManager.getInstance(getApplication<PresentityApplication>())
        bm.unregisterReceiver(receiver)
    }

    companion object

    // ViewModel class used to store the details of Schedules and Breaks (breaks represent a change in start/closing times on a given day)
    class SchemaClosingViewModel {
        /**
         * One instance holds the schedule form and another the break form. For breaks, starts
         * holds the close time and ends the open time.
         */
        val workdays = MutableLiveData<BooleanArray>()
        val starts = MutableLiveData<String>()
        val ends = MutableLiveData<String>()
        val divertFixedDevices = MutableLiveData<Boolean>()
        val divertMobileDevices = MutableLiveData<Boolean>()
        val pabxCodeName = MutableLiveData<String>()
        val pabxCodeId = MutableLiveData<Int>()
        val redirectNumberName = MutableLiveData<String>()
        val redirectNumber = MutableLiveData<String>()
        val isOpenDiversion = MutableLiveData<Boolean>()
        val callProfileId = MutableLiveData<String>()
        val description = MutableLiveData<String>()
    }

    // Holds state for editing the schedule
    val scheduleViewModel: SchemaClosingViewModel = SchemaClosingViewModel()

    // Holds state for editing the current break
    val currentBreakViewModel: SchemaClosingViewModel = SchemaClosingViewModel()
}
