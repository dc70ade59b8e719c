/*
 * Tests layer and solution discovery on temporary directories. Before each test a LayerLocator
 * rooted at dir/layers and new instances of the layer, class loader, solution, plugin and
 * extension managers are registered, so each test sees only its own files. Helpers write layer and
 * model directories (layerDir, modelDir), compile sources with the system javac (compile), and zip
 * directories into layer packages (.lyr) or plugin packages (pack, zip). The tests cover a source
 * root plus a packed upper layer, a missing root layer, class delegation from an upper to a lower
 * layer, a solution with a packed plugin, and SolutionEntityCombiner merging plugin nodes into a
 * solution entity.
 */
package dravedor.erp.framework.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LayersTest {

	/**
	 * A new directory per test, since the field is not static.
	 */
	@TempDir
	Path dir;

	Path layers;

	@BeforeEach
	void registerLayerObjects() throws IOException {
		// The layers root and the framework temp directory both live inside this test's directory.
		layers = Files.createDirectories(dir.resolve("layers"));
		FileUtils.setTempDirectory(Files.createDirectories(dir.resolve("tmp")).toFile());
		ObjectContainer.registerInstance(LayerLocator.class, new LayerLocator() {
			@Override
			public File getLayersRoot() {
				return layers.toFile();
			}
		});
		// Replacing the previous test's instances keeps definitions cached by earlier managers out
		// of this test.
		ObjectContainer.registerInstance(LayerResolver.class, new LayerResolverImpl());
		ObjectContainer.registerInstance(LayerDefiner.class, new LayerDefiner());
		ObjectContainer.registerInstance(LayerDefinationManager.class, new LayerDefinationManager());
		ObjectContainer.registerInstance(ClassLoaderManager.class, new ClassLoaderManager());
		ObjectContainer.registerInstance(SolutionLocator.class, new SolutionLocator());
		ObjectContainer.registerInstance(SolutionResolver.class, new SolutionResolver());
		ObjectContainer.registerInstance(SolutionDefinitionManager.class, new SolutionDefinitionManager());
		ObjectContainer.registerInstance(SolutionPluginLocator.class, new SolutionPluginLocator());
		ObjectContainer.registerInstance(SolutionPluginResolver.class, new SolutionPluginResolver());
		ObjectContainer.registerInstance(SolutionPluginDefinitionManager.class, new SolutionPluginDefinitionManager());
		ObjectContainer.registerInstance(SolutionExtensionLocator.class, new SolutionExtensionLocator());
		ObjectContainer.registerInstance(SolutionExtensionResolver.class, new SolutionExtensionResolver());
		ObjectContainer.registerInstance(SolutionExtensionDefinitionManager.class, new SolutionExtensionDefinitionManager());
	}

	@Test
	void layerChainJoinsSourceRootAndPackedUpperLayer() throws IOException {
		// sys is a source directory with an empty lower layer. obj is built outside the layers
		// root and only reaches it as layers/layer_obj.lyr, so it can only be read as a package.
		layerDir(layers.resolve("sys"), "sys", "");
		pack(layerDir(dir.resolve("obj"), "obj", "sys"), layers.resolve("layer_obj.lyr"));

		LayerDefinationManager manager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination sys = manager.getRootLayer();
		LayerDefination obj = manager.getCurrentLayer();
		assertEquals(Arrays.asList("sys", LayerDeploymentMode.Source, "obj"), Arrays.asList(sys.getLayerName(), sys.getDeploymentMode(), sys.getUpperLayer()));
		// The topmost layer reports "Dravedor_ERP_No_More_Layer" as its upper layer.
		assertEquals(Arrays.asList("obj", LayerDeploymentMode.Package, "sys", "Dravedor_ERP_No_More_Layer"),
				Arrays.asList(obj.getLayerName(), obj.getDeploymentMode(), obj.getLowerLayer(), obj.getUpperLayer()));
		// The key is the file base name written by layerDir. The packed model was rezipped into
		// model/model.got and must still yield Order.
		assertEquals(Set.of("Order"), obj.getEntityFiles(EntityType.Table).keySet());
	}

	@Test
	void layerWhoseLowerLayerIsMissingIsRefused() throws IOException {
		// obj names sys as its lower layer, but no sys exists, so asking for the current layer
		// fails because no root is defined.
		layerDir(layers.resolve("obj"), "obj", "sys");

		ERPException e = assertThrows(ERPException.class, ObjectContainer.getInstance(LayerDefinationManager.class)::getCurrentLayer);
		assertTrue(e.getMessage().contains("没有定义Root层"), e.getMessage());
	}

	@Test
	void upperLayerLoadsClassesOfLowerLayer() throws Exception {
		// Hello exists only in sys binary/classes. Loading it through obj's loader must yield a
		// class defined by sys's loader, so obj delegates downward instead of defining its own
		// copy.
		compile(layerDir(layers.resolve("sys"), "sys", "").resolve("binary/classes"), null,
				"package dravedor.erp.layers.sys.classes; public class Hello {}");
		layerDir(layers.resolve("obj"), "obj", "sys");

		ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
		Class<?> hello = classLoaderManager.getLayerClassLoader("obj").loadClass("dravedor.erp.layers.sys.classes.Hello");
		assertSame(classLoaderManager.getLayerClassLoader("sys"), hello.getClassLoader());
		ClassNotFoundException e = assertThrows(ClassNotFoundException.class,
				() -> classLoaderManager.getLayerClassLoader("obj").loadClass("dravedor.erp.layers.obj.classes.Missing"));
		// The error for a class found in no layer names the layer whose loader was asked.
		assertTrue(e.getMessage().startsWith("obj层类加载器无法加载"), e.getMessage());
	}

	@Test
	void solutionWithPackedPluginResolvesAndPluginClassesSeeSolutionClasses() throws Exception {
		layerDir(layers.resolve("ent"), "ent", "");
		// The solution demo sits under layers/app, holds the table demo.Order, and gets its
		// classes compiled into its own binary/classes.
		Path solution = modelDir(layers.resolve("app/demo"), "Application.xml", "<application><name>demo</name></application>", "demo.Order");
		Path solutionClasses = compile(solution.resolve("binary/classes"), null, "package demo.layers.app.classes; public class Order {}");
		// The plugin is built outside the layers root with its own table demo.pay.Payment and a
		// copy of demo.Order. Payment is compiled against the solution classes, then packed into
		// layers/plg/demo.
		Path plugin = modelDir(dir.resolve("pay"), "ApplicationPlugin.xml",
				"<applicationPlugin><name>demo.pay</name><solutionName>demo</solutionName><version>1.2</version></applicationPlugin>",
				"demo.pay.Payment", "demo.Order");
		compile(plugin.resolve("binary/classes"), solutionClasses,
				"package demo.pay.layers.plg.classes; public class Payment extends demo.layers.app.classes.Order {}");
		pack(plugin, Files.createDirectories(layers.resolve("plg/demo")).resolve("demo.pay.plugin"));

		LayerDefinationManager layerManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		// The chain plg, app, ent is derived from the directories: plg sits above app, and app
		// sits above ent.
		assertEquals(Arrays.asList("plg", "app", "ent"), Arrays.asList(layerManager.getCurrentLayer().getLayerName(),
				layerManager.getCurrentLayer().getLowerLayer(), layerManager.getLayer("app").getLowerLayer()));

		SolutionPluginDefinition pay = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins("demo").get(0);
		assertEquals(Arrays.asList("demo.pay", "1.2", SolutionPluginDeploymentMode.Package, "demo"),
				Arrays.asList(pay.getName(), pay.getVersion(), pay.getDeploymentMode(), pay.getSolutionDefinition().getSolutionName()));
		// The plugin's own tables and the solution tables it carries are kept apart.
		assertEquals(Set.of("demo.pay.Payment"), pay.getEntityFiles(EntityType.Table).keySet());
		assertEquals(Set.of("demo.Order"), pay.getSolutionEntityFiles(EntityType.Table).keySet());

		Class<?> payment = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("plg").getAppClassLoader("demo.pay")
				.loadClass("demo.pay.layers.plg.classes.Payment");
		// Payment's superclass Order must come from the demo loader of layer app. The plugin
		// loader reaches solution classes through it rather than through a copy of its own.
		assertSame(ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app").getAppClassLoader("demo"),
				payment.getSuperclass().getClassLoader());
	}

	@Test
	void pluginNodesAreCombinedIntoSolutionEntity() throws Exception {
		// In the merge the plugin's root wins (modifiedLayer plg, label 付款订单). Field No, whose
		// plugin copy still says modifiedLayer app, keeps the application's label 单号 over 旧单号. The
		// field created in plg is added, giving two fields.
		Element order = DocumentHelper.parseText("<Table id='demo.30001' name='demo.Order' modifiedLayer='app'>"
				+ "<Properties><Property><Name>Label</Name><Value>订单</Value></Property></Properties>"
				+ "<TableFields><TableField id='demo.30001.1' name='No' modifiedLayer='app'><Properties><Property><Name>Label</Name><Value>单号</Value></Property></Properties></TableField></TableFields></Table>").getRootElement();
		Element pluginOrder = DocumentHelper.parseText("<Table id='demo.30001' name='demo.Order' modifiedLayer='plg'>"
				+ "<Properties><Property><Name>Label</Name><Value>付款订单</Value></Property></Properties>"
				+ "<TableFields><TableField id='demo.30001.1' name='No' modifiedLayer='app'><Properties><Property><Name>Label</Name><Value>旧单号</Value></Property></Properties></TableField>"
				+ "<TableField id='demo.pay.30001.2' name='demo.pay.Paid' createdLayer='plg' modifiedLayer='plg'/></TableFields></Table>").getRootElement();

		new SolutionEntityCombiner().combineEntity(order, pluginOrder);

		assertEquals("plg", order.attributeValue("modifiedLayer"));
		assertEquals("付款订单", order.selectSingleNode("Properties/Property/Value").getText());
		assertEquals("单号", order.selectSingleNode("TableFields/TableField[@name='No']/Properties/Property/Value").getText());
		assertEquals(2, order.selectNodes("TableFields/TableField").size());
	}

	@Test
	void nodeRemovedFromSolutionEntityIsNotBroughtBackByPlugin() throws Exception {
		// The solution entity has only No, while the plugin copy also has Old created in app. The
		// merge must not add Old back.
		Element order = DocumentHelper.parseText("<Table id='demo.30001' name='demo.Order' modifiedLayer='app'><TableFields>"
				+ "<TableField id='demo.30001.1' name='No' createdLayer='app' modifiedLayer='app'/></TableFields></Table>").getRootElement();
		// the plug-in's copy still holds the application field Old that the application has since removed
		Element pluginOrder = DocumentHelper.parseText("<Table id='demo.30001' name='demo.Order' modifiedLayer='app'><TableFields>"
				+ "<TableField id='demo.30001.1' name='No' createdLayer='app' modifiedLayer='app'/>"
				+ "<TableField id='demo.30001.2' name='Old' createdLayer='app' modifiedLayer='app'/></TableFields></Table>").getRootElement();

		new SolutionEntityCombiner().combineEntity(order, pluginOrder);

		assertEquals(1, order.selectNodes("TableFields/TableField").size());
	}

	/**
	 * 层目录：Layer.xml、binary、model/got/datadictionary/tables/Order.xml
	 */
	private Path layerDir(Path layerDir, String name, String lowerLayer) throws IOException {
		// The table file is always named Order, so every layer written by this helper defines that
		// one table.
		return modelDir(layerDir, "Layer.xml",
				String.format("<layer><name>%s</name><lowerLayer>%s</lowerLayer></layer>", name, lowerLayer), "Order");
	}

	/**
	 * Creates binary and the datadictionary tables directory, and writes the definition file. Each
	 * table name becomes name.xml containing only a Table element with that name.
	 */
	private Path modelDir(Path root, String definitionFile, String definition, String... tables) throws IOException {
		Files.createDirectories(root.resolve("binary"));
		Path tablesDir = Files.createDirectories(root.resolve("model/got/datadictionary/tables"));
		Files.write(root.resolve(definitionFile), definition.getBytes(StandardCharsets.UTF_8));
		for (String table : tables) {
			Files.write(tablesDir.resolve(table + ".xml"), String.format("<Table name='%s'/>", table).getBytes(StandardCharsets.UTF_8));
		}
		return root;
	}

	private Path compile(Path classesDir, Path classpath, String source) throws IOException {
		// Derives the qualified class name from the package and the first " class X". For example
		// "package demo.layers.app.classes; public class Order {}" gives
		// demo.layers.app.classes.Order. (?s) lets the pattern span newlines. The file is then
		// named after the public class, which javac requires.
		String className = source.replaceAll("(?s)package ([\\w.]+);.*? class (\\w+).*", "$1.$2");
		Path sourceFile = dir.resolve("src").resolve(className.replace('.', '/') + ".java");
		Files.createDirectories(sourceFile.getParent());
		Files.write(sourceFile, source.getBytes(StandardCharsets.UTF_8));
		List<String> args = Arrays.asList("-d", Files.createDirectories(classesDir).toString(), "-cp",
				classpath == null ? "" : classpath.toString(), sourceFile.toString());
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		return classesDir;
	}

	/**
	 * 二进制包：目录的zip包，层包（.lyr）的模型目录打成model/*.got
	 */
	private void pack(Path sourceDir, Path packFile) throws IOException {
		// For a layer package the model directory is zipped into model.got, deleted, and recreated
		// holding only that archive before the whole directory is zipped. This changes sourceDir
		// on disk, and any other file name zips the directory unchanged.
		if (packFile.toString().endsWith(".lyr")) {
			// The archive is written outside sourceDir so that zipping model does not take in its
			// own output.
			Path gotPackage = dir.resolve("model.got");
			zip(sourceDir.resolve("model"), gotPackage);
			FileUtils.deleteDirectory(sourceDir.resolve("model").toFile());
			Files.move(gotPackage, Files.createDirectories(sourceDir.resolve("model")).resolve("model.got"));
		}
		zip(sourceDir, packFile);
	}

	private void zip(Path sourceDir, Path zipFile) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile.toFile()));
				Stream<Path> files = Files.walk(sourceDir)) {
			// Files.walk also returns directories, but only regular files become entries. Names
			// are relative paths with '/' separators, and no directory entries are written.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				zip.putNextEntry(new ZipEntry(sourceDir.relativize(file).toString().replace(File.separatorChar, '/')));
				zip.write(Files.readAllBytes(file));
				zip.closeEntry();
			}
		}
	}
}
