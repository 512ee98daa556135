/*
 * Loads one voicemail or call recording from a history store, picked by extras of an intent, and
 * publishes its fields as LiveData for a screen to observe. Construction registers two local
 * broadcast receivers and binds to MediaPlayerService. Once connected, the service gets this model
 * through attach, and its download, playback and speaker callbacks are turned into LiveData
 * updates. Archive, state, note and history broadcasts call reloadMessage, which replays the last
 * intent given to loadMessage, so nothing reloads before that first call. A background task
 * resolves the caller image, and onCleared undoes the registrations and the binding.
 */
package com.ixdatix.Presentity.voicemail

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.IBinder

import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.MediaPlayerService
import com.ixdatix.Presentity.MediaPlayerServiceStateListener
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.buddies.CallTransferViewModelBase
import com.ixdatix.Presentity.callhistory.CallHistoryReceiver
import com.ixdatix.Presentity.callhistory.CallRecordingInfo
import com.ixdatix.Presentity.core.contacts.ContactUtils
import com.ixdatix.Presentity.extensions.getStringExtra
import com.ixdatix.Presentity.graphics.ImageClient
import com.ixdatix.Presentity.graphics.ImageInfo
import com.ixdatix.Presentity.graphics.ImageMetaData
import com.ixdatix.Presentity.livedata.Event
import com.ixdatix.Presentity.voicemail.VoicemailStatusReceiver.MessageStatusEventArgs

