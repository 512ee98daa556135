package com.ixdatix.Presentity.telephony.dialing

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R

class CallProfileProvider
{
    var allowCallThroughCompany: Boolean = false

    /**
     * The list of call profiles.
     */
    private val _callProfiles = ArrayList<CallProfile>()
    private val _defaultCallProfiles = ArrayList<CallProfile>()
    private var _haveCallProfileIds: Boolean = false

    /**
     * Constructor.
     */
    init
    {
        val app = PresentityApplication.instance()
        // Both defaults start disabled with kind SELECT_WHEN_DIALING; their uniqueIds come from
        // profileIds "0" and "1" (48 and 49).
        _defaultCallProfiles.add(CallProfile(CallProfile.MOBILE, app.getString(R.string.call_directly), false, "0",
            CallProfile.SELECT_WHEN_DIALING, null))
        _defaultCallProfiles.add(CallProfile(CallProfile.DIALAPP2, app.getString(R.string.call_through_company),
            false, "1", CallProfile.SELECT_WHEN_DIALING, null))
    }

    /**
     * Sets the list of call profiles.
     */
    fun setCallProfiles(profiles: List<CallProfile>)
    {
        synchronized(_callProfiles)
        {
            _callProfiles.clear()
            var haveIds = false
            for(profile in profiles)
            {
                val uid = profile.uniqueId
                // The first profile wins on duplicates. The lookup also searches the defaults, so
                // a profile whose uniqueId matches a default's is dropped. A positive uniqueId is
                // also dropped if it equals the id of a profile already added. The lock is
                // reentrant, so nested locking here is allowed.
                if (getProfileWithId(uid) == null)
                {
                    if (!haveIds && profile.hasProfileId) { haveIds = true}
                    _callProfiles.add(profile)
                }
            }
            // True when at least one kept profile has a non-empty profileId; this hides the
            // defaults in the list getters.
            _haveCallProfileIds = haveIds
        }
    }

    /**
     * Gets the list of call profiles.
     */
    val callProfiles: List<CallProfile>
        get()
    {
        val list = ArrayList<CallProfile>()
        synchronized(_callProfiles)
        {
            if (!_haveCallProfileIds && allowCallThroughCompany)
            {
                // if there are no user profile ids then add the company and mobile phone profiles
                list.addAll(_defaultCallProfiles)
            } else if (!_haveCallProfileIds)
            {
                // if there are no user profile ids and a allowCallThroughCompany setting of false
                // then find and add the mobile profile
                val mobile = _defaultCallProfiles.find { p -> p.id == 0 }
                // The mobile default is found by id 0, not by profileId.
                if (mobile != null) list.add(mobile)
            }

            // add in the user profiles
            list.addAll(_callProfiles).apply {
                // apply runs on addAll's Boolean result, so the sort happens whether or not
                // anything was added.
                list.sortWith(callProfileComparator)
            }
        }

        return list
    }

    fun getFilteredProfiles(filterCallback: CallProfileFilter) : List<CallProfile>
    {
        val list = ArrayList<CallProfile>()
        synchronized(_callProfiles)
        {
            if (!_haveCallProfileIds && allowCallThroughCompany)
            {
                // if there are no user profile ids then add the company and mobile phone profiles
                list.addAll(_defaultCallProfiles)
            } else if (!_haveCallProfileIds)
            {
                // if there are no user profile ids and a allowCallThroughCompany setting of false
                // then find and add the mobile profile
                val mobile = _defaultCallProfiles.find { p -> p.id == 0 }
                if (mobile != null) list.add(mobile)
            }

            val tmplist = ArrayList<CallProfile>()
            //apply filter and add in only the profiles that are enabled
            for (profile in _callProfiles)
            {
                // The filter applies only to the set profiles; the defaults added above are always
                // included.
                if (filterCallback.isEnabled(profile)) tmplist.add(profile)
            }

            // add in the user profiles
            list.addAll(tmplist).apply {
                list.sortWith(callProfileComparator)
            }
        }
        return list
    }

    /**
     * Gets if there are call profiles. The return value is cheaper to calculate than
     * `getCallProfiles.size > 0`.
     */
    private fun hasCallProfiles(): Boolean
    {
        synchronized(_callProfiles)
        {
            if (_callProfiles.any()) return true
        }
        synchronized(_defaultCallProfiles)
        {
            // The defaults are filled in init and never removed, so this returns true.
            return _defaultCallProfiles.any()
        }
    }

