// Part of the school server stand-in: notifications per user: GET notifications (school messages and
// new-material items of notifications.json and of posted materials; an item is opened once a
// notification_opened event for it reached logs, and a material's is available while the material exists).
package edulink.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class Notifications {
    static final int PAGE_SIZE = 10;

    private Notifications() {}

    static void register(SchoolServer s) throws Exception {
        s.load("notifications.json");
        s.api("GET", "notifications", r -> {
            List<JsonObject> all = forUser(s, r.user());
            JsonObject o = new JsonObject();
            o.addProperty("unread_count", all.stream().filter(n -> !n.get("opened").getAsBoolean()).count());
            if ("1".equals(r.query.get("count_only"))) return o;
            String kind = r.query.getOrDefault("kind", ""), from = r.query.get("from"), to = r.query.get("to"),
                    q = r.query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
            boolean unread = "1".equals(r.query.get("unread"));
            List<JsonObject> hits = new ArrayList<>();
            for (JsonObject n : all) {
                String k = n.get("kind").getAsString(), day = n.get("created_at").getAsString().substring(0, 10);
                if (kind.equals("materials") && !k.equals("material") || kind.equals("messages") && !k.equals("message")
                        || unread && n.get("opened").getAsBoolean() || from != null && day.compareTo(from) < 0
                        || to != null && day.compareTo(to) > 0 || !q.isEmpty() && !text(n).contains(q)) continue;
                hits.add(n);
            }
            int page = Math.max(1, Integer.parseInt(r.query.getOrDefault("page", "1")));
            int start = Math.min(hits.size(), (page - 1) * PAGE_SIZE), end = Math.min(hits.size(), start + PAGE_SIZE);
            o.add("items", s.gson.toJsonTree(hits.subList(start, end)));
            o.addProperty("total", hits.size());
            o.addProperty("page", page);
            o.addProperty("has_more", end < hits.size());
            return o;
        });
    }

    /** The user's notifications, newest first, as the app's NotificationItem reads them. */
    static List<JsonObject> forUser(SchoolServer s, JsonObject u) {
        Set<Long> opened = new HashSet<>();
        for (JsonObject e : s.logs(SchoolServer.keyOf(u)))
            if ("notification_opened".equals(e.has("action") ? e.get("action").getAsString() : null)
                    && e.has("notification_log_id")) opened.add(e.get("notification_log_id").getAsLong());
        String type = u.get("type").getAsString();
        Set<String> me = Set.of("school", type + "s", "user:" + u.get("id").getAsInt(),
                "class:" + (u.has("class_id") ? u.get("class_id").getAsInt() : 0));
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement el : s.data.getAsJsonArray("notifications")) {
            JsonObject n = el.getAsJsonObject().deepCopy();
            if (n.get("kind").getAsString().equals("material")) {
                if (!me.contains(n.has("user_id") ? "user:" + n.remove("user_id") : "class:" + n.get("class_id").getAsInt())
                        || !type.equals("student")) continue;
                n.addProperty("available", byId(s, "materials", n.get("id").getAsInt()) != null);
                JsonObject c = byId(s, "courses", n.get("course_id").getAsInt()),
                        k = s.classById(n.get("class_id").getAsInt()),
                        t = byId(s, "users", n.remove("teacher_id").getAsInt());
                for (String l : new String[]{"en", "ar"}) {
                    n.add("course_" + l, c.get("name_" + l));
                    n.addProperty("class_" + l, k.get("name_" + l).getAsString() + " "
                            + k.getAsJsonObject("section").get("name_" + l).getAsString());
                    n.add("teacher_" + l, t.get("name_" + l));
                }
            } else {
                boolean mine = false;
                for (JsonElement to : n.remove("to").getAsJsonArray()) mine |= me.contains(to.getAsString());
                if (!mine) continue;
            }
            n.addProperty("opened", opened.contains(n.get("notification_log_id").getAsLong()));
            out.add(n);
        }
        out.sort((a, b) -> b.get("created_at").getAsString().compareTo(a.get("created_at").getAsString()));
        return out;
    }

    /** A posted material's new_material item for each student of its class. */
    static void posted(SchoolServer s, JsonObject m) {
        JsonArray all = s.data.getAsJsonArray("notifications");
        long log = 0;
        for (JsonElement e : all) log = Math.max(log, e.getAsJsonObject().get("notification_log_id").getAsLong());
        for (JsonElement e : s.data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (!u.get("type").getAsString().equals("student")
                    || u.get("class_id").getAsInt() != m.get("class_id").getAsInt()) continue;
            JsonObject n = new JsonObject();
            n.addProperty("kind", "material");
            n.add("id", m.get("id"));
            n.addProperty("notification_log_id", ++log);
            n.add("user_id", u.get("id"));
            for (String k : new String[]{"class_id", "course_id", "teacher_id", "title", "created_at"}) n.add(k, m.get(k));
            n.add("material_type", m.get("type"));
            all.add(n);
        }
    }

    static JsonObject byId(SchoolServer s, String list, int id) {
        for (JsonElement e : s.data.getAsJsonArray(list))
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    static String text(JsonObject n) {
        StringBuilder b = new StringBuilder();
        for (String k : new String[]{"title", "title_en", "title_ar", "body_en", "body_ar", "course_en", "course_ar",
                "teacher_en", "teacher_ar"})
            if (n.has(k) && !n.get(k).isJsonNull()) b.append(n.get(k).getAsString()).append('\n');
        return b.toString().toLowerCase(Locale.ROOT);
    }
}
