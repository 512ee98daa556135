/*
 * Turns a white-label XML response into the WhiteLabelConfig exposed by config. The init block
 * builds one DOM DocumentBuilder that rejects DOCTYPE declarations. parse cuts off any leading XML
 * declaration and builds the DOM. Only when the root element is named whitelabel, in any case,
 * does it walk the tree in parseWhiteLabelElement. That walk writes privacy and support links,
 * description entries, colors and enabled servers into the one config object created at
 * construction. SAX, DOM and IO errors give a failed ParserResponse instead of an exception.
 */
package com.ixdatix.Presentity.parser.xml

import android.graphics.Color
import android.util.Log

import com.ixdatix.Presentity.core.http.ClientResponse
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.whitelabel.WhiteLabelConfig
import com.ixdatix.Presentity.whitelabel.WhiteLabelDescriptionField
import com.ixdatix.Presentity.whitelabel.WhiteLabelServer

import java.io.IOException
import java.io.StringReader
import java.util.Locale

import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException

import org.w3c.dom.DOMException
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource
import org.xml.sax.SAXException

class WhiteLabelConfigGetParser {
    /**
     * Created once in init and written in place by every parse call, so a second parse on the same
     * instance does not start from an empty config.
     */
    private val _config: WhiteLabelConfig
    /**
     * Set only in init, and left null when newDocumentBuilder throws there.
     */
    private var _builder: DocumentBuilder? = null
    /**
     * Only the body text of the HTTP response is parsed; nothing else on the response object is
     * looked at.
     */
    fun parse(response: ClientResponse): ParserResult {
        return parse(response.data)
    }

    @Throws(NullPointerException::class)
    private fun getInputSource(response: String?): InputSource {
        // Failing here gives the exception a message naming the query helper, instead of letting
        // StringReader throw on the null string without one.
        if (response == null) {
            throw NullPointerException("No data returned by HttpHelper.getQuery()")
        }
        return InputSource(StringReader(removeXmlHeader(response)))
    }

    /**
     * SAX, DOM and IO errors are caught here and give a failed result. A
     * NullPointerException from getInputSource or a null _builder is not caught and reaches the
     * caller.
     */
    private fun parse(response: String?): ParserResult {
        // Success is the default: a well-formed document whose root is not whitelabel still
        // returns true and leaves the config untouched.
        val result = ParserResponse(true)
        try {
            val document = _builder!!.parse(getInputSource(response))
            val documentElement = document.documentElement
            // The root name is compared ignoring case, so a root such as WhiteLabel is also
            // walked.
            if ("whitelabel".equals(documentElement.nodeName, ignoreCase = true)) {
                parseWhiteLabelElement(documentElement)
            }
        } catch (e: SAXException) {
            Log.e("WhiteLabelConfigGetParser", Log.getStackTraceString(e))
            return ParserResponse(false)
        } catch (e: DOMException) {
            Log.e("WhiteLabelConfigGetParser", Log.getStackTraceString(e))
            return ParserResponse(false)
        } catch (e: IOException) {
            Log.e("WhiteLabelConfigGetParser", Log.getStackTraceString(e))
            return ParserResponse(false)
        }
        return result
    }

