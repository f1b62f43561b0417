/*
 * Declares Retrofit GET endpoints under support/ for listing and sending support messages in two
 * parallel forms: one keyed by sessionId and one keyed by a Long userId with no session. Message
 * text is sent as a query parameter, so Retrofit URL-encodes it into the request URL.
 */
package ru.obbevan.geoplaner.net.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import ru.obbevan.geoplaner.net.entity.MessageDTO

interface SupportService {

    @GET("support/getMyMessages")
    fun getMyMessages(@Query("sessionId") sessionId: String, @Query("count") count: Int): Call<List<MessageDTO>>

    @GET("support/getMyNotAuthorizedMessages")
    fun getMyNotAuthorizedMessages(@Query("userId") userId: Long, @Query("count") count: Int): Call<List<MessageDTO>>

    @GET("support/sendQuestion")
    fun sendQuestion(@Query("sessionId") sessionId: String, @Query("messageText") messageText: String): Call<MessageDTO>

    @GET("support/sendNotAuthorizedQuestion")
    fun sendNotAuthorizedQuestion(@Query("userId") userId: Long, @Query("messageText") messageText: String): Call<MessageDTO>

    @GET("support/getNotAuthorizedUserId")
    fun getNotAuthorizedUserId(): Call<Long>

}
