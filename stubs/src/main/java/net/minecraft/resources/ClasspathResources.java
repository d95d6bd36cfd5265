// Helper (no Minecraft counterpart): lists resource files on the class path (directories and jars), e.g. every
// assets/*/lang/en_us.json or data/*/tags/**.json, since a ClassLoader cannot list wildcard paths itself.
package net.minecraft.resources;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Collects resource files under a top folder from every class path root, first from the
 * java.class.path entries, then from the roots the class loader reports for that folder (a folder
 * URL gives its parent, a jar URL gives its jar). scanRoot skips roots already seen, putIfAbsent
 * keeps the first URL for each relative path, and failures are only printed.
 */
public final class ClasspathResources {
    private ClasspathResources() {}

    /**
     * All resources under {@code topDir} ("assets" or "data") whose path (relative to the class path root, '/'-separated)
     * matches the pattern. Keys are those relative paths, in class path order (first occurrence wins).
     */
    public static Map<String, URL> find(String topDir, Pattern pathPattern) {
        Set<String> roots = new LinkedHashSet<>();
        Map<String, URL> out = new LinkedHashMap<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator))
            if (!entry.isEmpty()) scanRoot(new File(entry), topDir, pathPattern, roots, out);
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = ClasspathResources.class.getClassLoader();
        try {
            Enumeration<URL> found = cl.getResources(topDir);
            while (found.hasMoreElements()) {
                URL u = found.nextElement();
                if ("file".equals(u.getProtocol())) scanRoot(new File(u.toURI()).getParentFile(), topDir, pathPattern, roots, out);
                else if ("jar".equals(u.getProtocol())) {
                    URLConnection c = u.openConnection();
                    if (c instanceof JarURLConnection jc) scanRoot(new File(jc.getJarFileURL().toURI()), topDir, pathPattern, roots, out);
                }
            }
        } catch (Exception e) {
            System.err.println("[resources] Failed to list " + topDir + ": " + e);
        }
        return out;
    }

    private static void scanRoot(File root, String topDir, Pattern pattern, Set<String> roots, Map<String, URL> out) {
        if (!roots.add(root.getAbsolutePath())) return;
        try {
            if (root.isDirectory()) {
                Path base = root.toPath();
                Path top = base.resolve(topDir);
                if (!Files.isDirectory(top)) return;
                try (Stream<Path> files = Files.walk(top)) {
                    for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                        String rel = base.relativize(f).toString().replace(File.separatorChar, '/');
                        if (pattern.matcher(rel).matches()) out.putIfAbsent(rel, f.toUri().toURL());
                    }
                }
            } else if (root.isFile() && root.getName().toLowerCase(Locale.ROOT).endsWith(".jar")) {
                try (JarFile jar = new JarFile(root)) {
                    Enumeration<JarEntry> en = jar.entries();
                    while (en.hasMoreElements()) {
                        JarEntry e = en.nextElement();
                        if (!e.isDirectory() && e.getName().startsWith(topDir + "/") && pattern.matcher(e.getName()).matches())
                            out.putIfAbsent(e.getName(), new URL("jar:" + root.toURI().toURL() + "!/" + e.getName()));
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[resources] Failed to scan " + root + ": " + e);
        }
    }
}
