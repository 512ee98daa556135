package com.ixdatix.Presentity.parser.xml

import android.util.SparseArray
import com.ixdatix.Presentity.data.PushConfig
import com.ixdatix.Presentity.data.PushFilter
import com.ixdatix.Presentity.parser.ParserResult
import org.w3c.dom.Element

/**
 * Reads the push configs the server holds after the change, in the same form as the basic data.
 */
class PushconfigSetParser : ParserBase("PushconfigSetParser") {
    private val _pushConfig = SparseArray<PushConfig>()

    /**
     * The configs by bit index.
     */
    val pushConfig: SparseArray<PushConfig>
        get() = _pushConfig

    override fun parseElement(resp: ParserResult, element: Element) {
        if (!"push-configs".equals(element.nodeName, ignoreCase = true)) return

        val values = element.getElementsByTagName("push-config")
        for (i in 0..<values.length) {
            val value = values.item(i) as Element
            // The bit must be an integer. A repeated bit replaces the earlier config.
            val bit = value.getAttribute("bit").toInt()
            val config = PushConfig(bit)
            config.value = "true".equals(value.getAttribute("value"), ignoreCase = true)
            // Filters are read only when the config is enabled.
            if (config.value) {
                val filters = value.getElementsByTagName("filter")
                for (j in 0..<filters.length) {
                    val filter = filters.item(j) as Element
                    val pushFilter = PushFilter("", filter.getAttribute("key"))
                    val filterValues = filter.getElementsByTagName("value")
                    for (k in 0..<filterValues.length) {
                        pushFilter.addValue(filterValues.item(k).textContent)
                    }
                    config.addFilter(pushFilter)
                }
            }
            _pushConfig.put(bit, config)
        }
    }

    companion object
}
