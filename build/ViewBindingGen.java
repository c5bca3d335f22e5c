/*
 * Generates a view-binding Java class for each layout XML in a directory. main lists the layouts,
 * skips class names given after the first three arguments and calls generate, which walks the
 * layout with collect to gather one field per android:id and then writes the source text. Each
 * class has a private constructor taking every view, inflate methods, and a bind that finds views
 * by id and throws when one is missing.
 */
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Writes view-binding classes for layout XML files, like the Android Gradle plugin's view binding. */
public class ViewBindingGen {
    /**
     * name is the camel-case field name, id the raw id for R.id, type a view class or, for an
     * include, the included layout's binding class; root marks an id on the layout's root element.
     */
    record Field(String name, String id, String type, boolean include, boolean root) {}

    public static void main(String[] args) throws Exception {
        // Arguments: layout directory, output source root, package, then binding class names to
        // skip.
        List<String> skip = Arrays.asList(args).subList(3, args.length);
        Path out = Path.of(args[1], args[2].replace('.', '/'), "databinding");
        Files.createDirectories(out);
        try (Stream<Path> files = Files.list(Path.of(args[0]))) {
            // Only .xml files directly in the directory, sorted so the output order is stable.
            for (Path f : files.filter(p -> p.toString().endsWith(".xml")).sorted().toList()) {
                String layout = f.getFileName().toString().replaceFirst("\\.xml$", "");
                // For example activity_main.xml gives ActivityMainBinding.
                String cls = camel(layout, true) + "Binding";
                if (!skip.contains(cls)) {
                    Files.writeString(out.resolve(cls + ".java"), generate(f.toFile(), args[2], layout, cls));
                }
            }
        }
    }

    /**
     * Empty parts are skipped and every part after the first is capitalized, so btn__ok gives
     * btnOk when upper is false.
     */
    static String camel(String s, boolean upper) {
        StringBuilder b = new StringBuilder();
        for (String part : s.split("_")) {
            if (part.isEmpty()) continue;
            b.append(upper ? Character.toUpperCase(part.charAt(0)) : part.charAt(0)).append(part, 1, part.length());
            upper = true;
        }
        return b.toString();
    }

    static String type(String tag) {
        // Dotted tags are taken as fully qualified; only View maps to android.view, every other
        // plain tag to android.widget.
        if (tag.contains(".")) return tag;
        return (tag.equals("View") ? "android.view." : "android.widget.") + tag;
    }

