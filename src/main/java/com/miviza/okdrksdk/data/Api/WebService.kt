/*
 * Retrofit endpoint definitions for guest device registration, mobile key listing and lookup, key
 * open requests and battery log posts. Every call sends the same three headers (an access key, an
 * Authorization signature and a Date) and returns a Call that sends nothing until the caller
 * executes or enqueues it.
 */
package com.miviza.okdrksdk.data.Api

import com.miviza.okdrksdk.data.model.battery.BatteryRequests
import com.miviza.okdrksdk.data.model.battery.BatteryResponses
import com.miviza.okdrksdk.data.model.fetchKey.FetchKeyResponse
import com.miviza.okdrksdk.data.model.personalize.DeviceRegistrationResponse
import com.miviza.okdrksdk.data.model.personalize.DevicesResponse
import com.miviza.okdrksdk.data.model.personalize.PersonalizeRequest
import com.miviza.okdrksdk.data.model.sync.SyncResponse
import com.miviza.okdrksdk.data.model.testmodule.OpenResponse
import com.miviza.okmobilekeysdk.data.model.testmodule.TestOpenRequest

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Paths start with a slash, so Retrofit resolves them against the host root of the base URL. A
 * null header value is left out of the request, while a null body or a null mobileKeyId for the
 * {id} segment makes Retrofit throw when it builds the request.
 */
interface WebService {


    /**
     * Registers this device with a PersonalizeRequest body; checkDevicePersonalize below reads the
     * registered devices with the same headers and no body.
     */
    @POST("/api/sdk/guest/devices/register")
    fun devicePersonalize(
        @Header("X-DRK-ACCESSKEY") ACCESSKEY: String?,
        @Header("Authorization") signature: String?,
        @Header("Date") date: String?,
        @Body body: PersonalizeRequest?
    ): Call<DeviceRegistrationResponse?>?

    @GET("/api/sdk/guest/devices")
    fun checkDevicePersonalize(
        @Header("X-DRK-ACCESSKEY") ACCESSKEY: String?,
        @Header("Authorization") signature: String?,
        @Header("Date") date: String?
    ): Call<DevicesResponse?>?

    @POST("/api/sdk/guest/mobile_keys/open")
    fun openModule(
        @Header("X-DRK-ACCESSKEY") ACCESSKEY: String?,
        @Header("Authorization") signature: String?,
        @Header("Date") date: String?,
        @Body body: TestOpenRequest?
    ): Call<OpenResponse?>?

    @GET("/api/sdk/guest/mobile_keys")
    fun getSync(
        @Header("X-DRK-ACCESSKEY") ACCESSKEY: String?,
        @Header("Authorization") signature: String?,
        @Header("Date") date: String?
    ): Call<SyncResponse?>?

    @GET("/api/sdk/guest/mobile_keys/{id}")
    fun fetchKeys(
        @Header("X-DRK-ACCESSKEY") ACCESSKEY: String?,
        @Header("Authorization") signature: String?,
        @Header("Date") date: String?,
        @Path("id") mobileKeyId: Int?
    ): Call<FetchKeyResponse?>?

    @POST("/api/sdk/guest/mobile_keys/log")
    fun batteryLevel(
        @Header("X-DRK-ACCESSKEY") ACCESSKEY: String?,
        @Header("Authorization") signature: String?,
        @Header("Date") date: String?,
        @Body body: BatteryRequests?
    ): Call<BatteryResponses?>?
}
