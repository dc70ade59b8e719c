import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Writes the Equinox configuration (config.ini: the bundles and their start levels) of the workbench that start.sh runs:
 * java Configure.java <plugins folder> <configuration folder>
 * <p>
 * The plugins folder holds the IDE's bundles gathered from Maven Central and the GDT bundle. The few plain jars among
 * them (batik and what it uses, which Eclipse's own builds wrap) are turned into bundles that export their packages.
 */
public class Configure {

	/** bundles started, with their start levels, as in an Eclipse IDE install */
	private static final Map<String, Integer> STARTED = Map.of("org.apache.felix.scr", 2, "org.eclipse.equinox.common", 2,
			"org.eclipse.equinox.event", 2, "org.eclipse.core.runtime", 4, "dravedor.gdt", 4);

	/** symbolic names that Eclipse's bundles require of the wrapped jars (Require-Bundle) */
	private static final Map<String, String> NAMES = Map.of("batik-css", "org.apache.batik.css", "commons-jxpath",
			"org.apache.commons.jxpath");

	/** a bundle wrapped all the same: its manifest imports servlet, JSP, beanutils and JDOM packages, which Eclipse does not use */
	private static final String REWRAP = "org.apache.commons.jxpath";

	public static void main(String[] args) throws IOException {
		File plugins = new File(args[0]);
		File configuration = new File(args[1]);
		List<String> bundles = new ArrayList<>();
		File[] jars = plugins.listFiles((dir, name) -> name.endsWith(".jar"));
		java.util.Arrays.sort(jars);
		for (File jar : jars) {
			Attributes main;
			try (JarFile jarFile = new JarFile(jar)) {
				Manifest manifest = jarFile.getManifest();
				main = manifest == null ? null : manifest.getMainAttributes();
			}
			if (main == null || main.getValue("Bundle-SymbolicName") == null
					|| REWRAP.equals(main.getValue("Bundle-SymbolicName")) && main.getValue("DynamicImport-Package") == null) {
				main = wrap(jar);
			}
			String name = main.getValue("Bundle-SymbolicName").split(";")[0].trim();
			if (name.equals("org.eclipse.osgi")) {
				continue;
			}
			String entry = "reference:" + jar.toURI();
			if (STARTED.containsKey(name)) {
				entry += "@" + STARTED.get(name) + ":start";
			}
			bundles.add(entry);
		}
		Properties config = new Properties();
		config.setProperty("osgi.bundles", String.join(",", bundles));
		config.setProperty("osgi.bundles.defaultStartLevel", "4");
		config.setProperty("eclipse.application", "org.eclipse.ui.ide.workbench");
		// the plain jars inside the GDT bundle (Hibernate, JDBC drivers...) load javax.* packages of the JDK
		config.setProperty("osgi.compatibility.bootdelegation", "true");
		configuration.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(configuration, "config.ini"))) {
			config.store(out, "GDT workbench, written by Configure.java");
		}
	}

	/**
	 * Adds a bundle manifest to a plain jar: symbolic name and version from its Maven coordinates, every package
	 * exported, the rest imported as needed.
	 */
	private static Attributes wrap(File jar) throws IOException {
		Properties pom = new Properties();
		TreeSet<String> packages = new TreeSet<>();
		File wrapped = new File(jar.getPath() + ".tmp");
		try (JarFile jarFile = new JarFile(jar)) {
			for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				String path = entry.getName();
				if (path.startsWith("META-INF/maven/") && path.endsWith("/pom.properties")) {
					try (InputStream in = jarFile.getInputStream(entry)) {
						pom.load(in);
					}
				} else if (path.endsWith(".class") && path.contains("/")) {
					packages.add(path.substring(0, path.lastIndexOf('/')).replace('/', '.'));
				}
			}
			// Maven coordinates; a jar without them is named artifactId-version.jar
			String artifactId = pom.getProperty("artifactId", jar.getName().replaceAll("-[0-9].*$", ""));
			String groupId = pom.getProperty("groupId");
			String version = pom.getProperty("version", jar.getName().substring(artifactId.length() + 1))
					.replaceAll("[^0-9.].*$", "").replaceAll("\\.$", "");
			List<String> exports = new ArrayList<>();
			for (String pkg : packages) {
				exports.add(pkg + ";version=\"" + version + "\"");
			}
			Manifest manifest = new Manifest();
			Attributes main = manifest.getMainAttributes();
			main.putValue("Manifest-Version", "1.0");
			main.putValue("Bundle-ManifestVersion", "2");
			main.putValue("Bundle-SymbolicName", NAMES.getOrDefault(artifactId, groupId == null ? artifactId : groupId + "." + artifactId));
			main.putValue("Bundle-Version", version);
			if (!exports.isEmpty()) {
				main.putValue("Export-Package", String.join(",", exports));
			}
			main.putValue("DynamicImport-Package", "*");
			try (JarOutputStream out = new JarOutputStream(new FileOutputStream(wrapped), manifest)) {
				for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
					JarEntry entry = entries.nextElement();
					if (entry.getName().equalsIgnoreCase("META-INF/MANIFEST.MF")) {
						continue;
					}
					out.putNextEntry(new JarEntry(entry.getName()));
					try (InputStream in = jarFile.getInputStream(entry)) {
						in.transferTo(out);
					}
					out.closeEntry();
				}
			}
		}
		Files.move(wrapped.toPath(), jar.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		try (JarFile jarFile = new JarFile(jar)) {
			return jarFile.getManifest().getMainAttributes();
		}
	}
}
