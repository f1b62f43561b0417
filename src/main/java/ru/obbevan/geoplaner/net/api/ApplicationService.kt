package ru.obbevan.geoplaner.net.api

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Paths start with "/", so Retrofit resolves them from the host root and drops any path in the
 * base URL, unlike the relative "profile/appLockRequest".
 */
interface ApplicationService {

    /**
     * Запросить блокировку приложения на трекере
     *
     * @param sessionId идентификатор сессии
     * @param trackerId профиль трекера
     */
    @GET("/appLockRequest")
    fun appLockRequest(@Query("sessionId") sessionId: String,
                       @Query("trackerId") trackerId: Long): Call<JsonObject>

    /**
     * Запросить разблокировку приложения на трекере
     *
     * @param sessionId идентификатор сессии
     * @param trackerId профиль трекера
     */
    @GET("/appUnLockRequest")
    fun appUnLockRequest(@Query("sessionId") sessionId: String,
                         @Query("trackerId") trackerId: Long): Call<JsonObject>

}
