package com.galvetor.android.core.network

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * Raw POST to a full endpoint URL, returning the JSON response body.
 */
interface ApiService {

    @POST
    fun executePost(@Url url: String, @Body request: Any): Call<JsonObject>

}
