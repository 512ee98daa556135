package com.ixdatix.Presentity.whitelabel

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.ixdatix.Presentity.core.http.URLQuery
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * one of potentially several servers that host Whitelabel Service
 */
class WhiteLabelServer : Parcelable {

    /**
     * a human-friendly way to refer to this server
     */
    private val _name: String?

    /**
     * the host address for this server
     */
    private val _hostAddress: String?
    val hostAddress get() = _hostAddress ?: ""

    /**
     * the scheme for this server's connection
     */
    private val _scheme: String?
    val scheme get() = _scheme ?: ""

    /**
     * returns `true` if the [scheme] is https
     */
    val isSecure get() = scheme.lowercase(Locale.ROOT).startsWith("https")

    /**
     * is the server enabled and capable of being pulled from?
     */
    private val _isEnabled: Boolean

    /**
     * is this the default server to search on
     */
    private val _isDefault: Boolean

    /**
     * is this the default server to search on
     */
    val isDefault get() = _isDefault

    /**
     * creates a new instance of the class
     */
    constructor(
        name: String,
        hostAddress: String,
        scheme: String,
        isEnabled: Boolean,
        isDefault: Boolean
    ) {
        _name = name
        _hostAddress = hostAddress
        _scheme = scheme
        _isEnabled = isEnabled
        _isDefault = isDefault

    }

    /**
     * Fields are read in the exact order writeToParcel writes them (name, host, scheme, enabled,
     * default); changing one side alone shifts every later value.
     */
    private constructor(parcel: Parcel) {
        _name = parcel.readString()
        _hostAddress = parcel.readString()
        _scheme = parcel.readString()
        // Booleans travel as 1 or 0, so any other int reads as false.
        _isEnabled = parcel.readInt() == 1
        _isDefault = parcel.readInt() == 1
    }

    /**
     * generates a [WhiteLabelServer] object from a [JSONObject]
     */
    constructor(parcel: JSONObject) {
        // The keys must match those written by asJsonObject. A missing or mistyped key rethrows
        // the JSONException, so no half-built server is returned.
        try {
            _name = parcel.getString("name")
            _hostAddress = parcel.getString("hostAddress")
            _scheme = parcel.getString("scheme")
            _isEnabled = parcel.getBoolean("enabled")
            _isDefault = parcel.getBoolean("default")
        } catch (ex: JSONException) {
            Log.e("WhiteLabelServer", Log.getStackTraceString(ex))
            throw ex
        }
    }

    /**
     * returns the object as a [JSONObject]
     */
    fun asJsonObject(): JSONObject {
        val jObj = JSONObject()

        // Each put has its own try so that one failing field does not drop the fields after it.
        try {
            jObj.put("name", _name)
        } catch (ex: JSONException) {
            Log.e("WhiteLabelServer", Log.getStackTraceString(ex))
        }

        try {
            jObj.put("hostAddress", _hostAddress)
        } catch (ex: JSONException) {
            Log.e("WhiteLabelServer", Log.getStackTraceString(ex))
        }

        try {
            jObj.put("scheme", _scheme)
        } catch (ex: JSONException) {
            Log.e("WhiteLabelServer", Log.getStackTraceString(ex))
        }

        try {
            jObj.put("enabled", _isEnabled)
        } catch (ex: JSONException) {
            Log.e("WhiteLabelServer", Log.getStackTraceString(ex))
        }

        try {
            jObj.put("default", _isDefault)
        } catch (ex: JSONException) {
            Log.e("WhiteLabelServer", Log.getStackTraceString(ex))
        }

        return jObj
    }

    override fun toString(): String {
        return _name ?: ""
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order and encoding here must mirror the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(_name)
        dest.writeString(_hostAddress)
        dest.writeString(_scheme)
        dest.writeInt(if (_isEnabled) 1 else 0)
        dest.writeInt(if (_isDefault) 1 else 0)
    }

    /**
     * reports whether the given scheme and url point to this server
     */
    fun equals(scheme: String?, url: String?): Boolean {
        if (scheme == null || url == null)
            return false

        try {
            // A url without a leading http or https gets the given scheme prepended. Testing
            // "http" alone already covers "https".
            val lblUrl: URLQuery = if (url.startsWith("https") || url.startsWith("http"))
                URLQuery(url) else
                URLQuery("$scheme://$url")

            if (!lblUrl.scheme.equals(_scheme, ignoreCase = true))
                return false

            // A url with no host is matched on scheme alone.
            val host = lblUrl.host
            if (host != null && !host.equals(_hostAddress, ignoreCase = true))
                return false

            return true
        } catch (ex: Exception) {
            Log.e("WhiteLabelServer", Log.getStackTraceString(ex))
            return false
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WhiteLabelServer> = object : Parcelable.Creator<WhiteLabelServer> {
            override fun newArray(size: Int): Array<WhiteLabelServer?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): WhiteLabelServer {
                return WhiteLabelServer(parcel)
            }
        }
    }
}
