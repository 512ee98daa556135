/*
 * Binds one active call into a list row: it fills the caller name, company, extension and
 * recording badge, loads a caller picture, and builds call-action buttons on demand. RecyclerView
 * reuses holders, so bind runs many times on the same views. Buttons are created only while their
 * field is null and removed again when their condition turns false, so the fields mirror what sits
 * in the two table rows. Every button forwards clicks to the one listener with its own view, and
 * actions are told apart by the view id set in createButton. Picture and name loading go through
 * loadCallerInformation, which posts view updates to the main looper and uses imageRequest to drop
 * results from an earlier bind.
 */
package com.ixdatix.Presentity.adapter

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TableRow
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.core.contacts.ContactUtils
import com.ixdatix.Presentity.graphics.ImageClient
import com.ixdatix.Presentity.graphics.ImageInfo
import com.ixdatix.Presentity.telephony.Call
import kotlin.LazyThreadSafetyMode

class ActiveCallViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Each view is found once, on first use. LazyThreadSafetyMode.NONE skips locking, so these are
     * meant to be read on one thread, the main one where bind runs.
     */
    private val icon1 by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.icon1) as ImageView }
    private val title by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.title) as TextView }
    private val title2 by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.title2) as TextView }
    private val description by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.description) as TextView }
    private val recordingStatusIcon by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.recording) as ImageView }

    private val buttonRow1 by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.button_row_1) as TableRow }
    private val buttonRow2 by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.button_row_2) as TableRow }
    /**
     * A non-null button field means that button has been inflated and added to a row; null means
     * bind will create it when its condition holds.
     */
    private var buddyButton: View? = null
    private var dialpadButton: View? = null
    private var contactButton: View? = null
    private var groupsButton: View? = null
    private var searchButton: View? = null
    private var recordButton: View? = null
    private var mergeCallsButton: View? = null
    private var retrieveCallButton: View? = null
    private var hangupCallButton: View? = null
    /**
     * Row the merge button was added to, kept so the button can later be removed from the right
     * parent.
     */
    private var mergeCallsButtonRow: TableRow? = null
    /**
     * Counts picture loads. Each load keeps its own number, and its results are shown only while
     * it is still the latest: for example, a second bind raises this to 2, so posts from load 1
     * are dropped.
     */
    private var imageRequest = 0

    /**
     * Button creation order fixes placement. On a first bind with recording supported, buddy,
     * dialpad, contacts and groups fill the first row's four slots, then search, record, merge,
     * retrieve and hangup go into the second.
     */
    fun bind(appContext: PresentityApplication,
             calls: List<Call>,
             theCall: Call,
             imageClient: ImageClient,
             callActionButtonClickListener: ViewHolderClickListener<ActiveCallViewHolder>,
             supportVoiceRecordingFeature: Boolean) {
        val layoutInflater = LayoutInflater.from(itemView.context)

        this.title.text = theCall.destination.name
        // Visibility is set both ways because a recycled holder may carry a view hidden for a
        // previous call.
        hideIfEmpty(title)

        this.title2.text = theCall.destination.companyName
        hideIfEmpty(title2)

        val remoteUser = theCall.destination.extension
        this.description.text = remoteUser
        if (theCall.isRecording) {
            this.recordingStatusIcon.setImageDrawable(
                    ContextCompat.getDrawable(itemView.context, R.drawable.call_recording_red))
            this.recordingStatusIcon.visibility = View.VISIBLE
        } else {
            this.recordingStatusIcon.visibility = View.GONE
        }

        val handler = Handler(Looper.getMainLooper())
        // Started after the title is set, because setName skips its work when a title is already
        // shown.
        loadCallerInformation(handler, imageClient, remoteUser)

        if (this.buddyButton == null) {
            this.buddyButton = createButton(layoutInflater, R.id.call_buddy, R.drawable.callcontrol_buddies, R.string.colleagues_view_title)
            // bindingAdapterPosition is read at click time, so a recycled holder reports its
            // current position rather than the one from its first bind.
            this.buddyButton?.setOnClickListener { clicked ->
                callActionButtonClickListener.onItemClicked(this, clicked, bindingAdapterPosition, clicked)
            }
        }

        if (this.dialpadButton == null) {
            this.dialpadButton = createButton(layoutInflater, R.id.call_dialpad, R.drawable.callcontrol_keypad, R.string.dialpad)
            this.dialpadButton?.setOnClickListener { clicked ->
                callActionButtonClickListener.onItemClicked(this, clicked, bindingAdapterPosition, clicked)
            }
        }

        if (this.contactButton == null) {
            this.contactButton = createButton(layoutInflater, R.id.call_contacts, R.drawable.callcontrol_contacts, R.string.contacts)
            this.contactButton?.setOnClickListener { clicked ->
                callActionButtonClickListener.onItemClicked(this, clicked, bindingAdapterPosition, clicked)
            }
        }

        if (this.groupsButton == null) {
            this.groupsButton = createButton(layoutInflater, R.id.call_groups, R.drawable.callcontrol_group, R.string.main_menu_groups_title)
            this.groupsButton?.setOnClickListener { clicked ->
                callActionButtonClickListener.onItemClicked(this, clicked, bindingAdapterPosition, clicked)
            }
        }

        if (this.searchButton == null) {
            this.searchButton = createButton(layoutInflater, R.id.search, R.drawable.actionbar_search_white, R.string.search)
            this.searchButton?.setOnClickListener { clicked ->
                callActionButtonClickListener.onItemClicked(this, clicked, bindingAdapterPosition, clicked)
            }
        }

        // Created at most once; once present it stays across later binds, and only its picture is
        // refreshed below.
        if (supportVoiceRecordingFeature && this.recordButton == null) {
            this.recordButton = createButton(layoutInflater, R.id.call_recording, R.drawable.call_recording_white, R.string.record_call)
            this.recordButton?.setOnClickListener { clicked ->
                callActionButtonClickListener.onItemClicked(this, clicked, bindingAdapterPosition, clicked)
            }
        }

        this.recordButton?.let {
            // Redone on every bind so the icon follows the current call's recording state, red
            // while recording.
            val imageRes = if (theCall.isRecording) R.drawable.call_recording_red else R.drawable.call_recording_white
            setButtonImage(it, imageRes)
        }

        // Example: with the merge feature on and a calls list of size 1 this is false, so an
        // existing merge button is taken out of its row; with two or more calls it is added back.
        val allowMergeCalls = appContext.supportsFeatureCallMerge() && calls.size >= 2
        if (allowMergeCalls && this.mergeCallsButton == null) {
            this.mergeCallsButton = createButton(layoutInflater, R.id.call_transfer, R.drawable.callcontrol_calls, R.string.transfer_title)
            this.mergeCallsButton?.setOnClickListener { clicked ->
                callActionButtonClickListener.onItemClicked(this, clicked, bindingAdapterPosition, clicked)
            }
        } else if (!allowMergeCalls && this.mergeCallsButton != null) {
            this.mergeCallsButtonRow?.removeView(this.mergeCallsButton)
            this.mergeCallsButton = null
        }

        var allowRetrieveCall = false
        // Leaves allowRetrieveCall equal to this call's isRetrieveCallEnabled.
        theCall.let { call ->
            if (call.isRetrieveCallEnabled) {
                allowRetrieveCall = true
            }
        }
        // Like the merge button, the retrieve button is removed again once retrieving is disabled,
        // so a retrieved call cannot be retrieved twice.
        if (this.retrieveCallButton == null && allowRetrieveCall) {
            this.retrieveCallButton = createButton(layoutInflater, R.id.call_retrieve, R.drawable.move_call_box, R.string.move_call_button_title)
            this.retrieveCallButton?.setOnClickListener { clicked ->
                callActionButtonClickListener.onItemClicked(this, clicked, bindingAdapterPosition, clicked)
            }
        } else if (!allowRetrieveCall && this.retrieveCallButton != null) {
            (this.retrieveCallButton?.parent as? TableRow)?.removeView(this.retrieveCallButton)
            this.retrieveCallButton = null
        }

        // Created once and never removed, unlike the merge and retrieve buttons.
        if (this.hangupCallButton == null) {
            this.hangupCallButton = createButton(layoutInflater, R.id.hangup, R.drawable.hangup, R.string.hangup_call_button_title)
            this.hangupCallButton?.setOnClickListener { clicked ->
                callActionButtonClickListener.onItemClicked(this, clicked, bindingAdapterPosition, clicked)
            }
        }
    }

    private fun hideIfEmpty(view: TextView) {
        if (view.text.toString().length == 0) {
            view.visibility = View.GONE
        }  else {
            view.visibility = View.VISIBLE
        }
    }

    private fun createButton(layoutInflater: LayoutInflater, viewId: Int, drawableRes: Int, titleRes: Int): View {
        // Inflated with no parent and not attached, so it can be added below to whichever row has
        // room.
        val button = layoutInflater.inflate(R.layout.call_transfer_button, null, false)
        button.id = viewId
        setButtonImage(button, drawableRes)
        val textView: TextView = button.findViewById(R.id.text1)
        // A titleRes that is zero or negative gives an empty label.
        if (titleRes > 0) {
            textView.setText(titleRes)
        } else {
            textView.setText("")
        }
        // first row holds up to four buttons, the rest go to the second row
        val row = if (buttonRow1.childCount < 4) buttonRow1 else buttonRow2
        row.addView(button)
        // Only the merge button's row is recorded; the retrieve button is removed through its own
        // parent instead.
        if (viewId == R.id.call_transfer) {
            mergeCallsButtonRow = row
        }
        return button
    }

    private fun setButtonImage(view: View, @DrawableRes drawableRes: Int) {
        // Looks up icon1 inside the inflated button, not the holder's own icon1 view.
        val imageView: ImageView = view.findViewById(R.id.icon1)
        imageView.setImageResource(drawableRes)
    }

    private fun loadCallerInformation(handler: Handler, imageClient: ImageClient, phoneNumber: String) {
        // The pre-increment gives this load a fresh number before the request starts.
        val request = ++imageRequest
        val versionInfo = API.getVersionInfo()
        // When the API version allows photo download, the picture comes from the image client;
        // otherwise only the device contact picture or the default image is used.
        if (versionInfo.supportPhotoDownload) {
            imageClient.getImageForUserAsync(
                userId = 0,
                extension = phoneNumber,
                callback = { imgClient, imageInfo ->
                    val imgInfo = imageInfo ?: imgClient.imageProvider.getForUser(0, phoneNumber)
                    val handler = object : Handler(Looper.getMainLooper()) {
                        override fun dispatchMessage(msg: Message) {
                            if (request == imageRequest) super.dispatchMessage(msg)
                        }
                    }
                    setImage(handler, imgInfo, phoneNumber)
                    setName(handler, imgInfo, phoneNumber)
                }, asyncState = null)
        } else {
            // On this path updates go through the plain handler passed in, so no imageRequest
            // check applies.
            val foundImage = loadContactImage(handler, phoneNumber)
            if (!foundImage) {
                setDefaultProfileImage(handler)
            }
        }
    }

    /**
     * Returns true as soon as a matching contact with a profile bitmap is found; the image itself
     * is set later, when the posted runnable runs.
     */
    private fun loadContactImage(handler: Handler, phoneNumber: String): Boolean {
        ContactUtils.getContactWithExactPhoneNumber(itemView.context, phoneNumber, true)?.let { contact ->
            val bitmap = contact.profileImage
            if (bitmap != null) {
                handler.post {
                    icon1.setImageBitmap(bitmap)
                }
                return true
            }
        }
        return false
    }

    private fun setDefaultProfileImage(handler: Handler) {
        // Posted like the other image updates, so the drawable change happens on the handler's
        // thread.
        handler.post {
            icon1.setImageDrawable(
                    ContextCompat.getDrawable(itemView.context, R.drawable.profile_small))
        }
    }

    private fun setImage(handler: Handler, userInfo: ImageInfo?, phoneNumber: String) {
        val userImage = userInfo?.bitmap
        // No bitmap from the download: try the contact picture, then the default, in the same
        // order as the non-download path.
        if (userImage == null) {
            val foundImage = loadContactImage(handler, phoneNumber)
            if (!foundImage) {
                setDefaultProfileImage(handler)
            }
        } else {
            handler.post {
                icon1.setImageBitmap(userImage)
            }
        }
    }

    private fun setName(handler: Handler, userInfo: ImageInfo?, phoneNumber: String) {
        // Read when the callback runs, so it reflects the title set by bind.
        val titleText = this.title.text.toString()
        if (titleText.length > 0) {
            return // don't overwrite a title that is already set
        }
        // Name source order: the ImageInfo name if non-empty, else the device contact's display
        // name, else empty.
        var name: String? = ""
        if (userInfo != null && userInfo.name.length > 0) {
            name = userInfo.name
        } else {
            ContactUtils.getContactWithExactPhoneNumber(itemView.context, phoneNumber, false)?.let { contact ->
                if (contact.hasDisplayName) {
                    name = contact.displayName ?: ""
                }
            }
        }
        // titleText is empty here because of the early return, so this posts only when a non-empty
        // name was found.
        if (!titleText.equals(name, ignoreCase = true)) { // only update when the names differ
            handler.post {
                // enqueue possible name update to main thread
                if (!titleText.equals(name, ignoreCase = true)) {
                    this.title.text = name
                    // bind may have hidden the empty title; this shows it again once a name is
                    // set.
                    hideIfEmpty(title)
                }
            }
        }
    }
}
