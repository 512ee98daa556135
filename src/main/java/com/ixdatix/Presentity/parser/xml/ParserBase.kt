package com.ixdatix.Presentity.parser.xml

import android.util.Log
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.core.ApiTicket
import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.Warning
import com.ixdatix.Presentity.processor.Error
import com.ixdatix.Presentity.processor.RequestResult
import org.w3c.dom.Element
import org.w3c.dom.Node
import java.io.StringReader
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.xml.sax.InputSource

/**
 * Base of the server response parsers. A response is a <presentity> document whose attributes
 * carry the versions and the PBX id, whose <error> and <ticket> children are read here, and whose
 * other element children are handed one by one to parseElement. A document with another root is
 * handed to parseElement as a whole.
 */
abstract class ParserBase(private val name: String) {
    private val _errors = mutableListOf<Error>()
    private val _warnings = mutableListOf<Warning>()

    var apiTicket: ApiTicket? = null
        private set

    var documentVersion: Double = API.versionInfo.versionNumber
        private set

    var apiVersion: Double = API.versionInfo.versionNumber
        private set

    var pbxId: Int = 0
        private set

    var licenseId: String? = null
        private set

    var systemId: String? = null
        private set

    val appContext: PresentityApplication
        get() = PresentityApplication.instance()

    val hasErrors: Boolean
        get() = _errors.isNotEmpty()

    fun hasErrorWithCode(code: Int): Boolean {
        return _errors.any { it.code == code }
    }

    fun addWarning(warning: Warning) {
        _warnings.add(warning)
    }

    fun hasWarningWithCode(code: Int): Boolean {
        return getWarningForCode(code) != null
    }

    fun getWarningForCode(code: Int): Warning? {
        return _warnings.firstOrNull { it.code == code }
    }

    /**
     * Method that is called for each element in main document.
     *
     * @param resp Response object.
     * @param element DOM Element of a main document.
     */
    internal abstract fun parseElement(resp: ParserResult, element: Element)

    /**
     * A failed request is not parsed; its error is passed on.
     */
    fun parse(result: RequestResult): ParserResult {
        if (!result.success) {
            return ParserResponse(false, result.error)
        }
        return parseData(result.data)
    }

    /**
     * Unreadable XML, or an exception out of parseElement, gives a failure with error code -1, so
     * the processor shows it and does not resend.
     */
    fun parseData(data: String): ParserResult {
        val root: Element
        try {
            root = newDocumentBuilder().parse(InputSource(StringReader(data))).documentElement
        } catch (ex: Exception) {
            Log.w(name, "Unable to read the response: ${ex.message}")
            return ParserResponse(false, Error(-1, MALFORMED_RESPONSE))
        }

        val isEnvelope = ROOT_ELEMENT.equals(root.nodeName, ignoreCase = true)
        if (isEnvelope) {
            readRootAttributes(root)
            forEachChildElement(root) { child ->
                val childName = child.nodeName
                if (ERROR_ELEMENT.equals(childName, ignoreCase = true)) {
                    val code = child.getAttribute("code").trim().toIntOrNull() ?: -1
                    _errors.add(Error(code, child.textContent ?: ""))
                } else if (TICKET_ELEMENT.equals(childName, ignoreCase = true)) {
                    apiTicket = ApiTicket(child.textContent?.trim() ?: "")
                }
            }
        }

        val resp = ParserResponse(_errors.isEmpty(), _errors.firstOrNull() ?: Error())
        try {
            if (isEnvelope) {
                forEachChildElement(root) { child ->
                    val childName = child.nodeName
                    if (!ERROR_ELEMENT.equals(childName, ignoreCase = true) &&
                        !TICKET_ELEMENT.equals(childName, ignoreCase = true)) {
                        parseElement(resp, child)
                    }
                }
            } else {
                parseElement(resp, root)
            }
        } catch (ex: Exception) {
            Log.w(name, "Unable to parse the response: ${ex.message}")
            return ParserResponse(false, Error(-1, MALFORMED_RESPONSE))
        }
        return resp
    }

    private fun readRootAttributes(root: Element) {
        root.getAttribute("version").toDoubleOrNull()?.let { documentVersion = it }
        root.getAttribute("api-version").toDoubleOrNull()?.let { apiVersion = it }
        if (root.hasAttribute("pbx-id")) {
            pbxId = root.getAttribute("pbx-id").toIntOrNull() ?: 0
            appContext.setPbxId(pbxId)
        }
        if (root.hasAttribute("license-id")) {
            licenseId = root.getAttribute("license-id")
        }
        if (root.hasAttribute("system-id")) {
            systemId = root.getAttribute("system-id")
        }
        lastDocumentVersion = documentVersion
    }

    private fun forEachChildElement(parent: Element, block: (Element) -> Unit) {
        val children = parent.childNodes
        for (i in 0 until children.length) {
            val child = children.item(i)
            if (child.nodeType == Node.ELEMENT_NODE) {
                block(child as Element)
            }
        }
    }

    companion object {
        private const val ROOT_ELEMENT = "presentity"
        private const val ERROR_ELEMENT = "error"
        private const val TICKET_ELEMENT = "ticket"
        private const val MALFORMED_RESPONSE = "Malformed response"

        @Volatile
        private var lastDocumentVersion: Double = API.versionInfo.versionNumber

        /**
         * The version of the last document parsed by any parser.
         */
        fun getDocumentVersion(): Double = lastDocumentVersion

        /**
         * A DOM builder that refuses DOCTYPE declarations where the parser supports it.
         */
        @JvmStatic
        fun newDocumentBuilder(): DocumentBuilder {
            val factory = DocumentBuilderFactory.newInstance()
            // Refuse DOCTYPE declarations where the parser supports it, so no external entities get resolved
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            } catch (ex: ParserConfigurationException) {
            }
            return factory.newDocumentBuilder()
        }
    }
}
