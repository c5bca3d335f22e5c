// Part of the school server stand-in: courses and materials for reading: classes/{id}/courses, materials,
// materials/{id}, download, stream, delete.
package edulink.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import edulink.stub.SchoolServer.Fail;

final class Learning {
    static final int PAGE = 10;
    private static final String[] KEYS = {"id", "class_id", "course_id", "title", "type", "body_html", "url",
            "original_name", "mime_type", "file_size", "duration_ms", "created_at"};

    private Learning() {}

    static void register(SchoolServer s) throws Exception {
        s.load("learning.json");
        s.data.add("streamed", new JsonArray());
        for (JsonElement e : s.data.getAsJsonArray("materials")) {
            JsonObject m = e.getAsJsonObject();
            if (m.has("src")) s.files.put(m.get("id").getAsInt(), SchoolServer.resource(m.get("src").getAsString()));
        }

        s.api("GET", "classes/(\\d+)/courses", r -> {
            JsonObject u = r.user();
            int c = Integer.parseInt(r.m.group(1));
            if (s.classById(c) == null) throw new Fail(404, "not_found");
            if (!sees(s, u, c, 0)) throw new Fail(403, "forbidden");
            JsonArray out = new JsonArray();
            for (JsonElement e : s.data.getAsJsonArray("courses")) {
                JsonObject k = e.getAsJsonObject();
                int id = k.get("id").getAsInt();
                if (!sees(s, u, c, id)) continue;
                List<JsonObject> ms = list(s, c, id, null);
                JsonObject o = k.deepCopy();
                o.addProperty("materials_count", ms.size());
                o.add("last_material_at", ms.isEmpty() ? JsonNull.INSTANCE : ms.get(0).get("created_at"));
                out.add(o);
            }
            return out;
        });

        s.api("GET", "materials", r -> {
            JsonObject u = r.user();
            int c = num(r.query.get("class_id")), k = num(r.query.get("course_id")), page = Math.max(1, num(r.query.getOrDefault("page", "1")));
            if (c == 0 || k == 0) throw new Fail(400, "missing_fields");
            if (!sees(s, u, c, k)) throw new Fail(403, "forbidden");
            List<JsonObject> ms = list(s, c, k, r.query.get("type"));
            JsonArray items = new JsonArray();
            for (JsonObject m : ms.subList(Math.min(ms.size(), (page - 1) * PAGE), Math.min(ms.size(), page * PAGE)))
                items.add(view(s, m, u));
            JsonObject o = new JsonObject();
            o.add("items", items);
            o.addProperty("page", page);
            o.addProperty("total", ms.size());
            o.addProperty("has_more", page * PAGE < ms.size());
            return o;
        });

        s.api("GET", "materials/(\\d+)", r -> view(s, find(s, r), r.user()));

        s.api("GET", "materials/(\\d+)/download", r -> {
            JsonObject m = find(s, r);
            byte[] b = s.files.get(m.get("id").getAsInt());
            if (b == null) throw new Fail(404, "not_found");
            if (!view(s, m, r.user()).get("can_download").getAsBoolean()) throw new Fail(403, "voice_download_forbidden");
            return r.send(200, str(m, "mime_type"), b);
        });

        s.api("GET", "materials/(\\d+)/stream", r -> {
            JsonObject m = find(s, r);
            byte[] b = s.files.get(m.get("id").getAsInt());
            if (b == null) throw new Fail(404, "not_found");
            String range = r.ex.getRequestHeaders().getFirst("Range");
            JsonObject rec = new JsonObject();
            rec.add("material_id", m.get("id"));
            rec.addProperty("user", SchoolServer.keyOf(r.user()));
            rec.addProperty("range", range);
            s.data.getAsJsonArray("streamed").add(rec);
            r.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            Matcher g = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
            if (g == null || !g.matches()) return r.send(200, str(m, "mime_type"), b);
            int from = Integer.parseInt(g.group(1)), to = g.group(2).isEmpty() ? b.length - 1 : Math.min(b.length - 1, Integer.parseInt(g.group(2)));
            if (from >= b.length) {
                r.ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
                return r.send(416, "text/plain", new byte[0]);
            }
            r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
            return r.send(206, str(m, "mime_type"), Arrays.copyOfRange(b, from, to + 1));
        });

        s.api("POST", "materials/(\\d+)/delete", r -> {
            JsonObject u = r.user(), m = find(s, r);
            if (!view(s, m, u).get("can_delete").getAsBoolean()) throw new Fail(403, "forbidden");
            s.data.getAsJsonArray("materials").remove(m);
            s.files.remove(m.get("id").getAsInt());
            return new JsonObject();
        });
    }

