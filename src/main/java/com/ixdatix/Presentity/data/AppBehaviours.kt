/*
 * Holds named behaviour values as strings and reads them back as typed values with a caller-given
 * fallback. Adding a behaviour replaces any earlier one with the same name. The whole map moves
 * through a Parcel as a single map.
 */
package com.ixdatix.Presentity.data

import android.os.Parcel
import android.os.Parcelable
import java.util.HashMap

class AppBehaviours : Parcelable {

  private val _behaviours: MutableMap<String, Behaviour>

  constructor() {
    _behaviours = mutableMapOf()

  }

  private constructor(source: Parcel) {
    _behaviours = HashMap<String, Behaviour>()
    // Fills the map in the order writeMap wrote it, rebuilding each value with Behaviour's class
    // loader.
    source.readMap(_behaviours, Behaviour::class.java.classLoader)
  }

  fun addBehaviour(behaviour: Behaviour) {
    _behaviours[behaviour.name] = behaviour
  }

  fun getInt(behaviourName: String, defaultValue: Int): Int {

    val behaviour = _behaviours[behaviourName]

    if (behaviour != null) {
      val value: String = behaviour.value
      val number = value.toIntOrNull()
      // Text that is not a whole number, or one outside Int range, such as "12a", gives the
      // default.
      return number ?: defaultValue
    }

    return defaultValue
  }

  fun getBoolean(behaviourName: String, defaultValue: Boolean): Boolean {

    val behaviour = _behaviours[behaviourName]

    if (behaviour != null) {
      val value: String = behaviour.value
      // toBoolean is true only for "true" in any letter case, so non-empty text such as "yes"
      // gives false, not the default.
      return if (value.isEmpty()) defaultValue else value.toBoolean()
    }

    return defaultValue
  }

  /**
   * Reads the "groupAllowsDiversion" behaviour, giving false when it is absent or empty.
   */
  val isGroupAutoLogoutEnabled: Boolean
    get() = getBoolean("groupAllowsDiversion", false)

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeMap(_behaviours)
  }

  override fun describeContents() = 0

  companion object {
    /**
     * Exposes CREATOR as a static field, which Android's Parcelable lookup finds by that name.
     */
    @JvmField
    val CREATOR: Parcelable.Creator<AppBehaviours> = object : Parcelable.Creator<AppBehaviours> {
      override fun createFromParcel(source: Parcel): AppBehaviours {
        return AppBehaviours(source)
      }

      override fun newArray(size: Int): Array<AppBehaviours?> {
        return arrayOfNulls(size)
      }
    }
  }
}
