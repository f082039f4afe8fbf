package tcmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the server stand-in: the doctors and banners of the seed file. The home page lists the
 * user's own doctors (those of the user's consults) first, then the others; search suggestions
 * match doctors' names, hospitals, departments and skills.
 */
class Catalog {

    private final TcmServer server;

    Catalog(TcmServer server) {
        this.server = server;
        server.ops.put("mszy_homepage", call -> {
            JsonObject content = new JsonObject();
            JsonObject myDoctor = new JsonObject();
            myDoctor.add("doctor_list", doctorsFor(call.get("uid")));
            content.add("my_doctor", myDoctor);
            JsonArray banners = new JsonArray();
            for (JsonElement seedBanner : server.seed.getAsJsonArray("banners")) {
                JsonObject banner = seedBanner.getAsJsonObject().deepCopy();
                banner.addProperty("url", server.baseUrl() + banner.get("url").getAsString());
                banners.add(banner);
            }
            content.add("head_banner", banners);
            JsonObject star = doctor(server.seed.get("star_doctor").getAsString());
            JsonObject starItem = new JsonObject();
            starItem.addProperty("title", star.get("name").getAsString() + " " + star.get("title").getAsString());
            starItem.addProperty("summary", star.get("description").getAsString());
            starItem.addProperty("img", star.get("head_url").getAsString());
            starItem.addProperty("url", star.get("id").getAsString());
            JsonArray stars = new JsonArray();
            stars.add(starItem);
            content.add("star_doctor", stars);
            JsonObject reply = TcmServer.ok();
            reply.add("content", content);
            return reply;
        });
        server.ops.put("mszy_doctor_suggestion", call -> {
            String query = call.get("querystr");
            JsonArray content = new JsonArray();
            for (JsonElement element : server.seed.getAsJsonArray("doctors")) {
                JsonObject doctor = element.getAsJsonObject();
                for (String key : new String[]{"name", "organ", "department", "skill"}) {
                    for (String word : doctor.get(key).getAsString().split("；")) {
                        if (!query.isEmpty() && word.contains(query) && !contains(content, word)) {
                            JsonObject sugg = new JsonObject();
                            sugg.addProperty("keyword", word);
                            sugg.addProperty("type", key);
                            content.add(sugg);
                        }
                    }
                }
            }
            JsonObject reply = TcmServer.ok();
            reply.add("content", content);
            return reply;
        });
    }

    private static boolean contains(JsonArray suggestions, String word) {
        for (JsonElement sugg : suggestions) {
            if (word.equals(sugg.getAsJsonObject().get("keyword").getAsString())) {
                return true;
            }
        }
        return false;
    }

    JsonObject doctor(String id) throws TcmServer.ApiError {
        for (JsonElement element : server.seed.getAsJsonArray("doctors")) {
            if (id.equals(element.getAsJsonObject().get("id").getAsString())) {
                return element.getAsJsonObject();
            }
        }
        throw new TcmServer.ApiError(TcmServer.BAD_PARAM);
    }

    /** The user's own doctors first, then the others. */
    private JsonArray doctorsFor(String uid) {
        List<String> mine = server.doctorsOf(uid);
        JsonArray list = new JsonArray();
        List<JsonElement> others = new ArrayList<>();
        for (JsonElement element : server.seed.getAsJsonArray("doctors")) {
            if (mine.contains(element.getAsJsonObject().get("id").getAsString())) {
                list.add(element);
            } else {
                others.add(element);
            }
        }
        others.forEach(list::add);
        return list;
    }
}
