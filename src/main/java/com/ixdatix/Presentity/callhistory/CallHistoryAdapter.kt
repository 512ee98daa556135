/*
 * Feeds a RecyclerView with call history rows and section headers, and can filter them by note
 * text. setData flattens the incoming items into sectionItems, inserting a header before the first
 * entry from today and before the first earlier entry. It also subscribes to each call history
 * item's change event, so refresh can redraw just that row. setData and setFilter rebuild
 * _filteredIndexes, which maps adapter positions to sectionItems indexes; getRealPosition,
 * binding, ids and view types all go through that map. Clicks and long presses resolve the real
 * index and forward it to listeners. The long press also opens a popup with contact, copy, search,
 * call-as and transfer actions.
 */
package com.ixdatix.Presentity.callhistory

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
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
import com.ixdatix.Presentity.groups.GroupVoicemailCallHistoryItemView
import java.lang.ref.WeakReference

class CallHistoryAdapter(
    clickListener: OnItemClickListener,
    longpressListener: OnItemLongpressListener
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClicked(view: View, position: Int, item: ListViewItemBase)
    }

    interface OnItemLongpressListener {
        fun onItemLongPress(view: View, position: Int, item: ListViewItemBase, action: String): Boolean
    }

    companion object

    private val sectionItems            = mutableListOf<ListViewItemBase>()
    /**
     * The listeners are held weakly, so the adapter does not keep them alive; once they are
     * collected, taps are silently ignored.
     */
    private val weakClickListener       = WeakReference(clickListener)
    private val weakLongPressListener   = WeakReference(longpressListener)

    /**
     * The sender is cast to CallHistorySectionViewItem, so this handler must only be subscribed to
     * such items, as setData does.
     */
    internal fun onCallHistoryPropertyChanged(sender: Any, propertyName: String, propertyValue: Any?) {
        val sectionItem                 = sender as CallHistorySectionViewItem
        refresh(sectionItem)
    }

    private fun refresh(sectionItem: CallHistorySectionViewItem) {
        val adapter                     = this
        val handler                     = Handler(Looper.getMainLooper())
        // The update is posted to the main looper because notifyItemChanged must run on the UI
        // thread. The index is looked up when the post runs, so an item dropped by a later setData
        // gets -1 and is skipped.
        handler.post {
            val index                   = adapter.sectionItems.indexOf(sectionItem)
            // Under a filter, the list index is turned into an adapter position. For example,
            // index 4 with _filteredIndexes [1, 4] gives position 1, while an item that does not
            // match gives -1.
            val position                = if (adapter._filter.isNotEmpty()) adapter._filteredIndexes.indexOf(index) else index
            if (position>-1)
                adapter.notifyItemChanged(position)
        }
    }

    /**
     * Replaces the whole list from data, whose items must all be ListViewItemBase, or the cast
     * throws and the rest of data is not added.
     */
    fun setData(context: Context, data: List<*>?) {
        try {
            val sectionItemsWithE   = this.sectionItems
            // Each old call history item is detached from this adapter's handler before the list
            // is cleared.
            for (item in sectionItemsWithE) {
                when (item) {
                    is CallHistorySectionViewItem -> item.propertyChanged.remove(this::onCallHistoryPropertyChanged)
                    else -> {}
                }
            }

            this.sectionItems.clear()
            // For null or empty data the list stays empty, and the finally block still resets the
            // filter and notifies.
            if (data == null || data.isEmpty())
                return

            // Each header is added at most once, before the first matching item. For example,
            // input [todayA, todayB, oldC] gives [Today, todayA, todayB, Previous, oldC]. The
            // input order decides placement: a today item that comes after an old one gets no
            // second header.
            var topSection    = true
            var bottomSection = true

            for (dataItem in data) {
                val item = dataItem as ListViewItemBase
                when (item) {
                    is CallHistorySectionViewItem -> {
                        when (item.generatedToday) {
                            true -> {
                                if (topSection) {
                                    this.sectionItems.add(HeaderViewItem(context.getString(R.string.today)))
                                    topSection      = false
                                }
                            }
                            false -> {
                                if (bottomSection) {
                                    this.sectionItems.add(HeaderViewItem(context.getString(R.string.general_date_previous)))
                                    bottomSection   = false
                                }
                            }
                        }
                        // Lets a change on this item redraw only its row through refresh.
                        item.propertyChanged.add(this::onCallHistoryPropertyChanged)
                    }
                    else -> {
                    }
                }

                // Every item is kept, including those that are not call history items; those get
                // no header and no subscription.
                this.sectionItems.add(item)
            }
        }
        catch (e: Exception) {
            // Items added before the failure stay in the list.
            Log.e("CallHistoryAdapter", Log.getStackTraceString(e))
        }
        finally {
            // Runs even after an early return or an exception, so the filter map and the view
            // always match the new sectionItems.
            try {
                _filteredIndexes.clear()
                dofilterContent()
                notifyDataSetChanged()
            }
            catch (e: Exception) {
                Log.e("CallHistoryAdapter", Log.getStackTraceString(e))
            }
        }
    }

    /**
     * An empty string means no filtering; all items are shown.
     */
    private var _filter                 = ""
    /**
     * Indexes into sectionItems of the matching items, in list order; adapter position n shows
     * sectionItems[_filteredIndexes[n]].
     */
    private val _filteredIndexes        = mutableListOf<Int>()
    private var _haveFilter             = false
    private var targetAddress           = ""

    fun setFilter(filter: String) {
        _filter                         = filter
        if (dofilterContent())
            notifyDataSetChanged()
    }

    /**
     * Returns whether the view should be notified. The only false result is a non-empty filter on
     * an empty list, where there is nothing to redraw.
     */
    private fun dofilterContent(): Boolean {
        try {
            //show all if there is no filter
            if (_filter.isEmpty()) {
                _filteredIndexes.clear()
                return true
            }

            if (this.sectionItems.isEmpty())
                return false

            _filteredIndexes.clear()

            //collect all the matching items
            for (x in 0 until this.sectionItems.size) {
                if (this.matchesFilter(this.sectionItems[x], _filter)) {
                    _filteredIndexes.add(x)
                }
            }

            _haveFilter					= _filteredIndexes.any()
        }
        catch (e: IndexOutOfBoundsException) {
            // Any out-of-range access during the scan still reports a change so the view is
            // refreshed.
            return true
        }

        return true
    }

    /**
     * Only a call history item's note is checked, ignoring case, so headers and voicemail entries
     * never match and a filtered list shows no headers.
     */
    private fun matchesFilter(item: ListViewItemBase, filter: String): Boolean {
        return when(item) {
            is CallHistorySectionViewItem ->
                item.info.note.contains(filter, true)
            else -> false
        }
    }

    /**
     * For example, with _filteredIndexes [2, 5, 7], position 1 maps to sectionItems[5]. With no
     * matches the map is empty and the position passes through, but getItemCount is then 0, so no
     * position is asked for.
     */
    fun  getRealPosition(position: Int): Int {
        return if (_filteredIndexes.any()) _filteredIndexes[position]   else position
    }

    //region SectionItemViewHolder click listeners

    private val sectionItemClickListener  = object: ViewHolderClickListener<SectionItemViewHolder> {
        // Passes the real sectionItems index, not the adapter position, to the listener. Any
        // failure, such as a stale position, is swallowed.
        override fun onItemClicked(holder: SectionItemViewHolder, view: View, position: Int, extraData: Any) {
            try {
                val _position           = this@CallHistoryAdapter.getRealPosition(position)
                val sectionItem         = this@CallHistoryAdapter.sectionItems[_position]
                val clickListener       = this@CallHistoryAdapter.weakClickListener.get()
                clickListener?.onItemClicked(view, _position, sectionItem)
            }
            catch (e: Exception) { }
        }
    }

    private val sectionItemLongpressListener   = object: ViewHolderLongpressListener<SectionItemViewHolder> {

        // Builds and shows the popup menu for one row, capturing that row's name, number and real
        // index for use when a menu item is chosen.
        override fun onItemLongpressed(holder: SectionItemViewHolder, view: View, position: Int): Boolean {
            try {
                val _position           = this@CallHistoryAdapter.getRealPosition(position)
                var otherPartyName      = ""
                var otherPartyNumber    = ""
                var contactInfoAvailable = false
                val listViewItemBase    = this@CallHistoryAdapter.sectionItems[_position]

                when (listViewItemBase) {
                    is CallHistorySectionViewItem   ->  {
                        otherPartyNumber = listViewItemBase.otherPartyNumber
                        otherPartyName   = listViewItemBase.otherPartyName
                        // Create contact is offered only for call history entries that are not yet
                        // contacts; voicemail entries never show it.
                        contactInfoAvailable = !listViewItemBase.info.isContact
                    }

                    is GroupVoicemailCallHistoryItemView ->  {
                        otherPartyNumber = listViewItemBase.otherPartyNumber
                        otherPartyName   = listViewItemBase.otherPartyName
                    }
                }

                val selectedSearchProvider  = PresentityApplication.instance().selectedSearchProvider
                var searchItemTitle         = selectedSearchProvider?.title ?: ""
                val popupMenu = PopupMenu(view.context, holder.text1)
                popupMenu.inflate(R.menu.callhistory_item_menu)
                val callAsMenuItem = popupMenu.menu.findItem(R.id.call_as)
                val transferCallMenuItem = popupMenu.menu.findItem(R.id.transfer_call_to)
                val app = PresentityApplication.instance()
                val appFeatures = app.features
                // Transfer is shown only when the feature is enabled and there is an active call
                // to transfer.
                val visible = appFeatures?.enableCallTransfer == true && app.appUserMonitor.haveActiveCalls
                transferCallMenuItem.isVisible = visible

                callAsMenuItem.title = view.context.getString(R.string.call_as)
                val defaultSIPTitle = view.context.getString(R.string.copy_title)
                popupMenu.menu.findItem(R.id.copy).title = defaultSIPTitle

                val checkIfContactsExists = popupMenu.menu.findItem(R.id.create_contact)
                checkIfContactsExists.isVisible = contactInfoAvailable
                checkIfContactsExists.title = view.context.getString(R.string.create_contact)

                val searchWithTitle = popupMenu.menu.findItem(R.id.search)
                // Every branch returns true, so each menu selection counts as handled. Call-as and
                // transfer are passed back to the long-press listener with the action strings
                // "call_as" and "transfer_to".
                popupMenu.setOnMenuItemClickListener { item: MenuItem ->
                    when (item.itemId) {
                        R.id.create_contact -> {
                            IntentUtils.createContact(
                                view.context,
                                otherPartyName,
                                otherPartyNumber)
                            true
                        }

                        R.id.search -> {
                            IntentUtils.searchPhonenumber(view.context, otherPartyNumber)
                            true
                        }

                        R.id.copy -> {
                            this@CallHistoryAdapter.copyToClipboard(view.context, otherPartyNumber)
                            true
                        }

                        R.id.call_as -> {
                            val longPressListener = this@CallHistoryAdapter.weakLongPressListener.get()
                            longPressListener?.onItemLongPress(view, _position, listViewItemBase, "call_as")
                            true
                        }

                        R.id.transfer_call_to -> {
                            val longPressListener = this@CallHistoryAdapter.weakLongPressListener.get()
                            longPressListener?.onItemLongPress(view, _position, listViewItemBase, "transfer_to")
                            true
                        }

                        else -> {
                            true
                        }
                    }
                }

                // Without a selected search provider the search item is hidden; otherwise it takes
                // the provider's title, or "" if the provider has no title.
                if(selectedSearchProvider == null) {
                    searchWithTitle.isVisible = false
                }
                else {
                    searchWithTitle.title = searchItemTitle
                }

                popupMenu.show()
            }
            catch (e: Exception) {
            }
            // Always reports the long press as consumed, even when building the menu failed.
            return true
        }
    }

    private fun copyToClipboard(context: Context, copyNumber: String) {
        try {
            // Puts the number on the clipboard as plain text and confirms with a toast; any
            // failure is swallowed, so no toast appears.
            val clipboard                   = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip                        = ClipData.newPlainText("Phonenumber", copyNumber)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(context, context.getString(R.string.phonenr_copied_to_clipboard), Toast.LENGTH_SHORT).show()
        } catch (_: Exception) { }
    }
    //endregion

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // View type 0 is a header, and every other type uses the call row holder.
            0   -> HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_presentity_header, parent, false))
            else -> SectionItemViewHolder.newInstance(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is HeaderViewHolder         -> {
                // The raw position is used here because headers only show when no filter is
                // active, and then position and index are the same.
                val sectionItem         = this.sectionItems[position] as HeaderViewItem
                holder.bind(sectionItem)
            }

            is SectionItemViewHolder    -> {
                val _position           = getRealPosition(position)
                // An item of any other type binds nothing, and the holder keeps its previous
                // content.
                when (val sectionItem   = this.sectionItems[_position]) {
                    is CallHistorySectionViewItem           -> holder.bindCallHistory(sectionItem, this.sectionItemClickListener, this.sectionItemLongpressListener)
                    is GroupVoicemailCallHistoryItemView    -> holder.bindVoicemail(sectionItem, this.sectionItemClickListener, this.sectionItemLongpressListener)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // With a filter, only the matching items are counted.
        val data  = if (_filter.isNotEmpty()) _filteredIndexes else this.sectionItems
        // A filter that matches nothing gives a count of 0.
        return data.count()
    }

    override fun getItemId(position: Int): Long {
        // Ids are read from the mapped item, so a row keeps its id when the filter shifts its
        // position.
        return if (_filteredIndexes.any())
            this.sectionItems[_filteredIndexes[position]].id
        else
            this.sectionItems[position].id
    }

    override fun getItemViewType(position: Int): Int {
        // The view type comes from the mapped item, which is what lets onCreateViewHolder choose
        // between header and row.
        val _position                   = getRealPosition(position)
        return this.sectionItems[_position].viewType
    }
}
