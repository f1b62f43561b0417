package ru.obbevan.geoplaner.net.api

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface ItekoService {

    /**
     * Register smart watch
     *
     * @param mobilePhone телефон родителя
     * @param token токен на iteko
     * @param contractId идентификатор контракта
     * @param trackerUid IMEI tracker
     * @param trackerId IMEI smart watch
     */
    @FormUrlEncoded
    @Headers(
        "key: ITEKO_API_KEY_PLACEHOLDER"
    )
    @POST("registrySmartWatch")
    fun registerSmartWatch(@Field("mobilePhone") mobilePhone: String,
                           @Field("token") token: String,
                           @Field("contractId") contractId: Long,
                           @Field("trackerUid") trackerUid: Long,
                           @Field("trackerID") trackerId: Long): Call<JsonObject>

    /**
     * Block smart watch
     *
     * @param mobilePhone телефон родителя
     * @param token токен на iteko
     */
    @FormUrlEncoded
    @Headers(
            "key: ITEKO_API_KEY_PLACEHOLDER"
    )
    @POST("blockSmartWatch")
    fun blockSmartWatch(@Field("mobilePhone") mobilePhone: String,
                        @Field("token") token: String,
                        @Field("trackerUid") trackerUid: Long,
                        @Field("trackerID") trackerId: Long): Call<JsonObject>

    /**
     * Check smart watch
     *
     * @param mobilePhone телефон родителя (просмотр событий прохода по станциям)
     * @param token был получен при регистрации умных часов
     * @param contractId идентификатор контракта
     */
    @GET("getEnterEvents")
    @Headers(
        "key: ITEKO_API_KEY_PLACEHOLDER"
    )
    fun getEnterEvents(@Query("mobilePhone") mobilePhone: String,
                       @Query("token") token: String,
                       @Query("contractId") contractId: Long,
                       @Query("startDate") startDate: Long,
                       @Query("endDate") endDate: Long): Call<JsonObject>

    /**
     * List smart watch
     *
     * @param mobilePhone телефон родителя
     * @param token токен сессии
     */
    @GET("getListInfoOfChildrens")
    @Headers(
        "key: ITEKO_API_KEY_PLACEHOLDER"
    )
    /**
     * The path spelling differs from the method name and must stay as the server route.
     */
    fun getListInfoOfChildren(@Query("mobilePhone") mobilePhone: String,
                              @Query("token") token: String): Call<JsonObject>

    /**
     * Get token
     *
     * @param mobilePhone телефон родителя
     */
    @FormUrlEncoded
    @Headers(
            "key: ITEKO_API_KEY_PLACEHOLDER"
    )
    /**
     * This is the only call here that takes no token.
     */
    @POST("getTokenByMobile")
    fun getTokenByMobile(@Field("mobilePhone") mobilePhone: String): Call<JsonObject>

    /**
     * Get balance
     *
     * @param mobilePhone телефон родителя
     * @param token токен сессии
     * @param contractId идентификатор контракта
     */
    @GET("getBalance")
    @Headers(
            "key: ITEKO_API_KEY_PLACEHOLDER"
    )
    fun getBalance(@Query("mobilePhone") mobilePhone: String,
                   @Query("token") token: String,
                   @Query("contractId") contractId: Long): Call<JsonObject>

    /**
     * Get purchase
     *
     * @param mobilePhone телефон родителя
     * @param token токен сессии
     * @param contractId идентификатор контракта
     * @param startDate дата начала периода
     * @param endDate дата окончания периода
     * @param limit количество записей
     * @param transactionType тип транзакции
     */
    @GET("getPurchases")
    @Headers(
            "key: ITEKO_API_KEY_PLACEHOLDER"
    )
    fun getPurchases(@Query("mobilePhone") mobilePhone: String,
                     @Query("token") token: String,
                     @Query("contractId") contractId: Long,
                     @Query("startDate") startDate: Long,
                     @Query("endDate") endDate: Long,
                     @Query("limit") limit: Long,
                     @Query("transactionType") transactionType: Int): Call<JsonObject>
}
