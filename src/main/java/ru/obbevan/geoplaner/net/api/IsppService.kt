package ru.obbevan.geoplaner.net.api

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import ru.obbevan.geoplaner.net.entity.TrackerOrganizerDTO

/**
 * "Дневник"
 *
 */
interface IsppService {

    /**
     * Регистрация в сервисе дневник
     *
     * @param sessionId идентификатор сессии
     * @param isppData строка, содержащая информацию о пользователе
     */
    @GET("ispp/isppRegistration")
    fun isppRegistration(@Query("sessionId") sessionId: String,
                         @Query(value = "isppData", encoded = true) isppData: String): Call<JsonObject>

    /**
     * Очищает данные дневника для трекера
     *
     * @param sessionId идентификатор сессии
     * @param trackerId идентификатор трекера
     */
    @POST("ispp/clearIsppTrackerData")
    fun clearIsppTrackerData(@Query("sessionId") sessionId: String,
                             @Query("trackerId") trackerId: Long): Call<JsonObject>

    /**
     * Получить список "дневника" для дочерних трекеров
     *
     * @param sessionId идентификатор сессии
     * @param deviceId идентификатор трекера
     */
    @GET("ispp/getOrganizerData")
    fun getOrganizerData(@Query("sessionId") sessionId: String,
                         @Query("deviceId") deviceId: Long): Call<JsonObject>

    /**
     * Создать или изменить запись "дневника"
     *
     * @param sessionId идентификатор сессии
     * @param trackerOrganizerDTO запись "дневника"
     */
    @GET("ispp/createOrEditOrganizer")
    fun createOrEditOrganizer(@Query("sessionId") sessionId: String,
                              @Query(value = "organizerData", encoded = true) trackerOrganizerDTO: TrackerOrganizerDTO): Call<JsonObject>

    /**
     * Удалить запись из "дневника"
     *
     * @param sessionId идентификатор сессии
     * @param organizerDataId идентификатор записи "дневника"
     */
    @GET("ispp/deleteOrganizer")
    fun deleteOrganizer(@Query("sessionId") sessionId: String,
                        @Query("organizerDataID") organizerDataId: Long): Call<JsonObject>

}