    private fun parseWhiteLabelElement(element: Element) {
        var currentNode: Node?
        var currentElement: Element
        if ("whitelabel".equals(element!!.nodeName, ignoreCase = true)) {
            // getElementsByTagName searches all descendants in document order, not only direct
            // children. Only the first privacy-url match is used, and any later ones are ignored.
            var nodes = element.getElementsByTagName("privacy-url")
            if (nodes != null && nodes.length > 0) {
                currentNode = nodes.item(0)
                currentElement = currentNode as Element
                _config?.privacyField =
                    WhiteLabelDescriptionField.Builder().apply {
                        title = currentElement.getAttribute("title")
                        // Type 2 is the code getActionTypeFromString returns for web, so both URL
                        // fields carry the same type as web descriptions.
                        setType(2)
                        value = currentElement.textContent
                    }.build()
            }
            nodes = element.getElementsByTagName("support-url")
            if (nodes != null && nodes.length > 0) {
                currentNode = nodes.item(0)
                currentElement = currentNode as Element
                _config?.supportField =
                    WhiteLabelDescriptionField.Builder().apply {
                        title = currentElement.getAttribute("title")
                        setType(2)
                        value = currentElement.textContent
                    }.build()
            }
            nodes = element.getElementsByTagName("description")
            val descriptionCount = if (nodes != null) nodes.length else 0
            if (descriptionCount > 0) {
                for (iLoop in 0 until descriptionCount) {
                    currentNode = nodes.item(iLoop)
                    currentElement = currentNode as Element
                    _config?.addDescription(
                        WhiteLabelDescriptionField.Builder().apply {
                            title = currentElement.getAttribute("title")
                            // For descriptions the link attribute becomes the value and the
                            // element text becomes the action, the reverse of the URL fields
                            // above, where the text is the value.
                            value = currentElement.getAttribute("link")
                            setType(
                                getActionTypeFromString(
                                    currentElement.getAttribute("type")
                                )
                            )
                            action = currentElement.textContent
                        }.build()
                    )
                }
            }
            nodes = element.getElementsByTagName("color")
            val colorCount = if (nodes != null) nodes.length else 0
            if (colorCount > 0) {
                for (iElement in 0 until colorCount) {
                    currentNode = nodes.item(iElement)
                    currentElement = currentNode as Element
                    // Each channel is read with toInt, which throws NumberFormatException on
                    // non-numeric text; parse catches only SAX, DOM and IO exceptions, so that
                    // exception leaves parse. Color.argb packs the four values into one int: alpha
                    // 255, red 0, green 128, blue 255 gives 0xFF0080FF.
                    _config?.addColor(
                        currentElement.getAttribute("key"),
                        Color.argb(
                            currentElement.getAttribute("alpha").toInt(),
                            currentElement.getAttribute("red").toInt(),
                            currentElement.getAttribute("green").toInt(),
                            currentElement.getAttribute("blue").toInt()
                        )
                    )
                }
            }
            nodes = element.getElementsByTagName("servers")
            if ((if (nodes != null) nodes.length else 0) > 0) {
                currentNode = nodes!!.item(0)
                currentElement = currentNode as Element
                // Both flags are true only when the attribute reads true in any case; any other
                // text gives false.
                _config?.allowOverrideServers =
                    "true".equals(
                        currentElement.getAttribute("allow-override"),
                        ignoreCase = true
                    )
                _config?.setServersEnabled(
                    "true".equals(
                        currentElement.getAttribute("enabled"),
                        ignoreCase = true
                    )
                )
                // Searched only under the first servers element, so server elements elsewhere in
                // the document are not read, though nested descendants of servers still match.
                nodes = currentElement.getElementsByTagName("server")
                val serverCount = if (nodes != null) nodes.length else 0
                if (serverCount > 0) {
                    for (iServer in 0 until serverCount) {
                        currentNode = nodes!!.item(iServer)
                        currentElement = currentNode as Element
                        // Servers whose enabled attribute is not true are skipped, so every
                        // WhiteLabelServer built here receives true for its enabled argument.
                        if ("true".equals(
                                currentElement.getAttribute("enabled"),
                                ignoreCase = true
                            )
                        ) {
                            val server = WhiteLabelServer(
                                currentElement.getAttribute("name"),
                                currentElement.getAttribute("address"),
                                currentElement.getAttribute("scheme"),
                                "true".equals(
                                    currentElement.getAttribute("enabled"),
                                    ignoreCase = true
                                ),
                                "true".equals(
                                    currentElement.getAttribute("default"),
                                    ignoreCase = true
                                )
                            )
                            _config?.addServer(server)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the same object that parse fills, so its contents reflect every parse made so far on
     * this instance.
     */
    val config: WhiteLabelConfig
        get() = _config

    companion object {
        /**
         * Cuts the exact UTF-8 declaration and any text before it. For example, a newline followed
         * by the declaration and then the whitelabel element leaves just the element. XML allows a
         * declaration only at the very start of the input, so leading text would otherwise make
         * the parse fail. A declaration written with other attributes, quotes or spacing is left
         * in place.
         */
        private fun removeXmlHeader(response: String): String {
            var pos = response.indexOf("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            if (pos > -1) {
                pos += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>".length
                return response.substring(pos)
            }
            return response
        }

        private fun getActionTypeFromString(action: String): Int {
            var type = 0
            if (action.length == 0) {
                return type
            }
            val `val` = action.lowercase(Locale.ROOT)
            type = if ("web".equals(`val`, ignoreCase = false)) {
                2
            } else if ("mail".equals(`val`, ignoreCase = false)) {
                1
            } else if ("tel".equals(`val`, ignoreCase = false)) {
                3
            } else {
                0
            }
            return type
        }
    }

    init {
        _config = WhiteLabelConfig()
        try {
            val factory = DocumentBuilderFactory.newInstance()
            try {
                // With this feature set, any document containing a DOCTYPE fails in the builder
                // with a SAXException, which parse turns into a failed result.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            } catch (e: ParserConfigurationException) {
                // Parser does not support this feature; keep its defaults.
            }
            factory.isIgnoringComments = true
            factory.isIgnoringElementContentWhitespace = true
            _builder = factory.newDocumentBuilder()
        } catch (e: ParserConfigurationException) {
            Log.e("WhiteLabelConfigGetParser", Log.getStackTraceString(e))
        }
    }
}
