/*
 * Converts byte arrays to and from JSON for Gson as Base64 text, with no line breaks, so each
 * array is one JSON string value.
 */
package ru.obbevan.geoplaner.utils;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ByteArrayDeserializer implements JsonDeserializer<byte[]>, JsonSerializer<byte[]> {

    @Override
    public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The element must hold a string, and the NO_WRAP flag matches serialize so round trips
        // give back the same bytes.
        return Base64.decode(json.getAsString(), Base64.NO_WRAP);
    }

    @Override
    public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
        return new Gson().toJsonTree(Base64.encodeToString(src, Base64.NO_WRAP));
    }
}
