/*
 * Downloads a voicemail or call recording over HTTP into a private app file and plays it with
 * MediaPlayer as a bound Android service, handling audio focus, speakerphone routing and progress
 * reporting to one attached listener. A public downloadMessage call starts a worker thread that
 * fetches the file, saves the last downloaded message id in the settings and prepares a fresh
 * player. Player, download and focus events become integer state codes (0 completed, 1
 * downloading, 2 playing, 3 paused, 4 downloaded, 5 prepared, 6 error), and most of them pass
 * through onMediaPlayerStateChanged before reaching the listener. Clients bind through
 * ServiceBinder and call attach to receive events; detach stops the service a second later unless
 * attach is called again in that time. Toggling the speaker rebuilds the player with other audio
 * attributes and prepares it again.
 */
package com.ixdatix.Presentity

import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.AudioManager.OnAudioFocusChangeListener
import android.media.MediaPlayer
import android.media.MediaPlayer.OnCompletionListener
import android.media.MediaPlayer.OnErrorListener
import android.media.MediaPlayer.OnPreparedListener
import android.media.MediaPlayer.OnSeekCompleteListener
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager

import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat

import com.ixdatix.Presentity.core.configuration.ConfigurationInfo
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.http.FlexiSoapClient
import com.ixdatix.Presentity.core.http.HttpHelper
import com.ixdatix.Presentity.core.http.HttpHelper.HttpResponseHandler
import com.ixdatix.Presentity.core.http.HttpHelperResponse
import com.ixdatix.Presentity.core.http.URLQuery

import java.io.IOException
import java.util.Timer
import java.util.TimerTask

class MediaPlayerService : Service(), OnSeekCompleteListener, OnCompletionListener, OnPreparedListener, OnErrorListener, OnAudioFocusChangeListener {

    /**
     * Hands bound clients the service instance itself, so they call its public methods directly
     * rather than through messages.
     */
    inner class ServiceBinder : Binder() {
        val service: MediaPlayerService = this@MediaPlayerService
    }

    //region Private variables
    private val binder = ServiceBinder();

    private lateinit var settings: ConfigurationInfo
    /**
     * One-shot timer armed by detach to stop the service; attach and onDestroy cancel it.
     */
    private var detachTimer: Timer? = null
    /**
     * Non-null only while progress ticks are scheduled; read and written only under _timerLock.
     */
    private var playerStatusRefreshTimer: Timer? = null
    /**
     * Set when playback is paused, completed or lost to focus; a later AUDIOFOCUS_GAIN restarts
     * the player only while this is false.
     */
    private var isStopRequested = false
    /**
     * While true, progress ticks are skipped and play() reports paused instead of starting;
     * onSeekComplete clears it.
     */
    private var seeking = false
    /**
     * Makes the next prepared (5) state start playback itself; set by setSpeakerOn and cleared
     * once it is used.
     */
    private var continueWhenPrepared = false
    /**
     * Guard that makes a nested preparePlayer call return at once; it is a plain field with no
     * lock.
     */
    private var _isPreparingPlayer = false
    /**
     * Last state code handled, so that 2 (playing) directly after 5 (prepared) can be recognised
     * as the first play of a prepared message.
     */
    private var _oldMediaPlayerState: Int = 0

    /**
     * Stays 0 until a message is requested; isAlreadyDownloaded never matches an id below 1.
     */
    private var _messageId = 0
    private var _messageTypeId = 0
    /**
     * Length in seconds, used only to estimate download progress.
     */
    private var _messageLengthSec = 0
    private var _ani = ""

    private var isMessageDownloaded = false
    /**
     * Chooses the audio attributes in both createPlayer and requestAudioFocus.
     */
    private var isSpeakerOn = false
    //endregion

    //region Properties
    var filename: String? = null
        /**
         * Set from the caller's ani and possibly replaced by the server's Content-Disposition
         * name; preparePlayer opens whatever name it holds.
         */
        private set
    private lateinit var audioManager: AudioManager
    /**
     * Valid from onCreate on, and replaced by a new instance on every createPlayer call.
     */
    lateinit var mediaPlayer: MediaPlayer
    private var eventListener: MediaPlayerServiceStateListener? = null
    /**
     * Holds a focus request only while it is granted and not yet abandoned.
     */
    private var _audioFocusRequest: AudioFocusRequestCompat? = null
    private val _timerLock = Any()
    //endregion