    static void collect(Element e, boolean isRoot, Map<String, Field> fields) {
        String tag = e.getTagName();
        // These elements and everything inside them add no fields.
        if (tag.equals("requestFocus") || tag.equals("tag")) return;
        // The parser is not namespace-aware, so the attribute is found by its literal prefixed
        // name.
        String id = e.getAttribute("android:id");
        if (!id.isEmpty()) {
            // @+id/title becomes title.
            id = id.substring(id.indexOf('/') + 1);
            boolean include = tag.equals("include");
            String t = include ? camel(e.getAttribute("layout").replace("@layout/", ""), true) + "Binding" : type(tag);
            // Duplicate ids keep the first in document order, which is the root when it has one.
            fields.putIfAbsent(camel(id, false), new Field(camel(id, false), id, t, include, isRoot));
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element c) collect(c, false, fields);
        }
    }

    static String generate(File file, String pkg, String layout, String cls) throws Exception {
        Element rootEl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        String rt = type(rootEl.getTagName());
        // TreeMap orders fields by name, which fixes the order of fields, constructor parameters
        // and arguments.
        Map<String, Field> map = new TreeMap<>();
        collect(rootEl, true, map);
        List<Field> fields = new ArrayList<>(map.values());
        StringBuilder s = new StringBuilder("package " + pkg + ".databinding;\n\n");
        for (String i : List.of("android.view.LayoutInflater", "android.view.View", "android.view.ViewGroup",
                "androidx.annotation.NonNull", "androidx.annotation.Nullable", "androidx.viewbinding.ViewBinding",
                "androidx.viewbinding.ViewBindings", pkg + ".R")) {
            s.append("import ").append(i).append(";\n");
        }
        s.append("\npublic final class ").append(cls).append(" implements ViewBinding {\n");
        s.append("  @NonNull\n  private final ").append(rt).append(" rootView;\n\n");
        StringBuilder params = new StringBuilder("@NonNull " + rt + " rootView"), assigns = new StringBuilder();
        StringBuilder lookups = new StringBuilder(), args = new StringBuilder("(" + rt + ") rootView");
        for (Field f : fields) {
            s.append("  @NonNull\n  public final ").append(f.type).append(' ').append(f.name).append(";\n\n");
            params.append(", @NonNull ").append(f.type).append(' ').append(f.name);
            assigns.append("    this.").append(f.name).append(" = ").append(f.name).append(";\n");
            // An include's field is passed as the binding that bind() creates from the looked-up
            // view.
            String arg = f.include ? "binding_" + f.name : f.name;
            args.append(", ").append(arg);
            // An id on the root needs no lookup; the field is rootView cast to its type.
            if (f.root) {
                lookups.append("      ").append(f.type).append(' ').append(f.name)
                        .append(" = (").append(f.type).append(") rootView;\n\n");
                continue;
            }
            // A missing child view breaks out of the labeled block with id still set, which leads
            // to the exception naming the resource.
            lookups.append("      id = R.id.").append(f.id).append(";\n      ").append(f.include ? "View" : f.type)
                    .append(' ').append(f.name).append(" = ViewBindings.findChildViewById(rootView, id);\n")
                    .append("      if (").append(f.name).append(" == null) {\n        break missingId;\n      }\n");
            if (f.include) {
                lookups.append("      ").append(f.type).append(' ').append(arg).append(" = ").append(f.type)
                        .append(".bind(").append(f.name).append(");\n");
            }
            lookups.append('\n');
        }
        s.append("  private ").append(cls).append('(').append(params).append(") {\n    this.rootView = rootView;\n")
                .append(assigns).append("  }\n\n");
        s.append("  @Override\n  @NonNull\n  public ").append(rt).append(" getRoot() {\n    return rootView;\n  }\n\n");
        s.append("  @NonNull\n  public static ").append(cls).append(" inflate(@NonNull LayoutInflater inflater) {\n")
                .append("    return inflate(inflater, null, false);\n  }\n\n");
        // Always inflates without attaching, then adds the view itself when asked; attachToParent
        // with a null parent fails in addView.
        s.append("  @NonNull\n  public static ").append(cls).append(" inflate(@NonNull LayoutInflater inflater,\n")
                .append("      @Nullable ViewGroup parent, boolean attachToParent) {\n")
                .append("    View root = inflater.inflate(R.layout.").append(layout).append(", parent, false);\n")
                .append("    if (attachToParent) {\n      parent.addView(root);\n    }\n")
                .append("    return bind(root);\n  }\n\n");
        s.append("  @NonNull\n  public static ").append(cls).append(" bind(@NonNull View rootView) {\n");
        String ret = "return new " + cls + "(" + args + ");\n";
        // With no fields or only a root field nothing can be missing, so the id variable and label
        // are dropped and the lookups are reindented from six spaces to four.
        if (fields.stream().allMatch(Field::root)) {
            s.append(lookups.toString().replace("\n\n", "\n").replace("      ", "    "));
            s.append("    ").append(ret);
        } else {
            s.append("    int id;\n    missingId: {\n").append(lookups).append("      ").append(ret)
                    .append("    }\n")
                    .append("    String missingId = rootView.getResources().getResourceName(id);\n")
                    .append("    throw new NullPointerException(\"Missing required view with ID: \".concat(missingId));\n");
        }
        return s.append("  }\n}\n").toString();
    }
}
