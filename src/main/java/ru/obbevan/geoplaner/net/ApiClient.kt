package ru.obbevan.geoplaner.net

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ru.obbevan.geoplaner.net.api.GPSService
import ru.obbevan.geoplaner.net.api.GeoIpService
import ru.obbevan.geoplaner.net.api.IsppService
import ru.obbevan.geoplaner.net.api.ItekoService
import ru.obbevan.geoplaner.net.api.ProfileService
import ru.obbevan.geoplaner.net.api.SchoolService
import ru.obbevan.geoplaner.net.api.SecurityService
import ru.obbevan.geoplaner.net.api.SupportService
import ru.obbevan.geoplaner.net.entity.*
import ru.obbevan.geoplaner.net.exceptions.AuthException
import ru.obbevan.geoplaner.net.exceptions.MoskvException
import ru.obbevan.geoplaner.utils.ByteArrayDeserializer
import ru.obbevan.geoplaner.utils.DateTimestampTypeAdapter
import ru.obbevan.geoplaner.utils.ZoneDTODeserializer
import java.io.IOException
import java.net.URLEncoder
import java.util.Date

/**
 * Every server call of the app; each member blocks, so callers run it off the main thread.
 * Base URLs come from the system properties geoplaner.api.url and geoplaner.iteko.url. Errors:
 * HTTP 401 -> AuthException, 400 -> IllegalArgumentException, other non-2xx and network failures ->
 * IOException.
 */
class ApiClient() {

    /**
     * Shared by the Retrofit converter, json() and the Iteko item parsing, so an adapter
     * registered here applies to requests and answers alike. Lenient mode accepts slightly
     * malformed JSON such as unquoted keys.
     */
    val gson: Gson = GsonBuilder()
            .setLenient()
            .registerTypeHierarchyAdapter(ZoneDTO::class.java, ZoneDTODeserializer())
            .registerTypeHierarchyAdapter(Date::class.java, DateTimestampTypeAdapter())
            .registerTypeHierarchyAdapter(ByteArray::class.java, ByteArrayDeserializer())
            .create()

    /**
     * One client serves both Retrofit instances, so they share its connection pool and threads.
     */
    private val http = OkHttpClient()
    private val converter = GsonConverterFactory.create(gson)
    /**
     * Retrofit requires a base URL ending in '/', and a value set through the property must keep
     * it.
     */
    private val main = Retrofit.Builder().baseUrl(System.getProperty("geoplaner.api.url", "http://127.0.0.1:8089/"))
            .client(http).addConverterFactory(converter).build()
    /**
     * The trailing slash keeps iteko in the path: a relative path "p" resolves to /iteko/p.
     * Without the slash it would replace iteko and become /p.
     */
    private val itekoRetrofit = Retrofit.Builder().baseUrl(System.getProperty("geoplaner.iteko.url", "http://127.0.0.1:8089/iteko/"))
            .client(http).addConverterFactory(converter).build()

    /**
     * Service proxies are built once here, and each method call on them makes a fresh Call.
     */
    private val security = main.create(SecurityService::class.java)
    private val profile = main.create(ProfileService::class.java)
    private val school = main.create(SchoolService::class.java)
    private val support = main.create(SupportService::class.java)
    private val gps = main.create(GPSService::class.java)
    private val ispp = main.create(IsppService::class.java)
    private val geoIp = main.create(GeoIpService::class.java)
    private val iteko = itekoRetrofit.create(ItekoService::class.java)

    /** Executes the call; a non-2xx answer throws (see the class comment) unless [raw]. */
    private fun <T> exec(call: Call<T>, raw: Boolean = false): Response<T> {
        // Blocks the calling thread. A Retrofit Call runs only once, so every public method builds
        // a new one.
        val response = call.execute()
        // With raw set, a non-2xx response is returned as it is: body() is then null and the
        // content sits in errorBody().
        if (response.isSuccessful || raw) return response
        // string() consumes the error body, so it is read here once. Only a missing error body
        // falls back to the reason text; an empty one gives an empty message.
        val message = response.errorBody()?.string() ?: response.message()
        // Only 401 and 400 get their own exception types, so callers can tell authorization
        // failures and rejected input apart from other errors.
        throw when (response.code()) {
            401 -> AuthException(message)
            400 -> IllegalArgumentException(message)
            else -> IOException("HTTP ${response.code()}: $message")
        }
    }

