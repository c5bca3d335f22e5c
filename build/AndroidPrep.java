/*
 * Prepares an Android build's resources and classes under target: each AAR in target/aar/main has
 * its class jars unpacked into target/classes and its res tree unpacked and rewritten, while AARs
 * found only in target/aar/test contribute classes to target/test-classes. The libraries'
 * manifests are merged into the app's, a framework extension package is built, the committed R ids
 * are written as public declarations, and one aapt run links everything. The linked R is then
 * checked against the committed one and copied into every library package the classes refer to.
 * Steps share only files under target and the static macro cache, and each later step reads what
 * an earlier one wrote, so main's order must be kept.
 */
import java.io.*;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * The Android build's part that Maven lacks (see BUILD-NOTES): puts the AARs' classes on the class
 * paths, merges the manifests, links all resources with Debian's aapt into target/resources.ap_
 * with the ids of the committed R.java pinned (failing when one differs), and compiles the R
 * classes of the library packages. Run by the build as: java build/AndroidPrep.java ANDROID_ALL FRAMEWORK_RES
 */
public class AndroidPrep {
    /**
     * Relative to the working directory, as are the src/main paths below, so the program must run
     * from the project root.
     */
    static final Path T = Paths.get("target");
    /**
     * Substituted for ${applicationId} in every manifest, used to find the linked R.java, and
     * excluded from the library R copies.
     */
    static final String APP = "com.mirotix.elearning";
    /**
     * Used with getAttributeNS in merge, which only works because mergeManifest parses
     * namespace-aware.
     */
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";

