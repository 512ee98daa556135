/*
 * Runs a colleague search with a query and filter taken from the intent, parses the results with
 * the search index attached, and broadcasts completion with that index. The index is not sent to
 * the server; it only passes from the intent to the parser and to the completion broadcast.
 */
package com.ixdatix.Presentity.processor

import android.content.Context

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.extensions.getStringExtra
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.BuddySearchParser

class BuddySearch(appContext: PresentityApplication, processorContext: ProcessorContext) : ProcessorBase(appContext, processorContext), Processor {

    private var _searchParam : String? = null
    /**
     * Defaults to 0 when the intent has no index extra.
     */
    private val _searchIndex: Int = processorContext.intent.getIntExtra("extra.search_index", 0)
    private val _searchFilter: String = processorContext.intent.getStringExtra("extra.search_filter", "")

    init {
        _searchParam  = processorContext.intent.getStringExtra("extra.colleage_search_param","")
    }

    override fun sendRequest(): RequestResult {
        return  RequestResultBase(client.search(_searchParam,_searchFilter))
    }

    override fun processResponse(requestResult: RequestResult): ParserResult {
        val parser = BuddySearchParser()
        parser.searchIndex = _searchIndex;
        return parser.parse(requestResult);
    }

    /**
     * Fixed at true for every search.
     */
    override val usesTicket: Boolean
        get() = true

    override fun notifyResult(context: Context, success: Boolean, errorMessage: String) {
        // errorMessage is not forwarded; only the success flag and the index are broadcast.
        IntentUtils.Buddies.broadcastSearchCompleted(context,success,_searchIndex)
    }
}