    /** Iteko envelope {"result": {"resultCode", "description"}, "items"/"item": ..}: resultCode 0 or [refused]. */
    private fun itekoResult(call: Call<JsonObject>, refused: (String) -> Exception = ::IOException): JsonObject {
        // The envelope is checked only after an HTTP 2xx. A 2xx with no body throws
        // NullPointerException here.
        val answer = exec(call).body()!!
        val result = answer.getAsJsonObject("result")
        // Any nonzero resultCode is a refusal. Its description becomes the exception message
        // through refused, which is IOException by default.
        if (result["resultCode"].asInt != 0) throw refused(result["description"].asString)
        return answer
    }

    /**
     * DTO parameters go as URL-encoded JSON text: {"a":1} becomes %7B%22a%22%3A1%7D, and a space
     * becomes '+'.
     */
    private fun json(dto: Any): String = URLEncoder.encode(gson.toJson(dto), "UTF-8")

    // Security
    fun startSession(login: String, password: String): String = exec(security.startSession(login, password)).body()!!
    /**
     * Like every body()!! in this class, a 2xx answer with an empty body throws
     * NullPointerException instead of returning.
     */
    fun checkPhoneNumber(phone: String): Boolean = exec(security.isAvailableMobilePhoneNumber(phone)).body()!!
    fun resetPassword(phone: String) { exec(security.resetPassword(phone, "", phone)) }
    fun setNewPassword(phone: String, code: String, newPassword: String) { exec(security.setNewPassword(phone, "", phone, code, newPassword)) }
    fun isCorporateSim(sessionKey: String, phoneNumbers: List<Long>): Boolean = exec(security.isCorporateSim(sessionKey, phoneNumbers)).body()!!
    fun getSimUserData(sessionKey: String, userId: Long): UserSimData = exec(security.getSimUserData(sessionKey, userId)).body()!!
    fun setNewSimUserData(sid: String, data: UserSimData) { exec(security.setNewSimUserData(sid, data)) }
    fun deleteSimUserData(sid: String, userId: Long) { exec(security.deleteSimUserData(sid, userId)) }
    fun addDivisionCode(sid: String, divisionCode: String) { exec(security.addDivisionCode(sid, divisionCode)) }

