/*
 * Removes a quick button on the server and, once the server confirms, drops it from the app's
 * in-memory list and refreshes basic data. Any parsed reply sends the removed broadcast, which
 * carries whether the server confirmed.
 */
package com.ixdatix.Presentity.processor

import com.ixdatix.Presentity.IntentUtils
import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.QuickbuttonRemoveParser
import com.ixdatix.Presentity.quickbuttons.QuickbuttonInfo

class QuickbuttonRemove(appContext: PresentityApplication, processorContext: ProcessorContext) : ProcessorBase(appContext, processorContext), Processor
{
    // Filled in by sendRequest and read by processResponse; it is -1 if the extra is missing.
    private var _buttonId = -1

    override fun sendRequest(): RequestResult
    {
        _buttonId = processorContext.intent.getIntExtra("extra.quickbutton_id", -1)
        val response = client.removeQuickbutton(_buttonId)
        return RequestResultBase(response)
    }

    override fun processResponse(result: RequestResult): ParserResult
    {
        val parser = QuickbuttonRemoveParser()
        val parserResult = parser.parse(result)

        if (parserResult.success)
        {
            // Every entry with this id is removed, so duplicates are removed too.
            if(parser.success)
            {
				(appContext.quickbuttons as MutableList<QuickbuttonInfo>).removeAll {entry -> entry.buttonId == _buttonId }
				IntentUtils.basicDataGet(appContext)
            }
            IntentUtils.QuickButtons.broadcastRemoved(appContext, _buttonId, parser.success)
        }
        
        return parserResult
    }
}
