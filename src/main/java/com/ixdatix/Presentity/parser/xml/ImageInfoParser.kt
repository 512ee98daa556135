/*
 * Turns each "image" entry under an "images" element into an ImageInfo and appends it to a list.
 * imageData returns that same list, not a copy. Attributes map one to one onto fields; numeric
 * ones are converted and the source URL is decoded.
 */
package com.ixdatix.Presentity.parser.xml

import com.ixdatix.Presentity.core.http.URLQuery
import com.ixdatix.Presentity.graphics.ImageInfo
import com.ixdatix.Presentity.graphics.ImageStatus
import com.ixdatix.Presentity.graphics.ImageType
import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element
import java.net.URL

class ImageInfoParser : ParserBase("ImageInfoParser") {
    private val _images = mutableListOf<ImageInfo>()

    val imageData: MutableList<ImageInfo>
        get() = _images

    internal override fun parseElement(resp: ParserResult, element: Element) {
        val name = element.getNodeName()
        if (!"images".equals(name, true)) return

        val tagName = "image"
        val imageEls = element.getElementsByTagName(tagName)
        val amount = imageEls.getLength()
        for (i in 0..<amount) {
            val imageEl = imageEls.item(i) as Element
            val info = ImageInfo()
            // status and uid go through toInt and type through toByte, so a missing or non-numeric
            // value throws NumberFormatException and ends the loop; images already added stay in
            // the list.
            info.imageServerStatus = ImageStatus.Companion.fromStatusId(imageEl.getAttribute("status").toInt())
            info.hash = imageEl.getAttribute("hash")
            info.userId = imageEl.getAttribute("uid").toInt()
            info.extension = imageEl.getAttribute("number")
            info.firstname = imageEl.getAttribute("first-name")
            info.lastname = imageEl.getAttribute("last-name")
            info.numberFieldDescription = imageEl.getAttribute("number-field-desc")
            info.imageType = ImageType.INSTANCE.fromTypeId(imageEl.getAttribute("type").toByte())

            val urlStr = imageEl.getAttribute("src")
            // url stays unset when src is empty or decodes to an empty string; a decoded value
            // that is not a valid URL makes the URL constructor throw MalformedURLException.
            if (!urlStr.isEmpty()) {
                val decoded = URLQuery.Companion.decodeUtf8(urlStr)
                if (!decoded.isEmpty()) {
                    info.url = URLQuery(URL(decoded))
                }
            }

            _images.add(info)
        }
    }

    companion object
}
