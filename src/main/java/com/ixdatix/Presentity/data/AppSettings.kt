/*
 * Carries server settings and permission flags, each with a declared default, and copies them
 * through a Parcel. writeToParcel and the private Parcel constructor handle fields in the same
 * order and type, because a Parcel is read back by position. Each Boolean travels as an Int, with
 * 1 for true. Push configurations sit in a SparseArray keyed by bit index, and every access to it
 * is guarded by one lock.
 */
package com.ixdatix.Presentity.data

import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray
import com.ixdatix.Presentity.core.net.EndpointRegistry
import java.util.HashMap

class AppSettings : Parcelable {

  private val _userConfigs: HashMap<Any?, Any?> = hashMapOf()
  /**
   * Guards _pushConfigs in all three accessors below. SparseArray does no locking of its own.
   */
  private val _pushConfigLock: Any = Any()
  /**
   * Not written to the Parcel, so an instance rebuilt from one starts with no push configs.
   */
  private val _pushConfigs: SparseArray<PushConfig> = SparseArray<PushConfig>()
  /**
   * Kept as a single instance. The Parcel constructor merges the read registry's services into it
   * instead of replacing it.
   */
  private val _externalServices: EndpointRegistry = EndpointRegistry()
  var utcOffset: Int = 3600
  var extensionLength: Int = 4
  var pinMaxLength: Int = 4
  var pinMinLength: Int = 4
  private var _useSecureConnection: Boolean = true
  /**
   * This field, the next two, maxSearchHitsMonitored, allowDivertToOtherDestination and
   * allowCallThroughCompany are not in the Parcel, so a rebuilt instance holds their declared
   * defaults.
   */
  var externalDialPrefix: String = ""
  var activeCallRecordingFlags: Int = 0
  var voicemailExtension: String = ""

  var maxSearchHitsMonitored: Int = 10
  var allowDivertToOtherDestination: Boolean = true
  /**
   * Set only by the Parcel constructor, so an object made with the no-argument constructor keeps
   * the empty string.
   */
  var serverAddress: String = ""
    private set

  var maxAllowedFavorites: Int = 0
  var allowDivertOtherUsers: Boolean = false
  var allowLoginOthersInGroups: Boolean = false
  private var _licenseId: String? = null
  private var _systemId: String? = null

  var disableAutoGroupLogoutOnDiversion: Boolean = false
  var allowSeeOthersInterceptionMessages: Boolean = false
  var allowChangeGroupMode: Boolean = false
  var allowResetGroupModeToSched: Boolean = false

  var allowChangeCallRecordingStatus: Boolean = false

  var allowRemoveCallRecording: Boolean = false

  var allowCallThroughCompany: Boolean = false
  var allowDivertSpecificDevices: Boolean = false

  /**
   * Inverts the stored flag. A parceled 1 for disableAutoGroupLogoutOnDiversion makes this read
   * false.
   */
  val isAutoGroupLogoutOnDiversionEnabled: Boolean
    get() = !disableAutoGroupLogoutOnDiversion

  var enableImageHash: Boolean = false
    private set

  var forceUseMobileCallProfileForThisDevice: Boolean = false

  var allowChangeMexMode: Boolean = false

  /**
   * Has no accessor here and only travels through the Parcel.
   */
  private var mexModeEnabled: Boolean = false

  var mexModeEnabledAccordingToServer: Boolean = false

  var isWebsocketEnabled: Boolean = false

  constructor() {

  }

  private constructor(source: Parcel) {
    // Reads follow writeToParcel's order exactly. Adding or moving a field on one side only shifts
    // every later read.
    val extensionLength = source.readInt()
    this.extensionLength = extensionLength
    val pinMaxLength = source.readInt()
    this.pinMaxLength = pinMaxLength
    val pinMinLength = source.readInt()
    this.pinMinLength = pinMinLength
    val utcOffset = source.readInt()
    this.utcOffset = utcOffset
    val serverAddress = source.readString()
    // A null string in the Parcel becomes empty, so serverAddress is never null.
    this.serverAddress =
      serverAddress ?: ""

    // Any Int other than 1 reads as false.
    val useSecureConnection = source.readInt() == 1
    _useSecureConnection = useSecureConnection

    val favourites = source.readInt()
    maxAllowedFavorites = favourites

    val canDivertOthers = source.readInt() == 1
    allowDivertOtherUsers = canDivertOthers

    val registry = source.readParcelable<EndpointRegistry>(
      EndpointRegistry::class.java.classLoader
    )
    // A null registry in the Parcel leaves _externalServices empty.
    if (registry != null) {
      _externalServices.add(registry.services)
    }

    val canLoginOthers = source.readInt() == 1
    allowLoginOthersInGroups = canLoginOthers
    // Stored as read, so a null id written by writeToParcel comes back as null.
    _licenseId = source.readString()
    _systemId = source.readString()

    val disableAuto = source.readInt() == 1
    disableAutoGroupLogoutOnDiversion = disableAuto

    val canSeeInter = source.readInt() == 1
    allowSeeOthersInterceptionMessages = canSeeInter

    val canChGroupMode = source.readInt() == 1
    allowChangeGroupMode = canChGroupMode

    val canReset = source.readInt() == 1
    allowResetGroupModeToSched = canReset

    val canChRec = source.readInt() == 1
    allowChangeCallRecordingStatus = canChRec

    val canRem = source.readInt() == 1
    allowRemoveCallRecording = canRem

    val canDivSpec = source.readInt() == 1
    allowDivertSpecificDevices = canDivSpec

    val hash = source.readInt() == 1
    enableImageHash = hash

    val force = source.readInt() == 1
    forceUseMobileCallProfileForThisDevice = force

    val canChMex = source.readInt() == 1
    allowChangeMexMode = canChMex

    val mex = source.readInt() == 1
    mexModeEnabled = mex

    val mexAcc = source.readInt() == 1
    mexModeEnabledAccordingToServer = mexAcc

    val web = source.readInt() == 1
    isWebsocketEnabled = web
  }

