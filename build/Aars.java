// Build step: puts the AAR libraries into the Maven build, since Maven itself cannot read AARs.
// Unzips every AAR named in the lists that dependency:build-classpath wrote, copies the classes of its
// classes.jar and libs/*.jar into target/classes (test-only AARs into target/test-classes), links the
// app's res with every library's res through Debian's aapt (R for the app and for each library package),
// and writes the test_config.properties through which Robolectric finds the manifest and resources.
// Arguments: basedir, framework-res.apk.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Aars {
    public static void main(String[] args) throws Exception {
        // args[0] is the project base directory and args[1] the framework-res.apk passed to aapt
        // with -I; each AAR is unpacked into target/aars under its own file name.
        Path base = Paths.get(args[0]), target = base.resolve("target"), unpacked = target.resolve("aars");
        // aar-test.txt lists every AAR the tests see, and an AAR counts as main only if its exact
        // path string also appears in aar-main.txt; a missing list file reads as empty and gives
        // no AARs.
        List<String> main = list(target.resolve("aar-main.txt")), all = list(target.resolve("aar-test.txt"));
        List<String> res = new ArrayList<>(), packages = new ArrayList<>();
        Set<String> ids = new TreeSet<>();
        for (String aar : all) {
            Path dir = unpacked.resolve(Paths.get(aar).getFileName().toString());
            unzip(Paths.get(aar), dir);
            // Classes of main AARs go to target/classes and all others to target/test-classes.
            Path classes = target.resolve(main.contains(aar) ? "classes" : "test-classes");
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs")))
                try (DirectoryStream<Path> libs = Files.newDirectoryStream(dir.resolve("libs"), "*.jar")) { libs.forEach(jars::add); }
            // Jars are unpacked in turn with REPLACE_EXISTING, so a class that occurs twice keeps
            // the copy from the last jar unpacked.
            for (Path jar : jars) unzip(jar, classes);
            // The first package="..." attribute in the library manifest names its R package; a
            // missing manifest reads as "", so nothing is found and no package is added.
            Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(read(dir.resolve("AndroidManifest.xml")));
            if (main.contains(aar) && pkg.find()) packages.add(pkg.group(1));
            // Only main AARs take part in resource linking; every "@id/name" string in any XML
            // below their res is collected, and the TreeSet keeps each name once, sorted.
            if (main.contains(aar) && Files.isDirectory(dir.resolve("res"))) {
                res.add(dir.resolve("res").toString());
                try (java.util.stream.Stream<Path> files = Files.walk(dir.resolve("res"))) {
                    for (Path xml : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".xml"))::iterator) {
                        Matcher id = Pattern.compile("\"@id/([A-Za-z0-9_]+)\"").matcher(read(xml));
                        while (id.find()) ids.add(id.group(1));
                    }
                }
            }
        }
        // aapt v1 refuses forward "@id/x" references in library layouts: declare each of them once.
        Path idValues = unpacked.resolve("ids/values/ids.xml");
        // For example, ids {a, b} give two lines, <item type="id" name="a"/> and <item type="id"
        // name="b"/>, inside <resources>.
        StringBuilder xml = new StringBuilder("<resources>\n");
        for (String id : ids) xml.append("<item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.createDirectories(idValues.getParent());
        Files.write(idValues, xml.append("</resources>\n").toString().getBytes("UTF-8"));

        Path manifest = base.resolve("src/main/AndroidManifest.xml"), apk = target.resolve("resources.ap_");
        Path r = target.resolve("generated-sources/r");
        Files.createDirectories(r);
        // With -m and -J, aapt writes the R sources into generated-sources/r, and
        // --auto-add-overlay lets a later -S directory add resources that earlier ones lack.
        List<String> aapt = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", args[1], "-S", base.resolve("src/main/res").toString()));
        // The app's res comes first, then each library res in list order, then the generated ids
        // directory.
        for (String dir : res) { aapt.add("-S"); aapt.add(dir); }
        // --extra-packages takes the packages joined with colons, e.g. "a.b:c.d", and makes an R
        // class for each of them as well.
        aapt.addAll(Arrays.asList("-S", unpacked.resolve("ids").toString(), "--extra-packages", String.join(":", packages),
                "-J", r.toString(), "-F", apk.toString()));
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        // inheritIO sends aapt's output to the build log, and a non-zero exit stops the build here
        // before any config is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Placed under test-classes so the properties file sits on the test classpath at
        // com/android/tools.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, ("android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=com.dorvetro.quick\n").getBytes("UTF-8"));
    }

    /**
     * Entries are split on File.pathSeparator, ":" on Unix and ";" on Windows; a non-empty file
     * gives a fixed-size list.
     */
    static List<String> list(Path file) throws IOException {
        String text = read(file).trim();
        return text.isEmpty() ? new ArrayList<>() : Arrays.asList(text.split(File.pathSeparator));
    }

    static String read(Path file) throws IOException {
        return Files.exists(file) ? new String(Files.readAllBytes(file), "UTF-8") : "";
    }

    /**
     * Directory entries and any entry whose name starts with META-INF are skipped; parent
     * directories are created for each file.
     */
    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                if (e.isDirectory() || e.getName().startsWith("META-INF")) continue;
                Files.createDirectories(out.getParent());
                // Files.copy reads the stream only up to the end of the current entry, so the next
                // getNextEntry continues with the following one.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