    // Profile
    fun getProfile(sid: String): ProfileDTO = exec(profile.getProfile(sid)).body()!!
    fun registerUser(fio: String, phone: String, email: String, code: String) { exec(profile.registerUser(fio, phone, email, code)) }
    fun generateAndSendPasswordTo(email: String, phone: String) { exec(profile.generateAndSendPasswordTo(email, phone)) }
    fun setProfileTimeZone(sid: String, tz: TimeZone) { exec(profile.setProfileTimeZone(sid, tz)) }
    fun registerNotificationToken(sid: String, platform: PushNotificationPlatform, token: String) { exec(profile.registerNotificationToken(sid, platform, token)) }
    fun deleteNotificationToken(sessionId: String, platform: PushNotificationPlatform, notificationToken: String) { exec(profile.deleteNotificationToken(sessionId, platform, notificationToken)) }
    fun setSelectedTracker(sid: String, trackerId: Long) { exec(profile.setSelectedTracker(sid, trackerId)) }
    fun setProfileFio(sid: String, fio: String) { exec(profile.setProfileFio(sid, fio)) }
    fun setProfileEmail(sid: String, email: String) { exec(profile.setProfileEmail(sid, email)) }
    fun setProfilePhoneNumber(sid: String, phoneNumber: String) { exec(profile.setProfilePhoneNumber(sid, phoneNumber)) }
    fun setProfilePassword(sid: String, oldPassword: String, newPassword: String) { exec(profile.setProfilePassword(sid, oldPassword, newPassword)) }
    fun getNotificationHistory(sid: String, userId: Long): List<NotifyHistoryDTO> = exec(profile.getNotifyHistory(sid, userId)).body()!!
    fun userPayInfo(sid: String, userId: Long): UserPaymentInfoDTO = exec(profile.userPayInfo(sid, userId)).body()!!
    fun checkTinkoffPaymentInitService(sid: String, userId: Long) { exec(profile.checkTinkoffPaymentInitService(sid, userId)) }
    fun getHistoryByUserId(sid: String, userId: Long): List<HistoryViewDTO> = exec(profile.getHistoryByUserId(sid, userId)).body()!!
    /**
     * Returns the Long the server assigns to the new payment. PaymentsDTO goes as URL-encoded
     * JSON.
     */
    fun createPayment(sid: String, payment: PaymentsDTO): Long = exec(profile.createPayment(sid, json(payment))).body()!!
    fun updatePayment(sid: String, payment: PaymentsDTO) { exec(profile.updatePayment(sid, json(payment))) }
    fun pauseTracker(sid: String, trackerId: Long) { exec(profile.pauseTracker(sid, trackerId)) }
    fun depauseTracker(sid: String, trackerId: Long) { exec(profile.depauseTracker(sid, trackerId)) }
    fun deactivateTracker(sid: String, trackerId: Long) { exec(profile.deactivateTracker(sid, trackerId)) }
    fun discardPayment(sid: String, orderId: Long) { exec(profile.discardPayment(sid, orderId)) }
    /** The caller reads isSuccessful itself, so a non-2xx answer is handed back, not thrown. */
    fun assignTracker(sid: String, data: AssignTrackerData): Response<AssignTrackerResponse> = exec(profile.assignTracker(sid, json(data)), raw = true)
    fun addNewOtherTracker(sid: String, phoneNumber: String) { exec(profile.addNewOtherTracker(sid, phoneNumber)) }
    fun saveProfileTrackerCNF(sid: String, trackerId: Long, color: ProfileTrackerColor, name: String, frame: ProfileTrackerFrame) { exec(profile.saveProfileTrackerCNF(sid, trackerId, color, name, frame)) }
    fun saveProfileTrackerUpdInterval(sid: String, trackerId: Long, gpsUpdateInterval: Long) { exec(profile.saveProfileTrackerUpdInterval(sid, trackerId, gpsUpdateInterval)) }
    fun saveProfileTrackerPedo(sid: String, trackerId: Long, state: Boolean) { exec(profile.saveProfileTrackerPedo(sid, trackerId, state)) }
    fun saveProfileTrackerTelBook(sid: String, trackerId: Long, phoneBook: Array<PhoneBookItem>) { exec(profile.saveProfileTrackerTelBook(sid, trackerId, json(phoneBook))) }
    fun saveProfileTrackerAlarms(sid: String, trackerId: Long, alarms: Array<AlarmItem>) { exec(profile.saveProfileTrackerAlarms(sid, trackerId, json(alarms))) }
    /**
     * The Int is mapped to the TrackerSoundProfile whose type matches it. If none matches,
     * NoSuchElementException is thrown before any request. this.profile is needed because the
     * parameter shadows the service.
     */
    fun setTrackerSoundProfile(sid: String, trackerId: Long, profile: Int) { exec(this.profile.setTrackerSoundProfile(sid, trackerId, TrackerSoundProfile.values().first { it.type == profile })) }
    fun setTrackerHeartsCount(sid: String, trackerId: Long, count: Int) { exec(profile.setTrackerHeartsCount(sid, trackerId, count)) }
    fun appLockRequest(sid: String, trackerId: Long) { exec(profile.appLockRequest(sid, trackerId)) }
    fun appUnlockRequest(sid: String, trackerId: Long) { exec(profile.appUnlockRequest(sid, trackerId)) }
    fun findObbevan(sid: String, trackerId: Long) { exec(profile.findObbevan(sid, trackerId)) }
    fun sendForcePlace(sid: String, trackerId: Long) { exec(profile.sendForcePlace(sid, trackerId)) }
    fun makeMonitoringCall(sid: String, trackerId: Long, phone: String) { exec(profile.makeMonitoringCall(sid, trackerId, phone)) }
    fun rebootTracker(sid: String, trackerId: Long) { exec(profile.rebootTracker(sid, trackerId)) }
    fun shutdownTracker(sid: String, trackerId: Long) { exec(profile.shutdownTracker(sid, trackerId)) }
    /**
     * The service takes the request before trackerId, the reverse of this method's order.
     */
    fun setProfileTrackerPhoto(sid: String, trackerId: Long, request: PhotoRequest) { exec(profile.setProfileTrackerPhoto(sid, request, trackerId)) }
    fun clearProfileTrackerPhoto(sid: String, trackerId: Long) { exec(profile.clearProfileTrackerPhoto(sid, trackerId)) }
    fun getTrackerMessages(sid: String, deviceId: Long): List<TrackerAnyMessageDTO> = exec(profile.getTrackerMessages(sid, deviceId)).body()!!
    fun getFotoMessage(sid: String, messageId: Long): ByteArray = exec(profile.getFotoMessage(sid, messageId)).body()!!
    fun getAudioMessage(sid: String, messageId: Long): ByteArray = exec(profile.getAudioMessage(sid, messageId)).body()!!
    fun deleteImageMessageId(sid: String, messageId: Long) { exec(profile.deleteImageMessageId(sid, messageId)) }
    fun requestPhoto(sid: String, trackerId: Long) { exec(profile.photoMessageRequest(sid, trackerId)) }
    fun sendTextMsg(sid: String, trackerId: Long, text: String) { exec(profile.sendTextMsg(sid, trackerId, text)) }
    fun sendAudioMessage(sid: String, message: TrackerAudioMessageDTO) { exec(profile.sendAudioMessage(sid, message)) }
    fun getLastTrackerLocation(sid: String, trackerId: Long): TrackerLocationDTO = exec(profile.getLastTrackerLocaion(sid, trackerId)).body()!!
    fun createPlaces(sid: String, walkRule: WalkRuleDTO) { exec(profile.createPlaces(sid, json(walkRule))) }
    fun removePlaces(sid: String, trackerId: Long, walkRuleId: Long) { exec(profile.removePlaces(sid, trackerId, walkRuleId)) }
    fun linkHomeWifi(sid: String, wifi: HomeWifiStationsDTO) { exec(profile.setNewHomeWifi(sid, json(wifi))) }

