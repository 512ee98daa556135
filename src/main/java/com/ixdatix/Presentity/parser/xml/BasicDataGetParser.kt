/*
 * Turns a basic-data XML response into app settings, behaviours, feature switches, app data and
 * the active diversion, one top-level element at a time. parseElement routes each element by tag
 * to a parser that fills the shared _settings, _behaviours, _features, _appData and _diversionInfo
 * objects, which callers read afterwards through the public getters. Some parsers also write
 * outside the parser, to the application's call profile provider, the app user and
 * PresentitySettings. Element order matters: quick buttons wait for PABX codes so their codes can
 * be resolved, and the device call profile lookup in dial flags only runs if device classes were
 * parsed before the settings element.
 */
package com.ixdatix.Presentity.parser.xml

import android.net.Uri
import android.util.SparseArray

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.R
import com.ixdatix.Presentity.callprofiles.Device
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.net.Endpoint
import com.ixdatix.Presentity.core.net.ServiceType
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.data.AppBehaviours
import com.ixdatix.Presentity.data.AppData
import com.ixdatix.Presentity.data.AppFeatures
import com.ixdatix.Presentity.data.AppSettings
import com.ixdatix.Presentity.data.Behaviour
import com.ixdatix.Presentity.data.DynamicField
import com.ixdatix.Presentity.data.PushConfig
import com.ixdatix.Presentity.data.PushFilter
import com.ixdatix.Presentity.data.SearchProvider
import com.ixdatix.Presentity.diversion.DiversionInfo
import com.ixdatix.Presentity.diversion.HvdCodeInfo
import com.ixdatix.Presentity.diversion.ReturnTime
import com.ixdatix.Presentity.diversion.ReturnTimeUndefined
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.quickbuttons.QuickbuttonInfo
import com.ixdatix.Presentity.route.RouteGroupInfo
import com.ixdatix.Presentity.route.RouteInfo
import com.ixdatix.Presentity.telephony.dialing.CallProfile

import java.util.ArrayList
import java.util.Locale

