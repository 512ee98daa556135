/*
 * Fetches a voicemail recipient list over HTTP and reads its XML body into VoicemailRecipientInfo
 * objects. Only recipients with both a name and an extension are returned. A non-200 status gives
 * an empty list, while configuration, SAX or IO errors give null.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.core.http.HttpHelper
import com.ixdatix.Presentity.core.http.URLQuery
import com.ixdatix.Presentity.voicemail.VoicemailRecipientInfo
import java.io.ByteArrayInputStream
import java.io.IOException
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.xml.sax.SAXException

class VoicemailRecipientGetParser
{

    fun parseRecipients(url : URLQuery) : MutableList<VoicemailRecipientInfo>?
    {
        val db : DocumentBuilderFactory = DocumentBuilderFactory.newInstance()
        // Refuse DOCTYPE declarations where the parser supports it, so no external entities get resolved
        try
        {
            db.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }
        catch(ex: ParserConfigurationException)
        {
        }
        // Returned as is, so it stays empty whenever the status is not 200.
        val recipients : MutableList<VoicemailRecipientInfo> = mutableListOf()
        try
        {
            var b=db.newDocumentBuilder()
            val resp  = HttpHelper.getQuery(url,null)!!
            if(resp.statusCode==200) {
                // Missing data becomes an empty input, which the XML parser rejects with a
                // SAXException, so the method returns null.
                val bt = (resp.data ?: "").toByteArray(Charsets.UTF_8)
                val targHolder = ByteArrayInputStream(bt)
                var doc=b.parse(targHolder)
                // Matches recipient elements anywhere in the document, not only direct children of
                // the root.
                val nodes=doc.documentElement.getElementsByTagName("recipient")
                for (i in 0..nodes.length-1) {
                    val userElement = nodes.item(i)
                    val r = VoicemailRecipientInfo()
                    val id = userElement.attributes.getNamedItem("id")
                    // A missing id attribute or non-numeric id throws here, and neither error is
                    // one of the exception types caught below.
                    r.id = id.nodeValue.toInt()
                    val children =userElement.childNodes
                    for (m in 0..children.length - 1) {
                        val child = children.item(m)
                        val nodeName = child.nodeName
                        // Names are compared ignoring case; text nodes and other elements match
                        // neither branch and are skipped.
                        if ("name".equals(nodeName, true)) {
                            child.let {
                                if (it.hasChildNodes() == true) r.name =  child.firstChild.nodeValue
                            }
                        } else if ("extension".equals(nodeName, true)) {
                            child.let {
                                if (it.hasChildNodes() == true) r.extension = child.firstChild.nodeValue
                            }
                        }
                    }
                    // Example: a recipient with a name but no extension element is dropped.
                    if(r.name.length>0 && r.extension.length>0)  recipients.add(r)
                }
            }
        }
        catch(ex: ParserConfigurationException)
        {
            // Each of the three failure kinds gives null, so callers cannot tell them apart.
            return null

        }
        catch(ex:SAXException)
        {
            return null

        }
        catch(ex:IOException)
        {
            return null
        }

        return recipients
    }

    companion object
}