    // GPS
    fun getHistoryLocations(sid: String, trackerId: Long, from: String, till: String): List<TrackerLocationDTO> = exec(gps.getHistoryLocations(sid, trackerId, from, till)).body()!!

    // Support
    fun getMyMessages(sid: String, count: Int): List<MessageDTO> = exec(support.getMyMessages(sid, count)).body()!!
    fun sendQuestion(sid: String, text: String) { exec(support.sendQuestion(sid, text)) }
    /**
     * These calls take no session key. They take a userId instead, as returned by
     * getNotAuthorizedUserId.
     */
    fun getMyNotAuthorizedMessages(userId: Long, count: Int): List<MessageDTO> = exec(support.getMyNotAuthorizedMessages(userId, count)).body()!!
    fun sendNotAuthorizedQuestion(userId: Long, text: String) { exec(support.sendNotAuthorizedQuestion(userId, text)) }
    fun getNotAuthorizedUserId(): Long = exec(support.getNotAuthorizedUserId()).body()!!

    // School
    fun getAllCourses(sid: String, trackerId: Long): List<CoursesDTO> = exec(school.getAllCourses(sid, trackerId)).body()!!
    fun getStudentByTrackerIdAndCourseId(sid: String, trackerId: Long, courseId: Long): SchoolDTO = exec(school.getStudentByTrackerIdAndCourseId(sid, trackerId, courseId)).body()!!
    /**
     * this.school is needed because the parameter school shadows the service property.
     */
    fun studentToSchool(sid: String, school: SchoolDTO) { exec(this.school.studentToSchool(sid, json(school))) }
    fun deleteTrackerFromSchool(sid: String, schoolId: Long) { exec(school.deleteTrackerFromSchool(sid, schoolId)) }
    fun subscribeCourse(sid: String) { exec(school.subscribeCourse(sid)) }
    fun getSendedLessons(sid: String, trackerId: Long, courseId: Long): List<SendedLessonDTO> = exec(school.getSendedLessons(sid, trackerId, courseId)).body()!!
    /**
     * The service takes number before courseId, the reverse of this method's order.
     */
    fun getAudioByNumber(sid: String, courseId: Long, number: Int): LessonsDTO = exec(school.getAudioByNumber(sid, number, courseId)).body()!!
    fun setCompleteLesson(sid: String, sendedId: Long) { exec(school.setCompleteLesson(sid, sendedId)) }
    fun getCourseBanner(sid: String, courseId: Long): ByteArray = exec(school.getCourseBanner(sid, courseId)).body()!!
    fun reSendLessonMessageToTracker(sid: String, courseId: Long, trackerId: Long, lessonNumber: Int) { exec(school.reSendLessonMessageToTracker(sid, courseId, trackerId, lessonNumber)) }

