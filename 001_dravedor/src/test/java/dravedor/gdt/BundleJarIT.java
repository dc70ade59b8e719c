/*
 * Opens the bundle jar named by the bundle.jar system property and holds it against the code. Each
 * class that plugin.xml names outside org.eclipse. must be a class entry in the jar. The action
 * set must hold exactly 27 actions, all drawn from those classes. The view, perspective,
 * debug-user handler, startup listener and three marker extensions must carry the expected class
 * or the problemmarker supertype. The manifest test checks the symbolic name and that the
 * Bundle-Activator class is in the jar. It also checks that each Bundle-ClassPath entry is either
 * the jar root or an entry of the jar.
 */
package dravedor.gdt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.gdt.ai.ChatPerspective;
import dravedor.gdt.ai.OSChatView;
import dravedor.gdt.util.Dravedor;
import dravedor.gdt.util.MarkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;

/**
 * The bundle jar that the build produces (after package, hence run by failsafe): what its plugin.xml registers is in
 * the jar, under the ids the code uses, and its manifest names the activator and the jars it carries.
 */
class BundleJarIT {

	/**
	 * The File constructor throws a NullPointerException when bundle.jar is not set, so the build
	 * has to pass the jar path as a system property.
	 */
	private final File bundle = new File(System.getProperty("bundle.jar"));

	@Test
	@SuppressWarnings("unchecked")
	void pluginXmlRegistersClassesOfTheJarUnderTheCodesIds() throws Exception {
		try (JarFile jar = new JarFile(bundle)) {
			Document plugin = new SAXReader().read(jar.getInputStream(jar.getEntry("plugin.xml")));

			List<String> classes = new ArrayList<>();
			// The XPath matches any element with a class attribute at any depth. Classes under
			// org.eclipse. come from the platform and are not looked for in the jar. A name a.b.C
			// is looked up as the entry a/b/C.class.
			for (Element element : (List<Element>) plugin.selectNodes("//*[@class]")) {
				String name = element.attributeValue("class");
				if (!name.startsWith("org.eclipse.")) {
					classes.add(name);
					assertNotNull(jar.getEntry(name.replace('.', '/') + ".class"), name);
				}
			}
			// The action list is taken from the whole document, so the count of 27 covers every
			// action of every actionSets extension.
			List<Element> actions = plugin.selectNodes("//extension[@point='org.eclipse.ui.actionSets']//action");
			assertEquals(27, actions.size());
			for (Element action : actions) {
				assertTrue(classes.contains(action.attributeValue("class")));
			}

			assertEquals(OSChatView.class.getName(), plugin.valueOf("//view[@id='" + OSChatView.ID + "']/@class"));
			assertEquals(ChatPerspective.class.getName(), plugin.valueOf("//perspective[@id='" + ChatPerspective.ID + "']/@class"));
			assertEquals("dravedor.gdt.handlers.DebugUserHandler",
					plugin.valueOf("//handler[@commandId='dravedor.gdt.commands.debugUser']/@class"));
			assertEquals("dravedor.gdt.core.StartupListener", plugin.valueOf("//startup/@class"));
			// Each marker id must name an extension whose first super element has the
			// problemmarker type; the marker id is the failure message.
			for (String marker : new String[] { Dravedor.HQL_MARKER_ID, Dravedor.XML_MARKER_ID, MarkUtil.MARK_TYPE_LAYER }) {
				assertEquals("org.eclipse.core.resources.problemmarker",
						plugin.valueOf("//extension[@id='" + marker + "']/super[1]/@type"), marker);
			}
		}
	}

	@Test
	void manifestNamesTheActivatorAndTheJarsInTheBundle() throws Exception {
		try (JarFile jar = new JarFile(bundle)) {
			Attributes manifest = jar.getManifest().getMainAttributes();
			assertEquals("dravedor.gdt;singleton:=true", manifest.getValue("Bundle-SymbolicName"));
			assertNotNull(jar.getEntry(manifest.getValue("Bundle-Activator").replace('.', '/') + ".class"));

			List<String> classPath = List.of(manifest.getValue("Bundle-ClassPath").split(","));
			assertTrue(classPath.contains("lib/dravedor-erp.jar"));
			for (String entry : classPath) {
				// The entry "." stands for the jar's own root, which has no entry of its own to
				// find.
				assertTrue(entry.equals(".") || jar.getEntry(entry) != null, entry);
			}
		}
	}
}
