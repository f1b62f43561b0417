package ru.obbevan.geoplaner.net.api

import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.GET

/**
 * Местоположение по IP-адресу клиента
 *
 */
interface GeoIpService {

    /**
     * Получить примерные координаты: {"latitude": .., "longitude": ..}
     */
    @GET("geo/ip")
    fun getGeoIp(): Call<JsonObject>

}
