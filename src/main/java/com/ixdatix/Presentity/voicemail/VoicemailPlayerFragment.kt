/*
 * Shows and controls playback of one voicemail, using a layout binding and a VoicemailViewModel
 * that is scoped to the activity and shared with it. onViewCreated routes click, touch and seek
 * events from the controls to this fragment. It then subscribes to the view model's LiveData, so
 * length, progress, download progress, caller details, status colour, speaker state and playback
 * state are pushed into the views. User actions go back to the view model as play, pause, seekTo,
 * toggleSpeaker and setIsSeeking calls. Once the service connection is reported, loadMessage
 * starts with the activity's intent.
 */
package com.ixdatix.Presentity.voicemail

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.databinding.VmPlayerLayoutBinding
import com.ixdatix.Presentity.extensions.updateProgress
import com.ixdatix.Presentity.extensions.updateSecondaryProgress
import com.ixdatix.Presentity.extensions.updateText
import com.ixdatix.Presentity.livedata.reObserve

/**
 * Player screen for one voicemail. Controls stay disabled until the view model reports initialized
 * or playback state 5. The seek bar and seekTo work in seconds, while the view model's playback
 * progress uses milliseconds.
 */
class VoicemailPlayerFragment : Fragment(), View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Holds the layout only between onCreateView and onDestroyView; every _binding!! elsewhere
     * assumes it is called inside that window.
     */
    private var _binding: VmPlayerLayoutBinding? = null
    private val viewModel by activityViewModels<VoicemailViewModel>()
    /**
     * Last value applied by setInitialized, which compares against it first, so a repeated equal
     * value leaves the controls and button image alone.
     */
    private var _initialized = false
    /**
     * Set while the forward or rewind button is held; the self-reposting steps in
     * processForwardDown and processRewindDown stop as soon as ACTION_UP or ACTION_CANCEL clears
     * their flag.
     */
    private var isForwardDown = false
    private var isRewindDown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = VmPlayerLayoutBinding.inflate(inflater, container, false)
        _binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = requireActivity()
        val binding = _binding!!
        binding.played.text = "0:00"
        binding.progress.isIndeterminate = false
        binding.progress.secondaryProgress = 0
        binding.playbutton.setOnClickListener(this)
        binding.forward.setOnClickListener(this)
        binding.progress.setOnSeekBarChangeListener(this)
        binding.speaker.setOnClickListener(this)
        binding.rewind.setOnClickListener(this)
        binding.rewind.setOnTouchListener(this)
        binding.forward.setOnTouchListener(this)
        // Any press on the root view opens the popup menu for the caller number; returning false
        // leaves the event unconsumed, so the view still gets its normal touch handling.
        view.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                showPopupMenu(view)
            }
            false
        }
        viewModel.messageLength.reObserve(viewLifecycleOwner) { messageLength ->
            binding.progress.max = messageLength!!
            binding.messageLength.updateText(DateHelper.getShortDurationFromSeconds(messageLength!!))
        }
        viewModel.playbackProgress.reObserve(viewLifecycleOwner) { progressInMilliSeconds ->
            val progressInSeconds = progressInMilliSeconds / 1000
            val max = binding.progress.max
            // A zero value always resets the bar and label to 0:00, even before the message length
            // is known.
            if (progressInSeconds == 0) {
                binding.progress.updateProgress(0)
                binding.played.updateText(DateHelper.getShortDurationFromSeconds(0))
                return@reObserve
            }
            // Non-zero progress is dropped while max is still 0, meaning messageLength has not yet
            // set the bar's range.
            if (max > 0) {
                binding.progress.updateProgress(progressInSeconds)
                binding.played.updateText(DateHelper.getShortDurationFromSeconds(progressInSeconds))
            }
        }
        viewModel.downloadProgress.reObserve(viewLifecycleOwner) { progress ->
            var tmpProgress = progress
            if (binding.progress.max > 0) {
                val factor = binding.progress.max
                // The seek bar max is in seconds and download progress is a percentage, so the
                // percentage is scaled to seconds. For example, max 300 and 50 percent
                // become 150.
                tmpProgress = factor * tmpProgress!! / 100
            }
            // While max is 0 the raw percentage is used unscaled, so 50 percent sets secondary
            // progress 50.
            binding.progress.updateSecondaryProgress(tmpProgress!!)
        }
        viewModel.image.reObserve(viewLifecycleOwner) { imageInfo ->
            if (imageInfo?.bitmap == null) {
                binding.photo.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.profile_large
                    )
                )
                return@reObserve
            }
            binding.photo.setImageBitmap(imageInfo?.bitmap)
        }
        // An empty forwarder name shows the unknown string instead.
        viewModel.forwarderName.reObserve(viewLifecycleOwner) { name ->
            binding.name.text =
                if (name.isEmpty()) getString(R.string.unknown) else name
        }
        viewModel.receiveDate.reObserve(viewLifecycleOwner) { receiveDate ->
            binding.receiveDate.text = DateHelper.getDateString(receiveDate!!)
        }
        viewModel.messageStatus.reObserve(viewLifecycleOwner) { messageStatus ->
            try {
                binding.status.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        when (messageStatus) {
                            // Status 0 gets the new colour and 4 the archived colour; any other
                            // value, including null, gets the old colour.
                            0 -> R.color.history_voicemail_new
                            4 -> R.color.history_voicemail_archived
                            else -> R.color.history_voicemail_old
                        }
                    )
                )
            } catch (ex: Exception) {
                Log.e("VoicemailPlayerFragment", Log.getStackTraceString(ex))
            }
        }
        viewModel.ani.reObserve(viewLifecycleOwner) { ani ->
            binding.ani.text = ani
        }
        viewModel.speakerOn.reObserve(viewLifecycleOwner) { speakerOn ->
            val img = if (speakerOn) R.drawable.action_speakeron else R.drawable.action_speakeroff
            binding.speaker.setImageResource(img)
        }
        viewModel.initialized.reObserve(viewLifecycleOwner) { initialized ->
            setInitialized(initialized!!)
        }
        viewModel.mediaPlaybackState.reObserve(viewLifecycleOwner) { playerState ->
            when (playerState) {
                5 -> setInitialized(true)
                1 -> setPlayButtonState(1)
                4 -> setPlayButtonState(4)
                3, 0 -> setPlayButtonState(2)
                2 -> setPlayButtonState(3)
                6 -> {
                    Handler(Looper.getMainLooper()).post {
                        val builder = AlertDialog.Builder(this@VoicemailPlayerFragment.context)
                        builder.setTitle(getString(R.string.vmla_play_message_dialog_error_title))
                        builder.setMessage(getString(R.string.vmla_play_message_dialog_error_text))
                        builder.show()
                    }
                }
            }
        }
        viewModel.serviceConnected.reObserve(viewLifecycleOwner) { serviceIsConnected ->
            if (serviceIsConnected.contentIfNotHandled != null) {
                viewModel.loadMessage(context.intent)
            }
        }
        setInitialized(false)
    }

    private fun showPopupMenu(view: View) {
        // The search item takes the provider's title and is hidden when no provider is selected.
        val searchProvider = PresentityApplication.instance().selectedSearchProvider
        val searchProviderName = searchProvider?.title ?: ""
        val context = view.context
        // The menu is anchored at the caller number view, not at the view that was touched.
        val popup = PopupMenu(context, _binding!!.ani)
        popup.inflate(R.menu.callhistory_item_menu)
        // call_as and create_contact are always hidden, so only search and copy are handled below.
        popup.menu.findItem(R.id.call_as).isVisible = false
        val createContactItem = popup.menu.findItem(R.id.create_contact)
        createContactItem.isVisible = false
        createContactItem.setTitle(R.string.create_contact)
        popup.menu.findItem(R.id.copy).setTitle(R.string.copy_title)
        val searchItem = popup.menu.findItem(R.id.search)
        if (searchProvider == null) {
            searchItem.isVisible = false
        } else {
            searchItem.title = searchProviderName
        }
        // The number is read once when the menu is built and captured by the listener; null
        // becomes an empty string.
        val ani = viewModel.ani.value ?: ""
        popup.setOnMenuItemClickListener { item ->
            val menuItemId = item.itemId
            when (menuItemId) {
                R.id.search -> {
                    val context = view.context
                    IntentUtils.searchPhonenumber(context, ani)
                }
                R.id.copy -> {
                    val context = view.context
                    copyToClipboard(context, ani)
                }
            }
            // Returning true marks every item click as handled, including items without a branch.
            true
        }
        popup.show()
    }

    /**
     * Copies the number as plain text labelled Phonenumber and shows a short toast; if anything
     * throws, the exception is swallowed and no toast appears.
     */
    private fun copyToClipboard(context: Context, number: String) {
        try {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Phonenumber", number)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(
                context,
                context.getString(R.string.phonenr_copied_to_clipboard),
                Toast.LENGTH_SHORT
            ).show()
        } catch (ex: Exception) {
        }
    }

    /**
     * Enables or disables play, rewind, forward and the seek bar together; the speaker button is
     * left as it is. Enabling picks play or pause from isPlaying, where null counts as not
     * playing; disabling shows the download image.
     */
    private fun setInitialized(initialized: Boolean) {
        if (_initialized == initialized) {
            return
        }
        _initialized = initialized
        val binding = _binding!!
        binding.playbutton.isEnabled = initialized
        binding.rewind.isEnabled = initialized
        binding.forward.isEnabled = initialized
        binding.progress.isEnabled = initialized
        if (initialized) {
            val isPlaying = viewModel.isPlaying.value ?: false
            setPlayButtonState(if (isPlaying) 3 else 2)
        } else {
            setPlayButtonState(1)
        }
    }

    /**
     * Button state 1 and unknown values show download, 2 and 4 show play, and 3 shows pause. The
     * image change is posted to the button's queue and re-reads _binding when it runs.
     */
    private fun setPlayButtonState(playbackState: Int) {
        val binding = _binding!!
        binding.playbutton.post {
            try {
                _binding!!.playbutton.setImageResource(
                    when (playbackState) {
                        1 -> R.drawable.voicemail_download
                        2 -> R.drawable.voicemail_play
                        3 -> R.drawable.voicemail_pause
                        4 -> R.drawable.voicemail_play
                        else -> R.drawable.voicemail_download
                    }
                )
            } catch (ex: Exception) {
                Log.e("VoicemailPlayerFragment", Log.getStackTraceString(ex))
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.playbutton -> {
                // A null playback state counts as 0, so the press plays; only state 2 pauses.
                val playerState = viewModel.mediaPlaybackState.value ?: 0
                if (playerState == 2) {
                    viewModel.pause()
                } else {
                    viewModel.play()
                }
            }

            R.id.rewind -> rewind()
            R.id.forward -> forward()
            R.id.speaker -> viewModel.toggleSpeaker()
        }
    }

    /**
     * Passes -5 and 1 to the two-argument seekTo; forward passes +5 with the same second argument.
     */
    fun rewind() {
        viewModel.seekTo(-5, 1)
    }

    fun forward() {
        viewModel.seekTo(5, 1)
    }

    /**
     * For forward and rewind, DOWN, UP and CANCEL are consumed by returning true, so holding the
     * button drives the repeating steps. Other actions and other views return false.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (v.id) {
            R.id.forward -> {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    isForwardDown = true
                    processForwardDown(v)
                    return true
                }

                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    isForwardDown = false
                    return true
                }
            }

            R.id.rewind -> {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    isRewindDown = true
                    processRewindDown(v)
                    return true
                }

                if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    isRewindDown = false
                    return true
                }
            }
        }
        return false
    }

    /**
     * The first step runs immediately, then the method reposts itself every 100 ms while the flag
     * stays set. For example, releasing after 350 ms gives steps at 0, 100, 200 and 300 ms, and
     * the check at 400 ms fails.
     */
    private fun processForwardDown(v: View) {
        if (isForwardDown) {
            forward()
            v.postDelayed({ processForwardDown(v) }, 100)
        }
    }

    private fun processRewindDown(v: View) {
        if (isRewindDown) {
            rewind()
            v.postDelayed({ processRewindDown(v) }, 100)
        }
    }

    /**
     * Position changes during a drag are not sent on; the seek happens only on release in
     * onStopTrackingTouch.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // Tells the view model that a user drag has started on the seek bar.
        viewModel.setIsSeeking(true)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        try {
            // The seek bar's position is in seconds, which seekTo takes and converts to
            // milliseconds, e.g. 42 becomes 42000.
            val progress = seekBar.progress
            viewModel.seekTo(progress)
        } catch (ex: Exception) {
        }
    }

    override fun onDestroyView() {
        // After this any deferred callback that uses _binding!! throws; setPlayButtonState's
        // posted block catches that case.
        _binding = null
        super.onDestroyView()
    }

    companion object {
        /**
         * The argument bundle stays empty; the message to play comes from the activity's intent
         * through loadMessage instead.
         */
        fun newInstance(): VoicemailPlayerFragment {
            val fragment = VoicemailPlayerFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
