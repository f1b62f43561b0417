/*
 * Converts Date values to and from JSON as epoch milliseconds for Gson. Writing a null Date emits
 * JSON null. Reading a JSON null, or getting a null reader, yields Date(0), the epoch, and never
 * null.
 */
package ru.obbevan.geoplaner.utils

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.util.Date

class DateTimestampTypeAdapter : TypeAdapter<Date>() {


    override fun write(out: JsonWriter?, value: Date?) {
        if (value == null) {
            out!!.nullValue()
        } else {
            out!!.value(value.time)
        }
    }

    override fun read(reader: JsonReader?): Date {
        if (reader == null) {
            return Date(0)
        }

        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return Date(0)
        }
        return Date(reader.nextLong())
    }
}
