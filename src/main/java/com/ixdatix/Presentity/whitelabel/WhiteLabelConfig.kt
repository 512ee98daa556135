/*
 * Holds a white-label configuration and converts it between three forms: built up in code, JSON,
 * and an Android Parcel. The configuration has a server list, description fields, optional privacy
 * and support fields, two server flags and a name-to-color map. The JSON constructor and
 * asJsonObject read and write the stored JSON, while writeToParcel and the private Parcel
 * constructor carry the object inside intents. The add and set methods build it up in code. Every
 * secondary constructor first runs the empty primary constructor, whose init block creates the
 * collections and clears the flags before the secondary body fills them.
 */
package com.ixdatix.Presentity.whitelabel

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.ixdatix.Presentity.extensions.clone
import com.ixdatix.Presentity.graphics.ColorParcel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WhiteLabelConfig() : Parcelable {
    private val _servers: MutableList<WhiteLabelServer>
    /**
     * Maps a color name to its color int; it is filled only through addColor, including from the
     * Parcel constructor, and a repeated name replaces the earlier value.
     */
    private val _colors: MutableMap<String, Int>
    private var _serversEnabled: Boolean
    private var _allowOverrideServers: Boolean
    /**
     * Description entries in the order they were added; that order is kept through both JSON and
     * Parcel.
     */
    private val _desriptions: MutableList<WhiteLabelDescriptionField>
    private var _privacyField: WhiteLabelDescriptionField? = null
    private var _supportField: WhiteLabelDescriptionField? = null

    /**
     * Reads values in exactly the order writeToParcel writes them: the two flag ints, privacy,
     * support, then count-prefixed lists of descriptions, colors and servers. Changing one side
     * without the other misreads every later value.
     */
    private constructor(parcel: Parcel) : this() {
        setServersEnabled(parcel.readInt() == 1)
        _allowOverrideServers = parcel.readInt() == 1
        this._privacyField =
            parcel.readParcelable(
                WhiteLabelDescriptionField::class.java.classLoader,
            )
        this._supportField = parcel.readParcelable(
            WhiteLabelDescriptionField::class.java.classLoader,
        )
        // A slot that reads back as null is skipped, so the list can be shorter than the count;
        // for example, a count of 3 with one null slot gives two entries.
        var descLength = parcel.readInt()
        for (i in 0 until descLength) {
            (parcel.readParcelable<WhiteLabelDescriptionField>(WhiteLabelDescriptionField::class.java.classLoader))?.let {
                _desriptions.add(it)
            }

        }
        var colorLength = parcel.readInt()
        for (i in 0 until colorLength) {
            (parcel.readParcelable<ColorParcel>(ColorParcel::class.java?.classLoader))?.let {
                addColor(it.name, it.color)
            }

        }

        var length = parcel.readInt()
        for (i in 0 until length) {
            (parcel.readParcelable<WhiteLabelServer>(WhiteLabelServer::class.java.classLoader))?.let {
                addServer(it)
            }
        }

    }

    /**
     * Each key is read in its own try block, so a missing or mistyped key logs an error and keeps
     * the init default (false or null), while the remaining keys are still read.
     */
    constructor(source: JSONObject) : this() {
        try {
            setServersEnabled(source.getBoolean("serversEnabled"))
        } catch (e: JSONException) {
            Log.e("WhiteLabelConfig", Log.getStackTraceString(e))
        }
        try {
            _allowOverrideServers = source.getBoolean("allowOverrideServers")
        } catch (e: JSONException) {
            Log.e("WhiteLabelConfig", Log.getStackTraceString(e))
        }
        try {
            _supportField =
                WhiteLabelDescriptionField(source.getJSONObject("supportField"))
        } catch (e: JSONException) {
            Log.e("WhiteLabelConfig", Log.getStackTraceString(e))
        }
        try {
            _privacyField =
                WhiteLabelDescriptionField(source.getJSONObject("privacyField"))
        } catch (e: JSONException) {
            Log.e("WhiteLabelConfig", Log.getStackTraceString(e))
        }
        // WhiteLabelDescriptionField's JSON constructor rethrows when a member is missing, which
        // ends this loop. For an array of three whose second entry lacks "title", only the first
        // entry is kept, and servers are still read below.
        try {
            val jDescription = source.getJSONArray("descriptions")
            var j = 0
            val descLength = jDescription.length()
            while (j < descLength) {
                val desc = jDescription.getJSONObject(j)
                val field = WhiteLabelDescriptionField(desc)
                _desriptions.add(field)
                j++
            }
        } catch (e: JSONException) {
            Log.e("WhiteLabelConfig", Log.getStackTraceString(e))
        }
        try {
            // As with descriptions, a JSONException part way through stops the loop, but servers
            // already added through addServer stay.
            val jSvrs = source.getJSONArray("servers")
            var j = 0
            val srvrLength = jSvrs.length()
            while (j < srvrLength) {
                val svrSource = jSvrs.getJSONObject(j)
                val svr = WhiteLabelServer(svrSource)
                addServer(svr)
                j++
            }
        } catch (e: JSONException) {
            Log.e("WhiteLabelConfig", Log.getStackTraceString(e))
        }
    }

    /**
     * Always writes the two flags, writes support and privacy only when set, and writes the two
     * arrays only when non-empty. An empty config therefore yields just the two booleans; reading
     * that back through the JSON constructor logs a JSONException for each absent key but rebuilds
     * the same values.
     */
    fun asJsonObject(): JSONObject {
        val obj = JSONObject()
        try {
            obj.put("serversEnabled", _serversEnabled)
        } catch (e: JSONException) {
            Log.e("WhiteLabelConfig", Log.getStackTraceString(e))
        }
        try {
            obj.put("allowOverrideServers", _allowOverrideServers)
        } catch (e: JSONException) {
            Log.e("WhiteLabelConfig", Log.getStackTraceString(e))
        }
        this._supportField?.let { field ->
            try {
                obj.put("supportField", field.asJsonObject())
            } catch (e: JSONException) {
                Log.e("WhiteLabelConfig", Log.getStackTraceString(e))
            }
        }
        this._privacyField?.let { field ->
            try {
                obj.put("privacyField", field.asJsonObject())
            } catch (e: JSONException) {
                Log.e("WhiteLabelConfig", Log.getStackTraceString(e))
            }
        }
        if (_desriptions.any()) {
            try {
                val desrcjArr = JSONArray()
                for (jObj in _desriptions) {
                    desrcjArr.put(jObj.asJsonObject())
                }
                obj.put("descriptions", desrcjArr)
            } catch (e: JSONException) {
                Log.e("WhiteLabelConfig", Log.getStackTraceString(e))
            }
        }
        if (_servers.any()) {
            try {
                val srvcjArr = JSONArray()
                for (svr in _servers) {
                    srvcjArr.put(svr.asJsonObject())
                }
                obj.put("servers", srvcjArr)
            } catch (e: JSONException) {
                Log.e("WhiteLabelConfig", Log.getStackTraceString(e))
            }
        }

        return obj
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here must match the read order in the Parcel constructor. A null privacy or
     * support field is written as a null marker and reads back as null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (_serversEnabled) 1 else 0);
        dest.writeInt(if (_allowOverrideServers) 1 else 0);
        dest.writeParcelable(this._privacyField, flags)
        dest.writeParcelable(this._supportField, flags)
        dest.writeInt(this._desriptions.size)
        for (field in this._desriptions) {
            dest.writeParcelable(field, flags)
        }
        dest.writeInt(_colors.keys.size)
        for (key in _colors.keys) {
            // The !! cannot fail, because each key comes from the map's own key set and the values
            // are non-null Ints.
            dest.writeParcelable(ColorParcel(key, _colors[key]!!), flags)
        }
        dest.writeInt(this._servers.size)

        for (svr in this._servers) {
            dest.writeParcelable(svr, flags)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<WhiteLabelConfig?> =
            object : Parcelable.Creator<WhiteLabelConfig?> {
                override fun newArray(size: Int): Array<WhiteLabelConfig?> {
                    return arrayOfNulls(size)
                }

                override fun createFromParcel(source: Parcel): WhiteLabelConfig? {
                    return WhiteLabelConfig(source)
                }
            }
    }

    /**
     * Runs as part of the primary constructor, which each secondary constructor calls first, so
     * the lists and map exist before the Parcel and JSON bodies add to them.
     */
    init {
        this._serversEnabled = false
        this._allowOverrideServers = false
        this._servers = ArrayList()
        this._desriptions = ArrayList()
        this._colors = mutableMapOf()
    }

    val servers: List<WhiteLabelServer>
        get() {
            return _servers.clone()
        }

    public val descriptions: List<WhiteLabelDescriptionField>
        get() {
            return _desriptions.clone()
        }

    /**
     * Appends without a duplicate check, so adding the same server twice keeps both entries.
     */
    fun addServer(server: WhiteLabelServer) {
        _servers.add(server)
    }

    /**
     * A null integer is ignored, and an existing key is overwritten with the new value.
     */
    fun addColor(key: String, integer: Int?) {
        integer?.let {
            _colors.put(key, it)
        }
    }

    var privacyField: WhiteLabelDescriptionField?
        set(value) {
            _privacyField = value
        }
        get() {
            return _privacyField
        }
    var supportField: WhiteLabelDescriptionField?
        set(value) {
            _supportField = value
        }
        get() {
            return _supportField
        }

    fun setServersEnabled(serversEnabled: Boolean) {
        _serversEnabled = serversEnabled
    }

    var allowOverrideServers: Boolean
        set(value) {
            _allowOverrideServers = value
        }
        get() {
            return _allowOverrideServers
        }

    /**
     * Appends after any descriptions already read from JSON or a Parcel.
     */
    fun addDescription(description: WhiteLabelDescriptionField) {
        _desriptions.add(description)
    }


}