class VoicemailViewModel(appContext: Application) : CallTransferViewModelBase(appContext), ServiceConnection,
    MediaPlayerServiceStateListener, VoicemailStatusReceiver.OnMessageStatusChanged,
    CallHistoryReceiver.ReceiverCallback {

    companion object {
        /**
         * Builds the transcript label by putting a localized language name into the
         * transscribed_as format. Any code not listed falls back to the same resource as 9, so an
         * unknown code never fails.
         */
        private fun getLanguageDescription(context: Context, lcid: Int) : String {

            return context.getString(R.string.transscribed_as,
                context.getString(
                when (lcid) {
                    1030 -> R.string.language_name_1030
                    1033 -> R.string.language_name_1033
                    1035 -> R.string.language_name_1035
                    1053 -> R.string.language_name_1053
                    2068 -> R.string.language_name_2068
                    1044 -> R.string.language_name_1044
                    9 -> R.string.language_name_9
                    else -> R.string.language_name_9
                }))
        }

        /**
         * Resolves the caller image off the main thread and posts the result back to the model.
         * The task keeps a strong reference to the view model while it runs.
         */
        private class LoadVoicemailIcon(private val _vm: VoicemailViewModel) : AsyncTask<String, Void, ImageInfo?>() {
            override fun doInBackground(vararg params: String?): ImageInfo? {
                // Parameters arrive in the order loadMessage passes them: dialable number first,
                // then ani. Null entries become empty strings.
                val dialableNumber = params[0] ?: ""
                val ani = params[1] ?: ""
                _vm.imageClient.loadImageForUser(0, dialableNumber)
                // The provider image is used only for a non-blank dialable number that the
                // provider reports. Otherwise the contact lookup by ani decides, and it may return
                // null.
                if (!dialableNumber.isNullOrBlank() && _vm.imageClient.imageProvider.containsExtension(dialableNumber)) {
                    return _vm.imageClient.imageProvider.getForUser(0, dialableNumber)
                }

                return ContactUtils.getImageForPhoneNumber(_vm.getApplication<Application>(), ani)
            }

            /**
             * Runs on the main thread. A null result is still posted, which clears any earlier
             * image. The name from loadMessage is replaced only when the image carries a non-empty
             * name.
             */
            override fun onPostExecute(result: ImageInfo?) {
                _vm.image.postValue(result)

                val name = result?.name ?: ""
                if (name.isNotEmpty()) {
                    _vm.forwarderName.postValue(name)
                }
            }
        }
    }

    /**
     * Last intent passed to loadMessage. It is kept even when loading stops early, and
     * reloadMessage replays it.
     */
    private var _latestIntent: Intent? = null

    val receiveDate = MutableLiveData<String>()
    val ani = MutableLiveData<String>()
    val dialablenumber = MutableLiveData<String>()
    val forwarderName = MutableLiveData<String>()
    val messageLength = MutableLiveData<Int>()
    val playbackProgress = MutableLiveData<Int>()
    val downloadProgress = MutableLiveData<Int>()
    val messageRemoved = MutableLiveData<Boolean>()
    val image = MutableLiveData<ImageInfo?>()
    val initialized = MutableLiveData<Boolean>()
    val isArchived = MutableLiveData<Boolean>()
    val isPlaying = MutableLiveData<Boolean>()
    val messageStatus = MutableLiveData<Int>()
    val mediaPlaybackState = MutableLiveData<Int>()
    val messageId = MutableLiveData<Int>()
    val isMessageLoaded = MutableLiveData<Boolean>()
    val note = MutableLiveData<String>()
    val transscript = MutableLiveData<String>()
    val transscriptLang = MutableLiveData<String>()
    val speakerOn = MutableLiveData<Boolean>()
    val history = MutableLiveData<List<VoicemailHistoryInfo>?>()
    val serviceConnected = MutableLiveData<Event<Boolean>>()

    /**
     * The JvmName annotations rename the generated getters so they do not clash on the JVM with
     * the overridden getTargetAddress and getAudioType.
     */
    @get:JvmName("targetAddressValue")
    var targetAddress: String = ""
    @get:JvmName("audioTypeValue")
    var audioType = 3

    override fun getTargetAddress() = targetAddress
    override fun getAudioType() = audioType

    val imageClient: ImageClient

    /**
     * Stays empty until the service has connected.
     */
    val filename: String
        get() = _service?.filename ?: ""

    /**
     * Set only by the type-5 branch of loadMessage and reset to null by reloadMessage. _voicemail
     * follows the same rule for type 3.
     */
    var _recording: CallRecordingInfo? = null
        private set

    var _voicemail: VoicemailInfo? = null
        private set

    private var _service: MediaPlayerService? = null

    /**
     * Attaches this model to the service and posts a one-shot Event so observers can react once to
     * the connection.
     */
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        _service = (service as MediaPlayerService.ServiceBinder).service
        _service?.let {
            _isServiceBound = true
            it.attach(this)

            serviceConnected.postValue(Event(true))
        }
    }

    /**
     * Only the flag is cleared. _service keeps its old reference, but onCleared will no longer
     * call detach on it.
     */
    override fun onServiceDisconnected(name: ComponentName) {
        _isServiceBound = false
    }

    private val voicemailStatusReceiver: VoicemailStatusReceiver
    private val callHistoryStatusReceiver: CallHistoryReceiver
    private var _voicemailUri: Uri? = null
    /**
     * True once a connection has arrived. onCleared calls detach only then.
     */
    private var _isServiceBound = false
    /**
     * Result of bindService. onCleared unbinds only if the bind call succeeded.
     */
    private var _isBindRequested = false

    init {
        val res = appContext.resources
        // The image client is sized to the large message icon dimensions.
        imageClient = ImageClient(
            appContext,
            ImageMetaData(
                res.getDimensionPixelSize(R.dimen.large_message_icon_width),
                res.getDimensionPixelSize(R.dimen.large_message_icon_height),
                75
            )
        )

        // Both receivers get this model as their callback, so the broadcasts they receive land in
        // the override methods below.
        voicemailStatusReceiver = VoicemailStatusReceiver(this)
        callHistoryStatusReceiver = CallHistoryReceiver(this)
        val statusUpdateFilter = IntentFilter("action.voicemail_archive_state_changed")
        statusUpdateFilter.addAction("action_MESSAGE_STATE_CHANGED")
        statusUpdateFilter.addAction("action.MESSAGE_REMOVED")
        statusUpdateFilter.addAction("action.NOTE_SAVED")
        LocalBroadcastManager.getInstance(appContext).registerReceiver(voicemailStatusReceiver, statusUpdateFilter)

        val callHistoryFilter = IntentFilter("com.ixdatix.Presentity.CALL_HISTORY_UPDATED")
        LocalBroadcastManager.getInstance(appContext).registerReceiver(callHistoryStatusReceiver, callHistoryFilter)

        // BIND_AUTO_CREATE starts the service if needed. The connection arrives later on
        // onServiceConnected, so _service is still null right after construction.
        _isBindRequested = appContext.bindService(
            Intent(
                appContext,
                MediaPlayerService::class.java
            ), this, Context.BIND_AUTO_CREATE
        )
    }

    /**
     * Reloads on every history update, whatever target address is reported.
     */
    override fun onHistoryLoaded(targetAddress: String) {
        reloadMessage()
    }

    override fun messageArchived(args: MessageStatusEventArgs) {
        reloadMessage()
    }

    override fun messageForwarded(args: MessageStatusEventArgs) {

    }

    /**
     * Reloads only when the saved note belongs to the shown message. messageId is posted
     * asynchronously, so its value can lag right after a load.
     */
    override fun noteSaved(arg: MessageStatusEventArgs) {
        val messageId = arg.messageId
        val currentId = this.messageId.value
        if (currentId != null && messageId == currentId) reloadMessage()
    }

    override fun messageRemoved(args: MessageStatusEventArgs) {
        messageRemoved.postValue(true)
    }

    /**
     * A state of -1 is ignored. Every other state reloads the message.
     */
    override fun messageStateChanged(arg: MessageStatusEventArgs) {
        if (arg.messageState == -1) return

        reloadMessage()
    }

    override fun onFilterChanged(targetAddress: String, filter: Int) {
    }

    override fun onDownloadProgessChanged(progress: Int) {
        downloadProgress.postValue(progress)
    }

    /**
     * Negative progress is clamped to 0 before posting.
     */
    override fun onPlayProgressChanged(progress: Int) {
        var pos = progress
        if (pos <= 0) {
            pos = 0
        }

        playbackProgress.postValue(pos)
    }

    /**
     * Rewinds only when more than 1000 ms have played, so a position under one second is left
     * unchanged.
     */
    private fun resetMediaPlayerPosition(mp: MediaPlayer?) {
        if (mp == null) return
        val position = mp.currentPosition
        if (position > 1000) mp.seekTo(0)
    }

    /**
     * The previous state is read before the new one is posted, so repeating the same state skips
     * the stop handling.
     */
    override fun onMediaplayerStateChanged(state: Int) {
        val s = mediaPlaybackState.value
        mediaPlaybackState.postValue(state)
        if (s != null && s == state) return

        // State 0 is treated as stopped: the player is rewound and the progress is reset to 0.
        // Exceptions from the player are swallowed.
        val isStopped = state == 0
        if (isStopped) {
            try {
                resetMediaPlayerPosition(_service?.mediaPlayer)

                onPlayProgressChanged(0)
            } catch (e: Exception) {
            }
        }
    }

    override fun onSpeakerphoneStateChanged(on: Boolean) {
        speakerOn.postValue(on)
    }

    /**
     * Cached objects are cleared before reloading, so a message missing from the store leaves them
     * null. Before any loadMessage call, nothing happens.
     */
    private fun reloadMessage() {
        _latestIntent?.let {
            _voicemailUri = null
            _voicemail = null
            _recording = null
            loadMessage(it)
        }
    }

    /**
     * Returns -1 when no message of the current audio type is loaded.
     */
    val audioTypeMessageId: Int
        get() {
            // audio type 5 is a call recording, everything else a voicemail
            return if (audioType == 5)
                _recording?.id ?: -1
            else
                _voicemail?.id ?: -1
        }

    fun saveNote(note: String) {
        // Falls back to id 0 when no message has been posted yet.
        val messageId = messageId.value ?: 0
        IntentUtils.Voicemail.setNote(getApplication<Application>(), messageId, note)
    }

    fun loadMessage(intent: Intent) {
        _latestIntent = intent

        // targetAddress is updated before any early return, so even an intent that loads nothing
        // changes it.
        targetAddress = intent.getStringExtra("extra_target_address", "")
        if (!intent.hasExtra("extra.call_history_audio_type")) return

        audioType = intent.getIntExtra("extra.call_history_audio_type", 0)
        // audioType is already replaced when an id of 0 or below stops the load.
        val messageId = intent.getIntExtra("extra.message_id", 0)

        if (messageId <= 0) return

        // An empty target address uses the app-wide call history provider. Otherwise the history
        // of the group found by that address is used, and a missing group ends the load.
        val store = if (targetAddress.isEmpty()) {
            PresentityApplication.instance().callHistoryProvider
        } else {
            PresentityApplication.instance().groupService.getGroup("", targetAddress)?.historyProvider
        }
        if (store == null) {
            targetAddress
            return
        }

        // 3: voicemail, 5: call recording
        when (audioType) {
            // Audio types other than 3 and 5 load nothing.
            3 -> {
                val voicemail = store.getVoicemail(messageId) ?: return

                _voicemail = voicemail

                this.receiveDate.postValue(voicemail.dateCreated)
                val ani = voicemail.ani
                val dialableNumber = voicemail.dialableNumber
                this.ani.postValue(ani)
                this.dialablenumber.postValue(dialableNumber)
                this.forwarderName.postValue(voicemail.aniName)
                this.messageLength.postValue(voicemail.length)
                // Status 4 counts as archived.
                this.isArchived.postValue(voicemail.status == 4)
                this.messageStatus.postValue(voicemail.status)
                this.messageId.postValue(voicemail.id)
                this.history.postValue(voicemail.history)
                val transscript = voicemail.transscript
                // An empty transcript leaves the transcript and language LiveData at their earlier
                // values. The note below behaves the same way.
                if (transscript.isNotEmpty()) {
                    this.transscript.postValue(transscript)
                    this.transscriptLang.postValue(getLanguageDescription(getApplication<Application>(), voicemail.transscriptLcid))
                }
                this.isMessageLoaded.postValue(true)
                val note = voicemail.note
                if (note.isNotEmpty()) {
                    this.note.postValue(note)
                }

                // A download is requested only if the service is already connected when the
                // message loads.
                _service?.downloadMessage(
                    3,
                    voicemail.id,
                    dialableNumber,
                    voicemail.length
                )

                // The icon task starts only when at least one number is present.
                if (dialableNumber.isNotEmpty() || ani.isNotEmpty()) {
                    LoadVoicemailIcon(this).execute(dialableNumber, ani)
                }
            }
            5 -> {
                val recording = store.getRecording(messageId) ?: return

                _recording = recording

                this.receiveDate.postValue(recording.dateCreated)
                val ani = recording.ani
                val dialableNumber = recording.dialableNumber
                this.ani.postValue(ani)
                this.dialablenumber.postValue(dialableNumber)
                this.forwarderName.postValue(recording.forwarderName)
                this.messageLength.postValue(recording.length)
                this.isArchived.postValue(recording.status == 4)
                this.messageStatus.postValue(recording.status)
                this.messageId.postValue(recording.id)
                val transscript = recording.transscript
                if (transscript.isNotEmpty()) {
                    this.transscript.postValue(transscript)
                    this.transscriptLang.postValue(
                        getLanguageDescription(
                            getApplication<Application>(),
                            recording.transscriptLcid
                        )
                    )
                }
                this.isMessageLoaded.postValue(true)
                val note = recording.note
                if (note.isNotEmpty()) {
                    this.note.postValue(note)
                }

                _service?.downloadMessage(
                    5,
                    messageId,
                    dialableNumber,
                    recording.length
                )

                if (dialableNumber.isNotEmpty() || ani.isNotEmpty()) {
                    LoadVoicemailIcon(this).execute(dialableNumber, ani)
                }
            }
        }

    }

    fun setIsSeeking(seeking: Boolean) {
        _service?.setIsSeeking(seeking)
    }

    /**
     * Position is in seconds. Mode 0 seeks to that absolute second, and any other mode moves
     * relative to the current point. For example, position 10 in mode 0 gives 10000 ms, while mode
     * 1 at 5000 ms gives 15000 ms. Without a connected player, nothing happens.
     */
    fun seekTo(position: Int, mode: Int = 0) {
        val mp = _service?.mediaPlayer
        if (mp != null) {
            var p = position

            if (mode == 0) {
                p *= 1000
            } else {
                p = p * 1000 + mp.currentPosition
            }

            // The seeking flag is raised around the seek, and the target position is posted at
            // once instead of waiting for the service to report it.
            setIsSeeking(true)

            mp.seekTo(p)
            onPlayProgressChanged(p)

            setIsSeeking(false)
        }
    }

    fun play() {
        // Throws when no service is connected, unlike toggleSpeaker, which then does nothing.
        _service?.play() ?: throw IllegalStateException("MediaPlayer service must be bound before calling play")
    }

    fun pause() {
        _service?.pause() ?: throw IllegalStateException("MediaPlayer service must be bound before calling pause")
    }

    fun toggleSpeaker() {
        _service?.toggleSpeaker()
    }

    /**
     * The service is detached before unbinding and only when a connection was made, so no
     * callbacks reach a cleared model. The binding is released whenever the bind call succeeded.
     */
    override fun onCleared() {
        // The receivers are unregistered first, so no broadcast can start a reload during
        // teardown.
        LocalBroadcastManager.getInstance(getApplication<Application>()).unregisterReceiver(voicemailStatusReceiver)
        LocalBroadcastManager.getInstance(getApplication<Application>()).unregisterReceiver(callHistoryStatusReceiver)

        if (_isServiceBound) {
            _service?.detach()
            _isServiceBound = false
        }
        if (_isBindRequested) {
            (getApplication<Application>() as PresentityApplication).unbindService(this)
            _isBindRequested = false
        }

        _latestIntent = null
        super.onCleared()
    }
}
