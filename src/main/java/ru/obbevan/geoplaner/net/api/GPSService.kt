package ru.obbevan.geoplaner.net.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import ru.obbevan.geoplaner.net.entity.TrackerLocationDTO

/**
 * Сервис определения местоположения по GPS
 *
 */
interface GPSService {

    /**
     * Получить историю местоположений трекера
     *
     * @param sessionId идентификатор сессии
     * @param trackerId идентификатор трекера
     * @param from дата начала периода
     * @param till дата окончания периода
     */
    @GET("gps/getHistoryLocations")
    fun getHistoryLocations(@Query("sessionId") sessionId: String,
                            @Query("trackerId") trackerId: Long,
                            @Query("from") from: String,
                            @Query("till") till: String): Call<List<TrackerLocationDTO>>

}
