/*
 * Shows one voicemail message or call recording, with a player fragment, a note, a transcript, a
 * group history list and rows of actions: call back, forward to a colleague or by email, mark as
 * new, archive and remove. onCreate first hides or resets every action row. It then observes the
 * VoicemailViewModel's LiveData and shows the rows again once the message has loaded, according to
 * its audio type and status. Simple actions go straight to IntentUtils.Voicemail. Archive and
 * remove wait for a ConfirmChoiceDialogFragment, whose positive answer comes back through
 * choiceConfirmed. Calls run through the view model's handleCall, which can ask for a call
 * profile; the chosen profile returns in onFragmentResult and the call is retried.
 */
package com.ixdatix.Presentity.voicemail

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import androidx.activity.viewModels
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentResultListener
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.PresentityFragmentActivityBase
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.databinding.VoicemailListenBinding
import com.ixdatix.Presentity.dialer.calllog.DialProgressHandler
import com.ixdatix.Presentity.dialogs.ConfirmChoiceDialogFragment
import com.ixdatix.Presentity.dialogs.OneTextInputFragmentDialog
import com.ixdatix.Presentity.dialogs.SelectCallProfileDialogHelper
import com.ixdatix.Presentity.extensions.getStringExtra
import com.ixdatix.Presentity.extensions.goneWhenFalse
import com.ixdatix.Presentity.groups.GroupInfo
import com.ixdatix.Presentity.data.UserInfo
import com.ixdatix.Presentity.livedata.reObserve

/**
 * The activity registers itself as the confirmation listener and as the fragment result listener,
 * so dialogs opened here report back to choiceConfirmed and onFragmentResult; onClick is
 * implemented but does nothing.
 */
