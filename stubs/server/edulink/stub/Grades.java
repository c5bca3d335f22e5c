// Part of the school server stand-in: terms, grade entry and grade cards: grades/....
// Seed: grades.json (year, quarters and terms, course max / passing grade per class, grade rows).
package edulink.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import edulink.stub.SchoolServer.Fail;
import edulink.stub.SchoolServer.Req;

final class Grades {
    private final SchoolServer s;
    private final JsonObject g;

    private Grades(SchoolServer s) {
        this.s = s;
        g = s.data.getAsJsonObject("grading");
    }

    static void register(SchoolServer s) throws Exception {
        s.load("grades.json");
        new Grades(s).routes();
    }

    private static int id(JsonObject o) { return o.get("id").getAsInt(); }

    /** Half up to 2 decimals on the decimal value (the binary error past 10 decimals dropped first). */
    private static double r2(double v) {
        return BigDecimal.valueOf(v).setScale(10, RoundingMode.HALF_UP).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** [quarter, term] in year order. */
    private List<JsonObject[]> terms() {
        List<JsonObject[]> out = new ArrayList<>();
        for (JsonElement q : g.getAsJsonArray("quarters"))
            for (JsonElement t : q.getAsJsonObject().getAsJsonArray("terms"))
                out.add(new JsonObject[]{q.getAsJsonObject(), t.getAsJsonObject()});
        return out;
    }

    private int termIndex(String id) {
        if (id == null || !id.matches("\\d+")) throw new Fail(400, "missing_fields");
        List<JsonObject[]> ts = terms();
        for (int i = 0; i < ts.size(); i++) if (id(ts.get(i)[1]) == Integer.parseInt(id)) return i;
        throw new Fail(404, "not_found");
    }

    private static JsonObject termJson(JsonObject[] qt) {
        JsonObject o = new JsonObject();
        o.add("id", qt[1].get("id"));
        o.add("quarter_id", qt[0].get("id"));
        o.add("quarter_en", qt[0].get("name_en"));
        o.add("quarter_ar", qt[0].get("name_ar"));
        for (String k : new String[]{"name_en", "name_ar", "weight", "entry_open"}) o.add(k, qt[1].get(k));
        return o;
    }

    /** The token's user if of one of the types, else 403 forbidden. */
    private static JsonObject user(Req r, String... types) {
        JsonObject u = r.user();
        if (!List.of(types).contains(u.get("type").getAsString())) throw new Fail(403, "forbidden");
        return u;
    }

    private List<Integer> ints(JsonArray a) {
        List<Integer> out = new ArrayList<>();
        for (JsonElement e : a) out.add(e.getAsInt());
        return out;
    }

    private List<Integer> classCourses(int cid) {
        return ints(s.data.getAsJsonObject("class_courses").getAsJsonArray(String.valueOf(cid)));
    }

    /** Courses u grades in class cid: a teacher's own, all of the class's for staff. */
    private List<Integer> gradable(JsonObject u, int cid) {
        if (u.get("type").getAsString().equals("staff")) return s.classById(cid) == null ? List.of() : classCourses(cid);
        List<Integer> out = new ArrayList<>();
        for (JsonElement e : s.data.getAsJsonArray("teaching")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("teacher_id").getAsInt() == id(u) && t.get("class_id").getAsInt() == cid)
                out.addAll(ints(t.getAsJsonArray("course_ids")));
        }
        return out;
    }

    private List<Integer> classIds(JsonObject u) {
        List<Integer> out = new ArrayList<>();
        for (JsonElement e : s.data.getAsJsonArray("classes"))
            if (!gradable(u, id(e.getAsJsonObject())).isEmpty()) out.add(id(e.getAsJsonObject()));
        return out;
    }

