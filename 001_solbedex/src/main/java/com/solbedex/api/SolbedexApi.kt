/*
 * Retrofit interface whose methods each return a Call that sends nothing until it is executed or
 * enqueued.
 */
package com.solbedex.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit interface of the SolbeDex server. Each URL is passed in by the caller.
 */
interface SolbedexApi {

    @POST
    fun getInstallId(@Url url: String, @Body request: InstallRequest): Call<InstallIdResponse>

    @PUT
    fun updateInstanceId(@Url url: String, @Body request: InstanceIdUpdateRequest): Call<InstallIdResponse>

    @GET
    fun getLocations(
        @Url url: String,
        @Query("installId") installId: Long,
        @Query("latitude") latitude: Double,
        @Query("longitude") longitude: Double,
        @Query("radius") radius: Int
    ): Call<Array<FenceResponse>>

    @POST
    fun sendObservation(@Url url: String, @Body request: ObservationRequest): Call<ObservationResponse>

    /**
     * Call<Any> accepts whatever body comes back, without a typed shape.
     */
    @POST
    fun sendException(@Url url: String, @Body report: ErrorReport): Call<Any>
}
