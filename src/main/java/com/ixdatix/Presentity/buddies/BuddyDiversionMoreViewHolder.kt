/*
 * Fills the fixed show-more row with a more icon, a title and a description that carries the
 * user's diversion counts.
 */
package com.ixdatix.Presentity.buddies

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.data.UserInfo

class BuddyDiversionMoreViewHolder(view: View) : RecyclerView.ViewHolder(view){

	val text1: TextView by lazy { itemView.findViewById(R.id.text1) }
	val text2: TextView by lazy { itemView.findViewById(R.id.text2) }
	val icon: ImageView by lazy { itemView.findViewById(R.id.icon) }

	fun bind(user: UserInfo) {
		val context = itemView.context
		icon.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_more))
		text1.setText(R.string.future_interception_show_more_title)
		val desc = context.getString(R.string.future_interception_show_more_description)
		// Placeholders are replaced ignoring case. [num] cannot match inside [totalnum], so with 3
		// of 10 diversions shown, the text gets 3 and 10 in their right places.
		text2.text = desc.replace("[num]", user.numberOfDiversions.toString(), true).replace("[totalnum]", user.totalNumDiversions.toString(),true)
	}
}
