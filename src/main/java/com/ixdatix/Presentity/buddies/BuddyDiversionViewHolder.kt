/*
 * Binds one diversion entry to a list row: its name, description, an optional message, a source
 * icon, and a marker for mobile-only or fixed-only diversions. The source icon comes from
 * getIconResourceForSource, which picks a drawable from the diversion's source and its open,
 * diverted and modifiable states. bind also sets whether the row is clickable, and it attaches a
 * listener that passes this holder, the row view and its binding position to the caller.
 */
package com.ixdatix.Presentity.buddies

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.diversion.DiversionInfo

class BuddyDiversionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val icon: ImageView by lazy { itemView.findViewById(R.id.icon) }
    private val text1: TextView by lazy { itemView.findViewById(R.id.text1) }
    private val text2: TextView by lazy { itemView.findViewById(R.id.text2) }
    private val text3: TextView by lazy { itemView.findViewById(R.id.text3) }
    private val icon3: ImageView by lazy { itemView.findViewById(R.id.icon3) }

    /**
     * Turns clickable and enabled on or off together, and calls each setter only when the value
     * differs. A disabled row does not deliver clicks.
     */
    fun setClickable(clickable: Boolean) {
        if (itemView.isClickable() != clickable) {
            itemView.setClickable(clickable)
        }
        if (itemView.isEnabled != clickable) {
            itemView.setEnabled(clickable)
        }
    }

    fun bind(diversion: DiversionInfo, clickListener: (BuddyDiversionViewHolder, View, Int) -> Unit) {
        text1.text = diversion.name

        text2.text = diversion.description
        // text3 gets its text even when hidden, so its content always matches the current
        // diversion if a recycled holder shows it again.
        if (diversion.haveMessage) {
            text3.visibility = ViewGroup.VISIBLE
        } else {
            text3.visibility = ViewGroup.GONE
        }
        text3.text = diversion.message
        icon.setImageResource(getIconResourceForSource(
            diversion.source,
            diversion.isOpenPhone,
            diversion.isDivertedToOther,
            diversion.isModifiable
        ))
        // A row that can be neither removed nor modified is disabled, though the click listener
        // below is still attached.
        setClickable(diversion.isRemovable || diversion.isModifiable)
        val mobile: Boolean = DiversionInfo.isMobileDiverted(diversion.flags)
        val fixed: Boolean = DiversionInfo.isFixedDiverted(diversion.flags)
        // the marker is shown only when exactly one of mobile/fixed is diverted
        if (mobile xor fixed) {
            icon3.visibility = ViewGroup.VISIBLE
            // Inside the xor branch the else-if condition always holds, so it means a mobile-only
            // diversion. When both flags or neither are set, the marker is hidden.
            if (fixed) {
                icon3.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.divert_icon_fixed))
            } else if (mobile) {
                icon3.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.divert_icon_mobile))
            }
        } else {
            icon3.visibility = ViewGroup.GONE
        }
        // bindingAdapterPosition is read at click time, so it gives the row's position within its
        // own adapter at the moment of the tap.
        itemView.setOnClickListener{clickListener(this, itemView, bindingAdapterPosition)}
    }

    companion object {
        /**
         * Picks the icon in two steps. First the source selects a drawable family. Then isOpen
         * wins over isDiverted, which gives an open, diverted or closed icon, and a non-modifiable
         * diversion gets the _alpha variant of that state. For example, source 3 that is
         * modifiable, not open and diverted yields ic_diverted_phone. Source 1 and any value
         * without its own case, such as 4, share the web drawables.
         */
        private fun getIconResourceForSource(source: Int, isOpen: Boolean, isDiverted: Boolean, isModifiable: Boolean): Int {
            when (source) {
                0 -> return if (isModifiable) {
                    if (isOpen) R.drawable.ic_open_operator else {
                        if (isDiverted) R.drawable.ic_diverted_operator else R.drawable.ic_closed_operator  // Closed State
                    }
                } else {
                    if (isOpen) R.drawable.ic_open_operator_alpha else {
                        if (isDiverted) R.drawable.ic_diverted_operator_alpha else R.drawable.ic_closed_operator_alpha
                    }
                }
                1 -> return if (isModifiable) {
                    if (isOpen) {
                        R.drawable.ic_open_web
                    } else {
                        if (isDiverted) {
                            R.drawable.ic_diverted_web
                        } else {
                            R.drawable.ic_closed_web
                        }
                    }
                } else {
                    if (isOpen) {
                        R.drawable.ic_open_web_alpha
                    } else {
                        if (isDiverted) {
                            R.drawable.ic_diverted_web_alpha
                        } else {
                            R.drawable.ic_closed_web_alpha
                        }
                    }
                }
                3 -> return if (isModifiable) {
                    if (isOpen) R.drawable.ic_open_phone else {
                        if (isDiverted) R.drawable.ic_diverted_phone else R.drawable.ic_closed_phone
                    }
                } else {
                    if (isOpen) R.drawable.ic_open_phone_alpha else {
                        if (isDiverted) R.drawable.ic_diverted_phone_alpha else R.drawable.ic_closed_phone_alpha
                    }
                }
                5 -> return if (isModifiable) {
                    if (isOpen) R.drawable.ic_open_outlook else {
                        if (isDiverted) R.drawable.ic_diverted_outlook else R.drawable.ic_closed_outlook
                    }
                } else {
                    if (isOpen) R.drawable.ic_open_outlook_alpha else {
                        if (isDiverted) R.drawable.ic_diverted_outlook_alpha else R.drawable.ic_closed_outlook_alpha
                    }
                }
                2 -> return if (isModifiable) {
                    if (isOpen) R.drawable.ic_open_schedual else {
                        if (isDiverted) R.drawable.ic_diverted_schedual else R.drawable.ic_closed_schedual
                    }
                } else {
                    if (isOpen) R.drawable.ic_open_schedual_alpha else {
                        if (isDiverted) R.drawable.ic_diverted_schedual_alpha else R.drawable.ic_closed_schedual_alpha
                    }
                }
                7 -> return if (isModifiable) {
                    if (isOpen) R.drawable.ic_open_mobile else {
                        if (isDiverted) R.drawable.ic_diverted_mobile else R.drawable.ic_closed_mobile
                    }
                } else {
                    if (isOpen) R.drawable.ic_open_mobile_alpha else {
                        if (isDiverted) R.drawable.ic_diverted_mobile_alpha else R.drawable.ic_closed_mobile_alpha
                    }
                }
                6 -> return if (isModifiable) {
                    if (isOpen) R.drawable.ic_open_desktop else {
                        if (isDiverted) R.drawable.ic_diverted_desktop else R.drawable.ic_closed_desktop
                    }
                } else {
                    if (isOpen) R.drawable.ic_open_desktop_alpha else {
                        if (isDiverted) R.drawable.ic_diverted_desktop_alpha else R.drawable.ic_closed_desktop_alpha
                    }
                }
                else -> return if (isModifiable) {
                    if (isOpen) R.drawable.ic_open_web else {
                        if (isDiverted) R.drawable.ic_diverted_web else R.drawable.ic_closed_web
                    }
                } else {
                    if (isOpen) R.drawable.ic_open_web_alpha else {
                        if (isDiverted) R.drawable.ic_diverted_web_alpha else R.drawable.ic_closed_web_alpha
                    }
                }
            }
        }
    }
}