    fun getProfileWithProfileId(profileId: String): CallProfile?
    {
        synchronized(_callProfiles)
        {
            // The match ignores case, and set profiles are checked before the defaults.
            var callProfile = _callProfiles.firstOrNull {
                p -> profileId.equals(p.profileId, true)
            }

            if (callProfile == null)
            {
                callProfile = _defaultCallProfiles.firstOrNull {
                        p -> profileId.equals((p.profileId), true)
                }
            }

            return callProfile
        }
    }

    /**
     * Searches for a call profile having the specified identifier.
     */
    fun getProfileWithId(profileId: Int): CallProfile?
    {
        synchronized(_callProfiles)
        {
            if (!hasCallProfiles()) return null

            // try the predefined profiles first
            for (profile in _defaultCallProfiles)
            {
                if (profileId == profile.uniqueId)
                    return profile
            }
            // then the others
            for (profile in _callProfiles)
            {
                if (profileId == profile.uniqueId) return profile
            }

            // The fallback to raw id runs only for positive ids. Here set profiles are checked
            // before the defaults, which is the reverse of the uniqueId pass above.
            if (profileId > 0) {
                for (profile in _callProfiles)
                {
                    if (profileId == profile.id) return profile
                }
                // then the predefined profiles
                for (profile in _defaultCallProfiles)
                {
                    if (profileId == profile.id) return profile
                }
            }
        }

        return null
    }

    /**
     * Gets the call profile configured as the default profile for the device class.
     */
    fun getDefaultCallProfileForDeviceClass(deviceClass: String): CallProfile? {
        synchronized(_callProfiles) {
            // the lookup uses the given device class id
            val profileId =
                PresentityApplication.instance().getDefaultProfileIdForDeviceClassId(deviceClass)
            // An empty id from the application gives null. Unlike getProfileWithProfileId, this
            // match is case-sensitive.
            if (profileId.isNotEmpty()) {
                val profile = _callProfiles.firstOrNull { p ->
                    p.hasProfileId && p.profileId == profileId
                }

                return (profile ?: _defaultCallProfiles.firstOrNull { p ->
                    p.hasProfileId && p.profileId == profileId
                })
            }

            return null
        }
    }

    /**
     * Clears the call profiles.
     */
    fun clear()
    {
        // Only set profiles are removed, and _haveCallProfileIds keeps its value until the next
        // setCallProfiles.
        synchronized(_callProfiles) { _callProfiles.clear() }
    }

    /**
     * Gets the number of call profiles.
     */
    fun count(): Int
    {
        // Counts only set profiles, not the defaults.
        synchronized(_callProfiles) { return _callProfiles.size }
    }

    /**
     * Callback for filtering list.
     */
    interface CallProfileFilter {
        fun isEnabled(callProfile: CallProfile): Boolean
    }

    /**
     * Companion object.
     */
    companion object
    {
        /**
         * The first position.
         */
        private const val FIRST = -1

        /**
         * The last position.
         */
        private const val LAST = 1

        /**
         * The same position.
         */
        private const val SAME = 0

        /**
         * Call profile comparator.
         */
        private val callProfileComparator: Comparator<CallProfile> by lazy{
            CallProfileComparator()
        }

        /**
         * The standard entry to place in lists.
         */
        val standardCallProfile = CallProfile(CallProfile.SELECT_WHEN_DIALING, "Standard", true, null, 0, null)


        /**
         * Call profile comparator.
         */
        class CallProfileComparator : Comparator<CallProfile>
        {
            override fun compare(type1: CallProfile, type2: CallProfile): Int
            {
                val rv: Int
                val id1 = type1.id
                val id2 = type2.id

                // Id -1 (SELECT_WHEN_DIALING, also the id of standardCallProfile) sorts first, and
                // the other ids sort in descending order. For example, ids 0, -1, 3, 1 sort as -1,
                // 3, 1, 0.
                if (-1 == id1 && -1 == id2)
                    rv = SAME
                else if (-1 == id1 && -1 != id2)
                    rv = FIRST
                else if (-1 != id1 && -1 == id2)
                    rv = LAST
                else if (id1 == id2)
                    rv = SAME
                else if (id1 > id2)
                    rv = FIRST
                else
                    rv = LAST
                return rv
            }
        }

    }

}