    //region Method overiddes
    val isPlaying: Boolean get() = mediaPlayer.isPlaying
    /**
     * Callers set this before seeking; onSeekComplete resets it.
     */
    fun setIsSeeking(seeking: Boolean) {
        this.seeking = seeking
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * A bare player exists from here on, so isPlaying, pause and play work before any message is
     * downloaded.
     */
    override fun onCreate() {
        settings = PresentitySettings.load(this)
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        mediaPlayer = MediaPlayer()
    }


    /**
     * Stops and releases the old player with its callbacks cleared first, so it sends no late
     * events, and gives up audio focus. It then builds a new player whose stream and content type
     * depend on isSpeakerOn: the music stream when it is on, the voice-call stream with speech
     * content when it is off. Seek, completion and prepared callbacks are wired again only when a
     * listener is attached.
     */
    private fun createPlayer() {
        if (mediaPlayer.isPlaying)
            mediaPlayer.stop()

        mediaPlayer.setOnSeekCompleteListener(null)
        mediaPlayer.setOnCompletionListener(null)
        mediaPlayer.setOnPreparedListener(null)
        mediaPlayer.setOnErrorListener(null)

        abondonAudioFocus()
        mediaPlayer.release()
        mediaPlayer = MediaPlayer()
        // Registered right away so errors still reach onError while no listener is attached.
        mediaPlayer.setOnErrorListener(this)

        val builder = AudioAttributes.Builder()
        if (isSpeakerOn) {
            builder.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        } else {
            builder.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        }
        val attributes = builder.build()
        mediaPlayer.setAudioAttributes(attributes)
        // Keeps the CPU running during playback with the screen off.
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK)
        if (eventListener != null)
            this.attach(eventListener!!)
    }

    /**
     * Runs on the caller's thread with a synchronous prepare(). A missing file or a failed prepare
     * throws to the caller. The finally block clears the guard even on failure, so later calls can
     * try again.
     */
    @Throws(IOException::class)
    private fun preparePlayer(position: Int) {
        if (_isPreparingPlayer)
            return;
        try {
            _isPreparingPlayer = true;
            createPlayer();
            requestAudioFocus()
            openFileInput(filename).use {
                // Puts the new player back to idle before setDataSource; the file descriptor is
                // closed when the use block ends.
                mediaPlayer.reset()
                mediaPlayer.setDataSource(it.fd)
                mediaPlayer.setDisplay(null)
                mediaPlayer.isLooping = false
            }
            mediaPlayer.prepare();
            // Positions of 200 ms or less become 200: preparePlayer(0) seeks to 200 ms, while
            // preparePlayer(5000) seeks to 5000 ms.
            if (position <= 200)
                mediaPlayer.seekTo(200)
            else mediaPlayer.seekTo(position)

        } finally{
            _isPreparingPlayer = false;
        }
    }

