/*
 * Turns a list of DiversionInfo into a flat RecyclerView list of section headers and diversion
 * rows, and binds each row's text, message and icons. setData rebuilds the backing list, and
 * getItemViewType, onCreateViewHolder and onBindViewHolder all read that same list by position.
 * For each position, the view type must agree with whether the item there is a header or a row.
 * Row clicks go from the row holder through sectionItemClickListener, which resolves the position
 * to its SectionListItem and passes it to the caller's OnItemClickListener. The main icon is
 * picked from the diversion's source, its modifiable flag and its open or diverted state, and a
 * second icon marks a diversion that applies to only one of mobile or fixed.
 */
package com.ixdatix.Presentity.diversion

import android.app.Application
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.adapter.ViewHolderClickListener

/**
 * Parent/Child adapter.
 */
class DiversionListAdapter(private val appContext : Application, private val clickListener: OnItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Display-ordered mix of SectionHeader and SectionListItem entries, and the only source of
     * positions and item count.
     */
    private val _diversions = mutableListOf<ListItem>()

    /**
     * A null or empty list clears the adapter. Otherwise each header is added once, just before
     * the first item of its kind. Example: [active A, active B, inactive C] gives [active header,
     * A, B, future header, C], so the item count is 5. Since each header is added only once, input
     * [A, C, B] gives [active header, A, future header, C, B]. The output is grouped only as much
     * as the input order already is.
     */
    fun setData(data: List<DiversionInfo>?) {
        _diversions.clear()
        if (data != null && data.isNotEmpty()) {
            var showHeader1 = true
            var showHeader2 = true
            for (item in data) {
                if (item.isActive) {
                    if (showHeader1) {
                        _diversions.add(SectionHeader(appContext.getString(R.string.active_diversions)))
                        showHeader1 = false
                    }
                } else if (showHeader2) {
                    _diversions.add(SectionHeader(appContext.getString(R.string.future_ic_view_title)))
                    showHeader2 = false
                }
                _diversions.add(SectionListItem(item))
            }
        }
        // Called even when the list was cleared, so an empty or null update also removes the old
        // rows from the screen.
        notifyDataSetChanged()
    }

    /**
     * Only SectionItemViewHolder gets this listener, so the position always points at a
     * SectionListItem and the cast holds as long as the position is still current. extraData is
     * not used.
     */
    private val sectionItemClickListener = object: ViewHolderClickListener<SectionItemViewHolder> {
        override fun onItemClicked(holder: SectionItemViewHolder, view: View, position: Int, extraData: Any) {
            val pos = position
            val item = _diversions[pos]
            clickListener.onItemClicked(view, pos, item as SectionListItem)
        }
    }

    interface OnItemClickListener {
        fun onItemClicked(view: View, position: Int, child: SectionListItem)
    }

    /**
     * Type 0 inflates the header layout, and any other type inflates a diversion row that is wired
     * to sectionItemClickListener.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            SectionHeaderViewHolder(LayoutInflater.from(appContext).inflate(R.layout.row_presentity_header, parent, false))
        } else SectionItemViewHolder(LayoutInflater.from(appContext).inflate(R.layout.diversion_row_item, parent, false), sectionItemClickListener)
    }

    /**
     * The holder's class decides which cast is made on the item. This works because the holder was
     * created for the view type getItemViewType reported for this same position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = _diversions[position]
        if (holder is SectionHeaderViewHolder) {
            val section = item as SectionHeader
            holder.text1.setText(section.header)
            return
        }
        val sectionItemViewHolder = holder as SectionItemViewHolder
        populateDiversionView(sectionItemViewHolder, (item as SectionListItem).info)
    }

    override fun getItemCount(): Int {
        return _diversions.size
    }

    // 0 = section header, 1 = diversion row
    override fun getItemViewType(position: Int): Int {
        // The isHeader flag alone splits the types. A non-header item must be a SectionListItem,
        // or the casts in onBindViewHolder fail.
        return if (!_diversions[position].isHeader) 1 else 0
    }

    /**
     * Every field is set on each bind, including visibility in both branches. This is needed
     * because holders are reused, and a message or second icon left over from an earlier row would
     * otherwise stay visible.
     */
    private fun populateDiversionView(holder: SectionItemViewHolder, item: DiversionInfo) {
        val context = appContext
        // The drawable comes from getIconResourceForSource, and the application context is used to
        // load it.
        holder.icon1.setImageDrawable(ContextCompat.getDrawable(context,
                getIconResourceForSource(item.source, item.isOpenPhone, item.isDivertedToOther, item.isModifiable)))
        holder.itemView.setBackgroundResource(R.drawable.menu_selector)
        holder.text1.setText(item.name)
        holder.text2.setText(item.description)
        if (item.haveMessage) {
            holder.text3.visibility = View.VISIBLE
            holder.text3.text = item.message
        } else {
            holder.text3.visibility = View.GONE
        }
        // The second icon appears only when exactly one of the two flags is set. Mobile only shows
        // the mobile icon and fixed only shows the fixed icon. When both flags are set or neither
        // is, the icon is hidden.
        val isMobileDiverted = DiversionInfo.isMobileDiverted(item.flags)
        val isFixedDiverted = DiversionInfo.isFixedDiverted(item.flags)
        if (isMobileDiverted.xor(isFixedDiverted)) {
            holder.icon2.visibility = View.VISIBLE
            if (isFixedDiverted) {
                holder.icon2.setImageDrawable(ContextCompat.getDrawable(holder.itemView.context,
                    R.drawable.divert_icon_fixed))
            } else if (isMobileDiverted) {
                holder.icon2.setImageDrawable(ContextCompat.getDrawable(holder.itemView.context,
                    R.drawable.divert_icon_mobile))
            }
        } else {
            holder.icon2.visibility = View.GONE
        }
    }

    /**
     * Maps a source code and three flags to a drawable id, without side effects. The source picks
     * an icon family. isModifiable picks the normal icon or its _alpha variant. Then isOpenPhone
     * takes precedence over isDivertedToOther, and the closed icon is used when neither is set.
     * Example: source 3, not modifiable, not open and diverted gives ic_diverted_phone_alpha.
     * Source 2 that is modifiable and both open and diverted gives ic_open_schedual, because the
     * open check comes first.
     */
    private fun getIconResourceForSource(source: Int, isOpenPhone: Boolean, isDivertedToOther: Boolean, isModifiable: Boolean): Int =
            when (source) {
                // Source 0 uses the operator icon family.
                0 -> {
                    when {
                        isModifiable -> {
                            when {
                                isOpenPhone -> R.drawable.ic_open_operator
                                isDivertedToOther -> R.drawable.ic_diverted_operator
                                else -> R.drawable.ic_closed_operator
                            }
                        }
                        !isModifiable -> {
                            when {
                                isOpenPhone -> R.drawable.ic_open_operator_alpha
                                isDivertedToOther -> R.drawable.ic_diverted_operator_alpha
                                else -> R.drawable.ic_closed_operator_alpha
                            }
                        }
                        else -> {
                            throw NoWhenBranchMatchedException()
                        }
                    }
                }
                // Source 1 uses the web icons, which are also the fallback for unlisted source
                // values.
                1 -> {
                    when {
                        isModifiable -> {
                            when {
                                isOpenPhone -> R.drawable.ic_open_web
                                isDivertedToOther -> R.drawable.ic_diverted_web
                                else -> R.drawable.ic_closed_web
                            }
                        }
                        !isModifiable -> {
                            when {
                                isOpenPhone -> R.drawable.ic_open_web_alpha
                                isDivertedToOther -> R.drawable.ic_diverted_web_alpha
                                else -> R.drawable.ic_closed_web_alpha
                            }
                        }
                        else -> {
                            throw NoWhenBranchMatchedException()
                        }
                    }
                }
                2 -> {
                    when {
                        isModifiable -> {
                            when {
                                isOpenPhone -> R.drawable.ic_open_schedual
                                isDivertedToOther -> R.drawable.ic_diverted_schedual
                                else -> R.drawable.ic_closed_schedual
                            }
                        }
                        !isModifiable -> {
                            when {
                                isOpenPhone -> R.drawable.ic_open_schedual_alpha
                                isDivertedToOther -> R.drawable.ic_diverted_schedual_alpha
                                else -> R.drawable.ic_closed_schedual_alpha
                            }
                        }
                        else -> {
                            throw NoWhenBranchMatchedException()
                        }
                    }
                }
                3 -> {
                    when {
                        isModifiable -> {
                            when {
                                isOpenPhone -> R.drawable.ic_open_phone
                                isDivertedToOther -> R.drawable.ic_diverted_phone
                                else -> R.drawable.ic_closed_phone
                            }
                        }
                        !isModifiable -> {
                            when {
                                isOpenPhone -> R.drawable.ic_open_phone_alpha
                                isDivertedToOther -> R.drawable.ic_diverted_phone_alpha
                                else -> R.drawable.ic_closed_phone_alpha
                            }
                        }
                        else -> {
                            throw NoWhenBranchMatchedException()
                        }
                    }
                }
                // No case exists for source 4, so it falls through to the web icons in the final
                // branch.
                5 -> {
                    when {
                        isModifiable -> {
                            when {
                                isOpenPhone -> R.drawable.ic_open_outlook
                                isDivertedToOther -> R.drawable.ic_diverted_outlook
                                else -> R.drawable.ic_closed_outlook
                            }
                        }
                        !isModifiable -> {
                            when {
                                isOpenPhone -> R.drawable.ic_open_outlook_alpha
                                isDivertedToOther -> R.drawable.ic_diverted_outlook_alpha
                                else -> R.drawable.ic_closed_outlook_alpha
                            }
                        }
                        else -> {
                            throw NoWhenBranchMatchedException()
                        }
                    }
                }
                6 -> {
                    when {
                        isModifiable -> {
                            when {
                                isOpenPhone -> R.drawable.ic_open_desktop
                                isDivertedToOther -> R.drawable.ic_diverted_desktop
                                else -> R.drawable.ic_closed_desktop
                            }
                        }
                        !isModifiable -> {
                            when {
                                isOpenPhone -> R.drawable.ic_open_desktop_alpha
                                isDivertedToOther -> R.drawable.ic_diverted_desktop_alpha
                                else -> R.drawable.ic_closed_desktop_alpha
                            }
                        }
                        else -> {
                            throw NoWhenBranchMatchedException()
                        }
                    }
                }
                7 -> {
                    when {
                        isModifiable -> {
                            when {
                                isOpenPhone -> R.drawable.ic_open_mobile
                                isDivertedToOther -> R.drawable.ic_diverted_mobile
                                else -> R.drawable.ic_closed_mobile
                            }
                        }
                        !isModifiable -> {
                            when {
                                isOpenPhone -> R.drawable.ic_open_mobile_alpha
                                isDivertedToOther -> R.drawable.ic_diverted_mobile_alpha
                                else -> R.drawable.ic_closed_mobile_alpha
                            }
                        }
                        else -> {
                            throw NoWhenBranchMatchedException()
                        }
                    }
                }
                else -> {
                    // Any source not matched above, such as 4, a negative value or anything above
                    // 7, gets the same web icons as source 1, with the same modifiable and open or
                    // diverted choice.
                    when {
                        isModifiable -> {
                            when {
                                isOpenPhone -> R.drawable.ic_open_web
                                isDivertedToOther -> R.drawable.ic_diverted_web
                                else -> R.drawable.ic_closed_web
                            }
                        }
                        !isModifiable -> {
                            when {
                                isOpenPhone -> R.drawable.ic_open_web_alpha
                                isDivertedToOther -> R.drawable.ic_diverted_web_alpha
                                else -> R.drawable.ic_closed_web_alpha
                            }
                        }
                        else -> {
                            throw NoWhenBranchMatchedException()
                        }
                    }
                }
            }
}
