// Part of the school server stand-in: the school calendar and attendance: attendance/classes, attendance/classes/{id}.
// The calendar (attendance.json) names month-days; the school year is the one holding "today", which tests may set.
package edulink.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import edulink.stub.SchoolServer.Fail;

public final class Attendance {
    private static LocalDate today;

    private Attendance() {}

    /** The server's today; null for the real date (as each new server starts). */
    public static void today(LocalDate d) { today = d; }

    static LocalDate today() { return today != null ? today : LocalDate.now(); }

    static void register(SchoolServer s) throws Exception {
        today = null;
        s.load("attendance.json");
        JsonObject cal = s.data.getAsJsonObject("att_calendar"), recs = s.data.getAsJsonObject("att_records");

        s.api("GET", "attendance/classes", r -> {
            JsonObject u = r.user();
            boolean staff = role(u);
            LocalDate d = date(r.query.get("date"), staff);
            JsonObject o = day(cal, d);
            o.addProperty("min_date", (staff ? start(cal) : today()).toString());
            o.addProperty("prev_date", staff ? step(cal, d, -1) : null);
            o.addProperty("next_date", staff ? step(cal, d, 1) : null);
            o.addProperty("can_change_date", staff);
            JsonArray list = new JsonArray();
            for (JsonElement e : s.data.getAsJsonArray("classes")) {
                JsonObject c = e.getAsJsonObject();
                if (staff || teaches(s, u, c)) list.add(cls(s, c, recs.getAsJsonObject(c.get("id") + ":" + d)));
            }
            o.add("classes", list);
            return o;
        });

        s.api("GET", "attendance/classes/(\\d+)", r -> {
            JsonObject u = r.user(), c = allowed(s, u, r.m.group(1));
            LocalDate d = date(r.query.get("date"), role(u));
            JsonObject o = day(cal, d), rec = recs.getAsJsonObject(c.get("id") + ":" + d);
            JsonObject abs = rec != null ? rec.getAsJsonObject("absent") : new JsonObject();
            o.add("class", cls(s, c, rec));
            o.addProperty("editable", off(cal, d) == null);
            o.addProperty("taken", rec != null);
            JsonArray st = new JsonArray();
            for (JsonObject p : students(s, c)) {
                JsonObject k = new JsonObject();
                for (String f : new String[]{"id", "username", "name_en", "name_ar"}) k.add(f, p.get(f));
                String id = p.get("id").getAsString();
                k.addProperty("absent", abs.has(id));
                k.add("note", abs.get(id));
                st.add(k);
            }
            o.add("students", st);
            for (String f : new String[]{"note", "taken_at", "updated_at"}) o.add(f, rec != null ? rec.get(f) : null);
            by(s, o, "taken_by", rec);
            by(s, o, "updated_by", rec);
            return o;
        });

        s.api("POST", "attendance/classes/(\\d+)", r -> {
            JsonObject u = r.user(), c = allowed(s, u, r.m.group(1));
            LocalDate d = date(r.need("date"), role(u));
            JsonObject off = off(cal, d);
            if (off != null) throw off.get("reason").getAsString().matches("future_date|outside_year")
                    ? new Fail(403, "date_not_allowed") : new Fail(400, "not_school_day");
            List<JsonObject> roll = students(s, c);
            JsonObject abs = new JsonObject();
            if (r.body.has("absent")) for (JsonElement e : r.body.getAsJsonArray("absent")) {
                JsonObject a = e.getAsJsonObject();
                for (JsonObject p : roll) if (p.get("id").equals(a.get("student_id"))) abs.addProperty(p.get("id").getAsString(), str(a, "note"));
            }
            String key = c.get("id") + ":" + d, now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
            JsonObject rec = recs.getAsJsonObject(key);
            boolean first = rec == null;
            if (first) recs.add(key, rec = new JsonObject());
            rec.addProperty(first ? "taken_at" : "updated_at", now);
            rec.add(first ? "taken_by" : "updated_by", u.get("id"));
            rec.add("absent", abs);
            rec.addProperty("note", str(r.body, "note"));
            JsonObject o = new JsonObject();
            o.addProperty("registered", roll.size());
            o.addProperty("present", roll.size() - abs.size());
            o.addProperty("absent", abs.size());
            return o;
        });
    }

    /** True for staff, false for a teacher; others may not take attendance. */
    static boolean role(JsonObject u) {
        String t = u.get("type").getAsString();
        if (!t.equals("staff") && !t.equals("teacher")) throw new Fail(403, "forbidden");
        return t.equals("staff");
    }

    /** The asked date (today when none); teachers only have today. */
    static LocalDate date(String q, boolean staff) {
        if (q == null || q.isEmpty()) return today();
        LocalDate d;
        try {
            d = LocalDate.parse(q);
        } catch (DateTimeParseException e) {
            throw new Fail(400, "invalid_date");
        }
        if (!staff && !d.equals(today())) throw new Fail(403, "date_not_allowed");
        return d;
    }

