/*
 * Feeds a RecyclerView with group call history rows and inserts a "today" and a "previous" header
 * row before the first call item of each kind. setData rebuilds the flat sectionItems list and
 * subscribes to each call item's propertyChanged event, so a later change redraws that row on the
 * main thread. Every position lookup goes through getRealPosition, which maps through
 * _filteredIndexes only when that list is non-empty. A tap is forwarded to the click listener. A
 * long press opens a popup whose entries reserve, create a contact, search, copy, or hand a
 * "call_as" action back to the long-press listener.
 */
package com.ixdatix.Presentity.groups

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener
import com.ixdatix.Presentity.adapter.ViewHolderLongpressListener
import com.ixdatix.Presentity.callhistory.HeaderViewHolder
import com.ixdatix.Presentity.callhistory.HeaderViewItem
import com.ixdatix.Presentity.callhistory.ListViewItemBase

import java.lang.ref.WeakReference

/**
 * Both listeners are kept only as WeakReferences, so the caller must hold its own strong
 * reference; once one is collected, get() returns null and its events are silently dropped.
 */
class GroupCallHistoryAdapter(clickListener: OnItemClickListener, longpressListener: OnItemLongpressListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val weakClickListener: WeakReference<OnItemClickListener>
    private val weakLongPressListener: WeakReference<OnItemLongpressListener>
    /**
     * Mixes HeaderViewItem rows with call and voicemail items; with no filter active, an adapter
     * position indexes this list directly.
     */
    private val sectionItems = mutableListOf<ListViewItemBase>()
    /**
     * An empty list means no filter; otherwise adapter position i shows
     * sectionItems[_filteredIndexes[i]], and the item count is this list's size.
     */
    private val _filteredIndexes = mutableListOf<Int>()

    interface OnItemClickListener {
        fun onItemClicked(view: View, position: Int, item: ListViewItemBase)
    }

    interface OnItemLongpressListener {
        fun onItemLongPress(view: View, position: Int, item: ListViewItemBase, action: String): Boolean
    }

    private val sectionItemClickListener: ViewHolderClickListener<RecyclerView.ViewHolder> = object : ViewHolderClickListener<RecyclerView.ViewHolder> {
        override fun onItemClicked(holder: RecyclerView.ViewHolder, view: View, position: Int, item: Any) {
            // Only item holders are given this listener in onBindViewHolder, so the cast holds.
            onItemClicked(holder as GroupCallHistoryItemViewHolder, view, position, item)
        }

        fun onItemClicked(holder: GroupCallHistoryItemViewHolder, view: View, position: Int, item: Any) {
            try {
                // Any exception, such as a stale position past the end of the list, is swallowed,
                // so such a tap does nothing.
                val adjustedPosition = getRealPosition(position)
                weakClickListener.get()?.onItemClicked(view, adjustedPosition, sectionItems[adjustedPosition])
            } catch (ex: Exception) {
            }
        }
    }

    private val sectionItemLongpressListener = object : ViewHolderLongpressListener<RecyclerView.ViewHolder>  {
        override fun onItemLongpressed(holder: RecyclerView.ViewHolder, view: View, position: Int): Boolean {
            return onItemLongpressed(holder as GroupCallHistoryItemViewHolder, view, position)
        }

        fun onItemLongpressed(holder: GroupCallHistoryItemViewHolder, view: View, position: Int): Boolean {
            try {
                val adjustedPosition = getRealPosition(position)
                // These defaults hide both the reservation and the create-contact entries for
                // voicemail rows and for any other item type.
                var phoneNumber = ""
                var displayName = ""
                var isContact = false
                var isReserved = false
                var canReserved = false
                var reservation = -1

                val item = sectionItems[adjustedPosition]
                item.let {
                    when (it) {
                        is GroupCallHistoryItemView -> {
                            phoneNumber = it.otherPartyNumber
                            displayName = it.otherPartyName
                            // true when the number is not yet a contact, so "create contact" is offered
                            isContact = !it.info.isContact
                            reservation = it.info.id
                            val reservedByUserId = it.info.reservedByUserId
                            // Three cases: reserved by the current user shows "undo reservation",
                            // reserved by another user hides the entry, and anything else offers
                            // "reserve". With userId 7, reservedByUserId 7 gives undo, 12 gives
                            // hidden, and 0 gives reserve.
                            when {
                                reservedByUserId == PresentityApplication.instance().appUser.userId -> {
                                    isReserved = true
                                    canReserved = true
                                }
                                reservedByUserId > 0 -> {
                                    isReserved = false
                                    canReserved = false
                                }
                                else -> {
                                    isReserved = false
                                    canReserved = true
                                }
                            }
                        }
                        is GroupVoicemailCallHistoryItemView -> {
                            phoneNumber = it.otherPartyNumber
                            displayName = it.otherPartyName
                        }
                    }
                }

                val searchProvider = PresentityApplication.instance().selectedSearchProvider
                val searchProviderTitle = searchProvider?.title ?: ""
                // The popup is anchored to the holder's text1 view, not to the pressed view.
                val popUpMenu = PopupMenu(view.context, holder.text1).apply {
                    inflate(R.menu.group_callhistory_item_menu)
                    this.menu.findItem(R.id.call_as).setTitle(R.string.call_as)
                    this.menu.findItem(R.id.copy).setTitle(R.string.copy_title)

                    val menuReservation = this.menu.findItem(R.id.reserve)
                    if (canReserved) {
                        // The same isReserved flag is later passed to reserveHistoryItem, so the
                        // title and the action that is sent always agree.
                        menuReservation.title = if (isReserved) holder.itemView.context.getString(R.string.undo_reservation) else holder.itemView.context.getString(R.string.reserve)
                    } else {
                        menuReservation.isVisible = false
                    }

                    val menuCreateContact = this.menu.findItem(R.id.create_contact)
                    menuCreateContact.isVisible = isContact
                    menuCreateContact.setTitle(R.string.create_contact)

                    val menuSearch = this.menu.findItem(R.id.search)
                    // The search entry appears only when a provider is selected, and it takes that
                    // provider's title.
                    if (searchProvider == null) {
                        menuSearch.isVisible = false
                    } else {
                        menuSearch.title = searchProviderTitle
                    }
                    // Returns true for every menu item. targetAddress is read when an entry is
                    // chosen, not when the menu is built.
                    setOnMenuItemClickListener {
                        when (it.itemId) {
                            R.id.reserve -> IntentUtils.Groups.CallHistory.reserveHistoryItem(view.context, targetAddress, reservation, isReserved)
                            R.id.create_contact -> IntentUtils.createContact(view.context, displayName, otherPartyNumber = phoneNumber)
                            R.id.search -> IntentUtils.searchPhonenumber(view.context, phoneNumber)
                            R.id.copy -> copyToClipboard(view.context, phoneNumber)
                            // "call_as" is not handled here. The long-press listener gets the
                            // mapped position and the item.
                            R.id.call_as -> weakLongPressListener.get()?.onItemLongPress(view, adjustedPosition, item, action = "call_as")
                        }
                        true
                    }
                }
                popUpMenu.show()
            } catch (ex: Exception) {
            }
            // Reports the long press as consumed even when building the menu threw.
            return true
        }

    }

    init {
        weakClickListener = WeakReference(clickListener)
        weakLongPressListener = WeakReference(longpressListener)
    }

    /**
     * Read when the reserve entry is chosen, so the owner has to set it before the user can
     * reserve.
     */
    var targetAddress = ""

    /**
     * Ignores name and value, so any property change redraws the whole row.
     */
    private fun onCallHistoryPropertyChanged(sender: Any, name: String, value: Any?) {
       refresh(sender as GroupCallHistoryItemView)
    }

    private fun refresh(item: GroupCallHistoryItemView) {
        // Runs on the main thread. The index is looked up when the Runnable runs, so an item that
        // setData removed in between gives -1 and is skipped.
        Handler(Looper.getMainLooper()).post {
            val index = sectionItems.indexOf(item)
            if (index > -1) notifyItemChanged(index)
        }
    }

    fun setData(context: Context, sourceList: List<ListViewItemBase>?) {
        try {
            // Unsubscribes the old items first, mirroring the add below, so replaced items stop
            // refreshing this adapter.
            sectionItems.forEach {
                when (it) {
                    is GroupCallHistoryItemView -> it.propertyChanged.remove(this::onCallHistoryPropertyChanged)
                }
            }

            sectionItems.clear()
            // A null or empty source leaves the list cleared, and the finally block still notifies
            // the view.
            if (sourceList == null || sourceList.isEmpty())
                return

            // A header is inserted only before the first today item and the first older item, so
            // the source is expected to be grouped. For example, [today A, today B, older C]
            // becomes [Today, A, B, Previous, C]. Voicemail items get no header and no
            // subscription.
            var firstPrevious = true
            var firstToday = true

            sourceList.forEach {
                when (it) {
                    is GroupCallHistoryItemView -> {
                        if (it.generatedToday) {
                            if (firstToday) {
                                sectionItems.add(HeaderViewItem(context.getString(R.string.today)))
                                firstToday = false
                            }
                        } else {
                            if (firstPrevious) {
                                sectionItems.add(HeaderViewItem(context.getString(R.string.general_date_previous)))
                                firstPrevious = false
                            }
                        }
                        it.propertyChanged.add(this::onCallHistoryPropertyChanged)
                    }
                }
                // Every source item is appended after any header, whatever its type.
                sectionItems.add(it)
            }
        } catch (ex: Exception) {
            Log.e("GroupCallHistoryAdapter", Log.getStackTraceString(ex))
        } finally {
            // Runs after an early return or an exception as well, so the view always matches
            // sectionItems.
            try {
                notifyDataSetChanged()
            } catch (ex: Exception) {
                Log.e("GroupCallHistoryAdapter", Log.getStackTraceString(ex))
            }
        }
    }


    // Maps an adapter position to an index in sectionItems when a filter is active
    fun getRealPosition(position: Int): Int {
        return if (_filteredIndexes.any()) {
            _filteredIndexes[position]
        } else {
            position
        }
    }

    /**
     * Any failure is swallowed, and then no toast is shown.
     */
    private fun copyToClipboard(context: Context, value: String) {
        try {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Phonenumber", value)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, context.getString(R.string.phonenr_copied_to_clipboard), Toast.LENGTH_SHORT).show()
        } catch (ex: Exception) {
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 0 builds a header holder; any other type builds an item holder.
        return if (viewType == 0) {
            HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_presentity_header, parent, false))
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.group_call_history_item, parent, false)
            GroupCallHistoryItemViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bind(sectionItems[position] as HeaderViewItem)
            is GroupCallHistoryItemViewHolder -> {
                val adjustedPosition = getRealPosition(position)
                // Items are dispatched on their data type, and unknown types are left unbound.
                when (val data = sectionItems[adjustedPosition]) {
                    is GroupCallHistoryItemView -> holder.bindCallHistory(data, sectionItemClickListener, sectionItemLongpressListener)
                    is GroupVoicemailCallHistoryItemView -> holder.bindVoicemail(data, sectionItemClickListener, sectionItemLongpressListener)
                    else -> {}
                }
            }
        }
    }

    override fun getItemCount() = if (_filteredIndexes.any()) _filteredIndexes.size else sectionItems.size

    /**
     * Applies the same mapping as getRealPosition, inline.
     */
    override fun getItemId(position: Int): Long {
        return if (_filteredIndexes.any()) {
            val item = sectionItems[_filteredIndexes[position]]
            item.id
        } else {
            sectionItems[position].id
        }
    }

    /**
     * The type of the mapped item decides which branch onCreateViewHolder takes.
     */
    override fun getItemViewType(position: Int): Int {
        val adjustedPosition = getRealPosition(position)
        return sectionItems[adjustedPosition].viewType
    }

    companion object
}