    /**
     * Needs both arguments: the android-all jar path and the framework-res APK path.
     */
    public static void main(String[] a) throws Exception {
        String androidAll = a[0], frameworkRes = a[1];
        Map<String, Path> aars = new TreeMap<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(T.resolve("aar/main"), "*.aar")) {
            // The key drops the last dash-separated part, so core-ktx-1.9.0.aar becomes core-ktx;
            // order() matches these keys against POM artifactIds.
            for (Path p : ds) aars.put(p.getFileName().toString().replaceAll("-[^-]+\\.aar$", ""), p);
        }
        // Full file names, version included, so a test AAR is skipped only when exactly the same
        // file is already among the main AARs.
        Set<String> mainNames = new HashSet<>();
        for (Path p : aars.values()) mainNames.add(p.getFileName().toString());
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(T.resolve("aar/test"), "*.aar")) {
            // Test AARs give classes only; their resources and manifests are not read.
            for (Path p : ds) if (!mainNames.contains(p.getFileName().toString())) unzipClasses(p, T.resolve("test-classes"));
        }
        List<String> manifests = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        // Dependents come first, and REPLACE_EXISTING in unzipClasses lets a class from a later
        // AAR, a dependency, overwrite the same path from an earlier one.
        for (String name : order(aars)) {
            Path aar = aars.get(name), out = T.resolve("aar/x/" + name);
            unzipClasses(aar, T.resolve("classes"));
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    // Kept as text; mergeManifest parses it after the placeholder is replaced.
                    if (n.equals("AndroidManifest.xml")) manifests.add(new String(z.getInputStream(e).readAllBytes(), "UTF-8"));
                    if (!n.startsWith("res/") || e.isDirectory()) continue;
                    Path f = out.resolve(n);
                    Files.createDirectories(f.getParent());
                    byte[] b = z.getInputStream(e).readAllBytes();
                    // Only XML is decoded (as UTF-8) and rewritten by fixRes; other resources are
                    // copied byte for byte.
                    Files.write(f, n.endsWith(".xml") ? fixRes(n, new String(b, "UTF-8"), z).getBytes("UTF-8") : b);
                }
            }
            // An AAR without resources adds no -S directory.
            if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res"));
        }
        mergeManifest(manifests);
        Path ext = frameworkExtension(androidAll, frameworkRes);
        // Read before pin, which turns these ids into target/pinned, and kept for the comparison
        // after linking.
        Map<String, Map<String, Integer>> committed = readR(Paths.get("src/main/java/com/mirotix/elearning/R.java"));
        pin(committed);
        // The -S order is the app's res, then the pinned public.xml, then each AAR's res in
        // order() sequence; --auto-add-overlay lets later directories add resources that earlier
        // ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "--no-version-vectors", "--no-crunch", "-M", T.resolve("AndroidManifest.xml").toString(),
                "-I", ext.toString(), "-I", frameworkRes, "-S", "src/main/res", "-S", T.resolve("pinned").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        cmd.addAll(List.of("-J", T.resolve("r").toString(), "-F", T.resolve("resources.ap_").toString()));
        Files.createDirectories(T.resolve("r"));
        run(cmd);
        // The raw text is kept for libraryR; the parsed map is used for the check.
        String r = Files.readString(T.resolve("r/com/mirotix/elearning/R.java"));
        Map<String, Map<String, Integer>> made = readR(T.resolve("r/com/mirotix/elearning/R.java"));
        List<String> wrong = new ArrayList<>();
        // Only committed fields are checked, so resources that exist only in the linked R pass; a
        // committed field that aapt did not produce is reported as linked null.
        committed.forEach((type, fields) -> fields.forEach((n, id) -> {
            Integer got = made.getOrDefault(type, Map.of()).get(n);
            if (!id.equals(got)) wrong.add("R." + type + "." + n + " committed " + id + ", linked " + got);
        }));
        if (!wrong.isEmpty()) throw new IllegalStateException("resource ids differ from R.java:\n" + String.join("\n", wrong));
        // Runs only after the ids matched, so every library R copy carries the committed values.
        libraryR(r);
    }

    static void run(List<String> cmd) throws Exception {
        // inheritIO sends aapt's output to this process's console; a non-zero exit aborts with the
        // full command line.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    /**
     * Unpacks the jars nested inside an AAR, entry by entry, without writing the jars themselves.
     */
    static void unzipClasses(Path aar, Path dest) throws IOException {
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                // && binds tighter than ||, so this keeps classes.jar and any .jar under libs/.
                if (!(n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar"))) continue;
                try (ZipInputStream in = new ZipInputStream(z.getInputStream(e))) {
                    for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                        // META-INF entries are dropped so signatures and manifests of different
                        // jars do not land on the class path.
                        if (c.isDirectory() || c.getName().startsWith("META-INF/")) continue;
                        Path f = dest.resolve(c.getName());
                        Files.createDirectories(f.getParent());
                        // Copies only the current entry, since ZipInputStream reads to that
                        // entry's end; an existing file is overwritten.
                        Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /** Library names, those that depend on others before their dependencies (from the copied POMs). */
    static List<String> order(Map<String, Path> aars) throws IOException {
        Map<String, List<String>> deps = new HashMap<>();
        for (var e : aars.entrySet()) {
            // The POM is expected beside the AAR with the same base name; without one the library
            // gets no dependencies.
            Path pom = Paths.get(e.getValue().toString().replaceAll("\\.aar$", ".pom"));
            List<String> d = new ArrayList<>();
            if (Files.exists(pom)) {
                // Non-greedy and DOTALL: each match runs from a <dependency> tag to the next
                // artifactId, and only artifactIds that are themselves keys of aars are kept.
                Matcher m = Pattern.compile("<dependency>.*?<artifactId>(.*?)</artifactId>", Pattern.DOTALL)
                        .matcher(Files.readString(pom));
                while (m.find()) if (aars.containsKey(m.group(1))) d.add(m.group(1));
            }
            deps.put(e.getKey(), d);
        }
        List<String> out = new ArrayList<>();
        // Depth-first post-order puts dependencies before dependents; reversing gives dependents
        // first, e.g. appcompat depending on core yields [core, appcompat], then [appcompat,
        // core].
        for (String n : aars.keySet()) visit(n, deps, new HashSet<>(), out);
        Collections.reverse(out);
        return out;
    }

    static void visit(String n, Map<String, List<String>> deps, Set<String> path, List<String> out) {
        // A name already emitted, or already reached from the same starting name, is not entered
        // again, which also stops on cycles.
        if (out.contains(n) || !path.add(n)) return;
        // Never null: every key got a list, and lists hold only keys.
        for (String d : deps.get(n)) visit(d, deps, path, out);
        out.add(n);
    }

    /** The treatments aapt v1 needs on newer AAR resources. */
    static String fixRes(String name, String s, ZipFile z) throws IOException {
        // Values files: <id> becomes an id item, format is dropped from attrs declaring android:
        // names, and a percent dimen such as 50% becomes a generic dimen item.
        if (name.startsWith("res/values")) {
            s = s.replaceAll("<id name=", "<item type=\"id\" name=").replaceAll("(<attr [^>]*name=\"android:[^>]*?)\\s+format=\"[^\"]*\"", "$1").replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1")
                    .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
        } else {
            // In layouts and other files each @id/ reference becomes @+id/, so aapt creates the id
            // if no values file declares it.
            s = s.replace("=\"@id/", "=\"@+id/");
        }
        // Macros are inlined from the same AAR's definitions and the <macro> elements then
        // removed; an unknown macro name fails with a NullPointerException in quoteReplacement.
        if (s.contains("@macro/") || s.contains("<macro")) {
            Map<String, String> macros = macros(z);
            Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(s);
            StringBuilder b = new StringBuilder();
            while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(macros.get(m.group(1))));
            s = m.appendTail(b).toString().replaceAll("<macro [^>]*>[^<]*</macro>", "");
        }
        return s;
    }

    /**
     * Keyed by ZipFile instance; main opens each AAR once, so its values files are scanned at most
     * once.
     */
    static Map<ZipFile, Map<String, String>> macroCache = new HashMap<>();

    static Map<String, String> macros(ZipFile z) throws IOException {
        Map<String, String> m = macroCache.get(z);
        if (m != null) return m;
        m = new HashMap<>();
        for (ZipEntry e : Collections.list(z.entries())) {
            // Only the unqualified res/values/ directory; qualified ones such as res/values-v21/
            // are not scanned.
            if (!e.getName().startsWith("res/values/")) continue;
            Matcher x = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>")
                    .matcher(new String(z.getInputStream(e).readAllBytes(), "UTF-8"));
            while (x.find()) m.put(x.group(1), x.group(2).trim());
        }
        // Follows chains: with a = @macro/b and b = 16dp, a ends up as 16dp.
        for (var e : m.entrySet()) while (e.getValue().startsWith("@macro/")) e.setValue(m.get(e.getValue().substring(7)));
        macroCache.put(z, m);
        return m;
    }

    /** The app's manifest with the libraries' permissions and components merged in, as target/AndroidManifest.xml. */
    static void mergeManifest(List<String> libs) throws Exception {
        var f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        // The placeholder is replaced in the text before parsing, in the app and in every library
        // manifest.
        Document app = f.newDocumentBuilder().parse(new ByteArrayInputStream(Files.readString(
                Paths.get("src/main/AndroidManifest.xml")).replace("${applicationId}", APP).getBytes("UTF-8")));
        Element root = app.getDocumentElement(), application = first(root, "application");
        for (String text : libs) {
            Element lib = f.newDocumentBuilder().parse(new ByteArrayInputStream(
                    text.replace("${applicationId}", APP).getBytes("UTF-8"))).getDocumentElement();
            // Of a library's top level only uses-permission is taken; other elements besides
            // application are ignored.
            for (Element e : children(lib, "uses-permission")) merge(app, root, e);
            Element la = first(lib, "application");
            // Each direct child of the library's application, such as an activity or provider, is
            // merged into the app's application.
            if (la != null) for (Element e : children(la, null)) merge(app, application, e);
        }
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(app),
                new StreamResult(T.resolve("AndroidManifest.xml").toFile()));
    }

    /**
     * Elements match on tag and android:name, and the last match wins; elements without a name
     * match on the empty string, so unnamed children such as intent-filters merge into the
     * existing one. A match only has its children merged; its attributes are left as they are.
     */
    static void merge(Document doc, Element into, Element e) {
        String name = e.getAttributeNS(ANDROID_NS, "name");
        Element same = null;
        for (Element c : children(into, e.getTagName())) if (c.getAttributeNS(ANDROID_NS, "name").equals(name)) same = c;
        if ("remove".equals(e.getAttributeNS(TOOLS_NS, "node"))) {
            if (same != null) into.removeChild(same);
        } else if (same == null) {
            into.appendChild(doc.importNode(e, true));
        } else {
            for (Element c : children(e, null)) merge(doc, same, c);
        }
    }

    static Element first(Element p, String tag) {
        List<Element> l = children(p, tag);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Direct element children only; a null tag accepts any element.
     */
    static List<Element> children(Element p, String tag) {
        List<Element> l = new ArrayList<>();
        for (Node n = p.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) l.add((Element) n);
        return l;
    }

    /**
     * A resource package "android" declaring the public framework names newer than framework-res
     * (API 29), with their real ids from android-all, given to aapt before framework-res.
     */
    static Path frameworkExtension(String androidAll, String frameworkRes) throws Exception {
        // Per type name, typeIds holds its type byte and counts the highest entry index plus one
        // in framework-res; known holds ids framework-res already covers.
        Map<String, Integer> typeIds = new HashMap<>(), counts = new HashMap<>();
        Set<Integer> known = new HashSet<>();
        // stderr is merged into the parsed text; the dump's exit code is not checked.
        Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkRes).redirectErrorStream(true).start();
        Matcher m = Pattern.compile("spec resource 0x(\\w+) android:(\\w+)/\\S+ flags=0x(\\w+)").matcher(new String(p.getInputStream().readAllBytes()));
        while (m.find()) {
            int id = (int) Long.parseLong(m.group(1), 16);
            if (m.group(3).startsWith("4")) known.add(id);
            // An id splits as 0xPPTTEEEE, so 0x0101060d has type byte 0x01 and entry 0x060d,
            // giving a count of 0x060e.
            typeIds.put(m.group(2), (id >> 16) & 0xff);
            counts.merge(m.group(2), (id & 0xffff) + 1, Math::max);
        }
        StringBuilder v = new StringBuilder("<resources>\n");
        // A null parent makes android.R load from the android-all jar rather than this JVM's class
        // path.
        try (URLClassLoader cl = new URLClassLoader(new URL[] {new File(androidAll).toURI().toURL()}, null)) {
            for (String type : List.of("attr", "color", "dimen", "drawable", "id", "integer", "bool", "string", "style", "array", "layout", "anim", "interpolator", "fraction")) {
                Class<?> c = cl.loadClass("android.R$" + type);
                int max = -1;
                for (Field fl : c.getFields()) {
                    int id = fl.getInt(null);
                    // Skips ids framework-res already covers and ids whose type byte differs from
                    // framework-res's for that name, including types framework-res lacks.
                    if (known.contains(id) || !Integer.valueOf((id >> 16) & 0xff).equals(typeIds.get(type))) continue;
                    // Style fields use underscores for dots, so Theme_Material_Light becomes
                    // Theme.Material.Light; other types keep their names.
                    String name = fl.getName().replace('_', type.equals("style") ? '.' : '_');
                    v.append(definition(type, name)).append("<public type=\"").append(type).append("\" name=\"").append(name)
                            .append("\" id=\"0x").append(Integer.toHexString(id)).append("\"/>\n");
                    // When at least one id was written the type exists in framework-res, so
                    // counts.get below is non-null; with count 0x060e and max 0x0500, pad_<type>
                    // takes entry 0x060d.
                    max = Math.max(max, id & 0xffff);
                }
                // Each type at least as long as framework-res's, whose ids are looked up through it.
                if (max >= 0 && max < counts.get(type) - 1)
                    v.append(definition(type, "pad_" + type)).append("<public type=\"").append(type).append("\" name=\"pad_")
                            .append(type).append("\" id=\"0x").append(Integer.toHexString(0x01000000 | typeIds.get(type) << 16 | counts.get(type) - 1)).append("\"/>\n");
            }
        }
        Path dir = T.resolve("fwext");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/public.xml"), v.append("</resources>\n"));
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"" + ANDROID_NS + "\" package=\"android\"/>\n");
        Path apk = T.resolve("fwext.apk");
        // -x asks aapt for framework-style ids, keeping the 0x01 package byte that the public
        // declarations use.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    static String definition(String type, String name) {
        switch (type) {
            case "attr": return "<attr name=\"" + name + "\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>";
            case "style": return "<style name=\"" + name + "\" parent=\"\"/>";
            case "color": case "drawable": return "<item type=\"" + type + "\" name=\"" + name + "\">#0000</item>";
            case "dimen": return "<dimen name=\"" + name + "\">0dp</dimen>";
            case "integer": return "<integer name=\"" + name + "\">0</integer>";
            case "bool": return "<bool name=\"" + name + "\">false</bool>";
            case "fraction": return "<item type=\"fraction\" name=\"" + name + "\">0%</item>";
            case "array": return "<array name=\"" + name + "\"/>";
            default: return "<item type=\"" + type + "\" name=\"" + name + "\">@null</item>";
        }
    }

    static Map<String, Map<String, Integer>> readR(Path file) throws IOException {
        Map<String, Map<String, Integer>> r = new TreeMap<>();
        String type = null;
        for (String line : Files.readAllLines(file)) {
            // The last class line sets the type for the int fields after it; values may be hex or
            // decimal, and int[] fields do not match.
            Matcher c = Pattern.compile("class (\\w+) \\{").matcher(line), f = Pattern.compile("int (\\w+) ?= ?(0x\\w+|-?\\d+);").matcher(line);
            if (c.find()) type = c.group(1);
            else if (f.find() && type != null) r.computeIfAbsent(type, k -> new TreeMap<>()).put(f.group(1), Long.decode(f.group(2)).intValue());
        }
        return r;
    }

    /** target/pinned/values/public.xml: every committed R id at its value (ids also declared). */
    static void pin(Map<String, Map<String, Integer>> committed) throws IOException {
        StringBuilder s = new StringBuilder("<resources>\n");
        committed.forEach((type, fields) -> fields.forEach((n, id) -> {
            String name = type.equals("style") ? n.replace('_', '.') : n;
            // An id needs a definition besides its public declaration; other types are defined in
            // the res directories.
            if (type.equals("id")) s.append("<item type=\"id\" name=\"").append(name).append("\"/>\n");
            // For example R.style.Theme_App at 0x7f0f0001 becomes a public style named Theme.App
            // with that id.
            s.append("<public type=\"").append(type).append("\" name=\"").append(name).append("\" id=\"0x")
                    .append(Integer.toHexString(id)).append("\"/>\n");
        }));
        Files.createDirectories(T.resolve("pinned/values"));
        Files.writeString(T.resolve("pinned/values/public.xml"), s.append("</resources>\n"));
    }

    /** The linked R for every library package whose classes use one, compiled into target/classes. */
    static void libraryR(String r) throws IOException {
        Set<String> pkgs = new TreeSet<>();
        // Finds internal names such as androidx/appcompat/R$, with or without the descriptor's
        // leading L.
        Pattern ref = Pattern.compile("L?([a-z][\\w/]*)/R\\$");
        try (var files = Files.walk(T.resolve("classes"))) {
            for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".class"))::iterator) {
                // ISO-8859-1 maps every byte to one char, so any class file decodes and the ASCII
                // names stay intact.
                Matcher m = ref.matcher(new String(Files.readAllBytes(f), "ISO-8859-1"));
                while (m.find()) pkgs.add(m.group(1).replace('/', '.'));
            }
        }
        // Removes the app's own package and platform packages, which already have an R.
        pkgs.removeIf(x -> x.equals(APP) || x.equals("android") || x.startsWith("android.") || x.startsWith("com.android."));
        List<String> sources = new ArrayList<>(List.of("-d", T.resolve("classes").toString(), "-nowarn"));
        for (String pkg : pkgs) {
            Path f = T.resolve("r/lib/" + pkg.replace('.', '/') + "/R.java");
            Files.createDirectories(f.getParent());
            // Each copy is the app's linked R with only its package line changed, so library code
            // sees the app's ids.
            Files.writeString(f, r.replace("package " + APP + ";", "package " + pkg + ";"));
            sources.add(f.toString());
        }
        // Compiles in-process with the JDK's compiler; null streams use the standard streams, and
        // output goes straight into target/classes.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, sources.toArray(new String[0])) != 0)
            throw new IllegalStateException("library R classes did not compile");
    }
}
