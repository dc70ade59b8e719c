/*
 * Runs the PedestalBuild.xml template through Ant on a small Dravedor project tree with one layer,
 * abc; AbstractPackLayer loads that template as a class resource. It then checks that the
 * framework's LayerResolverImpl reads the resulting .lyr as a binary package, with its model
 * folder and a jar that carries the compiled class and version. The second test parses all four
 * templates. It checks that each declares the properties its packer sets, defaults to the package
 * target and has a jar target.
 */
package dravedor.gdt.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerResolverImpl;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.ZipFile;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Ant build templates that AbstractPackLayer reads beside it (build/*Build.xml) and runs in the packing folder.
 */
class BuildTemplatesTest {

	@TempDir
	Path dir;

	@Test
	void pedestalTemplatePacksLayerThatResolvesAsBinaryPackage() throws Exception {
		// The tree holds the layer source under Project/Server/LayerProject/layer_abc, and the
		// layer's Layer.xml and model folders under DravedorERP/WEB-INF/layers/abc.
		Path dravedor = dir.resolve("Dravedor");
		Path source = Files.createDirectories(dravedor.resolve("Project/Server/LayerProject/layer_abc/dravedor/erp/layers/abc/classes"));
		Files.writeString(source.resolve("Foo.java"), "package dravedor.erp.layers.abc.classes; public class Foo {}");
		Path layer = dravedor.resolve("Project/Server/DravedorERP/WEB-INF/layers/abc");
		Files.createDirectories(layer.resolve("model/got/forms"));
		Files.writeString(layer.resolve("Layer.xml"), "<layer><name>abc</name></layer>");
		// createDirectories returns build-1/build/classes, and two getParent calls step back to
		// build-1. That folder holds the build file and is Ant's base folder.
		Path buildDir = Files.createDirectories(dir.resolve("build-1/build/classes")).getParent().getParent();
		File buildFile = buildDir.resolve("abc.xml").toFile();
		try (InputStream in = AbstractPackLayer.class.getResourceAsStream("build/PedestalBuild.xml")) {
			Files.copy(in, buildFile.toPath());
		}
		// The pack goes to BakProject under a name built from the layer name and version, and
		// reaches the template as package.file.
		File lyr = dravedor.resolve("BakProject/layer_abc_1.2.lyr").toFile();

		Project project = new Project();
		project.init();
		// as the ant launcher does: the build file's folder is the base folder
		project.setBaseDir(buildDir.toFile());
		// User properties set before configureProject cannot be overridden by property elements in
		// the template, so these values take the place of its defaults.
		Map.of("project.dir", dravedor.toString(), "layer.name", "abc", "package.version", "1.2", "package.file", lyr.getPath())
				.forEach(project::setUserProperty);
		ProjectHelper.configureProject(project, buildFile);
		// Runs the template's default target, which the second test requires to be package.
		project.executeTarget(project.getDefaultTarget());

		// the model as model/abc.got: the server's layer resolver reads the pack as a binary package
		FileUtils.setTempDirectory(dir.toFile());
		LayerDefination layerDefination = new LayerResolverImpl().resolveLayer(lyr.getPath());
		assertEquals(LayerDeploymentMode.Package, layerDefination.getDeploymentMode());
		assertEquals("abc", layerDefination.getLayerName());
		assertTrue(new File(layerDefination.getLayerModelDir(), "got/forms").isDirectory());
		try (ZipFile zip = new ZipFile(lyr)) {
			// The compiled layer sits in the pack as binary/layer_abc.jar. Its manifest must carry
			// the package.version passed in, 1.2, and its entries must include Foo.class compiled
			// from the source written above.
			try (JarInputStream jar = new JarInputStream(zip.getInputStream(zip.getEntry("binary/layer_abc.jar")))) {
				assertEquals("1.2", jar.getManifest().getMainAttributes().getValue("Implementation-Version"));
				List<String> entries = new ArrayList<>();
				for (JarEntry entry = jar.getNextJarEntry(); entry != null; entry = jar.getNextJarEntry()) {
					entries.add(entry.getName());
				}
				assertTrue(entries.contains("dravedor/erp/layers/abc/classes/Foo.class"), entries.toString());
			}
		}
	}

	@Test
	void eachTemplateDeclaresThePropertiesItsPackerSetsAndTheJarTarget() throws Exception {
		// These six properties are required in every template. Each packer adds its own, for
		// example package.file and solutionName for SolutionBuild.
		String common = "project.dir layer.name package.version classpath.lowerLayer.lib jar.file jar.source.file";
		Map<String, String> templates = Map.of("PedestalBuild", common + " package.file", "SolutionBuild",
				common + " package.file solutionName", "PluginBuild", common + " solutionName pluginName", "ExtBuild",
				common + " solutionName");
		for (Map.Entry<String, String> template : templates.entrySet()) {
			Document build;
			try (InputStream in = AbstractPackLayer.class.getResourceAsStream("build/" + template.getKey() + ".xml")) {
				build = new SAXReader().read(in);
			}
			// Property elements are looked for only as direct children of the root project
			// element, not inside targets.
			for (String property : template.getValue().split(" ")) {
				assertNotNull(build.getRootElement().selectSingleNode("./property[@name='" + property + "']"),
						template.getKey() + " " + property);
			}
			assertEquals("package", build.getRootElement().attributeValue("default"));
			assertNotNull(build.getRootElement().selectSingleNode("./target[@name='jar']"), template.getKey());
		}
	}
}
