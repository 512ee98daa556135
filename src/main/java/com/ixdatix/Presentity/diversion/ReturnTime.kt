package com.ixdatix.Presentity.diversion

import android.content.Context
import com.ixdatix.Presentity.R

/**
 * The constructor is internal, so subclasses come from this module; callers get instances through
 * createFrom.
 */
abstract class ReturnTime internal constructor() {
    abstract val typeId: Int
    abstract var value: String

    companion object{
        const val RETURN_TYPE_CONTINUOS = 1
        const val RETURN_TYPE_ADD_TIME = 2
        const val RETURN_TYPE_SPECIFIC_TIME = 3
        const val RETURN_TYPE_NEXT_WORKING_DAY = 4

        /**
         * Get the return time type description from a type id
         * @param context the context to use
         * @param asyncTypeId the wanted type id
         * @return the desired string
         */
        private fun getLocalizedString(context: Context, asyncTypeId: Int): String{
            return when (asyncTypeId) {
                3 -> context.getString(R.string.specific_time)
                2 -> context.getString(R.string.addTime)
                1 -> context.getString(R.string.date_time2_continuos)
                4 -> context.getString(R.string.date_time2_next_working_day)


                else -> ""
            }
        }


        /**
         *  Get the return time type instance using the correspondent type id
         * @param type the type identifier
         * @return the ReturnTime instance or a ReturnTime Undefined instance, if
         * the type is not recognized
         */
        fun createFrom(type: Int): ReturnTime{

            // Valid ids are 0 to 4. Any other id gets the same Undefined instance type as 0.
            when(type){
                0 -> return ReturnTimeUndefined()
                1 -> return ReturnTimeContinuos()
                2 -> return ReturnTimeAddTime()
                3 -> return ReturnTimeSpecific()
                4 -> return ReturnTimeNwd()
            }

            return ReturnTimeUndefined()
        }

        /**
         * Create a return time instance using a string
         */
        fun createFrom(typeString: String): ReturnTime{

            // Matching ignores case. Unlike the Int overload, an unrecognised string falls back to
            // Specific, not Undefined.
            if ("addtime".equals(typeString, true)){
                return ReturnTimeAddTime()
            }
            if ("absolute".equals(typeString, true)){
                return ReturnTimeSpecific()
            }
            if ("nwd".equals(typeString, true)){
                return ReturnTimeNwd()
            }
            if ("ufn".equals(typeString, true)){
                return ReturnTimeContinuos()
            }

            return ReturnTimeSpecific()
        }

        /**
         * Maps a label shown to the user back to its type id. Labels are compared against the
         * current locale's strings, so a label stored under another locale gives 0, as does null.
         */
        fun fromLocalizedString(context: Context, type: String?): Int{

            type?: return  0

            if (type.equals(getLocalizedString(context, 2),
                    ignoreCase = true
                )){
                return 2
            }
            if (type.equals(getLocalizedString(context, 1),
                    ignoreCase = true
                )){
                return 1
            }
            if (type.equals(getLocalizedString(context, 3),
                    ignoreCase = true
                )){
                return 3
            }
            if (type.equals(getLocalizedString(context, 4),
                    ignoreCase = true
                )){
                return 4
            }

            return 0
        }

        /**
         * Create a sanitized id for this
         */
        fun sanitizedId(typeId: Int): Int{
            // Limits ids to 0 to 4. For example, 7 becomes 0 and 3 stays 3.
            return when(typeId){
                0 -> 0
                1 -> 1
                2 -> 2
                3 -> 3
                4 -> 4
                else -> 0
            }
        }
    }
}