  fun addPushConfigs(configs: SparseArray<PushConfig>) {
    synchronized(_pushConfigLock) {
      val count: Int = configs.size()
      // For a count of 0 the range 0..-1 is empty, so nothing is added.
      val indices = IntRange(0, count - 1).iterator()
      while (indices.hasNext()) {
        val i: Int = indices.nextInt()
        val pushConfig = configs.valueAt(i)
        // Stored under the config's own bitIndex, not its key in configs. A config keyed 5 with
        // bitIndex 2 lands at 2, and a later config with the same bitIndex replaces it.
        _pushConfigs.put(pushConfig.bitIndex, pushConfig)
      }
    }
  }

  fun getPushConfig(bitIndex: Int): PushConfig? {
    synchronized(_pushConfigLock) {
      // SparseArray.get gives null for a bit index that has no entry.
      val pushConfig = _pushConfigs.get(bitIndex)
      return pushConfig
    }
  }

  /**
   * Unlike addPushConfigs, this stores under the given bitIndex even when it differs from
   * pushConfig.bitIndex.
   */
  fun setPushConfig(bitIndex: Int, pushConfig: PushConfig) {
    synchronized(_pushConfigLock) {
      _pushConfigs.put(bitIndex, pushConfig)
    }
  }

  /**
   * Returns the live registry, so a caller's changes show in this object and in the next Parcel
   * write.
   */
  val externalServiceRegistry: EndpointRegistry
    get() = _externalServices

  var licenseId: String
    get() = if (_licenseId != null) _licenseId!! else ""
    set(licenseId) {
      _licenseId = licenseId
    }

  var systemId: String
    get() = if (_systemId != null) _systemId!! else ""
    set(systemId) {
      _systemId = systemId
    }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(extensionLength)
    dest.writeInt(pinMaxLength)
    dest.writeInt(pinMinLength)
    dest.writeInt(utcOffset)
    dest.writeString(serverAddress)
    dest.writeInt(if (_useSecureConnection) 1 else 0)
    dest.writeInt(maxAllowedFavorites)
    dest.writeInt(if (allowDivertOtherUsers) 1 else 0)
    // Read back with EndpointRegistry's class loader in the Parcel constructor.
    dest.writeParcelable(_externalServices, 0)
    dest.writeInt(if (allowLoginOthersInGroups) 1 else 0)
    // Writes the nullable field and not the getter, so null survives the round trip.
    dest.writeString(_licenseId)
    dest.writeString(_systemId)
    dest.writeInt(if (disableAutoGroupLogoutOnDiversion) 1 else 0)
    dest.writeInt(if (allowSeeOthersInterceptionMessages) 1 else 0)
    dest.writeInt(if (allowChangeGroupMode) 1 else 0)
    dest.writeInt(if (allowResetGroupModeToSched) 1 else 0)
    dest.writeInt(if (allowChangeCallRecordingStatus) 1 else 0)
    dest.writeInt(if (allowRemoveCallRecording) 1 else 0)
    dest.writeInt(if (allowDivertSpecificDevices) 1 else 0)
    dest.writeInt(if (enableImageHash) 1 else 0)
    dest.writeInt(if (forceUseMobileCallProfileForThisDevice) 1 else 0)
    dest.writeInt(if (allowChangeMexMode) 1 else 0)
    dest.writeInt(if (mexModeEnabled) 1 else 0)
    dest.writeInt(if (mexModeEnabledAccordingToServer) 1 else 0)
    dest.writeInt(if (isWebsocketEnabled) 1 else 0)
  }

  override fun describeContents() = 0

  companion object {
    /**
     * Exposes CREATOR as a static field for Android's Parcelable lookup.
     */
    @JvmField
    val CREATOR: Parcelable.Creator<AppSettings> =
      (object : Parcelable.Creator<AppSettings> {
        override fun createFromParcel(source: Parcel): AppSettings {
          return AppSettings(source)
        }

        override fun newArray(size: Int): Array<AppSettings?> {
          return arrayOfNulls(size)
        }
      })
  }
}
