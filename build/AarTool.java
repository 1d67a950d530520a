/*
 * Unpacks the main AARs, then the test AARs that have no same-named file among the main ones, so a
 * shared AAR is unpacked only once, into target/aar and target/classes. It then empties the
 * generated R directory and runs aapt once. The app's res comes first, followed by the res of each
 * listed library found under target/aar. Main unpacking must run before the command is built,
 * because the library res directories are looked up among those unpacked directories. A non-zero
 * aapt exit fails the step with an exception.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by the JDK's launcher: puts the AARs that Maven copied into target/aar-deps on the class path
 * (their classes.jar unpacked into target/classes, or target/test-classes for test AARs), keeps their res/ and
 * then has aapt write R for the app and the libraries.
 * Arguments: target dir, AAR names whose res/ join (in priority order), R packages, framework-res.apk.
 */
public class AarTool {

    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        // base is the project directory, the parent of target; the manifest, assets and res are
        // resolved from it.
        Path base = target.getParent();
        Path mainAars = target.resolve("aar-deps/main");
        unpack(mainAars, target.resolve("aar"), target.resolve("classes"), null);
        unpack(target.resolve("aar-deps/test"), target.resolve("aar-test"), target.resolve("test-classes"), mainAars);

        Path gen = target.resolve("generated-sources/r");
        // Emptied first so that R files written by an earlier run for packages no longer listed do
        // not remain.
        delete(gen);
        Files.createDirectories(gen);
        // -f overwrites existing output, -m writes R under package directories inside -J, and
        // --auto-add-overlay lets later -S directories add resources the first lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        }
        // aapt gives earlier -S directories priority, so app resources win over every library, and
        // libraries follow the order of args[1].
        cmd.addAll(List.of("-S", base.resolve("src/main/res").toString()));
        for (String name : args[1].split(",")) {
            // Only target/aar is searched, so test AAR resources never join. A name such as "x"
            // matches a directory named "a.b.x" but not "a.bx", and a name with no match adds
            // nothing.
            try (Stream<Path> dirs = Files.list(target.resolve("aar"))) {
                dirs.filter(d -> d.getFileName().toString().endsWith("." + name) && Files.isDirectory(d.resolve("res")))
                        .forEach(d -> cmd.addAll(List.of("-S", d.resolve("res").toString())));
            }
        }
        // args[2] goes to aapt as a single --extra-packages value, so R is also written for those
        // packages; args[3] is the base include.
        cmd.addAll(List.of("--extra-packages", args[2], "-I", args[3], "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) {
            throw new IllegalStateException("aapt failed: " + rc);
        }
    }

    /** Unpacks each AAR in aars that is not also in skip into keep, and its classes into classes. */
    private static void unpack(Path aars, Path keep, Path classes, Path skip) throws IOException {
        if (!Files.isDirectory(aars)) {
            return;
        }
        try (Stream<Path> files = Files.list(aars)) {
            // Iterating through a for loop, not forEach, lets the IOException from unzip
            // propagate.
            for (Path aar : (Iterable<Path>) files::iterator) {
                if (skip != null && Files.exists(skip.resolve(aar.getFileName()))) {
                    continue;
                }
                // Only a trailing ".aar" is stripped, so "lib.aar" becomes "lib".
                String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
                Path dir = keep.resolve(name);
                // Cleared so that files from an earlier unpack that the AAR no longer contains do
                // not survive.
                delete(dir);
                // The whole AAR is kept in dir, while only .class entries of its jars go into the
                // shared classes directory, where a class of the same name from a later AAR
                // replaces the earlier one.
                unzip(Files.newInputStream(aar), dir, e -> true);
                for (Path jar : jars(dir)) {
                    unzip(Files.newInputStream(jar), classes, e -> e.endsWith(".class"));
                }
            }
        }
    }

    /**
     * Returns classes.jar first when present, then each .jar directly under libs, or an empty list
     * when there are neither.
     */
    private static List<Path> jars(Path dir) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) {
            jars.add(dir.resolve("classes.jar"));
        }
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> libs = Files.list(dir.resolve("libs"))) {
                libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        return jars;
    }

    private static void unzip(InputStream in, Path into, java.util.function.Predicate<String> wanted) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // Normalizing before the startsWith check drops entries whose names resolve
                // outside into, such as "../x".
                Path out = into.resolve(e.getName()).normalize();
                if (e.isDirectory() || !out.startsWith(into) || !wanted.test(e.getName())) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                // Copies only the current entry, reading the zip stream up to that entry's end.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Reverse order places "a/b" before "a", so children are deleted before their directory;
     * failed deletes are ignored.
     */
    private static void delete(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> all = Files.walk(dir)) {
                all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
