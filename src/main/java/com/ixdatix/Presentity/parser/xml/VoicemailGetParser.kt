/*
 * Builds VoicemailInfo objects from a voicemails element and adds them to a list exposed through
 * voicemail. parseElement finds each voicemail element and hands it to parseVoicemail, which reads
 * the id attributes and the child elements into one VoicemailInfo, including any history entries.
 * Dates are moved from server time to local time with the offset and the instant captured when the
 * parser is constructed.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.core.configuration.PresentitySettings
import com.ixdatix.Presentity.core.time.DateHelper
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.voicemail.VoicemailHistoryInfo
import com.ixdatix.Presentity.voicemail.VoicemailInfo
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.w3c.dom.Element
import org.w3c.dom.Node

class VoicemailGetParser:ParserBase("VoicemailGetParser")
{

    /**
     * Grows with every voicemails element parsed and is never cleared, so reusing one instance
     * appends to earlier results.
     */
    private val _voicemails  =  mutableListOf<VoicemailInfo>()
    val voicemail : MutableList<VoicemailInfo>
        get() = this._voicemails

    /**
     * Read once at construction, so a settings change after that does not affect this parser.
     */
    private val _utcOffset = PresentitySettings.utcOffset
    /**
     * Every short date string built by this instance is computed against this single instant, not
     * the time each element is parsed.
     */
    private val now:DateTime = DateTime.now()
    /**
     * The Z letter appends the zone offset in +HHmm form to the local time stored in dateCreated.
     */
    private val fmt: DateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ")

    override fun parseElement(resp: ParserResult, element: Element)
    {

        if(element.nodeName.equals("voicemails",true))
        {
            // getElementsByTagName matches voicemail elements at any depth below this one, not
            // only direct children.
            val list= element.getElementsByTagName("voicemail")
            for(i in 0..list.length-1)
            {
                val element = list.item(i)
                if(element.getNodeType() == Node.TEXT_NODE) continue
                val node = element as Element
                val voicemail = parseVoicemail(node)
                this._voicemails.add(voicemail)
            }
        }
    }

    fun parseVoicemail(voicemailElement:Element):VoicemailInfo
    {
        val vm = VoicemailInfo()
        val idStr = voicemailElement.getAttribute("id")
        // A missing or non-numeric id makes toInt throw, which ends the whole parse rather than
        // skipping this voicemail.
        vm.id = idStr.toInt()

        var historyIdString = voicemailElement.getAttribute("call_history_id")
        // Unlike id, a missing or non-numeric history id falls back to 0.
        vm.historyId = historyIdString.toIntOrNull() ?: 0

        var snippets = voicemailElement.childNodes
        for(i in 0..snippets.length-1)
        {
            val snippet = snippets.item(i)
            if(snippet.getNodeType() == Node.TEXT_NODE) continue
            var child = snippet as Element
            // Lowercasing the tag name first makes every comparison below case-insensitive.
            val name = child.nodeName.lowercase()
            if("status".equals(name,false))
            {
                val status = child?.firstChild?.nodeValue?.toInt()
                // Text 3 is stored as status 0; any other number, such as 2, is stored unchanged.
                // A status element without text gives null, and the !! then throws.
                if(status == 3) vm.status = 0
                else vm.status = status!!

            }
            else if("ani".equals(name,false))
            {
                if(child.hasChildNodes()) vm.ani = child.firstChild.nodeValue
            }
            else if("dialable_number".equals(name,false))
            {
                if(child.hasChildNodes()) vm.dialableNumber = child.firstChild.nodeValue
            }
            else if("length".equals(name,false))
            {
                if(child.hasChildNodes()) vm.length = child.firstChild.nodeValue.toInt()
            }
            else if("sender".equals(name,false))
            {

                if(child.hasChildNodes())
                {
                    // This trim removes leading and trailing characters up to and including the
                    // space, so tabs and line breaks go as well.
                    vm.aniName = child.firstChild.nodeValue.trim { it <= ' ' }
                }
            }
            else if("date_created".equals(name,false))
            {
                if(child.hasChildNodes()==true) {
                    val utcStr = child.firstChild.nodeValue
                    // The raw server time is turned into local time first; the short string and
                    // the full string below both come from this local value.
                    var local = DateHelper.convertFromServerTimeToLocalTime(
                        utcStr, _utcOffset
                    )
                    var cstr = DateHelper.getShortDateTimeStringFromUtcString2(
                        appContext,
                        now,
                        local
                    )
                    var ul= local.toString(fmt)
                    vm.dateCreated= ul
                    vm.dateCreatedShort = cstr
                }

            }
            else if("note".equals(name,false))
            {
                if(child.hasChildNodes()==true)
                {
                    val note = child.firstChild.nodeValue
                    vm.note= note
                }
            }
            else if("transscript".equals(name,false))
            {
                if(child.hasChildNodes()==true){
                    val str= child.firstChild.nodeValue
                    // Empty text leaves both transscript and transscriptLcid at their defaults.
                    // The lcid is stored only if the attribute holds a whole number.
                    if(str.length>0) {
                        vm.transscript = str
                        if(child.hasAttribute("lcid")==true)
                        {
                            val lcidstring =  child.getAttribute("lcid")
                            val lcid = lcidstring.toIntOrNull()
                            if(lcid != null) vm.transscriptLcid=lcid
                        }
                    }
                }
            }
            else if("history".equals(name,false))
            {
                // An empty history element is skipped, leaving vm.history as it was.
                if(child.hasChildNodes()==false) continue
                // Matches entry elements at any depth under history.
                val entries  = child.getElementsByTagName("entry")
                for(h in 0..entries.length-1)
                {
                    val current = entries.item(h) as Element
                    val entry = VoicemailHistoryInfo()
                    if(current.hasAttribute("userid"))
                    {
                        val idstring = current.getAttribute("userid")
                        // A missing or non-numeric userid leaves 0, as eventid does below.
                        entry.userId = idstring.toIntOrNull() ?: 0
                    }
                    if(current.hasAttribute("name"))
                    {
                        val namestr = current.getAttribute("name")
                        entry.name = namestr.trim()
                    }
                    if(current.hasAttribute("utc"))
                    {
                        val utc = current.getAttribute("utc")
                        var local =   DateHelper.convertFromServerTimeToLocalTime(
                            utc, _utcOffset
                        )
                        var cstr =
                            DateHelper.getShortDateTimeStringFromUtcString2(
                                appContext,
                                now,
                                local
                            )
                        // utc keeps the raw server string, while shortDate comes from the local
                        // conversion; no full local string is kept for history entries.
                        entry.utc= utc
                        entry.shortDate = cstr
                    }
                    if(current.hasAttribute("eventid"))
                    {
                        val eventidstr=current.getAttribute("eventid")
                        entry.eventId = eventidstr.toIntOrNull() ?: 0
                    }
                    // Added even when it has none of the attributes, so it then holds only its
                    // default values.
                    vm.history.add(entry)
                }
            }
        }
        return vm
    }

    companion object
}