class VoicemailListenActivity : PresentityFragmentActivityBase(),
    View.OnClickListener,
    ConfirmChoiceDialogFragment.OnChoiceConfirmed,
    FragmentResultListener {

    private val _viewModel: VoicemailViewModel by viewModels()
    private lateinit var _adapter: VoicemailHistoryAdapter
    private lateinit var _binding: VoicemailListenBinding

    /**
     * Taken from the launching intent and empty when the extra is absent; a non-empty value makes
     * the message group-owned, which decides history visibility, the owner type sent on delete or
     * archive, and the address passed to status changes.
     */
    internal lateinit var _targetAddress: String

    override fun onCreate(savedInstanceState: Bundle?) {
        _binding = VoicemailListenBinding.inflate(LayoutInflater.from(this))
        setContentView(_binding.root)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        setEnableStatusFragment(false)

        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        _targetAddress = intent.getStringExtra("extra_target_address", "")

        // Every action row starts hidden or neutral so nothing can be triggered before data
        // exists; the isMessageLoaded observer below recomputes the same rows from the loaded
        // message.
        setupNoteMenuItem(visible = false)
        setupMenuItemVisibility(_binding.vmFunctionForwardLayout, visible = false)
        setupMarkAsNewMenuItem { false }
        setupArchiveMenuItem(false)
        setupRemoveMessageMenuItem()
        setupCallBackMenuItem(null)
        setupMenuItemVisibility(_binding.transscriptLayout, visible = false)

        // History visibility is decided once here: it needs both a group target address and
        // application support for group history, and no observer changes it later.
        setupHistoryMenuItem(_targetAddress.isNotEmpty() && PresentityApplication.instance().supportsFeatureGroupHistory())

        // Vertical scrolling is turned off in the layout manager; setHasFixedSize(false) lets the
        // list's size change whenever new history data is set.
        _binding.historyList.layoutManager = MyNonScrollableLinearLayoutManager(this)
        _binding.historyList.setHasFixedSize(false)
        _binding.historyList.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        _adapter = VoicemailHistoryAdapter()

        _binding.historyList.adapter = _adapter

        // These observers unwrap values with !!, so the view model must never post null to
        // isArchived, note, transcript, transcriptLang or history.
        _viewModel.isArchived.reObserve(this) { setupArchiveMenuItem(it!!) }
        _viewModel.messageRemoved.reObserve(this) { finish() }
        _viewModel.dialablenumber.reObserve(this) { setupCallBackMenuItem(it) }
        _viewModel.isMessageLoaded.reObserve(this) {
            // Mark as new is offered only for voicemail messages whose status value is not 0;
            // setupMarkAsNewMenuItem also requires server support for setting the status.
            setupMarkAsNewMenuItem { _viewModel.audioType == AUDIO_TYPE_MESSAGE && _viewModel.messageStatus.value != 0 }
            setupRemoveMessageMenuItem()

            // Notes can be edited only for recordings and messages; the forward row is hidden for
            // recordings, and the transcript row appears only when a transcript has text.
            setupNoteMenuItem(_viewModel.audioType == AUDIO_TYPE_RECORDING || _viewModel.audioType == AUDIO_TYPE_MESSAGE)
            val transscript = _viewModel.transscript.value
            setupMenuItemVisibility(_binding.transscriptLayout, !transscript.isNullOrEmpty())
            setupMenuItemVisibility(_binding.vmFunctionForwardLayout, _viewModel.audioType != AUDIO_TYPE_RECORDING)
        }
        // An empty note, transcript or language is skipped rather than written, so the view keeps
        // its earlier text or hint.
        _viewModel.note.reObserve(this) { if (it!!.isNotEmpty()) _binding.note.text = it }
        _viewModel.transscript.reObserve(this) { if (it!!.isNotEmpty()) _binding.transscript.text = it }
        _viewModel.transscriptLang.reObserve(this) { if (it!!.isNotEmpty()) _binding.transscriptLanguage.text = it }
        _viewModel.history.reObserve(this) { _adapter.setData(it!!) }
        _viewModel.promptForCallProfile.reObserve(this) {
            // The profile dialog opens only when contentIfNotHandled is true, and its selection is
            // delivered to onFragmentResult.
            if (it.contentIfNotHandled == true) SelectCallProfileDialogHelper.showDialog(supportFragmentManager, this@VoicemailListenActivity, this@VoicemailListenActivity)
        }
    }

    override fun onClick(v: View) {}

    /**
     * When a player fragment is already registered under the tag, for example after the activity
     * is recreated, it is reused, so R.id.vm_player never holds two players.
     */
    override fun initFragments(arguments: Bundle?, transaction: FragmentTransaction) {
        var player = supportFragmentManager.findFragmentByTag(PLAYER_FRAGMENT_TAG)

        if (player !is VoicemailPlayerFragment) {
            player = VoicemailPlayerFragment.newInstance()
            transaction.add(R.id.vm_player, player, PLAYER_FRAGMENT_TAG)
        }
    }

    override fun onResume() {
        super.onResume()
        // Any dial-progress dialog left over from an earlier call attempt is removed each time the
        // screen returns to the foreground.
        DialProgressHandler.ensureDialProgressDialogRemoved(supportFragmentManager)
    }

    /**
     * Nothing happens when no voicemail is loaded. The alternative number is the voicemail's own
     * dialableNumber, or the view model's dialablenumber when that is null or empty; the primary
     * destination is the ani. All three fields must be set before handleCall reads them.
     */
    fun callSender(view: View) {
        val info = _viewModel._voicemail
        info?.let {
            var alternativeDestination: String? = info.dialableNumber

            if (alternativeDestination.isNullOrEmpty()) {
                alternativeDestination = _viewModel.dialablenumber.value
            }
            val destination = info.ani

            _viewModel.callAction = CALL_ACTION_MAKE_CALL
            _viewModel.destination = destination
            _viewModel.alternativeDestination = alternativeDestination

            _viewModel.handleCall()
        }
    }

    /**
     * The request key is compared without regard to case. An id with no matching profile is
     * ignored and no call is placed; otherwise handleCall runs again with the chosen profile.
     */
    override fun onFragmentResult(requestKey: String, result: Bundle) {
        if ("com.ixdatix.Presentity.dialogs.SELECT_DIALTYPE_DIALOG".equals(requestKey, ignoreCase = true)) {
            val profileId = result.getInt("result.call_profile_id")
            val profile = PresentityApplication.instance().callProfileProvider.getProfileWithId(profileId)

            if (profile != null) {
                _viewModel.callProfile = profile
                _viewModel.handleCall()
            }
        }
    }

    fun forwardToColleague(view: View) {
        // Requires a loaded voicemail, because the !! throws otherwise; a RESULT_OK reply under
        // FORWARD_REQUEST_CODE closes this screen in onActivityResult.
        val info = _viewModel._voicemail!!
        IntentUtils.Voicemail.showForwardForResult(FORWARD_REQUEST_CODE, info, this)
    }

    /**
     * Any exception here, including a null messageLength hitting !! or a missing file provider
     * path, is logged and no share chooser appears.
     */
    fun forwardByEmail(view: View) {
        try {
            val fileName = _viewModel.filename

            if (fileName.isEmpty()) {
                return
            }
            // The file is resolved in the app's private files directory and exposed through the
            // FileProvider authority; its extension gives the MIME type, so a name ending in .mp3
            // yields extension mp3 and the matching audio type.
            val uri = FileProvider.getUriForFile(this, "com.ixdatix.Presentity.fileprovider", getFileStreamPath(fileName))
            val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

            val info = _viewModel._voicemail
            // The sender falls back to the localized "unknown" string when no voicemail is loaded
            // or its aniName is null.
            val senderNumber = info?.aniName ?: getString(R.string.unknown)

            val subjectTemplate = getString(R.string.voicemail_listen_forward_by_mail_subject)
            // Placeholders [sender], [ani] and [from_date] are matched ignoring case, so a
            // template containing "[Sender]" is still filled; [length] is matched
            // case-sensitively.
            val subject = subjectTemplate.replace("[sender]", senderNumber, true)
                .replace("[ani]", _viewModel.ani.value.orEmpty(), true)

            val bodyTemplate = getString(R.string.voicemail_listen_forward_by_mail_text)
            val body = bodyTemplate.replace("[from_date]", DateHelper.getDateString(_viewModel.receiveDate.value.orEmpty()), true)
                .replace("[length]", DateHelper.getFormattedTimeFromSeconds(_viewModel.messageLength.value!!, true), false)

            val emailIntent = Intent(Intent.ACTION_SEND)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body)
                .putExtra(Intent.EXTRA_STREAM, uri)
            startActivity(Intent.createChooser(emailIntent, getString(R.string.forward_message_using)))
        } catch (e: Exception) {
            Log.e("VoicemailListenActivity", "Forwarding voicemail by email failed", e)
        }
    }

    /**
     * Sends status value 3 together with the message id, audio type and target address; nothing is
     * sent when no voicemail is loaded.
     */
    fun markAsNewMessage(view: View) {
        runOnUiThread {
            val info = _viewModel._voicemail

            if (info != null) {
                IntentUtils.Voicemail.setMessageStatus(appContext, info.id, _viewModel.audioType, 3, _targetAddress)
            }
        }
    }

    /**
     * The id and current archive state come from the voicemail for messages and from the recording
     * for recordings. Any other audio type, or missing data, shows no dialog. For example, a
     * recording with status 4 counts as archived, so the dialog offers a reset instead.
     */
    fun archiveMessage(view: View) {
        runOnUiThread {
            var vmId = -1
            var isArchived = false

            if (_viewModel.audioType == AUDIO_TYPE_MESSAGE) {
                val info = _viewModel._voicemail
                if (info == null) {
                    return@runOnUiThread
                }
                vmId = info.id
                isArchived = info.status == MESSAGE_STATUS_ARCHIVED
            } else if (_viewModel.audioType == AUDIO_TYPE_RECORDING) {
                val info = _viewModel._recording
                if (info == null) {
                    return@runOnUiThread
                }
                vmId = info.id
                isArchived = info.status == MESSAGE_STATUS_ARCHIVED
            } else {
                return@runOnUiThread
            }
            val bundle = Bundle().apply {
                putInt(MESSAGE_ID_KEY, vmId)
            }

            displayArchiveMessageDialog(isArchived, bundle)
        }
    }

    /**
     * reset picks the reset title and question instead of the archive pair; show throws
     * IllegalStateException if the fragment manager has already saved its state, and that case is
     * only logged.
     */
    private fun displayArchiveMessageDialog(reset: Boolean, data: Bundle) {
        var title: String
        var question: String

        if (reset) {
            title = getString(R.string.vmla_view_message_dialog_reset_title)
            question = getString(R.string.vmla_view_message_dialog_reset_archive_question)
        } else {
            title = getString(R.string.vmla_view_message_dialog_archive_title)
            question = getString(R.string.vmla_view_message_dialog_archive_question)
        }

        try {
            val dialog = ConfirmChoiceDialogFragment.newInstance(CONFIRM_ARCHIVE_MESSAGE_TAG, title, question, data)
            dialog.show(supportFragmentManager, CONFIRM_ARCHIVE_MESSAGE_TAG)
        } catch (e: IllegalStateException) {
            Log.e("VoicemailListenActivity", "Could not show archive dialog", e)
        }
    }

    /**
     * Requires messageId to hold a value, because the !! throws otherwise; the actual delete
     * happens only after the user confirms in choiceConfirmed.
     */
    fun removeMessage(view: View) {
        val title = getString(R.string.vmla_view_message_dialog_erase_title)
        val question = getString(R.string.vmla_view_message_dialog_erase_question)
        val data = Bundle().apply {
            putInt(MESSAGE_ID_KEY, _viewModel.messageId.value!!)
        }

        ConfirmChoiceDialogFragment
            .newInstance(CONFIRM_MESSAGE_REMOVE_TAG, title, question, data)
            .show(supportFragmentManager, CONFIRM_MESSAGE_REMOVE_TAG)
    }

    /**
     * Acts only on the positive button and only when audioTypeMessageId is above 0; dialog tags
     * are compared ignoring case. The owner type is the simple name of GroupInfo when a target
     * address is set and of UserInfo otherwise.
     */
    override fun choiceConfirmed(dialogId: Int, tag: String, args: ConfirmChoiceDialogFragment.SelectionConfirmedEventArgs) {
        val messageId = _viewModel.audioTypeMessageId
        if (messageId > 0 && DialogInterface.BUTTON_POSITIVE == dialogId) {
            if (CONFIRM_MESSAGE_REMOVE_TAG.equals(tag, ignoreCase = true)) {
                val ownerType = if (_targetAddress.isNotEmpty()) GroupInfo::class.simpleName else UserInfo::class.simpleName
                IntentUtils.Voicemail.delete(this, _viewModel.audioType, messageId, ownerType ?: "", _targetAddress)
            } else if (CONFIRM_ARCHIVE_MESSAGE_TAG.equals(tag, ignoreCase = true)) {
                val ownerType = if (_targetAddress.isNotEmpty()) GroupInfo::class.simpleName else UserInfo::class.simpleName
                // The archive flag is true only when isArchived is exactly false, so an archived
                // message or a null state sends false, which resets the archive status.
                IntentUtils.Voicemail.archive(this, _viewModel.audioType, messageId, _viewModel.isArchived.value == false, ownerType ?: "", _targetAddress)
            }
        }
    }

    /**
     * A successful forward closes this screen; the result is still passed on to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (FORWARD_REQUEST_CODE == requestCode && RESULT_OK == resultCode) {
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.voicemail_listen_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home finishes the activity, and the item is still handed to super.
        if (item.itemId == android.R.id.home) {
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The dialog is prefilled with the current note text and limited to NOTE_MAX_LENGTH
     * characters. Submitting updates the view at once and then saves the note through the view
     * model.
     */
    private fun displayMessageDialog() {
        val message = _binding.note.text.toString()
        val title = getString(R.string.note_title)
        val hint = getString(R.string.note_hint, NOTE_MAX_LENGTH)

        val dialog = OneTextInputFragmentDialog.newInstance(title, hint, message, 5, 1, NOTE_MAX_LENGTH)
        dialog.setOneTextDialogButtonClickListener(object : OneTextInputFragmentDialog.OneTextDialogButtonClickListener {
            override fun onSubmitClicked(newMessage: String) {
                _binding.note.text = newMessage
                _viewModel.saveNote(newMessage)
            }
        })
        dialog.show(supportFragmentManager, "note")
    }

    private fun setupMenuItemVisibility(item: View, visible: Boolean) {
        item.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun setupNoteMenuItem(visible: Boolean) {
        if (visible) {
            _binding.noteLayout.visibility = View.VISIBLE
            _binding.note.hint = this.getString(R.string.note_hint, NOTE_MAX_LENGTH)
            _binding.note.setOnClickListener { displayMessageDialog() }
        } else {
            _binding.noteLayout.visibility = View.GONE
        }
    }

    private fun setupHistoryMenuItem(visible: Boolean) {
        if (visible) {
            _binding.historyLayout.visibility = View.VISIBLE
        } else {
            _binding.historyLayout.visibility = View.GONE
        }
    }

    /**
     * The row is visible only when a number is known. A long press places a call with the
     * destination fields already set on the view model; the description appends the number after
     * the localized label.
     */
    private fun setupCallBackMenuItem(dialableNumber: String?) {
        _binding.vmFunctionCallbackLayout.visibility = if (dialableNumber.isNullOrEmpty()) View.GONE else View.VISIBLE
        _binding.vmFunctionCallbackLayout.setOnLongClickListener {
            _viewModel.callAction = CALL_ACTION_MAKE_CALL
            _viewModel.handleCall()
            return@setOnLongClickListener true
        }
        _binding.vmFunctionCallbackDescription.text = "${getString(R.string.vmla_view_message_call_to_sender)} $dialableNumber"
    }

    /**
     * The predicate is evaluated when the posted block runs, so it reads view-model state at that
     * moment, not at the time of the call.
     */
    private fun setupMarkAsNewMenuItem(checkConditionsPredicate: () -> Boolean) {
        runOnUiThread {
            val visibility = checkConditionsPredicate() && API.getVersionInfo().supportsMessageSetStatus
            _binding.markAsNewLayout.visibility = visibility.goneWhenFalse()
        }
    }

    /**
     * Only the texts change: an archived message shows reset wording, any other shows archive
     * wording.
     */
    private fun setupArchiveMenuItem(isArchived: Boolean) {
        runOnUiThread {
            if (isArchived) {
                _binding.vmFunctionArchiveTitle.setText(R.string.reset)
                _binding.vmFunctionArchiveDescription.setText(R.string.reset_archive_status)
            } else {
                _binding.vmFunctionArchiveTitle.setText(R.string.vmla_view_message_archive)
                _binding.vmFunctionArchiveDescription.setText(R.string.vmla_view_message_archiving)
            }
        }
    }

    /**
     * Hidden while the message id is 0 or less. Recordings additionally depend on the
     * allowRemoveCallRecording setting, and every other audio type is removable.
     */
    private fun setupRemoveMessageMenuItem() {
        _binding.removeLayout.visibility = when {
            _viewModel.audioTypeMessageId <= 0 -> View.GONE
            _viewModel.audioType == AUDIO_TYPE_RECORDING -> PresentityApplication.instance().settings.allowRemoveCallRecording.goneWhenFalse()
            else -> View.VISIBLE
        }
    }

    /**
     * Disabling vertical scrolling means the history list never scrolls on its own.
     */
    private class MyNonScrollableLinearLayoutManager constructor(context: Context) : LinearLayoutManager(context) {
        override fun canScrollVertically(): Boolean {
            return false
        }
    }

    companion object {
        private const val PLAYER_FRAGMENT_TAG = "VOICEMAIL_PLAYER_FRAGMENT"
        private const val CONFIRM_MESSAGE_REMOVE_TAG = "remove_message"
        private const val CONFIRM_ARCHIVE_MESSAGE_TAG = "archive_message"
        private const val MESSAGE_ID_KEY = "voicemail_id"
        private const val CALL_ACTION_MAKE_CALL = "make-call"
        /**
         * Must match the request code checked in onActivityResult; the two confirm tags decide
         * which branch choiceConfirmed takes.
         */
        private const val FORWARD_REQUEST_CODE = 13
        private const val NOTE_MAX_LENGTH = 200

        // Audio types handled here: voicemail messages and call recordings
        private const val AUDIO_TYPE_MESSAGE = 3
        private const val AUDIO_TYPE_RECORDING = 5

        /**
         * Compared against the status of both voicemails and recordings when archiveMessage
         * chooses between the archive and reset dialogs.
         */
        private const val MESSAGE_STATUS_ARCHIVED = 4
    }
}