    // ISPP
    fun isppRegistration(sid: String, data: IsppRegistrationDTO) { exec(ispp.isppRegistration(sid, json(data))) }
    fun clearIsppTrackerData(sid: String, trackerId: Long) { exec(ispp.clearIsppTrackerData(sid, trackerId)) }

    // Iteko
    fun requestItekoToken(phone: String) { itekoResult(iteko.getTokenByMobile(phone)) }
    /**
     * Items are parsed with the shared gson, so its Date and ByteArray adapters apply to Iteko
     * entities too.
     */
    fun getItekoChildrenList(phone: String, token: String): List<ItekoChild> = gson.fromJson(itekoResult(iteko.getListInfoOfChildren(phone, token))["items"], Array<ItekoChild>::class.java).toList()
    /**
     * Only this Iteko call turns a refusal into MoskvException. HTTP and network errors still
     * follow exec.
     */
    fun registerSmartWatch(phone: String, token: String, contractId: Long, trackerUid: Long, trackerPrintNum: Long) { itekoResult(iteko.registerSmartWatch(phone, token, contractId, trackerUid, trackerPrintNum), ::MoskvException) }
    fun blockSmartWatch(phone: String, token: String, cardNo: Long, cardPrintedNo: Long) { itekoResult(iteko.blockSmartWatch(phone, token, cardNo, cardPrintedNo)) }
    fun getEnterEvents(phone: String, token: String, contractId: Long, startDate: Long, endDate: Long): List<ItekoEvent> = gson.fromJson(itekoResult(iteko.getEnterEvents(phone, token, contractId, startDate, endDate))["items"], Array<ItekoEvent>::class.java).toList()
    /**
     * The balance comes as the single object under "item", not as an "items" array.
     */
    fun getBalance(phone: String, token: String, contractId: Long): ItekoBalanceInfo = gson.fromJson(itekoResult(iteko.getBalance(phone, token, contractId))["item"], ItekoBalanceInfo::class.java)
    fun getPurchases(phone: String, token: String, contractId: Long, startDate: Long, endDate: Long, limit: Long, transactionType: Int): List<ItekoPurchase> = gson.fromJson(itekoResult(iteko.getPurchases(phone, token, contractId, startDate, endDate, limit, transactionType))["items"], Array<ItekoPurchase>::class.java).toList()

    // Geo IP
    fun geoIpLatLng(): LatLng = exec(geoIp.getGeoIp()).body()!!.let { LatLng(it["latitude"].asDouble, it["longitude"].asDouble) }
}
