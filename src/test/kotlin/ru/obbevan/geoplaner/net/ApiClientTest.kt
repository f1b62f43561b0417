package ru.obbevan.geoplaner.net

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import ru.obbevan.geoplaner.AppTest
import ru.obbevan.geoplaner.net.entity.AlarmItem
import ru.obbevan.geoplaner.net.entity.GPSLocation
import ru.obbevan.geoplaner.net.entity.TrackerSoundProfile
import ru.obbevan.geoplaner.net.entity.WalkRuleDTO
import ru.obbevan.geoplaner.net.entity.WalkRuleType
import ru.obbevan.geoplaner.net.entity.ZoneCircleDTO
import ru.obbevan.geoplaner.net.entity.ZonePolygonDTO
import ru.obbevan.geoplaner.net.entity.ZoneType
import ru.obbevan.geoplaner.net.exceptions.AuthException
import ru.obbevan.geoplaner.net.exceptions.MoskvException
import java.io.IOException

class ApiClientTest : AppTest() {
    private val api get() = app.apiClient

    private inline fun <reified E : Exception> assertThrows(block: () -> Unit) {
        try {
            block()
            fail("expected ${E::class.java.simpleName}")
        } catch (e: Exception) {
            if (e !is E) throw AssertionError("expected ${E::class.java.simpleName}, got $e", e)
        }
    }

    private fun accountWithTracker(phone: String): Long {
        val spec = JsonParser.parseString("""{"phone":"$phone","password":"secret1","fio":"Иванов Иван",
            "email":"i@example.com","timeZone":"MOSCOW","trackers":[{"name":"Часы","deviceId":${phone.takeLast(6)}}]}""").asJsonObject
        return server.seedAccount(spec).getAsJsonArray("trackerIds")[0].asLong
    }

    @Test
    fun errorsReachCallersAsTheExceptionsTheyCatch() {
        val phone = newPhone()
        server.addAccount(phone, "secret1", "Иванов Иван", "i@example.com", "MOSCOW")
        assertThrows<AuthException> { api.startSession(phone, "wrong") }
        assertThrows<IOException> { api.getProfile("no-such-session") }

        val newcomer = newPhone()
        assertTrue(api.checkPhoneNumber(newcomer))
        assertFalse(api.checkPhoneNumber(phone))
        api.generateAndSendPasswordTo("n@example.com", newcomer)
        assertThrows<IllegalArgumentException> { api.registerUser("Новиков", newcomer, "n@example.com", "x" + server.lastSmsCode(newcomer)) }
        api.resetPassword(phone)
        assertThrows<IllegalArgumentException> { api.setNewPassword(phone, "x" + server.lastSmsCode(phone), "newpass1") }

        val closed = java.net.ServerSocket(0).use { it.localPort }
        System.setProperty("geoplaner.api.url", "http://127.0.0.1:$closed/")
        try {
            assertThrows<IOException> { ApiClient().startSession(phone, "secret1") }
        } finally {
            System.setProperty("geoplaner.api.url", server.mainBaseUrl())
        }
    }

    @Test
    fun encodedJsonParametersAndZonesComeBackAsSent() {
        val phone = newPhone()
        val trackerId = accountWithTracker(phone)
        val sid = api.startSession(phone, "secret1")

        api.saveProfileTrackerAlarms(sid, trackerId, arrayOf(AlarmItem("07:30", "0111110", true), AlarmItem("08:00 & later", "1000001", false)))
        val circle = ZoneCircleDTO().apply { name = "Дом"; center = GPSLocation(55.7, 37.6); radius = 150.0 }
        val polygon = ZonePolygonDTO().apply {
            name = "Школа"
            vertexes = listOf(55.0 to 37.0, 55.1 to 37.0, 55.1 to 37.1).map { (la, lo) -> GPSLocation(la, lo) }
        }
        api.createPlaces(sid, WalkRuleDTO().apply { type = WalkRuleType.values()[0]; trackers = listOf(trackerId); zones = listOf(circle, polygon) })
        api.setTrackerSoundProfile(sid, trackerId, 3)

        val profile = api.getProfile(sid)
        val tracker = profile.trackers.first { it.trackerId == trackerId }
        assertEquals(listOf("07:30", "08:00 & later"), tracker.alarms.map { it.time })
        assertEquals(false, tracker.alarms[1].isOn)
        assertEquals(TrackerSoundProfile.VIBRATION, tracker.soundProfile)
        val zones = profile.walkRules.single().zones
        assertEquals(listOf(ZoneType.CIRCLE, ZoneType.POLYGON), zones.map { it.type })
        assertEquals(150.0, (zones[0] as ZoneCircleDTO).radius, 0.0)
        assertEquals(3, (zones[1] as ZonePolygonDTO).vertexes.size)
    }

    @Test
    fun schoolCardAnswersAreCheckedAndParsed() {
        val phone = newPhone()
        assertThrows<IOException> { api.requestItekoToken(phone) }
        val child = JsonParser.parseString("""{"firsName":"Анна","secondName":"Петровна","surName":"Иванова",
            "contractID":77,"groupName":"3А","cardInfo":[]}""").asJsonObject
        server.setItekoData(phone, JsonObject().apply { add("children", JsonArray().apply { add(child) }) })
        api.requestItekoToken(phone)
        val token = server.lastItekoToken(phone)
        assertThrows<IOException> { api.getItekoChildrenList(phone, token + "0") }
        val children = api.getItekoChildrenList(phone, token)
        assertEquals(listOf("Анна"), children.map { it.firsName })
        assertEquals(77L, children[0].contractID)

        api.registerSmartWatch(phone, token, 77, 123456, 654321)
        assertThrows<MoskvException> { api.registerSmartWatch(phone, token, 77, 123456, 654321) }
    }
}
