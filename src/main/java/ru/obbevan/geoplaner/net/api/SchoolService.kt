/*
 * Declares Retrofit HTTP GET endpoints under the school/ path, resolved against the base URL of
 * whatever Retrofit instance creates the interface. Every method takes a sessionId query
 * parameter. Each returns an unsent Call that must be executed or enqueued before any request goes
 * out. Response bodies become Gson JsonObject or JsonElement trees, DTO objects or, for the
 * banner, a byte array, depending on the converters registered on that Retrofit instance.
 */
package ru.obbevan.geoplaner.net.api

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import ru.obbevan.geoplaner.net.entity.CoursesDTO
import ru.obbevan.geoplaner.net.entity.LessonsDTO
import ru.obbevan.geoplaner.net.entity.SchoolDTO
import ru.obbevan.geoplaner.net.entity.SendedLessonDTO

interface SchoolService {

    @GET("school/deleteTrackerFromSchool")
    fun deleteTrackerFromSchool(@Query("sessionId") sessionId: String, @Query("schoolId") schoolId: Long): Call<JsonObject>

    @GET("school/getAllCourses")
    fun getAllCourses(@Query("sessionId") sessionId: String, @Query("trackerId") trackerId: Long): Call<List<CoursesDTO>>

    @GET("school/getStudentFromSchoolByTrk")
    fun getStudentFromSchoolByTrk(@Query("sessionId") sessionId: String, @Query("trackerId") trackerId: Long): Call<List<SchoolDTO>>

    @GET("school/subscribeCourse")
    fun subscribeCourse(@Query("sessionId") sessionId: String): Call<JsonObject>

    @GET("school/unsubscribeCourse")
    fun unsubscribeCourse(@Query("sessionId") sessionId: String): Call<JsonObject>

    @GET("school/studentToSchool")
    fun studentToSchool(@Query("sessionId") sessionId: String, @Query(value = "school", encoded = true) schoolDTO: String): Call<JsonObject>

    @GET("school/getStudentByTrackerIdAndCourseId")
    fun getStudentByTrackerIdAndCourseId(@Query("sessionId") sessionId: String,
                                     @Query("trackerId") trackerId: Long,
                                     @Query("courseId") courseId: Long): Call<SchoolDTO>

    @GET("school/getSendedLessons")
    fun getSendedLessons(@Query("sessionId") sessionId: String,
                         @Query("trackerId") trackerId: Long,
                         @Query("courseId") courseId: Long): Call<List<SendedLessonDTO>>

    @GET("school/getAudioByNumber")
    fun getAudioByNumber(@Query("sessionId") sessionId: String,
                            @Query("audioNumber") audioNumber: Int,
                            @Query("courseId") courseId: Long): Call<LessonsDTO>

    @GET("school/setCompleteLesson")
    fun setCompleteLesson(@Query("sessionId") sessionId: String, @Query("sendedId") sendedId: Long): Call<JsonElement>

    @GET("school/getCourseBanner")
    fun getCourseBanner(@Query("sessionId") sessionId: String, @Query("courseId") courseId: Long): Call<ByteArray>

    /**
     * Retrofit appends the query parameters in declaration order: sessionId, courseId, trackerId,
     * then lessonNumber.
     */
    @GET("school/reSendLessonMessageToTracker")
    fun reSendLessonMessageToTracker(@Query("sessionId") sessionId: String,
                                     @Query("courseId") courseId: Long,
                                     @Query("trackerId") trackerId: Long,
                                     @Query("lessonNumber") lessonNumber: Int): Call<JsonObject>

}