    /**
     * Creates at most one timer. It runs on its own thread, first after 1 s and then every 1000
     * ms, and reports the current position clamped to 0 or more. Exceptions are swallowed because
     * an uncaught exception in a TimerTask ends the Timer thread.
     */
    private fun startProgressUpdateTimer() {
        synchronized(_timerLock) {
            if (playerStatusRefreshTimer != null) return
            playerStatusRefreshTimer = Timer()
            // Lambda with a TimerTask receiver; the anonymous TimerTask below only forwards run()
            // to it.
            val timerCallback: TimerTask.() -> Unit = timerCallback@{
                try {
                    if (seeking)
                        return@timerCallback
                    if (mediaPlayer.isPlaying) {
                        val pos = mediaPlayer.currentPosition
                        onPublishPlayProgress(if (pos <= 0) 0 else pos)
                    }
                } catch (ex: Exception) {
                }
            }
            playerStatusRefreshTimer!!.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    this.timerCallback()
                }
            }, 1000, 1000)
        }
    }

    /**
     * Clears the field under the lock before cancelling, so a later start call can create a new
     * timer.
     */
    private fun stopProgressUpdateTimer() {
        synchronized(_timerLock) {
            val timer = playerStatusRefreshTimer
            if (timer != null) {
                playerStatusRefreshTimer = null
                timer.cancel()
                timer.purge()
            }
        }
    }

    /**
     * True only when a message id of 1 or more is stored and equals the argument. With
     * _messageId=7: 7 gives true, 5 gives false; with _messageId=0 every id gives false.
     */
    private fun  isAlreadyDownloaded(messageId: Int) : Boolean{
        if (_messageId in 1..messageId) {
            if (_messageId == messageId)
                return true
        }
        return false
    }

    /**
     * A repeat request for the current id returns without any event. Otherwise the fields are
     * reset and the name is built from ani, for example "1234" gives "1234.wav" and "" gives
     * "anonymous.wav". Download and prepare then run on a new thread, and any exception there is
     * reported as state 6.
     */
    fun downloadMessage(messageTypeId: Int, messageId: Int, ani: String, messageLengthSec: Int ) {
        if(isAlreadyDownloaded(messageId))
            return

        _messageTypeId = messageTypeId
        _messageId = messageId
        // Cleared so that the private download below fetches the file again and does not just
        // report it as done.
        isMessageDownloaded = false
        _ani = ani
        _messageLengthSec = messageLengthSec
        filename = if (_ani.isEmpty()) "anonymous.wav" else "$_ani.wav"
        val downloadThread = Thread {
            try {
                downloadMessage()
                preparePlayer(0)
            } catch (e: Exception) {
                onMediaPlayerStateChanged(6) // error
            }
        }
        downloadThread.start()
    }

    /**
     * If the message is already flagged, it republishes 100% and state 4 and returns. Otherwise
     * type 5 fetches a recording, type 3 a voicemail, and any other type throws. The download
     * counts only with a non-null response, status 200 and a handler that copied the whole stream;
     * the id is then saved under the shared settings lock.
     */
    private fun downloadMessage() {
        if (isMessageDownloaded) {
            onPublishDownloadProgress(100)
            onMediaPlayerStateChanged(4) // downloaded
            return
        }
        val url: URLQuery;
        when (_messageTypeId) {
            5 -> {
                url = Companion.getRecordingUrl(_messageId, settings)
            }

            3 -> {
                url = Companion.getVoicemailUrl(_messageId, settings)
            }
            else -> throw IllegalStateException("Unsupported filetype specified")
        }
        val handler = DownloadVoicemailHandler()
        val response = HttpHelper.getQuery(url, handler)
        if (response != null && response.statusCode == 200 && handler.isCompleted) {
            settings.lastDownloadedMessageId = _messageId
            synchronized(PresentitySettings.LOCK) {
                PresentitySettings.save(settings)
            }
            isMessageDownloaded = true
        } else throw IOException("Message download failed")
    }

    /**
     * Already playing re-reports 2; while seeking it reports 3 without starting. Otherwise start()
     * and the playing report run on a new thread.
     */
    fun play() {
        if (mediaPlayer.isPlaying) {
            onMediaPlayerStateChanged(2); // playing
        } else {
            if (seeking) {
                onMediaPlayerStateChanged(3); // paused
                return;
            }
            val playThread = Thread {
                // Cleared so that a later focus gain may resume playback.
                isStopRequested = false
                mediaPlayer.start();
                onMediaPlayerStateChanged(2);
            }
            playThread.start()
        }
    }

    /**
     * Does nothing unless the player is playing; any exception from the player is swallowed.
     */
    fun pause() {
        try {
            if (mediaPlayer.isPlaying) {
                mediaPlayer.pause()
                onMediaPlayerStateChanged(3)
            }
        } catch (exception: Exception) {
        }
    }

    /**
     * Passing isPlaying keeps a running message going from its current position after the rebuild;
     * a stopped one goes back to the start (seek 200 ms).
     */
    fun toggleSpeaker() {
        try {
            setSpeakerOn(!isSpeakerOn, isPlaying)
        } catch (ex: Exception) {
        }
    }

    /**
     * Does nothing if the mode is unchanged. The flag is stored before preparing, so createPlayer
     * and requestAudioFocus read the new mode. The listener hears of the change only if
     * preparation succeeds; on IOException the flag stays switched.
     */
    private fun setSpeakerOn(speakerOn: Boolean, preparePlayerWhenReady: Boolean) {
        if (isSpeakerOn == speakerOn)
            return;

        isSpeakerOn = speakerOn;
        try {
            continueWhenPrepared = preparePlayerWhenReady;
            if (preparePlayerWhenReady)
                preparePlayer(mediaPlayer.currentPosition)
            else
                preparePlayer(0);
            if (eventListener != null)
                eventListener!!.onSpeakerphoneStateChanged(isSpeakerOn);
        } catch (ex: IOException) {
        }
    }

    /**
     * In the prepared case with continueWhenPrepared set, it starts playback and tells the
     * listener 2 directly, then returns. That path skips the playing branch here, and the finally
     * block still records 5 as the old state.
     */
    private fun onMediaPlayerStateChanged(state: Int) {
        var state = state
        try {
            when (state) {
                2 -> { // playing
                    isStopRequested = false
                    startProgressUpdateTimer()
                    // Only the switch from 5 to 2 counts as a play. The object type is the group
                    // type when the listener's target is non-empty, and the audio type is 3 when
                    // no listener is attached.
                    if (_oldMediaPlayerState == 5) {
                        //mediaplayer start setOnPreparedListener,
                        //for the first time after preparation.
                        //which is an indication that statistics could be published as "MessagePlayed"
                        val target = if (eventListener != null) eventListener!!.targetAddress else null
                        val objectType = if (target != null && !target.isEmpty()) "extra.object_type_group" else "extra.object_type_user"
                        //Publish Voicemail message play
                        IntentUtils.Voicemail.notifyVoicemailPlayed(_messageId,
                                if (eventListener != null) eventListener!!.audioType else 3,
                                objectType,
                                target
                        )
                    }
                }
                5 -> { // prepared
                    if (continueWhenPrepared) {
                        continueWhenPrepared = false
                        if (!mediaPlayer.isPlaying) {
                            mediaPlayer.start()
                            if (eventListener != null)
                                eventListener!!.onMediaplayerStateChanged(2)
                            return
                        }
                    }
                }
                // Completion and pause both mark playback as stopped, so a focus regain will not
                // resume it, and both end progress ticks and give up focus.
                0 -> { // playback completed
                    isStopRequested = true
                    stopProgressUpdateTimer()
                    abondonAudioFocus()
                }
                3 -> { // paused
                    isStopRequested = true
                    stopProgressUpdateTimer()
                    abondonAudioFocus()
                }
            }
            if (eventListener != null)
                eventListener!!.onMediaplayerStateChanged(state)
        } finally {
            // In finally so the code is recorded even when the prepared branch returns early.
            _oldMediaPlayerState = state
        }
    }

    override fun onPrepared(mp: MediaPlayer) {
        onMediaPlayerStateChanged(5)
    }

    override fun onSeekComplete(mp: MediaPlayer) {
        seeking = false
    }

    /**
     * The timer is stopped here and again in state 0; the second stop does nothing because the
     * field is already null.
     */
    override fun onCompletion(mp: MediaPlayer) {
        stopProgressUpdateTimer()
        onMediaPlayerStateChanged(0)
    }

    /**
     * Returning false lets MediaPlayer also call onCompletion after an error.
     */
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        onMediaPlayerStateChanged(6) // error
        return false;
    }

    /**
     * Goes straight to the listener with 1 below 100% and 4 at 100%, bypassing
     * onMediaPlayerStateChanged, so _oldMediaPlayerState is unchanged.
     */
    private fun onPublishDownloadProgress(progressPercentage: Int) {
        val listener = eventListener ?: return
        listener.onDownloadProgessChanged(progressPercentage)
        // 1 = downloading, 4 = downloaded
        listener.onMediaplayerStateChanged(if (progressPercentage < 100) 1 else 4)
    }

    private fun onPublishPlayProgress(positionMilliseconds: Int) {
        if (eventListener != null) eventListener!!.onPlayProgressChanged(positionMilliseconds)
    }

    /**
     * Replaces any earlier listener, since only one is kept. Registers this service for callbacks
     * on the current player and cancels a pending detach stop.
     */
    fun attach(listener: MediaPlayerServiceStateListener) {
        eventListener = listener
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        if (detachTimer != null) {
            detachTimer!!.cancel()
            detachTimer!!.purge()
            detachTimer = null
        }
    }

    /**
     * Gives a one-second grace period: the service stops itself only if no listener has been
     * attached by then.
     */
    fun detach() {
        eventListener = null
        if (detachTimer != null) {
            detachTimer!!.cancel()
            detachTimer!!.purge()
            detachTimer = null
        }
        detachTimer = Timer()
        detachTimer!!.schedule(object : TimerTask() {
            override fun run() {
                if (eventListener == null) {
                    this@MediaPlayerService.stopSelf()
                }
            }
        }, 1000)
    }

    /**
     * Drops any focus held before asking for full gain. With pause-when-ducked set, the system
     * passes duck events to onAudioFocusChange instead of lowering volume itself. The speaker-on
     * mode asks with media usage and the music stream; the other mode asks with
     * voice-communication usage and the voice-call stream.
     */
    private fun requestAudioFocus() {
        //Release audio focus previously acquired.
        abondonAudioFocus()

        //try to acquire new audio focus
        val builder = AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(this)
        val attributesBuilder = AudioAttributesCompat.Builder()
        if (isSpeakerOn) {
            attributesBuilder
                    .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .setUsage(AudioAttributesCompat.USAGE_MEDIA)
        } else {
            attributesBuilder
                    .setContentType(AudioAttributesCompat.CONTENT_TYPE_SPEECH)
                    .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                    .setUsage(AudioAttributesCompat.USAGE_VOICE_COMMUNICATION)
        }
        builder.setAudioAttributes(attributesBuilder.build())
        val focusRequest = builder.build()
        // Stored only when granted, so abondonAudioFocus only returns granted requests.
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == AudioManagerCompat.requestAudioFocus(audioManager, focusRequest))
            _audioFocusRequest = focusRequest
    }

    /**
     * Keeps the request if abandoning is not granted, so a later call tries again.
     */
    private fun abondonAudioFocus() {
        if (_audioFocusRequest == null) return
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == AudioManagerCompat.abandonAudioFocusRequest(audioManager, _audioFocusRequest!!))
            _audioFocusRequest = null
    }

    /**
     * On gain it restarts the player only if playback was not stopped, and always restores full
     * volume. A duck event lowers it to 0.1. Both losses pause and mark playback as stopped, but
     * only a permanent loss reports state 3. NullPointerException and IllegalStateException from
     * the player are ignored.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                try {
                    if (!mediaPlayer.isPlaying && !isStopRequested)
                        mediaPlayer.start();
                    mediaPlayer.setVolume(1.0f, 1.0f);
                } catch (exception: NullPointerException) {
                } catch (exception: IllegalStateException) {
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                try {
                    if (mediaPlayer.isPlaying)
                        mediaPlayer.setVolume(0.1f, 0.1f);
                } catch (exception: NullPointerException) {
                } catch (exception: IllegalStateException) {
                }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                try {
                    if (mediaPlayer.isPlaying) {
                        mediaPlayer.pause();
                        isStopRequested = true
                    }
                } catch (exception: NullPointerException) {
                } catch (exception: IllegalStateException) {
                }
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                try {
                    if (mediaPlayer.isPlaying) {
                        mediaPlayer.pause();
                        isStopRequested = true
                        onMediaPlayerStateChanged(3) // paused
                    }
                } catch (exception: NullPointerException) {
                } catch (exception: IllegalStateException) {
                }
            }
        }
    }

    /**
     * Each teardown step has its own try so a failure in one does not skip the rest; the player is
     * reset before it is released.
     */
    override fun onDestroy() {
        try {
            if (detachTimer != null) {
                val timer = detachTimer
                detachTimer = null
                if (timer != null) {
                    timer.cancel()
                    timer.purge()
                }
            }
        } catch (ignored: Exception) {
        }

        try {
            stopProgressUpdateTimer()
        } catch (ignored: Exception) {
        }

        try {
            abondonAudioFocus()
        } catch (ignored: Exception) {
        }

        try {
            mediaPlayer.reset()
            mediaPlayer.release()
        } catch (ignored: Exception) {
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Asks the system to recreate the service if it is killed after being started.
        return START_STICKY
    }
    //endregion

    //region Inner classes
    private inner class DownloadVoicemailHandler : HttpResponseHandler {
        /**
         * Becomes true only after the whole stream has been written and 100% published; the
         * download checks it after getQuery returns.
         */
        var isCompleted = false

        /**
         * Rejects any response that is not status 200 or whose content format byte is not 2. The
         * name comes from Content-Disposition when present: "attachment; filename=msg.wav" splits
         * into the segment " filename=msg.wav", which yields "msg.wav". Quotes around the name are
         * kept as they are. Any exception while copying is swallowed and leaves isCompleted false,
         * so the download then fails with IOException.
         */
        override fun onResponseReceived(response: HttpHelperResponse) {
            //There could be cases where server could return 200 OK, but the
            //actual response was not to specification.
            if (response.statusCode != 200 || 2.toByte() != response.contentType.format)
                return

            //Try to get the filename from passed content disposition
            val contentDisposition = response.headers["Content-Disposition"]
            if (contentDisposition != null && contentDisposition.any()) {
                val filenameStartsWith = "filename="
                val filenameSegment = contentDisposition.split(";")
                        .firstOrNull { it.trimStart().startsWith(filenameStartsWith) }
                        .orEmpty()
                val file = filenameSegment.substringAfter("=", "")
                if (file.any()) this@MediaPlayerService.filename = file
            }
            try {
                response.stream?.let {
                    it.use { stream ->
                        openFileOutput(filename, MODE_PRIVATE).use { fout ->
                            var bytesRead = 0
                            val chunkSize = 1024
                            val buffer = ByteArray(chunkSize)
                            // expected number of 1 KB chunks for the message length
                            val totalBytes = _messageLengthSec * 16
                            var lastPublishTimestamp = 0;
                            while (bytesRead > -1) {
                                bytesRead = stream.read(buffer)
                                if (bytesRead > -1) {
                                    fout.write(buffer, 0, bytesRead)
                                    lastPublishTimestamp++
                                    if (lastPublishTimestamp % 10 != 0 || totalBytes <= 0)
                                        continue

                                    var percentCompleted = lastPublishTimestamp * 100 / totalBytes
                                    if (percentCompleted > 99) {
                                        percentCompleted = 99
                                    }
                                    onPublishDownloadProgress(percentCompleted)
                                }
                            }
                            onPublishDownloadProgress(100)
                            isCompleted = true
                        }
                    }
                }
            } catch (ex: Exception) {
            }
        }
    }

    companion object {

        /**
         * Both URL builders add extension, msgid and raw=yes to the FlexiSoapClient base URL and
         * differ only in the action parameter.
         */
        private fun getVoicemailUrl(messageId: Int, settings: ConfigurationInfo): URLQuery {
            val helper = FlexiSoapClient(settings)
            val query = helper.baseUrl
            val params = query.parameters
            params.setParam("extension", settings.extension)
            params.setParam("msgid", messageId)
            params.setParam("action", "get-voicemail-file")
            params.setParam("raw", "yes")
            return query
        }

        private fun getRecordingUrl(messageId: Int, settings: ConfigurationInfo): URLQuery {
            val helper = FlexiSoapClient(settings)
            val query = helper.baseUrl
            val params = query.parameters
            params.setParam("extension", settings.extension)
            params.setParam("msgid", messageId)
            params.setParam("action", "get-call-recording")
            params.setParam("raw", "yes")
            return query
        }
    }
    //endregion
}
