package com.ixdatix.Presentity.diversion

import android.content.Context

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.core.time.DateHelper

import org.joda.time.DateTime

object FutureDiversionInfo
{
   // Builds "[date] time [ends] [date] time". Returns an empty string when both from and to are
   // null. noExpiry takes precedence over to.
   fun extractDateString(
      context: Context,
      calcBaseDate: DateTime,
      from: DateTime?,
      to: DateTime?,
      noExpiry: Boolean): String
   {
      val info = StringBuilder()

      // if either from or to are available we show the date info else we return an empty string
      if (from != null || to != null)
      {
         // output the start date
         if (from != null)
         {
            // the start date is only displayed if it is not today
            if (!DateHelper.isToday(calcBaseDate, from))
            {
               info.append(DateHelper.getDateString(context, calcBaseDate, from))
               info.append(" ")
            }

            // The start time is always shown, even when the date is left out.
            info.append(from.toString(DateHelper.getTimeFormatter(context)))
            info.append(" ")
         }

         // output the end date
         if (noExpiry)
         {
            info.append(PresentityApplication.instance().getString(R.string.general_date_time_continuos))
         }
         else if (to != null)
         {
            info.append(context.getString(R.string.current_diversion_ends))
            info.append(" ")

            // the end date is only displayed if it differs from the start date
            if (from == null || !DateHelper.isSameDate(from, to))
            {
               info.append(DateHelper.getDateString(context, calcBaseDate, to))
               info.append(" ")
            }

            info.append(to.toString(DateHelper.getTimeFormatter(context)))
         }
      }

      return info.toString()
   }
}
