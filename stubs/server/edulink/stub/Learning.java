// Part of the school server stand-in: courses and materials for reading: classes/{id}/courses, materials,
// materials/{id}, download, stream, delete.
package edulink.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class Learning {
    private Learning() {}

    static void register(SchoolServer s) throws Exception {
        if (!s.data.has("materials")) s.data.add("materials", new JsonArray());
    }

    /**
     * A stored material (s.data "materials": id, class_id, course_id, title, type, body_html, url,
     * original_name, mime_type, file_size, duration_ms, teacher_id, created_at; bytes in s.files)
     * as the app's Material model reads it for this user (teacher object, can_download/share/delete).
     */
    static JsonObject view(SchoolServer s, JsonObject m, JsonObject user) {
        return m.deepCopy();
    }
}
