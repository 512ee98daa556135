/*
 * Fetches the server's feature switches and writes them into the app's content provider.
 * processResponse parses the reply and then builds one batch of updates. Each flag becomes a "1"
 * or "0" text value on its named row in the app data table. Four of the flags also set the integer
 * enabled column on menu items chosen by type. Storage failures are only logged, so the caller
 * gets the parser result even when nothing was stored.
 */
package com.ixdatix.Presentity.processor

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.OperationApplicationException
import android.os.RemoteException
import android.util.Log

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.FeaturesGetParser
import com.ixdatix.Presentity.provider.PresentityProviderMetaData.AppDataTableMetaData
import com.ixdatix.Presentity.provider.PresentityProviderMetaData.AppMenuItemTableMetaData

import java.util.ArrayList

class FeaturesGet(appContext: PresentityApplication, processorContext: ProcessorContext) :
    ProcessorBase(appContext, processorContext), Processor {

    override fun sendRequest(): RequestResult {
        return RequestResultBase(client.features)
    }

    override fun processResponse(result: RequestResult): ParserResult {
        val parser = FeaturesGetParser()
        val parserResult = parser.parse(result)

        // Nothing is written when parsing fails, so the provider keeps whatever flags it held
        // before.
        if (parserResult.success) {
            try {
                // All updates are collected first and then applied together in a single applyBatch
                // call at the end.
                val ops: ArrayList<ContentProviderOperation> = arrayListOf()
                val uri = AppDataTableMetaData.CONTENT_URI
                val menuUri = AppMenuItemTableMetaData.CONTENT_URI

                var values = ContentValues()
                // Flags are stored as text in the value column. For example, useBuddies true
                // writes "1" to the row whose name is use_buddies.
                values.put("value", if (parser.useBuddies) "1" else "0")
                // An update whose selection matches no row changes nothing, because rows are never
                // inserted here.
                ops.add(ContentProviderOperation.newUpdate(uri)
                    .withValues(values)
                    .withSelection("name='use_buddies'", null)
                    .build())

                values = ContentValues()
                values.put("value", if (parser.useGroups) "1" else "0")
                ops.add(ContentProviderOperation.newUpdate(uri)
                    .withValues(values)
                    .withSelection("name='USE_GROUPS'", null)
                    .build())

                values = ContentValues()
                values.put("value", if (parser.useGroupsAll) "1" else "0")
                ops.add(ContentProviderOperation.newUpdate(uri)
                    .withValues(values)
                    .withSelection("name='use_groups_all'", null)
                    .build())

                values = ContentValues()
                values.put("value", if (parser.useGroupsMulti) "1" else "0")
                ops.add(ContentProviderOperation.newUpdate(uri)
                    .withValues(values)
                    .withSelection("name='use_groups_multi'", null)
                    .build())

                values = ContentValues()
                values.put("value", if (parser.useRoutings) "1" else "0")
                ops.add(ContentProviderOperation.newUpdate(uri)
                    .withValues(values)
                    .withSelection("name='use_routing'", null)
                    .build())

                values = ContentValues()
                values.put("value", if (parser.useCallHistory) "1" else "0")
                ops.add(ContentProviderOperation.newUpdate(uri)
                    .withValues(values)
                    .withSelection("name='use_callhistory'", null)
                    .build())

                values = ContentValues()
                values.put("value", if (parser.useForgotPassword) "1" else "0")
                ops.add(ContentProviderOperation.newUpdate(uri)
                    .withValues(values)
                    .withSelection("name='use_forgotpassword'", null)
                    .build())

                values = ContentValues()
                values.put("value", if (parser.useChangePassword) "1" else "0")
                ops.add(ContentProviderOperation.newUpdate(uri)
                    .withValues(values)
                    .withSelection("name='use_changepassword'", null)
                    .build())

                values = ContentValues()
                // The enabled column takes integer 1 or 0, unlike the text values above. Menu
                // items of type 7 follow useGroups.
                values.put("enabled", if(parser.useGroups) 1 else 0)
                ops.add(ContentProviderOperation.newUpdate(menuUri)
                    .withValues(values)
                    .withSelection("type=7", null)
                    .build())

                values = ContentValues()
                // Type 6 follows useBuddies.
                values.put("enabled", if(parser.useBuddies) 1 else 0)
                ops.add(ContentProviderOperation.newUpdate(menuUri)
                    .withValues(values)
                    .withSelection("type=6", null)
                    .build())

                values = ContentValues()
                // Type 8 follows useRoutings.
                values.put("enabled", if(parser.useRoutings) 1 else 0)
                ops.add(ContentProviderOperation.newUpdate(menuUri)
                    .withValues(values)
                    .withSelection("type=8", null)
                    .build())

                values = ContentValues()
                // Type 9 follows useCallHistory.
                values.put("enabled", if(parser.useCallHistory) 1 else 0)
                ops.add(ContentProviderOperation.newUpdate(menuUri)
                    .withValues(values)
                    .withSelection("type=9", null)
                    .build())

                // All collected operations go to the provider named by this authority in one call.
                // The returned results are not used.
                contentResolver.applyBatch("com.ixdatix.Presentity.provider", ops)!!
            } catch (e: RemoteException) {
                // No storage exception leaves this method, and parserResult is returned exactly as
                // parsed.
                Log.e("FeaturesGet", "Storing feature flags failed", e)
            } catch (e: OperationApplicationException) {
                Log.e("FeaturesGet", "Storing feature flags failed", e)
            }
        }

        return parserResult
    }

    companion object {
    }
}
