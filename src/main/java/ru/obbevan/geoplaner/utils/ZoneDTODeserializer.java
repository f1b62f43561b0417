/*
 * Lets Gson read and write the ZoneDTO type as either a circle or a polygon zone. On reading, the
 * keys present in the JSON object choose the subclass, which a plain Gson then fills. On writing,
 * whichever zone part is set is written, and the circle part is checked first.
 */
package ru.obbevan.geoplaner.utils;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import ru.obbevan.geoplaner.net.entity.ZoneCircleDTO;
import ru.obbevan.geoplaner.net.entity.ZoneDTO;
import ru.obbevan.geoplaner.net.entity.ZonePolygonDTO;

public class ZoneDTODeserializer implements JsonDeserializer<ZoneDTO>, JsonSerializer<ZoneDTO> {

    private Gson gson = new Gson();

    @Override
    public ZoneDTO deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        ZoneDTO zoneDTO = null;
        JsonObject jsonObject = json.getAsJsonObject();
        // If both keys appear, "center" wins; with neither key the result stays null.
        if (jsonObject.has("center")) {
            zoneDTO = gson.fromJson(json, ZoneCircleDTO.class);
        } else if (jsonObject.has("vertexes")){
            zoneDTO = gson.fromJson(json, ZonePolygonDTO.class);
        }
        return zoneDTO;
    }

    @Override
    public JsonElement serialize(ZoneDTO src, Type typeOfSrc, JsonSerializationContext context) {
        if (src.getCircleZone() != null){
            return gson.toJsonTree(src.getCircleZone());
        } else if (src.getPolygonZone() != null){
            return gson.toJsonTree(src.getPolygonZone());
        }
        // Reached when neither zone part is set.
        return null;
    }

}
