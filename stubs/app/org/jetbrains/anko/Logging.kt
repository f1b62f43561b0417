// Small replacement for Anko's logging (org.jetbrains.anko, anko-commons), which is not served on
// Maven Central: the logger type, its factories and the error/info calls the app makes, written
// over android.util.Log.
package org.jetbrains.anko

import android.util.Log

/**
 * Unlike Anko, loggerTag has no default taken from the class.
 */
interface AnkoLogger {
    val loggerTag: String
}

fun AnkoLogger(clazz: Class<*>): AnkoLogger = object : AnkoLogger {
    override val loggerTag = tagOf(clazz)
}

inline fun <reified T : Any> AnkoLogger(): AnkoLogger = AnkoLogger(T::class.java)

fun AnkoLogger.error(message: Any?) = write(Log.ERROR) { message }

fun AnkoLogger.error(message: () -> Any?) = write(Log.ERROR, message)

fun AnkoLogger.info(message: Any?) = write(Log.INFO) { message }

fun AnkoLogger.info(message: () -> Any?) = write(Log.INFO, message)

// The message is only built when the tag is loggable at that level.
private fun AnkoLogger.write(level: Int, message: () -> Any?) {
    if (Log.isLoggable(loggerTag, level)) Log.println(level, loggerTag, message()?.toString() ?: "null")
}

// Log tags were limited to 23 characters before API 26, so longer class names are cut.
private fun tagOf(clazz: Class<*>): String = clazz.simpleName.take(23)
