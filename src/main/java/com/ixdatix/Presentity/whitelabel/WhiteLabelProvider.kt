/*
 * Persists one white-label configuration as a JSON string under the key "json" in a private
 * SharedPreferences file, and rebuilds it on load. Saving overwrites any earlier value.
 */
package com.ixdatix.Presentity.whitelabel

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import org.json.JSONException
import org.json.JSONObject

object WhiteLabelProvider {

    private const val SHARED_PREFERENCES_FILENAME = "WhiteLabelConfigFile"
    private fun getSharedPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(
            SHARED_PREFERENCES_FILENAME,
            Context.MODE_PRIVATE
        )

    fun save(context: Context, newConfig: WhiteLabelConfig) {
        val sharedPreferences = getSharedPreferences(context)
        val jsonString = newConfig.asJsonObject()
        // The core-ktx edit block applies the change asynchronously by default, rather than
        // committing it synchronously.
        sharedPreferences.edit {
            putString("json", jsonString.toString())
        }
    }

    fun load(context: Context): WhiteLabelConfig? {
        var config: WhiteLabelConfig? = null
        val json = getSharedPreferences(context).getString("json", null)
        // A missing or empty string returns null, as does text that fails to parse as JSON. Any
        // other text yields a config, with absent keys left at their defaults by
        // WhiteLabelConfig's JSON constructor.
        if (json != null && json.any()) {
            try {
                val jObj = JSONObject(json)
                config = WhiteLabelConfig(jObj)
            } catch (e: JSONException) {
                Log.e("WhiteLabelProvider", Log.getStackTraceString(e))
                return null
            }
        } else {
            return null
        }
        return config
    }
}