    /** Students read their own class's courses; teachers the class+course they teach (course 0: any). */
    static boolean sees(SchoolServer s, JsonObject u, int classId, int courseId) {
        String type = u.get("type").getAsString();
        if ("student".equals(type)) {
            JsonArray cs = s.data.getAsJsonObject("class_courses").getAsJsonArray(String.valueOf(classId));
            return u.get("class_id").getAsInt() == classId && cs != null
                    && (courseId == 0 || cs.contains(new JsonPrimitive(courseId)));
        }
        return "teacher".equals(type) && Posting.teaches(s, u, classId, courseId);
    }

    /** A class+course's materials (of one type, if given), newest first. */
    static List<JsonObject> list(SchoolServer s, int classId, int courseId, String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.data.getAsJsonArray("materials")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("class_id").getAsInt() == classId && m.get("course_id").getAsInt() == courseId
                    && (type == null || type.equals(str(m, "type")))) out.add(m);
        }
        out.sort(Comparator.comparing((JsonObject m) -> Instant.parse(str(m, "created_at")))
                .thenComparing(m -> m.get("id").getAsInt()).reversed());
        return out;
    }

    /** The material of the path's id that this user may read, or not_found / forbidden. */
    static JsonObject find(SchoolServer s, SchoolServer.Req r) {
        JsonObject u = r.user();
        int id = Integer.parseInt(r.m.group(1));
        for (JsonElement e : s.data.getAsJsonArray("materials")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("id").getAsInt() != id) continue;
            if (!sees(s, u, m.get("class_id").getAsInt(), m.get("course_id").getAsInt())) throw new Fail(403, "forbidden");
            return m;
        }
        throw new Fail(404, "not_found");
    }

    private static int num(String v) {
        try { return v == null ? 0 : Integer.parseInt(v); } catch (NumberFormatException e) { return 0; }
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    /**
     * A stored material (s.data "materials": id, class_id, course_id, title, type, body_html, url,
     * original_name, mime_type, file_size, duration_ms, teacher_id, created_at; bytes in s.files)
     * as the app's Material model reads it for this user (teacher object, can_download/share/delete).
     */
    static JsonObject view(SchoolServer s, JsonObject m, JsonObject user) {
        JsonObject o = new JsonObject();
        for (String k : KEYS) o.add(k, m.has(k) ? m.get(k) : JsonNull.INSTANCE);
        byte[] b = s.files.get(m.get("id").getAsInt());
        if (b != null) o.addProperty("file_size", b.length);
        int tid = m.get("teacher_id").getAsInt();
        for (JsonElement e : s.data.getAsJsonArray("users")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("id").getAsInt() != tid) continue;
            JsonObject v = new JsonObject();
            for (String k : new String[]{"id", "name_en", "name_ar"}) v.add(k, t.get(k));
            o.add("teacher", v);
        }
        String type = str(m, "type");
        boolean studentVoice = "voice".equals(type) && "student".equals(user.get("type").getAsString());
        o.addProperty("can_download", b != null && !studentVoice);
        o.addProperty("can_share", !studentVoice);
        o.addProperty("can_delete", "teacher".equals(user.get("type").getAsString()) && user.get("id").getAsInt() == tid);
        return o;
    }
}
