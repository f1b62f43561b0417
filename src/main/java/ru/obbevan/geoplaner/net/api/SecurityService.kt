/*
 * Declares Retrofit endpoints under security/ for sessions, password reset, availability checks,
 * division codes and SIM user data. Calls made for a signed-in user take a sessionId query
 * parameter, while the pre-login calls use login, email or phone number instead.
 */
package ru.obbevan.geoplaner.net.api

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import ru.obbevan.geoplaner.net.entity.UserSimData

interface SecurityService {

    @FormUrlEncoded
    @POST("security/startSession")
    fun startSession(@Query("login") login: String, @Field("password") password: String): Call<String>

    @GET("security/stopSession")
    fun stopSession(@Query("sessionId") sessionId: String): Call<JsonElement>

    @GET("security/resetPassword")
    fun resetPassword(@Query("login") login: String, @Query("email") email: String, @Query("mobilePhoneNumber") mobilePhoneNumber: String): Call<JsonElement>

    /**
     * code and newPassword travel in the form body; login, email and phone number stay in the
     * query string.
     */
    @FormUrlEncoded
    @POST("security/setNewPassword")
    fun setNewPassword(@Query("login") login: String, @Query("email") email: String, @Query("mobilePhoneNumber") mobilePhoneNumber: String, @Field("code") code: String,
                       @Field("newPassword") newPassword: String): Call<JsonElement>

    @GET("security/isAvailableRegisterUserByData")
    fun isAvailableRegisterUserByData(@Query("email") email: String, @Query("login") login: String, @Query("mobilePhoneNumber") mobilePhoneNumber: String): Call<Boolean>

    @GET("security/isAvailableEmail")
    fun isAvailableEmail(@Query("email") email: String): Call<Boolean>

    @GET("security/isAvailableLogin")
    fun isAvailableLogin(@Query("login") login: String): Call<Boolean>

    @GET("security/isAvailableMobilePhoneNumber")
    fun isAvailableMobilePhoneNumber(@Query("mobilePhoneNumber") mobilePhoneNumber: String): Call<Boolean>

    /**
     * This POST is not form-encoded, so the plain String body is serialized by the Retrofit
     * instance's converter.
     */
    @POST("security/setDivisionCode")
    fun addDivisionCode(@Query("sessionId") sessionId: String, @Body divisionCode: String): Call<JsonObject>

    /**
     * Retrofit repeats a list query parameter once per element, so ids 5 and 7 yield
     * deviceIds=5&deviceIds=7, and an empty list sends no deviceIds parameter at all.
     */
    @GET("security/isCorporateSim")
    fun isCorporateSim(@Query("sessionId") sessionId: String, @Query("deviceIds") deviceIds: List<Long>): Call<Boolean>

    @GET("security/getSimUserData")
    fun getSimUserData(@Query("sessionId") sessionId: String, @Query("userId") userId: Long): Call<UserSimData>

    @POST("security/setNewSimUserData")
    fun setNewSimUserData(@Query("sessionId") sessionId: String, @Body userSimDataDto: UserSimData): Call<JsonObject>

    @GET("security/deleteSimUserData")
    fun deleteSimUserData(@Query("sessionId") sessionId: String, @Query("userId") userId: Long): Call<JsonObject>

}
