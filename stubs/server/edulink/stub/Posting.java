// Part of the school server stand-in: a teacher's classes and posting materials: GET classes, POST materials.
package edulink.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import edulink.stub.SchoolServer.Fail;
import okhttp3.MultipartReader;
import okio.Okio;

final class Posting {
    static final long MAX_BYTES = 300L * 1024 * 1024;
    /** 10 minutes, with a little slack for the phone's own timer. */
    static final long MAX_VOICE_MS = 605_000;
    static final Pattern DOC_TYPES = Pattern.compile(
            "(image|audio|video)/.+|text/(plain|csv)|application/(pdf|msword|rtf|zip|epub\\+zip|vnd\\..+)");
    /** Links to these video hosts are stored as type youtube. */
    static final Pattern VIDEO_HOSTS = Pattern.compile("(?i)https?://([^/?#@]*\\.)?(youtube\\.com|youtu\\.be)([:/?#].*)?");

    record Part(String filename, String type, byte[] bytes) {
        String text() { return new String(bytes, StandardCharsets.UTF_8); }
    }

    private Posting() {}

    static void register(SchoolServer s) throws Exception {
        s.api("GET", "classes", r -> {
            JsonObject u = r.user();
            if (!"teacher".equals(u.get("type").getAsString())) throw new Fail(403, "forbidden");
            JsonArray out = new JsonArray();
            for (JsonElement c : s.data.getAsJsonArray("classes"))
                if (teaches(s, u, c.getAsJsonObject().get("id").getAsInt(), 0)) out.add(c.deepCopy());
            return out;
        });

        s.api("POST", "materials", r -> {
            JsonObject u = r.user();
            Map<String, Part> p = parts(r);
            int cls = num(p, "class_id"), course = num(p, "course_id");
            if (!"teacher".equals(u.get("type").getAsString()) || !teaches(s, u, cls, course))
                throw new Fail(403, "forbidden");
            String title = text(p, "title"), type = text(p, "type"), url = text(p, "url"), html = text(p, "body_html");
            long duration = num(p, "duration_ms");
            Part f = p.get("file");
            if (title.isEmpty()) throw new Fail(400, "title_required");
            switch (type) {
                case "link" -> {
                    if (!url.matches("(?i)https?://[^\\s/?#]+\\S*")) throw new Fail(400, "invalid_url");
                }
                case "text" -> {
                    if (html.replaceAll("<[^>]*>|&nbsp;|\\s", "").isEmpty()) throw new Fail(400, "text_required");
                }
                case "file", "video", "voice" -> {
                    if (f == null || f.bytes.length == 0) throw new Fail(400, "file_required");
                    if (f.bytes.length > MAX_BYTES) throw new Fail(413, "file_too_large");
                    String mime = f.type == null ? "" : f.type.toLowerCase();
                    if (!(type.equals("file") ? DOC_TYPES.matcher(mime).matches()
                            : mime.startsWith(type.equals("video") ? "video/" : "audio/")))
                        throw new Fail(400, "file_type_not_allowed");
                    if (type.equals("voice") && duration > MAX_VOICE_MS) throw new Fail(400, "voice_too_long");
                }
                default -> throw new Fail(400, "missing_fields");
            }
            boolean file = f != null && !type.equals("link") && !type.equals("text");
            JsonArray all = s.data.getAsJsonArray("materials");
            int id = 1;
            for (JsonElement e : all) id = Math.max(id, e.getAsJsonObject().get("id").getAsInt() + 1);
            JsonObject m = new JsonObject();
            m.addProperty("id", id);
            m.addProperty("class_id", cls);
            m.addProperty("course_id", course);
            m.addProperty("title", title);
            m.addProperty("type", type.equals("link") && VIDEO_HOSTS.matcher(url).matches() ? "youtube" : type);
            m.addProperty("body_html", html.isEmpty() ? null : html);
            m.addProperty("url", type.equals("link") ? url : null);
            m.addProperty("original_name", file ? f.filename : null);
            m.addProperty("mime_type", file ? f.type : null);
            m.addProperty("file_size", file ? (Number) f.bytes.length : null);
            m.addProperty("duration_ms", type.equals("voice") ? (Number) duration : null);
            m.add("teacher_id", u.get("id"));
            m.addProperty("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
            all.add(m);
            if (file) s.files.put(id, f.bytes);
            Notifications.posted(s, m);
            JsonObject o = new JsonObject();
            o.add("material", Learning.view(s, m, u));
            return o;
        });
    }

    /** Whether this teacher teaches the course (0: any course) in the class. */
    static boolean teaches(SchoolServer s, JsonObject u, int classId, int courseId) {
        for (JsonElement e : s.data.getAsJsonArray("teaching")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("teacher_id").getAsInt() == u.get("id").getAsInt() && t.get("class_id").getAsInt() == classId
                    && (courseId == 0 || t.getAsJsonArray("course_ids").contains(new JsonPrimitive(courseId))))
                return true;
        }
        return false;
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, Part> parts(SchoolServer.Req r) {
        String ct = r.ex.getRequestHeaders().getFirst("Content-Type");
        int at = ct == null ? -1 : ct.indexOf("boundary=");
        if (at < 0) throw new Fail(400, "missing_fields");
        Map<String, Part> out = new HashMap<>();
        try (MultipartReader in = new MultipartReader(Okio.buffer(Okio.source(new ByteArrayInputStream(r.raw))),
                ct.substring(at + 9).replace("\"", ""))) {
            for (MultipartReader.Part p; (p = in.nextPart()) != null; ) {
                String head = Objects.toString(p.headers().get("Content-Disposition"), "");
                Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
                if (!n.find()) continue;
                Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                out.put(n.group(1), new Part(fn.find() ? fn.group(1) : null, p.headers().get("Content-Type"),
                        p.body().readByteArray()));
            }
        } catch (IOException e) {
            throw new Fail(400, "missing_fields");
        }
        return out;
    }

    static String text(Map<String, Part> p, String k) { return p.containsKey(k) ? p.get(k).text().trim() : ""; }

    static int num(Map<String, Part> p, String k) {
        try { return Integer.parseInt(text(p, k)); } catch (NumberFormatException e) { return 0; }
    }
}
