/*
 * Builds the app's resource package, its R classes and a Robolectric config by running aapt 1.
 * main sorts the main AARs by their order in pom.xml. On a first run, marked by
 * target/android-stub.apk being absent, it unpacks every AAR, rewrites the library XML in place
 * and builds the stub framework apk. It then stops if resources.ap_ is newer than the app's res
 * and manifest. Otherwise it gathers res roots and assets, declares referenced ids and runs aapt
 * package, whose R.txt writeLibraryR turns into per-library R.java files. The stub must exist
 * first, since aapt package includes it with -I.
 */
import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Makes the app's resources with aapt 1: unpacks the AARs (classes into target/classes, or target/test-aar
 * for test AARs), rewrites their res as aapt 1 needs, runs aapt once, writes each library's R and
 * Robolectric's test_config.properties. Args: android-all jar, main AARs, test AARs (path lists).
 */
public class Res {
    /**
     * Both are made absolute at class load, so every path derived from them is absolute, both in
     * aapt's arguments and in the properties file.
     */
    static final Path T = Path.of("target").toAbsolutePath(), APP = Path.of("src/main").toAbsolutePath();
    /**
     * Given to aapt as an include, and dumped by stub to learn which framework names it already
     * defines.
     */
    static final String FW = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] a) throws Exception {
        String pom = Files.readString(Path.of("pom.xml"));
        // Each AAR path is expected to sit at .../artifactId/version/file.aar. It is ranked by
        // where "<artifactId>X</artifactId><version>V<" first appears in pom.xml, so a library
        // listed earlier comes first. A library whose pair is not found on one line gets -1 and
        // sorts ahead of all found ones. The sorted order becomes the order of the library -S
        // roots and of the asset copies.
        List<Path> libs = Stream.of(a[1].split(File.pathSeparator)).map(Path::of)
                .sorted(Comparator.comparingInt(p -> pom.indexOf("<artifactId>" + p.getParent().getParent().getFileName()
                        + "</artifactId><version>" + p.getParent().getFileName() + "<"))).map(Res::dir).toList();
        Path ap = T.resolve("resources.ap_"), gen = T.resolve("generated-sources/r");
        // rewrite edits the unpacked files in place, so unpacking, rewriting and building the stub
        // happen only in this first pass; the stub apk's presence is what marks the pass as done.
        if (!Files.exists(T.resolve("android-stub.apk"))) {
            for (String t : a[2].split(File.pathSeparator)) unzipClasses(Path.of(t), T.resolve("test-aar"));
            for (String t : a[1].split(File.pathSeparator)) unzipClasses(Path.of(t), T.resolve("classes"));
            rewrite(libs);
            // a[0] is the android-all jar that stub reads framework ids from.
            stub(a[0]);
        }
        // With no resources.ap_, built is 0, so any existing res file or manifest forces a build.
        long built = Files.exists(ap) ? Files.getLastModifiedTime(ap).toMillis() : 0;
        // Only the app's own res tree and manifest are compared, and equal times still rebuild
        // because the test is strict.
        if (Math.max(newest(APP.resolve("res")), newest(APP.resolve("AndroidManifest.xml"))) < built) return;
        // ids is target/ids/values, so its parent target/ids can be passed to aapt as a res root
        // holding a values folder.
        Path assets = T.resolve("assets"), ids = T.resolve("ids/values");
        Files.createDirectories(ids);
        Files.createDirectories(gen);
        List<Path> res = new ArrayList<>();
        // The app's res goes first, then each library's res in pom order.
        if (Files.isDirectory(APP.resolve("res"))) res.add(APP.resolve("res"));
        for (Path l : libs) {
            if (Files.isDirectory(l.resolve("res"))) res.add(l.resolve("res"));
            // Library assets are copied before the app's, with replace, so an app asset at the
            // same relative path overwrites a library one, and a later library overwrites an
            // earlier one.
            copy(l.resolve("assets"), assets);
        }
        copy(APP.resolve("assets"), assets);
        // Created even when nothing was copied, because it is always passed to aapt with -A.
        Files.createDirectories(assets);
        // aapt 1 wants each id declared before an @id/ reference to it
        Set<String> idNames = new TreeSet<>();
        // Only plain "@id/" references match, since "@+id/x" contains "+id/" rather than "@id/".
        // The TreeSet drops repeats and sorts the names.
        for (Path r : res) for (Path f : xml(r)) {
            Matcher m = Pattern.compile("@id/([\\w.]+)").matcher(Files.readString(f));
            while (m.find()) idNames.add(m.group(1));
        }
        // For example, a layout referencing @id/title yields <item type="id" name="title"/> in
        // target/ids/values/ids.xml.
        Files.writeString(ids.resolve("ids.xml"), "<resources>\n" + idNames.stream()
                .map(n -> "<item type=\"id\" name=\"" + n + "\"/>\n").collect(Collectors.joining()) + "</resources>\n");
        // Inserted at index 0 so the generated ids root is the first -S root, ahead of the app's
        // res.
        res.add(0, ids.getParent());
        // -J receives the app's R.java under gen, and --output-text-symbols writes R.txt into
        // target, which writeLibraryR reads next. The two -I includes supply the framework names:
        // the installed framework apk plus the stub with the newer names.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", APP.resolve("AndroidManifest.xml").toString(), "-J", gen.toString(), "--output-text-symbols", T.toString(),
                "-F", ap.toString(), "-I", FW, "-I", T.resolve("android-stub.apk").toString(), "-A", assets.toString()));
        for (Path r : res) cmd.addAll(List.of("-S", r.toString()));
        // run throws with aapt's output when it exits non-zero, so nothing after this runs on a
        // failed package.
        run(cmd);
        writeLibraryR(libs, gen);
        // The config points at the app's own manifest, res and the merged assets folder, plus the
        // resources.ap_ just built.
        Path cfg = T.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + APP.resolve("AndroidManifest.xml") + "\nandroid_merged_resources="
                + APP.resolve("res") + "\nandroid_merged_assets=" + assets + "\nandroid_resource_apk=" + ap
                + "\nandroid_custom_package=comm.mscbas.bstplyr\n");
    }

    /**
     * For example, .../foo-1.2.aar maps to target/aar/foo-1.2; every ".aar" in the file name is
     * removed.
     */
    static Path dir(Path aar) { return T.resolve("aar").resolve(aar.getFileName().toString().replace(".aar", "")); }

    /** Unpacks the AAR to target/aar/NAME and its classes.jar and libs/*.jar into classes. */
    static void unzipClasses(Path aar, Path classes) throws IOException {
        Path d = dir(aar);
        unzip(aar, d);
        for (Path j : files(d)) if (j.toString().endsWith(".jar")) unzip(j, classes);
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Directory entries are skipped because each file's parent folders are created on
                // demand.
                if (e.isDirectory()) continue;
                Path p = to.resolve(e.getName());
                Files.createDirectories(p.getParent());
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Rewrites what aapt 1 rejects in the libraries' res (see ../shared/BUILD.md). */
    static void rewrite(List<Path> libs) throws IOException {
        // Macros are gathered from every library before any file is changed, so a reference can
        // use a macro defined in another library. A name defined twice keeps the definition read
        // last.
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
        List<Path> all = new ArrayList<>();
        for (Path l : libs) all.addAll(xml(l.resolve("res")));
        for (Path f : all) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2));
        }
        Pattern use = Pattern.compile("@macro/([\\w.]+)");
        for (Path f : all) {
            // The loop repeats until no "@macro/" text remains, so a macro whose value uses
            // another macro is expanded too. A referenced name with no definition gives
            // quoteReplacement a null and throws.
            String s = Files.readString(f), o = s;
            while (s.contains("@macro/")) s = use.matcher(s).replaceAll(m -> Matcher.quoteReplacement(macros.get(m.group(1))));
            // The XML rewrites apply only to files under values* folders, such as values or
            // values-v21.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                // For example, <dimen name="a">0.5</dimen> becomes a float item and <dimen
                // name="b">50%</dimen> becomes a fraction item, while <dimen name="c">16dp</dimen>
                // stays as it is because of its unit.
                s = macro.matcher(s).replaceAll("")
                        .replaceAll("(?s)\\s*<(overlayable|staging-public-group)\\b.*?</\\1>", "")
                        .replaceAll("<id (name=\"[^\"]+\")\\s*/>", "<item type=\"id\" $1/>")
                        .replaceAll("<dimen (name=\"[^\"]+\")>(-?[\\d.]+)</dimen>", "<item type=\"dimen\" format=\"float\" $1>$2</item>")
                        .replaceAll("<dimen (name=\"[^\"]+\")>([\\d.]+%)</dimen>", "<item type=\"dimen\" format=\"fraction\" $1>$2</item>");
                // Inside each declare-styleable, every self-closing attr named android:something
                // is reduced to a bare <attr name="android:something"/>. A second one with the
                // same name in the same styleable is removed, since seen is fresh for each block.
                s = Pattern.compile("(?s)<declare-styleable\\b.*?</declare-styleable>").matcher(s).replaceAll(m -> {
                    Set<String> seen = new HashSet<>();
                    return Matcher.quoteReplacement(Pattern.compile("\\s*<attr [^>]*?name=\"(android:\\w+)\"[^>]*/>").matcher(m.group())
                            .replaceAll(x -> seen.add(x.group(1)) ? "\n<attr name=\"" + x.group(1) + "\"/>" : ""));
                });
            }
            // Only changed files are written, so untouched files keep their modification times.
            if (!s.equals(o)) Files.writeString(f, s);
        }
    }

    /** An "android" package with the framework names newer than framework-res.apk, at their ids from android-all. */
    static void stub(String androidAll) throws Exception {
        Set<String> have = new HashSet<>();
        // Collects "type/name" pairs from dump lines such as "spec resource 0x...
        // android:string/ok:".
        Matcher m = Pattern.compile("spec resource 0x\\w+ android:(\\w+/\\w+):").matcher(run(List.of("aapt", "dump", "resources", FW)));
        while (m.find()) have.add(m.group(1));
        StringBuilder x = new StringBuilder("<resources>\n");
        // The null parent makes android.R load only from the android-all jar, not from the build's
        // own classpath.
        ClassLoader l = new URLClassLoader(new URL[]{new File(androidAll).toURI().toURL()}, null);
        for (Class<?> c : l.loadClass("android.R").getClasses()) {
            String type = c.getSimpleName();
            // styleable holds int[] fields that getInt could not read; style is also left out.
            if (type.equals("styleable") || type.equals("style")) continue;
            for (Field f : c.getFields()) {
                // staged ids (type byte 0xb7...) cannot share a type with the rest in aapt 1
                if (have.contains(type + "/" + f.getName()) || (f.getInt(null) >> 16 & 0xff) > 0x7f) continue;
                // Each name missing from the framework apk becomes a placeholder, a bare attr or
                // an item valued @null. Its <public> entry pins it to the same id as in
                // android-all.
                x.append(type.equals("attr") ? "<attr name=\"" + f.getName() + "\"/>" : "<item type=\"" + type + "\" name=\"" + f.getName() + "\">@null</item>")
                        .append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, f.getName(), f.getInt(null)));
            }
        }
        Path s = T.resolve("stub/res/values");
        Files.createDirectories(s);
        Files.writeString(s.resolve("public.xml"), x + "</resources>\n");
        // The package is "android", so the placeholders resolve as android:type/name when the app
        // is packaged.
        Files.writeString(T.resolve("stub/AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        run(List.of("aapt", "package", "-f", "-x", "-M", T.resolve("stub/AndroidManifest.xml").toString(),
                "-S", s.getParent().toString(), "-F", T.resolve("android-stub.apk").toString()));
    }

    /** Each library package's R: the names in its R.txt, with the ids aapt gave them. */
    static void writeLibraryR(List<Path> libs, Path gen) throws IOException {
        Map<String, String> ids = new HashMap<>();
        // R.txt lines read "int string app_name 0x7f0b0001" or "int[] styleable Foo { 0x7f010001,
        // 0x7f010002 }". Splitting into at most four parts keeps the whole value in p[3], and the
        // key is type plus name.
        for (String line : Files.readAllLines(T.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            ids.put(p[1] + " " + p[2], line);
        }
        Map<String, TreeMap<String, TreeSet<String>>> pkgs = new TreeMap<>();
        for (Path l : libs) {
            // Libraries that ship no R.txt get no R class.
            if (!Files.exists(l.resolve("R.txt"))) continue;
            Matcher m = Pattern.compile("package=\"([\\w.]+)\"").matcher(Files.readString(l.resolve("AndroidManifest.xml")));
            // Takes the first package attribute in the library manifest; if none is found, group
            // throws IllegalStateException.
            m.find();
            // Libraries that share a package merge into one R. The TreeMap and TreeSet sort the
            // types and lines and drop repeated lines.
            var types = pkgs.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            for (String line : Files.readAllLines(l.resolve("R.txt"))) {
                String[] p = line.split(" ", 4);
                String f = ids.get(p[1] + " " + p[2]);
                // Only the name comes from the library; the whole line, value included, comes from
                // the app's R.txt, so the ids match what aapt assigned. Names missing from the
                // app's R.txt are skipped.
                if (f != null) types.computeIfAbsent(p[1], k -> new TreeSet<>()).add(f);
            }
        }
        // The app's own package is dropped because aapt already wrote its R.java into gen through
        // -J.
        pkgs.remove("comm.mscbas.bstplyr");
        for (var e : pkgs.entrySet()) {
            StringBuilder j = new StringBuilder("package " + e.getKey() + ";\npublic final class R {\n");
            for (var t : e.getValue().entrySet()) {
                j.append("public static final class ").append(t.getKey()).append(" {\n");
                for (String f : t.getValue()) {
                    String[] p = f.split(" ", 4);
                    // "int string app_name 0x7f0b0001" becomes "public static final int app_name =
                    // 0x7f0b0001;" and the styleable line becomes "public static final int[] Foo =
                    // new int[]{ 0x7f010001, 0x7f010002 };".
                    j.append("public static final ").append(p[0]).append(' ').append(p[2]).append(" = ")
                            .append(p[0].equals("int") ? p[3] : "new int[]" + p[3]).append(";\n");
                }
                j.append("}\n");
            }
            Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, j + "}\n");
        }
    }

    static List<Path> files(Path d) throws IOException {
        // A missing folder yields an empty list, so callers need no existence check.
        if (!Files.isDirectory(d)) return List.of();
        try (Stream<Path> s = Files.walk(d)) { return s.filter(Files::isRegularFile).toList(); }
    }

    static List<Path> xml(Path d) throws IOException {
        return files(d).stream().filter(f -> f.toString().endsWith(".xml")).toList();
    }

    static long newest(Path p) throws IOException {
        if (!Files.exists(p)) return 0;
        // The walk includes the root and its folders as well as files, and returns 0 for a missing
        // path.
        try (Stream<Path> s = Files.walk(p)) { return s.mapToLong(f -> f.toFile().lastModified()).max().orElse(0); }
    }

    static void copy(Path from, Path to) throws IOException {
        for (Path f : files(from)) {
            // Keeps each file's path relative to from, so the folder layout is mirrored under to.
            Path t = to.resolve(from.relativize(f).toString());
            Files.createDirectories(t.getParent());
            Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static String run(List<String> cmd) throws Exception {
        // stderr is merged into stdout, and all output is read before waitFor, so the child never
        // stalls on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // On a non-zero exit the message carries the command and its output, with lines containing
        // "ResourceType W" left out. On success the full output is returned, which stub parses.
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + "\n"
                + out.lines().filter(l -> !l.contains("ResourceType W")).collect(Collectors.joining("\n")));
        return out;
    }
}
