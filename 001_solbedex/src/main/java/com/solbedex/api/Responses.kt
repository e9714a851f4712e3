/*
 * Typed views of the JSON that the SolbedexApi calls return.
 */
package com.solbedex.api

/**
 * Bodies read from the SolbeDex server. Gson fills them, so a field the server leaves out is null.
 */
class InstallIdResponse(val installId: Long) {
    /**
     * Alias of installId, so callers can read either name.
     */
    val id: Long get() = installId
}

class FenceResponse(
    val id: Long,
    val name: String,
    val type: String,
    /** WKT, "lon lat" order. */
    val location: String?,
    val radius: Int,
    val uuid: String?,
    val major: Int,
    val minor: Int,
    val proximity: String?,
    val inside: Boolean,
    val dwelledSeconds: Int,
    val attributes: Map<String, String>?,
    val events: Array<FenceEventResponse>
)

/**
 * Carries the server's cooldown state in the same shape that FenceEvent keeps it.
 */
class FenceEventResponse(
    val id: Long,
    val type: String,
    val dwellWindow: Int,
    val cooldownPeriod: Int,
    val cooldownCurrent: Int
)

/**
 * events is nullable: a reply without it gives null rather than an empty array, so check for null
 * before iterating.
 */
class ObservationResponse(val id: Long, val events: Array<ActionResponse>?)

/**
 * One event the server decided: [id] is the fence id.
 */
class ActionResponse(
    val id: Long,
    val eventType: String,
    val proximity: String?,
    val data: MutableMap<String, String>?
)
