/*
 * Request bodies passed to the SolbedexApi calls. @JvmOverloads gives Java callers shorter
 * constructors that drop trailing arguments, so InstallRequest(appKey) sends only the key and
 * leaves the other fields null.
 */
package com.solbedex.api

/**
 * Bodies sent to the SolbeDex server.
 */
class InstallRequest @JvmOverloads constructor(
    val appKey: String?,
    val instanceId: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val totalMemory: Long? = null,
    val os: String? = null,
    val osVersion: String? = null
)

/**
 * Unlike InstallRequest, every device field here must be given, and totalMemory cannot be null.
 */
class InstanceIdUpdateRequest(
    val instanceId: String?,
    val manufacturer: String?,
    val model: String?,
    val totalMemory: Long,
    val os: String?,
    val osVersion: String?
)

/**
 * beacons may hold null entries, as its element type allows.
 */
class ObservationRequest(
    val location: ObservationLocation,
    val beacons: Array<ObservationBeacon?>,
    val tags: Map<String, String>?,
    val installId: Long
)

class ObservationLocation(val latitude: Double, val longitude: Double, val accuracy: Float)

/**
 * As with InstallRequest, Java callers may leave out txPower and rssi, or just rssi, and get null
 * for them.
 */
class ObservationBeacon @JvmOverloads constructor(
    val uuid: String?,
    val major: Int,
    val minor: Int,
    val proximity: String?,
    val txPower: Int? = null,
    val rssi: Int? = null
)

class ErrorReport(val installId: Long, val data: ErrorInfo, val version: String)

class ErrorInfo(val message: String?, val trace: Array<String>, val params: Array<KeyValuePair>)

class KeyValuePair(val key: String?, val value: String?)