    private List<JsonObject> roster(int cid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("type").getAsString().equals("student") && u.has("class_id") && u.get("class_id").getAsInt() == cid)
                out.add(u);
        }
        return out;
    }

    private JsonObject conf(int cid) { return g.getAsJsonObject("classes").getAsJsonObject(String.valueOf(cid)); }

    private double limit(int cid, int course, int i) {
        return conf(cid).getAsJsonObject("courses").getAsJsonArray(String.valueOf(course)).get(i).getAsDouble();
    }

    private JsonObject classJson(int cid) {
        JsonObject c = s.classById(cid), o = new JsonObject();
        o.add("id", c.get("id"));
        o.add("name_en", c.get("name_en"));
        o.add("name_ar", c.get("name_ar"));
        o.add("section_name_en", c.getAsJsonObject("section").get("name_en"));
        o.add("section_name_ar", c.getAsJsonObject("section").get("name_ar"));
        o.add("final_passing_grade", conf(cid).get("final_passing_grade"));
        return o;
    }

    private JsonObject course(int cid, int course) {
        JsonObject o = new JsonObject();
        for (JsonElement e : s.data.getAsJsonArray("courses"))
            if (id(e.getAsJsonObject()) == course) o = e.getAsJsonObject().deepCopy();
        o.addProperty("max_grade", limit(cid, course, 0));
        o.addProperty("passing_grade", limit(cid, course, 1));
        return o;
    }

    private Double grade(int term, int student, int course) {
        for (JsonElement e : s.data.getAsJsonArray("grade_rows")) {
            JsonArray a = e.getAsJsonArray();
            if (a.get(0).getAsInt() == term && a.get(1).getAsInt() == student && a.get(2).getAsInt() == course)
                return a.get(3).getAsDouble();
        }
        return null;
    }

    private void put(int term, int student, int course, Double v) {
        JsonArray rows = s.data.getAsJsonArray("grade_rows");
        for (int i = rows.size() - 1; i >= 0; i--) {
            JsonArray a = rows.get(i).getAsJsonArray();
            if (a.get(0).getAsInt() == term && a.get(1).getAsInt() == student && a.get(2).getAsInt() == course) rows.remove(i);
        }
        if (v == null) return;
        JsonArray a = new JsonArray();
        a.add(term);
        a.add(student);
        a.add(course);
        a.add(v);
        rows.add(a);
    }

    /** Sum of the values over the sum of their courses' max, on the year's scale; null without values. */
    private Double avg(int cid, Map<Integer, Double> vals) {
        double sum = 0, max = 0;
        for (Map.Entry<Integer, Double> e : vals.entrySet())
            if (e.getValue() != null) {
                sum += e.getValue();
                max += limit(cid, e.getKey(), 0);
            }
        return max == 0 ? null : r2(sum / max * g.get("scale").getAsInt());
    }

    /** Ranks 1, 2, 2, 4 by score, highest first; null scores are not ranked. */
    private static Map<Integer, Integer> ranks(Map<Integer, Double> scores) {
        Map<Integer, Integer> out = new HashMap<>();
        for (Map.Entry<Integer, Double> e : scores.entrySet()) {
            if (e.getValue() == null) continue;
            int n = 1;
            for (Double o : scores.values()) if (o != null && o > e.getValue()) n++;
            out.put(e.getKey(), n);
        }
        return out;
    }

    /** Each student's term average over all the class's courses. */
    private Map<Integer, Double> termAverages(int cid, int term) {
        Map<Integer, Double> out = new LinkedHashMap<>();
        for (JsonObject st : roster(cid)) {
            Map<Integer, Double> vals = new HashMap<>();
            for (int c : classCourses(cid)) vals.put(c, grade(term, id(st), c));
            out.put(id(st), avg(cid, vals));
        }
        return out;
    }

    private static void cell(Map<String, Map<Integer, Double>> out, String key, int course, Double v) {
        out.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(course, v);
    }

    /** Card column key -> course -> value: terms, weighted quarter averages, and the final mean of quarters. */
    private Map<String, Map<Integer, Double>> values(int student, List<Integer> courses, List<JsonObject[]> ts) {
        Map<String, Map<Integer, Double>> out = new LinkedHashMap<>();
        for (int c : courses) {
            Map<Integer, double[]> qs = new LinkedHashMap<>();
            for (JsonObject[] qt : ts) {
                double[] a = qs.computeIfAbsent(id(qt[0]), k -> new double[2]);
                Double v = grade(id(qt[1]), student, c);
                cell(out, "t" + id(qt[1]), c, v);
                if (v == null) continue;
                a[0] += qt[1].get("weight").getAsDouble() * v;
                a[1] += qt[1].get("weight").getAsDouble();
            }
            double sum = 0;
            int n = 0;
            for (Map.Entry<Integer, double[]> e : qs.entrySet()) {
                Double v = e.getValue()[1] > 0 ? r2(e.getValue()[0] / e.getValue()[1]) : null;
                cell(out, "q" + e.getKey(), c, v);
                if (v != null) { sum += v; n++; }
            }
            cell(out, "final", c, n > 0 ? r2(sum / n) : null);
        }
        return out;
    }

    private static JsonObject column(String key, JsonObject names, String type) {
        JsonObject o = new JsonObject();
        o.addProperty("key", key);
        o.add("name_en", names.get("name_en"));
        o.add("name_ar", names.get("name_ar"));
        o.addProperty("type", type);
        return o;
    }

    /** The card of a published term: every term of the year up to it, by quarter, then the year's average. */
    private JsonObject card(JsonObject u, String termId) {
        int idx = termIndex(termId);
        List<JsonObject[]> ts = terms().subList(0, idx + 1);
        JsonObject pub = ts.get(idx)[1].getAsJsonObject("published");
        if (pub == null) throw new Fail(404, "not_found");
        int cid = u.get("class_id").getAsInt(), me = id(u);
        JsonArray columns = new JsonArray(), groups = new JsonArray();
        for (JsonElement qe : g.getAsJsonArray("quarters")) {
            JsonObject q = qe.getAsJsonObject();
            int span = 0;
            for (JsonObject[] qt : ts) if (qt[0] == q) { columns.add(column("t" + id(qt[1]), qt[1], "term")); span++; }
            if (span == 0) continue;
            columns.add(column("q" + id(q), q, "quarter"));
            JsonObject gr = new JsonObject();
            gr.addProperty("id", id(q));
            gr.addProperty("span", span + 1);
            gr.add("name_en", q.get("name_en"));
            gr.add("name_ar", q.get("name_ar"));
            groups.add(gr);
        }
        JsonObject fin = new JsonObject();
        fin.addProperty("name_en", "General average");
        fin.addProperty("name_ar", "المعدل العام");
        columns.add(column("final", fin, "final"));

        List<Integer> cs = classCourses(cid);
        List<JsonObject> roster = roster(cid);
        Map<Integer, Map<String, Map<Integer, Double>>> all = new HashMap<>();
        for (JsonObject st : roster) all.put(id(st), values(id(st), cs, ts));
        Map<String, Map<Integer, Double>> mine = all.get(me);
        JsonObject totals = new JsonObject(), ranks = new JsonObject(), ranked = new JsonObject(), passed = new JsonObject();
        for (String k : mine.keySet()) {
            Map<Integer, Double> avgs = new HashMap<>();
            for (Map.Entry<Integer, Map<String, Map<Integer, Double>>> e : all.entrySet()) avgs.put(e.getKey(), avg(cid, e.getValue().get(k)));
            Double a = avgs.get(me);
            if (a == null) continue;
            double total = 0, max = 0;
            boolean each = true;
            for (Map.Entry<Integer, Double> v : mine.get(k).entrySet()) {
                if (v.getValue() == null) continue;
                total += v.getValue();
                max += limit(cid, v.getKey(), 0);
                each &= v.getValue() >= limit(cid, v.getKey(), 1);
            }
            JsonObject t = new JsonObject();
            t.addProperty("max", max);
            t.addProperty("total", r2(total));
            t.addProperty("average", a);
            totals.add(k, t);
            Map<Integer, Integer> rk = ranks(avgs);
            ranks.addProperty(k, rk.get(me));
            ranked.addProperty(k, rk.size());
            passed.addProperty(k, each && a >= conf(cid).get("final_passing_grade").getAsDouble());
        }
        JsonArray courses = new JsonArray();
        for (int c : cs) {
            JsonObject o = course(cid, c), v = new JsonObject();
            for (String k : mine.keySet()) v.addProperty(k, mine.get(k).get(c));
            o.add("values", v);
            courses.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("term", termJson(ts.get(idx)));
        o.add("class", classJson(cid));
        o.add("year", g.getAsJsonObject("year").get("name"));
        o.add("scale", g.get("scale"));
        o.add("final_passing_grade", conf(cid).get("final_passing_grade"));
        o.add("columns", columns);
        o.add("groups", groups);
        o.add("courses", courses);
        o.add("totals", totals);
        o.add("ranks", ranks);
        o.add("passed", passed);
        o.addProperty("student_no", roster.indexOf(u) + 1);
        o.addProperty("class_size", roster.size());
        o.add("ranked", ranked);
        o.add("card_pdf", pub.get("card_pdf"));
        o.addProperty("year_end", idx == terms().size() - 1);
        return o;
    }

    /** The card as lines of text: names, then one row per course and the totals. */
    private List<String> cardLines(JsonObject u, JsonObject c) {
        JsonObject k = c.getAsJsonObject("class"), totals = c.getAsJsonObject("totals");
        List<String> l = new ArrayList<>(List.of(s.school().get("name_en").getAsString(),
                "Grade card - " + c.getAsJsonObject("term").get("name_en").getAsString() + " - " + c.get("year").getAsString(),
                u.get("name_en").getAsString() + " - " + k.get("name_en").getAsString() + " " + k.get("section_name_en").getAsString(), ""));
        List<String> keys = new ArrayList<>();
        StringBuilder h = new StringBuilder(String.format("%-24s", "Course / Max"));
        for (JsonElement e : c.getAsJsonArray("columns")) {
            keys.add(e.getAsJsonObject().get("key").getAsString());
            h.append(String.format("%10.9s", e.getAsJsonObject().get("name_en").getAsString()));
        }
        l.add(h.toString());
        for (JsonElement e : c.getAsJsonArray("courses")) {
            JsonObject co = e.getAsJsonObject();
            l.add(row(co.get("name_en").getAsString() + " / " + co.get("max_grade").getAsInt(), keys, co.getAsJsonObject("values")::get));
        }
        l.add(row("Average / " + c.get("scale"), keys, x -> totals.has(x) ? totals.getAsJsonObject(x).get("average") : null));
        l.add(row("Rank", keys, c.getAsJsonObject("ranks")::get));
        l.add(row("Passed", keys, c.getAsJsonObject("passed")::get));
        return l;
    }

    private static String row(String head, List<String> keys, Function<String, JsonElement> f) {
        StringBuilder r = new StringBuilder(String.format("%-24s", head));
        for (String k : keys) r.append(String.format("%10s", f.apply(k) == null || f.apply(k).isJsonNull() ? "-" : f.apply(k).getAsString()));
        return r.toString();
    }

    /** A one-page PDF showing the lines in Courier. */
    static byte[] pdf(List<String> lines) {
        StringBuilder t = new StringBuilder("BT /F1 9 Tf 13 TL 30 810 Td");
        for (String l : lines) t.append("\n(").append(l.replaceAll("[\\\\()]", "\\\\$0")).append(") '");
        t.append("\nET");
        String[] obj = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
                "<</Type/Font/Subtype/Type1/BaseFont/Courier/Encoding/WinAnsiEncoding>>",
                "<</Length " + t.length() + ">>\nstream\n" + t + "\nendstream"};
        StringBuilder p = new StringBuilder("%PDF-1.4\n");
        int[] off = new int[obj.length];
        for (int i = 0; i < obj.length; i++) {
            off[i] = p.length();
            p.append(i + 1).append(" 0 obj\n").append(obj[i]).append("\nendobj\n");
        }
        int xref = p.length();
        p.append("xref\n0 ").append(obj.length + 1).append("\n0000000000 65535 f \n");
        for (int o : off) p.append(String.format("%010d 00000 n \n", o));
        p.append("trailer\n<</Size ").append(obj.length + 1).append("/Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return p.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private void routes() {
        s.api("GET", "grades/terms", r -> {
            user(r, "teacher", "staff");
            JsonObject o = new JsonObject();
            o.add("year", g.get("year"));
            o.add("scale", g.get("scale"));
            o.add("default_term_id", g.get("default_term_id"));
            JsonArray qs = new JsonArray();
            for (JsonElement e : g.getAsJsonArray("quarters")) {
                JsonObject q = e.getAsJsonObject(), out = new JsonObject();
                for (String k : new String[]{"id", "name_en", "name_ar"}) out.add(k, q.get(k));
                JsonArray ts = new JsonArray();
                for (JsonObject[] qt : terms()) if (qt[0] == q) ts.add(termJson(qt));
                out.add("terms", ts);
                qs.add(out);
            }
            o.add("quarters", qs);
            return o;
        });

        s.api("GET", "grades/classes", r -> {
            JsonObject u = user(r, "teacher", "staff");
            JsonObject[] qt = terms().get(termIndex(r.query.get("term_id")));
            JsonArray list = new JsonArray();
            for (int cid : classIds(u)) {
                List<Integer> cs = gradable(u, cid);
                List<JsonObject> roster = roster(cid);
                JsonObject o = classJson(cid);
                o.remove("final_passing_grade");
                JsonArray names = new JsonArray();
                int filled = 0;
                for (int c : cs) {
                    names.add(course(cid, c));
                    for (JsonObject st : roster) if (grade(id(qt[1]), id(st), c) != null) filled++;
                }
                o.addProperty("courses", cs.size());
                o.addProperty("students", roster.size());
                o.addProperty("expected", cs.size() * roster.size());
                o.addProperty("filled", filled);
                o.add("course_names", names);
                list.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("term", termJson(qt));
            o.add("editable", qt[1].get("entry_open"));
            o.add("classes", list);
            return o;
        });

        s.api("GET", "grades/classes/(\\d+)", r -> {
            JsonObject u = user(r, "teacher", "staff");
            int cid = Integer.parseInt(r.m.group(1));
            JsonObject[] qt = terms().get(termIndex(r.query.get("term_id")));
            List<Integer> cs = gradable(u, cid);
            if (cs.isEmpty()) throw new Fail(403, "forbidden");
            int term = id(qt[1]), filled = 0;
            JsonArray courses = new JsonArray(), students = new JsonArray();
            for (int c : cs) courses.add(course(cid, c));
            Map<Integer, Double> avgs = termAverages(cid, term);
            Map<Integer, Integer> ranks = ranks(avgs);
            for (JsonObject st : roster(cid)) {
                JsonObject o = new JsonObject(), gs = new JsonObject();
                for (String k : new String[]{"id", "username", "name_en", "name_ar"}) o.add(k, st.get(k));
                for (int c : cs) {
                    Double v = grade(term, id(st), c);
                    gs.addProperty(String.valueOf(c), v);
                    if (v != null) filled++;
                }
                o.add("grades", gs);
                o.addProperty("average", avgs.get(id(st)));
                o.addProperty("rank", ranks.get(id(st)));
                students.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("editable", qt[1].get("entry_open"));
            o.add("term", termJson(qt));
            o.add("class", classJson(cid));
            o.add("courses", courses);
            o.add("students", students);
            o.add("scale", g.get("scale"));
            o.addProperty("expected", cs.size() * students.size());
            o.addProperty("filled", filled);
            return o;
        });

        s.api("POST", "grades/classes/(\\d+)", r -> {
            JsonObject u = user(r, "teacher", "staff");
            int cid = Integer.parseInt(r.m.group(1));
            JsonObject[] qt = terms().get(termIndex(r.need("term_id")));
            List<Integer> cs = gradable(u, cid);
            if (cs.isEmpty()) throw new Fail(403, "forbidden");
            if (!qt[1].get("entry_open").getAsBoolean()) throw new Fail(409, "term_closed");
            if (!r.body.has("grades") || !r.body.get("grades").isJsonArray()) throw new Fail(400, "missing_fields");
            List<Integer> ids = new ArrayList<>();
            for (JsonObject st : roster(cid)) ids.add(id(st));
            List<Object[]> todo = new ArrayList<>();
            for (JsonElement e : r.body.getAsJsonArray("grades")) {
                JsonObject o = e.getAsJsonObject();
                int st = o.get("student_id").getAsInt(), c = o.get("course_id").getAsInt();
                if (!ids.contains(st) || !cs.contains(c)) throw new Fail(403, "forbidden");
                String v = o.has("grade") && !o.get("grade").isJsonNull() ? o.get("grade").getAsString().trim() : "";
                if (!v.isEmpty() && (!v.matches("\\d{1,4}(\\.\\d{1,2})?|\\.\\d{1,2}") || Double.parseDouble(v) > limit(cid, c, 0)))
                    throw new Fail(400, "invalid_grades");
                todo.add(new Object[]{st, c, v.isEmpty() ? null : Double.parseDouble(v)});
            }
            int term = id(qt[1]), saved = 0, unchanged = 0, cleared = 0;
            for (Object[] t : todo) {
                Double old = grade(term, (Integer) t[0], (Integer) t[1]);
                if (Objects.equals(old, t[2])) { unchanged++; continue; }
                put(term, (Integer) t[0], (Integer) t[1], (Double) t[2]);
                if (t[2] == null) cleared++; else saved++;
            }
            Map<Integer, Double> avgs = termAverages(cid, term);
            Map<Integer, Integer> ranks = ranks(avgs);
            JsonArray results = new JsonArray();
            for (int st : ids) {
                JsonObject o = new JsonObject();
                o.addProperty("student_id", st);
                o.addProperty("average", avgs.get(st));
                o.addProperty("rank", ranks.get(st));
                results.add(o);
            }
            JsonObject o = new JsonObject();
            o.addProperty("saved", saved);
            o.addProperty("unchanged", unchanged);
            o.addProperty("cleared", cleared);
            o.add("results", results);
            return o;
        });

        s.api("GET", "grades/my", r -> {
            user(r, "student");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject[] qt : terms()) {
                JsonObject pub = qt[1].getAsJsonObject("published");
                if (pub == null) continue;
                JsonObject o = termJson(qt);
                o.add("year", g.getAsJsonObject("year").get("name"));
                o.add("published_at", pub.get("published_at"));
                o.add("card_pdf", pub.get("card_pdf"));
                out.add(o);
            }
            Collections.reverse(out);
            return out;
        });

        s.api("GET", "grades/my/(\\d+)", r -> card(user(r, "student"), r.m.group(1)));

        s.api("GET", "grades/my/(\\d+)/card", r -> {
            JsonObject u = user(r, "student"), c = card(u, r.m.group(1));
            if (!c.get("card_pdf").getAsBoolean()) throw new Fail(403, "card_not_allowed");
            return r.send(200, "application/pdf", pdf(cardLines(u, c)));
        });
    }
}