import org.w3c.dom.Element
import org.w3c.dom.NamedNodeMap
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class BasicDataGetParser : ParserBase("BasicDataGetParser") {

    /**
     * Filled from the username element's text; only read inside this parser.
     */
    private var username = ""
    /**
     * Numeric user id from the flexi-user-id attribute, or 0 when that attribute is missing or not
     * a number.
     */
    private var userId = 0
    /**
     * Extension from the username element; readable from outside, set only while parsing.
     */
    var extension = ""
        private set
    private val _settings = AppSettings()
    private val _behaviours: AppBehaviours = AppBehaviours()
    private val _features: AppFeatures = AppFeatures()
    private val _appData: AppData = AppData()
    private val _diversionInfo: DiversionInfo.Builder = DiversionInfo.Builder()
    /**
     * Holds a quick_buttons element that arrived before any pabxcodes element, so it can be parsed
     * once the codes exist. parsePabxCodes clears it before parsing it, so it is consumed once; if
     * no pabxcodes element ever follows, those buttons are never parsed.
     */
    private var quickbutttonElement: Element? = null
    /**
     * Becomes true once parsePabxCodes has run; after that, quick buttons are parsed at once
     * against _appData.hvdCodes.
     */
    private var havePabxCodes = false
    /**
     * True when the last classes element held at least one class; parseDialFlags reads it, so
     * classes must come before settings to take effect.
     */
    private var haveDeviceClasses = false

    /**
     * Each getter below returns the live object the parser fills, not a copy made at parse time.
     */
    val settings: AppSettings
        get() = _settings

    val behaviours: AppBehaviours
        get() = _behaviours

    val appData: AppData
        get() = _appData

    val features: AppFeatures
        get() = _features

    /**
     * Builds a new DiversionInfo from the builder on each access, reflecting whatever
     * parseActiveIc has set so far.
     */
    val activeDiversion: DiversionInfo
        get() = _diversionInfo.build()


    /**
     * Matches the tag name case-insensitively against a fixed set of tags; any other tag is
     * ignored without error.
     */
    override fun parseElement(resp: ParserResult, element: Element) {
        val tag = element.nodeName

        if ("username".equals(tag, ignoreCase = true)) {
            parseUsername(element)
        } else if ("settings".equals(tag, ignoreCase = true)) {
            parseSettings(element)
        } else if ("pabxcodes".equals(tag, ignoreCase = true)) {
            parsePabxCodes(element)
        } else if ("quick_buttons".equals(tag, ignoreCase = true)) {
            // Buttons need the PABX code list to resolve each button's code, so they are stashed
            // until pabxcodes has been parsed.
            if (!havePabxCodes) {
                quickbutttonElement = element
            } else {
                parseQuickbuttons(element, _appData.hvdCodes)
            }
        } else if ("features".equals(tag, ignoreCase = true)) {
            parseFeatures(element)
        } else if ("routes".equals(tag, ignoreCase = true)) {
            parseRoutes(element)
        } else if ("active_ic".equals(tag, ignoreCase = true)) {
            parseActiveIc(element)
        } else if ("push-configs".equals(tag, ignoreCase = true)) {
            parsePushConfigs(element)
        } else if ("dynamicdata".equals(tag, ignoreCase = true)) {
            parseDynamicData(element)
        } else if ("classes".equals(tag, ignoreCase = true)) {
            parseClasses(element)
        } else if ("generic-features".equals(tag, ignoreCase = true)) {
            parseGenericFeatures(element)
        } else if ("active_ic_call_profile".equals(tag, ignoreCase = true)) {
            parseActiveIcCallProfile(element)
        }
    }

    /**
     * Copies the user id and company GUID onto appContext.appUser as well as keeping them here.
     */
    private fun parseUsername(element: Element?) {
        if (element == null) {
            return
        }
        extension = element.getAttribute("extension")
        // A missing or non-numeric flexi-user-id gives 0 rather than an exception.
        userId = element.getAttribute("flexi-user-id").toIntOrNull() ?: 0
        appContext.appUser.userId = userId
        val companyGuid = element.getAttribute("company-guid") ?: ""
        appContext.appUser.companyContextGuid = companyGuid
        // Username is the element's first child text; an element with no children yields an empty
        // string.
        username = element.firstChild?.nodeValue ?: ""
    }

    /**
     * Builds one PushConfig per push-config element, keyed by its bit, and hands the whole set to
     * the settings at the end.
     */
    private fun parsePushConfigs(element: Element) {
        val configs = SparseArray<PushConfig>()

        val values = element.getElementsByTagName("push-config")
        var count = values.length
        for (i in 0..<count) {
            val value = values.item(i) as Element
            // The bit attribute must be an integer; a missing or non-numeric bit throws and stops
            // this element's parse.
            val bit = value.getAttribute("bit").toInt()
            val config = PushConfig(bit)
            config.value = "true".equals(value.getAttribute("value"), ignoreCase = true)
            // Filters are only read for configs whose value is "true"; disabled configs are stored
            // with no filters.
            if (config.value) {
                val filters = value.getElementsByTagName("filter")
                val filterCount = filters.length
                for (j in 0..<filterCount) {
                    val filter = filters.item(j) as Element
                    val key = filter.getAttribute("key")
                    val pushFilter = PushFilter("", key)
                    val filterValues = filter.getElementsByTagName("value")
                    val filterValueCount = filterValues.length
                    for (k in 0..<filterValueCount) {
                        val filterValue = filterValues.item(k) as Element
                        pushFilter.addValue(filterValue.textContent)
                    }
                    config.addFilter(pushFilter)
                }
            }

            // SparseArray.put replaces an existing entry, so when two push-config elements share a
            // bit, the later one wins.
            configs.put(bit, config)
        }

        _settings.addPushConfigs(configs)
    }

    /**
     * License and system ids are copied even when the element is empty, so they are always set
     * once a settings element is seen.
     */
    private fun parseSettings(element: Element) {
        _settings.licenseId = licenseId ?: ""
        _settings.systemId = systemId ?: ""
        if (!element.hasChildNodes()) {
            return
        }

        val children = element.childNodes
        val len = children.length
        for (i in 0..<len) {
            // Every child node is cast to Element, so the settings element is expected to hold
            // only element children.
            val node = children.item(i) as Element
            val type = node.nodeName

            // Value is the first child's text, or null for an element with no children; the
            // container and attribute-based keys above the null check still get handled when it is
            // null.
            val value: String? = if (node.firstChild == null) {
                null
            } else {
                node.firstChild.nodeValue
            }

            if ("dial-flags".equals(type, ignoreCase = true)) {
                parseDialFlags(node)
            } else if ("externalhosts".equals(type, ignoreCase = true)) {
                parseExternalServices(node)
            } else if ("behaviours".equals(type, ignoreCase = true)) {
                parseBehaviours(node)
            } else if ("searchSources".equals(type, ignoreCase = true)) {
                parseSearchSources(node)
            } else if ("acl".equals(type, ignoreCase = true)) {
                parseAcl(node)
            } else if ("mex-mode".equals(type, ignoreCase = true)) {
                // mex-mode is read from attributes; only the value 1 counts as true, and a missing
                // or non-numeric attribute gives false.
                val enabled = node.getAttribute("enabled").toIntOrNull()
                val allowChange = node.getAttribute("allow-change").toIntOrNull()
                _settings.allowChangeMexMode = allowChange == 1
                _settings.mexModeEnabledAccordingToServer = enabled == 1
            } else if (value == null) {
                // Every key from here on needs text content, so text-less elements are skipped.
                continue
            } else if ("extension-length".equals(type, ignoreCase = true)) {
                // These numeric keys use toInt, so a non-numeric value throws and ends the
                // settings parse.
                _settings.extensionLength = value.toInt()
            } else if ("external-dial-prefix".equals(type, ignoreCase = true)) {
                _settings.externalDialPrefix = value
            } else if ("utc-offset".equals(type, ignoreCase = true)) {
                _settings.utcOffset = value.toInt()
            } else if ("voicemail-extension".equals(type, ignoreCase = true)) {
                _settings.voicemailExtension = value
            } else if ("password-max-Length".equals(type, ignoreCase = true)) {
                _settings.pinMaxLength = value.toInt()
            } else if ("password-min-length".equals(type, ignoreCase = true)) {
                _settings.pinMinLength = value.toInt()
            } else if ("max-searchhits-monitored".equals(type, ignoreCase = true)) {
                _settings.maxSearchHitsMonitored = value.toInt()
            } else if ("max-favorites".equals(type, ignoreCase = true)) {
                _settings.maxAllowedFavorites = value.toInt()
            } else if ("disable-automatic-group-logout".equals(type, ignoreCase = true)) {
                _settings.disableAutoGroupLogoutOnDiversion = value.toInt() == 1
            } else if ("call-recording".equals(type, ignoreCase = true)) {
                _settings.activeCallRecordingFlags = value.toInt()
            } else if ("is-websocket-enabled".equals(type, ignoreCase = true)) {
                // Unlike the other numeric keys, a bad value here is tolerated: it becomes -1 and
                // so reads as disabled.
                val intVal = value.toIntOrNull() ?: -1
                _settings.isWebsocketEnabled = intVal == 1
            }
        }
    }

    /**
     * Each access-control child maps to one boolean setting; children without text are skipped,
     * and all numeric keys treat only 1 as true.
     */
    private fun parseAcl(element: Element) {
        if (!element.hasChildNodes()) {
            return
        }
        val children = element.childNodes
        val len = children.length
        for (i in 0..<len) {
            // Same as in parseSettings, each child must be an element for this cast.
            val node = children.item(i) as Element
            val type = node.nodeName

            val value: String? = if (node.firstChild == null) {
                null
            } else {
                node.firstChild.nodeValue
            }

            if (value == null) {
                continue
            }

            if ("allow-divert-other".equals(type, ignoreCase = true)) {
                _settings.allowDivertOtherUsers = value.toInt() == 1
            } else if ("allow-login-others-in-groups".equals(type, ignoreCase = true)) {
                _settings.allowLoginOthersInGroups = value.toInt() == 1
            } else if ("allow-call-through-company".equals(type, ignoreCase = true)) {
                _settings.allowCallThroughCompany = value.toInt() == 1
                // Set value in diffrent location also
                val callProfileProvider = PresentityApplication.instance().callProfileProvider
                // The same flag is also pushed to the application's call profile provider, so both
                // places agree after parsing.
                callProfileProvider.allowCallThroughCompany = (value.toInt() == 1)
            } else if ("forbidOtherDestination".equals(type, ignoreCase = true) || "forbid-other-destination".equals(type, ignoreCase = true)) {
                // Both attribute spellings are accepted; the meaning is inverted, so "0" allows
                // other destinations and any other value, such as "1", forbids them.
                _settings.allowDivertToOtherDestination = "0".equals(value, ignoreCase = true)
            } else if ("allow-to-change-groupmode".equals(type, ignoreCase = true)) {
                _settings.allowChangeGroupMode = value.toInt() == 1
            } else if ("allow-to-change-call-recording-status".equals(type, ignoreCase = true)) {
                _settings.allowChangeCallRecordingStatus = value.toInt() == 1
            } else if ("allow-to-remove-call-recording".equals(type, ignoreCase = true)) {
                _settings.allowRemoveCallRecording = value.toInt() == 1
            } else if ("see-other-interception-messages".equals(type, ignoreCase = true)) {
                _settings.allowSeeOthersInterceptionMessages = value.toInt() == 1
            }
        }
    }

    /**
     * Adds one Behaviour per behaviour element, built from its name and value attributes, with no
     * validation of either.
     */
    private fun parseBehaviours(element: Element) {
        val values = element.getElementsByTagName("behaviour")
        val len = values.length
        for (i in 0..<len) {
            val node = values.item(i) as Element
            val type = node.getAttribute("name")
            val state = node.getAttribute("value")

            val behaviour = Behaviour(type, state)
            _behaviours.addBehaviour(behaviour)
        }
    }

    /**
     * Adds a SearchProvider for each searchSource that has both a non-empty title and url; entries
     * missing either are skipped.
     */
    private fun parseSearchSources(element: Element) {
        val values = element.getElementsByTagName("searchSource")
        val len = values.length
        for (i in 0..<len) {
            val node = values.item(i) as Element
            val title = node.getAttribute("title")
            val addressString = node.getAttribute("url")
            if (title == null || title.length == 0 || addressString == null || addressString.length == 0) {
                continue
            }
            var address: Uri? = null
            try {
                // A url that Uri.parse rejects is dropped without error, leaving address null so
                // no provider is added.
                address = Uri.parse(addressString)
            } catch (err: Exception) {
            }

            if (address != null) {
                val internetProvider = SearchProvider(title, address)
                _appData.searchProviders.add(internetProvider)
            }
        }
    }

    /**
     * Replaces the call profile provider's profiles with those in dial-flag elements, then picks
     * this device's profile or forces the mobile profile.
     */
    private fun parseDialFlags(element: Element) {
        val callProfilesTmp = ArrayList<CallProfile>()
        val callProfileProvider = PresentityApplication.instance().callProfileProvider

        val values = element.getElementsByTagName("dial-flag")
        val len = values?.length ?: 0
        var isProfileIdSet = false
        if (len == 0) {
            // No dial flags clears the provider; isProfileIdSet stays false, so the final else
            // forces the mobile profile.
            callProfileProvider.clear()
        } else {
            for (i in 0..<len) {
                val node = values.item(i) as Element
                val kindAttr = node.getAttribute("kind")
                val profileId = node.getAttribute("profile-id")
                if (profileId.isNotEmpty()) {
                    isProfileIdSet = true
                }
                // The id attribute must be an integer; kind falls back to -1 when its attribute is
                // empty.
                val id = node.getAttribute("id").toInt()
                val title = node.getAttribute("title")
                val kind = if (kindAttr.isNotEmpty()) {
                    kindAttr.toInt()
                } else {
                    -1
                }

                val displayNumber = node.getAttribute("display-number")
                callProfilesTmp.add(CallProfile(id, title, true, profileId, kind, displayNumber))
            }

            // When any flag has a profile-id, profiles without one are dropped except id 1.
            // Example: ids 1 and 3 without a profile-id and id 2 with one leave profiles 1 and 2.
            // Looping over an array copy lets the list be changed during the loop.
            if (isProfileIdSet) {
                for (profile in callProfilesTmp.toTypedArray()) {
                    if (profile.id != 1 && (profile.profileId == null || profile.profileId!!.isEmpty())) {
                        callProfilesTmp.remove(profile)
                    }
                }
            }

            // Device class support follows whether profile ids were present; a feature_classes
            // element parsed later can override this.
            _features.setEnableDeviceClasses(isProfileIdSet)
            callProfileProvider.setCallProfiles(callProfilesTmp)
        }

        // Only runs when classes came before settings; otherwise the device is forced to use the
        // mobile call profile.
        if (isProfileIdSet && haveDeviceClasses) {
            var deviceProfileId: String? = null
            val devices = _appData.deviceClasses
            for (device in devices) {
                // Looks for the class with this fixed class id, compared case-sensitively; the
                // first match supplies the profile id.
                if ("1D9990EE-A2C3-4D18-BB9B-AA4C6EA96866".equals(device.classId, ignoreCase = false)) {
                    deviceProfileId = device.profileId
                    break
                }
            }

            if (deviceProfileId == null) {
                deviceProfileId = ""
            }

            // An empty or missing profile id skips the lookup, and a failed lookup stores 0 as
            // this device's call profile id.
            val profile = if (deviceProfileId.isNotEmpty()) {
                callProfileProvider.getProfileWithProfileId(deviceProfileId)
            } else {
                null
            }

            PresentitySettings.modify { it.thisDeviceCallProfileId = profile?.id ?: 0 }
        } else {
            // This flag is only ever set to true here; nothing in this parser resets it to false.
            _settings.forceUseMobileCallProfileForThisDevice = true
        }
    }

    /**
     * Adds an Endpoint to the external service registry for each externalhost; port and type must
     * be integers or the parse throws.
     */
    private fun parseExternalServices(element: Element) {
        val values = element.getElementsByTagName("externalhost")
        val registry = _settings.externalServiceRegistry
        val len = values.length
        for (i in 0..<len) {
            val node = values.item(i) as Element

            val address = node.getAttribute("address")
            val port = node.getAttribute("port").toInt()
            val type = node.getAttribute("type").toInt()
            val serviceType = ServiceType.fromTypeId(type)

            val endpoint = Endpoint(address, port, serviceType)
            registry.add(endpoint)
        }
    }

    /**
     * Builds one QuickbuttonInfo per button element and appends them all to the app data; hvdCodes
     * is the list used to resolve each button's code.
     */
    private fun parseQuickbuttons(element: Element, hvdCodes: List<HvdCodeInfo>) {
        val quickbuttons = ArrayList<QuickbuttonInfo>()

        val values = element.getElementsByTagName("button")
        val undefinedReturnTime = ReturnTimeUndefined()
        var id: Int
        var name = ""
        var info = ""
        var isDefaultOpen: Boolean
        var returnTime: ReturnTime
        var forwardTo = ""
        var message = ""
        var hvdCode: HvdCodeInfo? = null
        var callProfile = ""

        val len = values.length
        for (i in 0..<len) {
            val node = values.item(i) as Element
            // The button id must be an integer.
            id = node.getAttribute("id").toInt()

            // Documents from version 4.0 carry return time, open-phone, redirect, message and code
            // attributes. Older ones get an undefined return time and an empty placeholder code.
            if (documentVersion >= 4.0) {
                returnTime = ReturnTime.createFrom(node.getAttribute("type"))
                var time = node.getAttribute("time-data")
                // For return type 3, a time of "0" is widened to "0000" before being stored.
                if (3 == returnTime.typeId && "0".equals(time, ignoreCase = true)) {
                    time = "0000"
                }
                returnTime.value = time
                isDefaultOpen = "true".equals(node.getAttribute("open-phone"), ignoreCase = true)
                forwardTo = node.getAttribute("redirect-number")
                message = node.getAttribute("message")

                // The code attribute must be an integer; a code not found in hvdCodes gets a
                // placeholder built from just its id.
                val hvdCodeId = node.getAttribute("code").toInt()
                hvdCode = hvdCodes.firstOrNull { it.hvdCodeId == hvdCodeId }
                if (null == hvdCode) {
                    // Just create a fake one so no code crashes.
                    hvdCode = HvdCodeInfo(hvdCodeId)
                }
            } else {
                returnTime = undefinedReturnTime
                forwardTo = ""
                message = ""
                isDefaultOpen = false
                hvdCode = HvdCodeInfo()
            }

            var value = node.getAttribute("flags")

            // Missing or non-numeric flags become 0.
            val flags = value.toIntOrNull() ?: 0

            // Reset per button so a button without a name, description or call_profile child does
            // not inherit the previous button's values.
            name = ""
            info = ""
            callProfile = ""
            val nodes = node.childNodes
            val nodesLen = nodes.length
            for (j in 0..<nodesLen) {
                val childNode = nodes.item(j)
                value = childNode.nodeName
                // Child names are lowercased with the root locale, so NAME and Name both match.
                value = value.lowercase(Locale.ROOT)

                val child = childNode.firstChild

                if ("name".equals(value, ignoreCase = false)) {
                    name = if (child != null) {
                        child.nodeValue
                    } else {
                        ""
                    }
                } else if ("description".equals(value, ignoreCase = false)) {
                    info = if (child != null) {
                        child.nodeValue
                    } else {
                        ""
                    }
                } else if ("call_profile".equals(value, ignoreCase = false)) {
                    callProfile = if (child != null) {
                        child.nodeValue
                    } else {
                        ""
                    }
                }
            }

            // The leading 0 is passed as is for every button; hvdCode is always non-null at this
            // point because both branches set it.
            quickbuttons.add(QuickbuttonInfo(0, id, name, info, isDefaultOpen, returnTime, hvdCode!!, forwardTo, message, flags, callProfile))
        }

        _appData.quickbuttons.addAll(quickbuttons)
    }

    /**
     * Fills the diversion builder from the active_ic element. An element with no attributes only
     * carries a plain-text reason, and only on API versions below 3.0.
     */
    private fun parseActiveIc(element: Element) {
        if (!element.hasAttributes()) {
            if (API.versionInfo.getVersionNumber() < 3.0) {
                if (element.hasChildNodes()) {
                    val reason = element.firstChild.nodeValue
                    _diversionInfo.description = reason
                }
            }
            return
        }

        // With attributes present, the code attribute must be an integer.
        val code = element.getAttribute("code").toInt()
        _diversionInfo.reasonId = code
        _diversionInfo.description = element.getAttribute("code-desc")

        // Flags are optional; a non-numeric value leaves the builder's flags unchanged.
        if (element.hasAttribute("flags")) {
            var flags = element.getAttribute("flags")
            val intFlags = flags.toIntOrNull()
            if (intFlags != null) {
                _diversionInfo.flags = intFlags
            }
        }

        val returnDate = element.getAttribute("return-date")
        if (returnDate.length > 0) {
            var utcOffset: String
            // Settings are loaded under PresentitySettings.LOCK so the stored UTC offset is read
            // consistently.
            synchronized(PresentitySettings.LOCK) {
                val configurationInfo = PresentitySettings.load(appContext)
                utcOffset = DateHelper.getUtcOffsetStringFromOffset(configurationInfo.utcOffset)
            }
            // The offset string is appended directly after the return date with no separator, and
            // the result goes to the builder to parse.
            _diversionInfo.setEndDateString(returnDate + utcOffset)
        }
    }

    /**
     * Reads class, profile id and source for each call-profile element.
     */
    private fun parseActiveIcCallProfile(element: Element) {
        val values = element.getElementsByTagName("call-profile")
        val len = values.length
        for (i in 0..<len) {
            val node = values.item(i) as Element
            val icClass = node.getAttribute("class")
            val callProfile = node.getAttribute("profile_id")
            val source = node.getAttribute("source")
        }
    }

    /**
     * Route groups take priority; the older flat route list is parsed only when no route group was
     * found.
     */
    private fun parseRoutes(element: Element) {
        if (!parseRouteGroups(element)) {
            parseRoutesV1(element)
        }
    }

    /**
     * Returns true when at least one route group was added, which tells parseRoutes to skip the
     * flat route format.
     */
    private fun parseRouteGroups(element: Element): Boolean {
        val groups = ArrayList<RouteGroupInfo>()
        var groupId: Int
        var groupEnabled: Boolean
        var groupName: String?
        var mobileRouteId: Int
        var fixedRouteId: Int
        var memberId: String?
        var activeString: String?
        var mobileString: String?

        val groupValues = element.getElementsByTagName("routegroup")
        val groupLen = groupValues.length
        if (groupLen > 0) {
            for (groupCounter in 0..<groupLen) {
                val groupNode = groupValues.item(groupCounter) as Element
                val groupIdString = groupNode.getAttribute("id")
                // The group id must be an integer; the name is taken as given.
                groupId = groupIdString.toInt()
                groupName = groupNode.getAttribute("name")

                groupEnabled = false
                mobileRouteId = 0
                fixedRouteId = 0

                val values = groupNode.getElementsByTagName("member")
                val len = values.length
                for (i in 0..<len) {
                    val node = values.item(i) as Element
                    memberId = node.getAttribute("id")
                    activeString = node.getAttribute("active")

                    mobileString = node.getAttribute("value")
                    // A member whose value is "yes" is the mobile route and any other is the fixed
                    // route; with several of one kind, the last wins. Example: member 5 (value
                    // yes, active yes) and member 6 (value no) give mobile 5, fixed 6, enabled.
                    if ("yes".equals(mobileString, ignoreCase = true)) {
                        mobileRouteId = memberId.toInt()
                    } else {
                        fixedRouteId = memberId.toInt()
                    }

                    // A group counts as enabled only when its mobile member is active; an active
                    // fixed member alone leaves it disabled.
                    if ("yes".equals(activeString, true) && "yes".equals(mobileString, ignoreCase = true)) {
                        groupEnabled = true
                    }
                }

                val group = RouteGroupInfo(groupId, groupEnabled, groupName!!, mobileRouteId, fixedRouteId)
                groups.add(group)
            }
        }

        _appData.routes.addAll(groups)
        return groups.any()
    }

    /**
     * Parses flat route elements into RouteInfo objects and appends them to the routes list.
     */
    private fun parseRoutesV1(element: Element) {
        val routes = ArrayList<RouteInfo>()
        var route: RouteInfo?
        var routeBuilder: RouteInfo.Builder
        var attrs: NamedNodeMap
        var childs: NodeList
        var values = element.getElementsByTagName("route")
        val len = values.length
        // Routes are only read when there are two or more; a single route element adds nothing.
        if (len > 1) {
            for (i in 0..<len) {
                val node = values.item(i)
                routeBuilder = RouteInfo.Builder()
                attrs = node.attributes
                // The id and active attributes are read with getNamedItem, so every route is
                // expected to carry both.
                routeBuilder.id = attrs.getNamedItem("id").nodeValue.toInt()
                routeBuilder.isActive = "yes".equals(attrs.getNamedItem("active").nodeValue, ignoreCase = true)

                childs = node.childNodes
                val childLen = childs.length
                for (j in 0..<childLen) {
                    val child = childs.item(j)
                    if (child == null) {
                        continue
                    }
                    if (child.firstChild != null && "name".equals(child.nodeName, ignoreCase = true)) {
                        routeBuilder.name = child.firstChild.nodeValue
                    }
                }

                if (routeBuilder.name == null) {
                    // A route without a name child is named from the unknown string resource, a
                    // space and its 1-based position; the third route gets 3.
                    routeBuilder.name = appContext.getString(R.string.unknown) + " " + (i + 1)
                }
                route = routeBuilder.build()
                routes.add(route)
            }
        }
        _appData.routes.addAll(routes)
    }

    /**
     * Maps each feature child to one switch, enabled when its text is "true" case-insensitively.
     */
    private fun parseFeatures(element: Element) {
        val children = element.childNodes
        val len = children.length
        for (i in 0..<len) {
            val node = children.item(i)
            val type = node.nodeName

            // Children without text are skipped, which also skips the attributes of a text-less
            // feature_groups element.
            val item = node.firstChild ?: continue
            val value = item.nodeValue ?: continue


            if ("feature_groups".equals(type, ignoreCase = true)) {
                val enableGroups = "true".equals(value, ignoreCase = true)
                _features.setEnableGroups(enableGroups)
                val groupNode = node as Element

                // Documents below version 3 with pbxId 1 copy the groups flag into the all and
                // multi switches; all others read the all and multi attributes.
                if (documentVersion < 3 && pbxId == 1) {
                    _features.setEnableGroupsAll(enableGroups)
                    _features.setEnableGroupsMulti(enableGroups)
                } else {
                    _features.setEnableGroupsAll("true".equals(groupNode.getAttribute("all"), ignoreCase = true))
                    _features.setEnableGroupsMulti("true".equals(groupNode.getAttribute("multi"), ignoreCase = true))
                }

                _features.setEnableGroupModes("true".equals(groupNode.getAttribute("supports-modes"), ignoreCase = true))
                _features.setEnableGroupsAdvanced("true".equals(groupNode.getAttribute("advance"), ignoreCase = true))
                _features.setEnableGroupsShowCalls("true".equals(groupNode.getAttribute("show-calls"), ignoreCase = true))
            } else if ("feature_buddies".equals(type, ignoreCase = true)) {
                _features.setEnableBuddies("true".equals(value, ignoreCase = true))
            } else if ("feature_routing".equals(type, ignoreCase = true)) {
                _features.setEnableRouting("true".equals(value, ignoreCase = true))
            } else if ("feature_calltransfer".equals(type, ignoreCase = true)) {
                _features.setEnableCallTransfer("true".equals(value, ignoreCase = true))
            } else if ("feature_monitored".equals(type, ignoreCase = true)) {
                _features.setUserMonitored("true".equals(value, ignoreCase = true))
            } else if ("feature_callhistory".equals(type, ignoreCase = true)) {
                _features.setEnableCallHistory("true".equals(value, ignoreCase = true))
            } else if ("feature_forgotpassword".equals(type, ignoreCase = true)) {
                _features.setEnableForgotPassword("true".equals(value, ignoreCase = true))
            } else if ("feature_changepassword".equals(type, ignoreCase = true)) {
                _features.setEnableChangePassword("true".equals(value, ignoreCase = true))
            } else if ("feature_dialer".equals(type, ignoreCase = true)) {
                _features.setDialerEnabled("true".equals(value, ignoreCase = true))
            } else if ("feature_classes".equals(type, ignoreCase = true)) {
                _features.setEnableDeviceClasses("true".equals(value, ignoreCase = true))
            } else if ("feature_call_recording".equals(type, ignoreCase = true)) {
                _features.setEnableCallRecording("true".equals(value, ignoreCase = true))
            } else if ("feature_workdayschema".equals(type, ignoreCase = true)) {
                _features.setEnableWorkSchedule("true".equals(value, ignoreCase = true))
            }
        }
    }

    /**
     * Builds an HvdCodeInfo per pabxcode element from its code attribute and child elements, with
     * a readable summary, then releases any stashed quick buttons.
     */
    private fun parsePabxCodes(element: Element) {
        val hvdCodes = ArrayList<HvdCodeInfo>()

        val values = element.getElementsByTagName("pabxcode")
        val len = values.length
        for (i in 0..<len) {
            val hvdCode = HvdCodeInfo()
            var node: Node? = values.item(i) as Node
            // The code attribute must be present and numeric.
            node = node!!.attributes.getNamedItem("code")
            var value: String? = node.nodeValue
            hvdCode.hvdCodeId = value!!.toInt()

            val values2 = values.item(i)
            val attributes = values2.childNodes
            val len2 = attributes.length
            for (j in 0..<len2) {
                node = attributes.item(j)
                // Whitespace text nodes between children are skipped; every other child is treated
                // as an element.
                if (node!!.nodeType == Node.TEXT_NODE) {
                    continue
                }

                var attrStr = node.nodeName
                attrStr = attrStr.lowercase(Locale.ROOT)

                val element2 = node as Element
                if ("name".equals(attrStr, ignoreCase = false)) {
                    // The boolean and text keys read firstChild directly, so they expect text
                    // content; only num_days, num_hours, num_mins and call_profile check for
                    // children first.
                    value = element2.firstChild.nodeValue
                    hvdCode.name = value
                } else if ("allow_from_date".equals(attrStr, ignoreCase = false)) {
                    value = element2.firstChild.nodeValue
                    hvdCode.allowFromDate = "true".equals(value, ignoreCase = true)
                } else if ("allow_from_time".equals(attrStr, ignoreCase = false)) {
                    value = element2.firstChild.nodeValue
                    hvdCode.allowFromTime = "true".equals(value, ignoreCase = true)
                } else if ("allow_to_date".equals(attrStr, ignoreCase = false)) {
                    value = element2.firstChild.nodeValue
                    hvdCode.allowToDate = "true".equals(value, ignoreCase = true)
                } else if ("allow_to_time".equals(attrStr, ignoreCase = false)) {
                    value = element2.firstChild.nodeValue
                    hvdCode.allowToTime = "true".equals(value, ignoreCase = true)
                } else if ("num_days".equals(attrStr, ignoreCase = false) && element2.hasChildNodes()) {
                    value = element2.firstChild.nodeValue
                    hvdCode.defaultNumDays = value!!.toInt()
                } else if ("num_hours".equals(attrStr, ignoreCase = false) && element2.hasChildNodes()) {
                    value = element2.firstChild.nodeValue
                    hvdCode.defaultNumHours = value!!.toInt()
                } else if ("num_mins".equals(attrStr, ignoreCase = false) && element2.hasChildNodes()) {
                    value = element2.firstChild.nodeValue
                    hvdCode.defaultNumMinutes = value!!.toInt()
                } else if ("allow_next_working_day".equals(attrStr, ignoreCase = false)) {
                    value = element2.firstChild.nodeValue
                    hvdCode.allowNextWorkingDay = "true".equals(value, ignoreCase = true)
                    hvdCode.isDefaultNextWorkingDay = "true".equals(element2.getAttribute("default"), ignoreCase = true)
                } else if ("allow_forever".equals(attrStr, ignoreCase = false)) {
                    value = element2.firstChild.nodeValue
                    hvdCode.allowContinuos = "true".equals(value, ignoreCase = true)
                    hvdCode.isDefaultContinuos = "true".equals(element2.getAttribute("default"), ignoreCase = true)
                } else if ("default_open".equals(attrStr, ignoreCase = false)) {
                    value = element2.firstChild.nodeValue
                    hvdCode.isDefaultOpen = "true".equals(value, ignoreCase = true)
                } else if ("allow_open".equals(attrStr, ignoreCase = false)) {
                    value = element2.firstChild.nodeValue
                    hvdCode.allowOpen = "true".equals(value, ignoreCase = true)
                } else if ("default_fwd_classes".equals(attrStr, ignoreCase = false)) {
                    // Forwarding defaults come from the fixed and mobile attributes rather than
                    // text content.
                    value = element2.getAttribute("fixed")
                    hvdCode.defaultDivertFixedDevices = "true".equals(value, ignoreCase = true)
                    value = element2.getAttribute("mobile")
                    hvdCode.defaultDivertMobileDevices = "true".equals(value, ignoreCase = true)
                } else if ("call_profile".equals(attrStr, ignoreCase = false) && element2.hasChildNodes()) {
                    value = element2.firstChild.nodeValue
                    hvdCode.callProfileId = value
                }
            }

            // Description is the non-zero durations, then the next working day, open and
            // continuous hints, joined by append. Example: 2 days, 0 hours, 30 minutes with
            // default open and open allowed gives the day text, then the minute text, then the
            // default open text, with the first letter capitalised.
            var desc = ""
            if (0 != hvdCode.defaultNumDays) {
                desc = append(desc, hvdCode.defaultNumDays.toString() + appContext.getString(R.string.general_string_day))
            }

            if (0 != hvdCode.defaultNumHours) {
                desc = append(desc, hvdCode.defaultNumHours.toString() + appContext.getString(R.string.short_hour))
            }

            if (0 != hvdCode.defaultNumMinutes) {
                desc = append(desc, hvdCode.defaultNumMinutes.toString() + appContext.getString(R.string.short_minutes))
            }

            if (hvdCode.allowNextWorkingDay) {
                desc = append(desc, appContext.getString(R.string.pabx_code_next_working_day))
            }

            // Open diversion has three exclusive cases: default but not allowed, default and
            // allowed, or only allowed.
            if (hvdCode.isDefaultOpen && !hvdCode.allowOpen) {
                desc = append(desc, appContext.getString(R.string.pabx_code_open_devertion))
            } else if (hvdCode.isDefaultOpen && hvdCode.allowOpen) {
                desc = append(desc, appContext.getString(R.string.pabx_code_default_open_divertion))
            } else if (hvdCode.allowOpen) {
                desc = append(desc, appContext.getString(R.string.pabx_code_open_divertion_allowed))
            }

            if (hvdCode.allowContinuos) {
                desc = append(desc, appContext.getString(R.string.pabx_code_continous_divertion_allowed))
            }

            hvdCode.description = desc
            hvdCodes.add(hvdCode)
        }


        _appData.hvdCodes.addAll(hvdCodes)
        // Set before parsing stashed buttons so later quick_buttons elements are parsed directly.
        havePabxCodes = true
        var quickbutttonElement = quickbutttonElement
        if (null != quickbutttonElement) {
            this.quickbutttonElement = null
            // The stashed buttons are resolved against the codes just parsed in this call.
            parseQuickbuttons(quickbutttonElement, hvdCodes)
        }
    }

    /**
     * Starts a new description by capitalising the first character of the piece, or adds to an
     * existing one after a comma and space. Example: ("", "next day") gives "Next day"; then
     * ("Next day", "30 min") gives "Next day, 30 min".
     */
    private fun append(base: String, append: String): String {
        if (base.isEmpty()) {
            val tmp = append.substring(0, 1)
            return tmp.uppercase(Locale.ROOT) + append.substring(1)
        } else {
            return base + ", " + append
        }
    }

    /**
     * Adds a DynamicField per data element; the id, type, prio, flags and function attributes must
     * all be integers or the parse throws.
     */
    private fun parseDynamicData(element: Element) {
        val dynData = ArrayList<DynamicField>()

        val fields = element.getElementsByTagName("data")
        val fieldCount = fields.length
        for (i in 0..<fieldCount) {
            val field = fields.item(i) as Element

            val id = field.getAttribute("id").toInt()
            val title = field.getAttribute("title")
            val content = field.getAttribute("value")
            val type = field.getAttribute("type").toInt()
            val prio = field.getAttribute("prio").toInt()
            val flags = field.getAttribute("flags").toInt()
            val showing = "true".equals(field.getAttribute("showing"), ignoreCase = true)
            val showNumber = field.getAttribute("dialable_number")
            // The function attribute supplies the field's order value.
            val order = field.getAttribute("function").toInt()

            val dynField = DynamicField(id, title, content, type, prio, flags, showing, showNumber, order)
            dynData.add(dynField)
        }

        _appData.dynamicFields.addAll(dynData)
    }

    /**
     * Adds a Device per class element and records whether any were found, which parseDialFlags
     * needs.
     */
    private fun parseClasses(element: Element) {
        val devices = ArrayList<Device>()

        val values = element.getElementsByTagName("class")
        val len = values.length
        for (i in 0..<len) {
            val node = values.item(i) as Element

            var value = node.getAttribute("profile-kind")
            // A missing or empty profile-kind gives 0; device-count has no such default and must
            // be an integer.
            val profileKind: Int = if (null == value || 0 == value.length) {
                0
            } else {
                value.toInt()
            }

            val classId = node.getAttribute("class-id")
            val title = node.getAttribute("title")

            value = node.getAttribute("device-count")
            val deviceCount = value.toInt()

            val profileId = node.getAttribute("profile-id")
            val profileTitle = node.getAttribute("profile-title")
            val profileDisplayNumber = node.getAttribute("profile-display-number")

            val dev = Device(classId, title, deviceCount, profileId, profileTitle, profileDisplayNumber, profileKind)
            devices.add(dev)
        }

        _appData.deviceClasses.addAll(devices)

        // Reflects only this element; a later empty classes element sets it back to false.
        haveDeviceClasses = devices.any()
    }

    /**
     * Reads generic-feature entries by key, ignoring blank keys and keys not matched below; only
     * the value "1" counts as enabled.
     */
    private fun parseGenericFeatures(element: Element) {
        if (!element.hasChildNodes()) {
            return
        }

        val children = element.getElementsByTagName("generic-feature")
        val len = children.length
        for (i in 0..<len) {
            val child = children.item(i) as Element
            val featureId = child.getAttribute("feature_key")
            if (featureId == null || featureId.isBlank()) {
                continue
            }

            val isEnabled = child.getAttribute("is_enabled")
            val isEnabledBool = "1".equals(isEnabled, ignoreCase = true)

            if ("ic-fwd-deviceclass".equals(featureId, ignoreCase = true)) {
                // Divert to specific devices is allowed only when pbxId is 15, apiVersion is at
                // least 27.0 and the feature is enabled. The public settings getter returns the
                // same object as _settings.
                settings.allowDivertSpecificDevices = pbxId == 15 && apiVersion >= 27.0 && isEnabledBool
            } else if ("notify-group-call".equals(featureId, ignoreCase = true)) {
                _features.setEnableNotifyCallFromGroup(isEnabledBool)
            }
        }
    }

    companion object
}