    static boolean teaches(SchoolServer s, JsonObject u, JsonObject c) {
        for (JsonElement e : s.data.getAsJsonArray("teaching")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("teacher_id").equals(u.get("id")) && t.get("class_id").equals(c.get("id"))) return true;
        }
        return false;
    }

    static JsonObject allowed(SchoolServer s, JsonObject u, String id) {
        JsonObject c = s.classById(Integer.parseInt(id));
        if (c == null) throw new Fail(404, "not_found");
        if (!role(u) && !teaches(s, u, c)) throw new Fail(403, "forbidden");
        return c;
    }

    /** Enabled students of the class. */
    static List<JsonObject> students(SchoolServer s, JsonObject c) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : s.data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("type").getAsString().equals("student") && c.get("id").equals(u.get("class_id"))
                    && !(u.has("disabled") && u.get("disabled").getAsBoolean())) l.add(u);
        }
        return l;
    }

    static JsonObject cls(SchoolServer s, JsonObject c, JsonObject rec) {
        JsonObject k = new JsonObject();
        for (String f : new String[]{"id", "name_en", "name_ar"}) k.add(f, c.get(f));
        k.add("section_name_en", c.getAsJsonObject("section").get("name_en"));
        k.add("section_name_ar", c.getAsJsonObject("section").get("name_ar"));
        int n = students(s, c).size(), a = rec != null ? rec.getAsJsonObject("absent").size() : 0;
        k.addProperty("registered", n);
        k.addProperty("taken", rec != null);
        k.add("taken_at", rec != null ? rec.get("taken_at") : null);
        by(s, k, "taken_by", rec);
        k.addProperty("present", rec != null ? n - a : null);
        k.addProperty("absent", a);
        return k;
    }

    /** who_en / who_ar: the name of the user whose id the record holds under who. */
    static void by(SchoolServer s, JsonObject o, String who, JsonObject rec) {
        for (JsonElement e : s.data.getAsJsonArray("users"))
            if (rec != null && e.getAsJsonObject().get("id").equals(rec.get(who))) {
                o.add(who + "_en", e.getAsJsonObject().get("name_en"));
                o.add(who + "_ar", e.getAsJsonObject().get("name_ar"));
            }
    }

    static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    static LocalDate start(JsonObject cal) {
        LocalDate t = today(), s = MonthDay.parse("--" + cal.get("year_start").getAsString()).atYear(t.getYear());
        return s.isAfter(t) ? s.minusYears(1) : s;
    }

    static LocalDate end(JsonObject cal) {
        LocalDate s = start(cal), e = MonthDay.parse("--" + cal.get("year_end").getAsString()).atYear(s.getYear());
        return e.isBefore(s) ? e.plusYears(1) : e;
    }

    /** Why no attendance is taken on d ({reason, name_en, name_ar}), or null on a school day. */
    static JsonObject off(JsonObject cal, LocalDate d) {
        String reason = d.isAfter(today()) ? "future_date"
                : d.isBefore(start(cal)) || d.isAfter(end(cal)) ? "outside_year" : null;
        JsonObject named = null;
        for (String k : new String[]{"holidays", "closures"})
            for (JsonElement e : cal.getAsJsonArray(k))
                if (reason == null && e.getAsJsonObject().get("date").getAsString().equals(d.toString().substring(5))) {
                    named = e.getAsJsonObject();
                    reason = k.equals("holidays") ? "holiday" : "closure";
                }
        if (reason == null && cal.getAsJsonArray("weekend").contains(new JsonPrimitive(d.getDayOfWeek().name())))
            reason = "weekend";
        if (reason == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("reason", reason);
        o.add("name_en", named != null ? named.get("name_en") : null);
        o.add("name_ar", named != null ? named.get("name_ar") : null);
        return o;
    }

    /** The day's head: date, today, is_school_day and, off school, reason and off-day name. */
    static JsonObject day(JsonObject cal, LocalDate d) {
        JsonObject off = off(cal, d), o = off != null ? off : new JsonObject();
        o.addProperty("date", d.toString());
        o.addProperty("today", today().toString());
        o.addProperty("is_school_day", off == null);
        return o;
    }

    /** The nearest school day before (dir -1) or after (dir 1) d within the year's start..today. */
    static String step(JsonObject cal, LocalDate d, int dir) {
        LocalDate min = start(cal), max = today();
        LocalDate x = dir < 0 ? (d.isAfter(max) ? max.plusDays(1) : d).minusDays(1)
                : (d.isBefore(min) ? min.minusDays(1) : d).plusDays(1);
        for (; !x.isBefore(min) && !x.isAfter(max); x = x.plusDays(dir)) if (off(cal, x) == null) return x.toString();
        return null;
    }
}
