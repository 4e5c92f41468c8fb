package com.brabefen;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

class JsonUtils {

    private static final Gson gson = new Gson();

    /**
     * Reads a v1 list: a JSON array of YoutubeChannel, YoutubePlaylist or LocalPlaylist objects,
     * each told apart by its own fields (uploadsPlaylist, playlistId, youtubeIds).
     */
    static ArrayList<?> fromJson(String json) {
        ArrayList<Object> list = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("uploadsPlaylist")) {
                list.add(gson.fromJson(object, YoutubeChannel.class));
            } else if (object.has("youtubeIds")) {
                list.add(gson.fromJson(object, LocalPlaylist.class));
            } else {
                list.add(gson.fromJson(object, YoutubePlaylist.class));
            }
        }
        return list;
    }
}
