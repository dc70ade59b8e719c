/*
 * Drives the designer's creation of layers, solutions, plugins and extensions in a throwaway
 * Dravedor directory, then reads the results back through the server-side resolvers and definition
 * managers. Before each test, registerDesigner points dravedor.dir at a JUnit temp directory,
 * registers the objects and installs a binary sys layer holding one table, CustTable with field
 * tf1, which the reference checks later point at. Tests then create content with the services and
 * check files, resolved definitions or, in the table test, a MySQL-protocol server on 127.0.0.1.
 */
package dravedor.designer.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.designer.core.DesignerFiles;
import dravedor.designer.core.plugin.SolutionPluginFactory;
import dravedor.designer.core.solution.SolutionDefiner;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.LayerResolver;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.dependencies.FrameworkDependency;
import dravedor.erp.framework.core.dependencies.LayerDependency;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.ant.PackSolutionLayer;
import dravedor.gdt.core.JDTUIManager;
import dravedor.gdt.util.DeployReferenceCheck;
import dravedor.gdt.util.PackReferenceCheck;
import dravedor.gdt.util.RelationError;

import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.datadictionary.LocalDatadictionary;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 设计器的层、应用、插件、扩展的创建与定义：经JDTUIManager注册的服务与工厂写入临时Dravedor目录，由服务器的解析器读回；
 * 安装应用时按应用的数据字典建表
 */
class DesignerServicesTest {

	/**
	 * JUnit supplies a fresh directory for each test and deletes it afterwards, so every test
	 * starts with only the sys layer.
	 */
	@TempDir
	Path dravedorDir;

	/**
	 * Looked up after dravedor.dir is set; the created layers, solutions and plugins are looked
	 * for under it.
	 */
	File layersRoot;

	@BeforeEach
	void registerDesigner() throws IOException {
		// Set before objects are registered and the layers root is read; clearDravedorDir removes
		// it after each test.
		System.setProperty("dravedor.dir", dravedorDir.toString());
		FileUtils.setTempDirectory(Files.createDirectories(dravedorDir.resolve("tmp")).toFile());
		JDTUIManager.registerObjects();
		layersRoot = ObjectContainer.getInstance(LayerLocator.class).getLayersRoot();

		// 二进制部署的根层sys（layer_sys.lyr，模型打包为model/sys.got），模型中有一张表
		File sys = dravedorDir.resolve("build/sys").toFile();
		new File(sys, "binary").mkdirs();
		// Table id 30000001 with inner node tf1 is what the Property references in
		// packReferenceCheckReportsReferenceToMissingInnerNode point at.
		write(new File(sys, "model/got/datadictionary/tables/CustTable.xml"), "<Table id=\"30000001\" name=\"CustTable\" createdLayer=\"sys\" modifiedLayer=\"sys\">"
				+ "<TableFields><TableField id=\"tf1\" name=\"AccountNum\" createdLayer=\"sys\" modifiedLayer=\"sys\"/></TableFields></Table>");
		// Writes the sys layer's definition into build/sys before that directory is packed.
		ObjectContainer.getInstance(LayerDefiner.class).defineLayer(sys.getPath(), "", "sys", "系统层", "1.0", "", "", false);
		File gotDir = new File(sys, "model/got");
		// The model is packed into model/sys.got and the loose got directory is deleted, so the
		// table exists only in packed form.
		ZipUtil.zipFiles(new File(sys, "model/sys.got"), "", new File[] { gotDir });
		FileUtils.deleteDirectory(gotDir);
		layersRoot.mkdirs();
		// Every child of build/sys is zipped into layer_sys.lyr directly in the layers root.
		ZipUtil.zipFiles(new File(layersRoot, "layer_sys.lyr"), "", sys.listFiles());
	}

	@AfterEach
	void clearDravedorDir() {
		// The temp directory itself is removed by JUnit.
		System.clearProperty("dravedor.dir");
	}

	@Test
	void createsLayersSolutionPluginAndExtensionThatTheServerResolves() throws IOException {
		LayerService layerService = ObjectContainer.getInstance(LayerService.class);
		// Each createLayer stacks on the current top layer, so these calls give obj over sys, iny
		// over obj and ent over iny; only obj enables the specification check.
		layerService.createLayer("acme", "obj", "对象层", true);
		layerService.createLayer("acme.retail", "iny", "行业层", false);
		layerService.createLayer("acme.shop", "ent", "企业层", false);
		SolutionService solutionService = ObjectContainer.getInstance(SolutionService.class);
		// bindObject is true, so the obj layer dependency carries obj's namespace acme while iny
		// stays unbound.
		solutionService.createSolution("acme.crm", "客户管理", true, false);
		ObjectContainer.getInstance(SolutionPluginFactory.class).createSolutionPlugin("acme.crm", "acme.pay", "支付", false, false);
		solutionService.createSolutionExtension("acme.crm");

		List<LayerDefination> layers = ObjectContainer.getInstance(LayerResolver.class).resolveLayers(layersRoot.getPath());
		// Resolution lists layers from the top down, so index 4 is iny and index 5 is obj.
		assertEquals(Arrays.asList("ext", "plg", "app", "ent", "iny", "obj", "sys"), layers.stream().map(LayerDefination::getLayerName).collect(Collectors.toList()));
		LayerDefination iny = layers.get(4);
		assertEquals("obj", iny.getLowerLayer());
		assertEquals("acme.retail", iny.getLayerNamespace());
		assertEquals(LayerDeploymentMode.Source, iny.getDeploymentMode());
		// layers.get(5) is obj, the only layer created with enableSpec true.
		assertEquals(true, layers.get(5).enableSpec());

		SolutionDefinition solution = ObjectContainer.getInstance(SolutionResolver.class).resolveSolution(new File(layersRoot, "app/acme.crm"));
		assertEquals("acme.crm", solution.getSolutionId());
		assertEquals("客户管理", solution.getSolutionLabel());
		assertEquals("1.0.0", solution.getSolutionVersion());
		// 绑定对象层：obj层依赖带命名空间
		Element application = FileUtils.readFileToDocument(new File(solution.getSolutionDir(), "Application.xml")).getRootElement();
		// One entry per layer below app, from the bottom up; only obj has a namespace because only
		// bindObject was set.
		assertEquals("[sys:, obj:acme, iny:, ent:]", ((List<Element>) application.element("layerDependencies").elements()).stream()
				.map(e -> e.elementText("layer") + ":" + e.elementText("namespace")).collect(Collectors.toList()).toString());

		SolutionPluginDefinition plugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin("acme.pay");
		assertEquals("acme.crm", plugin.getSolutionName());
		assertEquals("1.0.0", plugin.getSolutionVersion());
		assertEquals("支付", plugin.getLabel());
		// Four, as many as the layers below app listed for the solution.
		assertEquals(4, plugin.getSolutionPluginLayerDependencies().size());

		SolutionExtensionDefinition extension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension("acme.crm");
		assertEquals(FrameworkVersion.getInstance().getVersion(), extension.getFrameworkVersion());
		// The extension class name starts with the solution name acme.crm.
		assertEquals("acme.crm.layers.ext.core.Extension", extension.getSolutionExtensionClass());

		// 可编辑的层：二进制部署的sys层除外
		assertEquals(Arrays.asList("obj", "iny", "ent", "app", "plg", "ext"), layerService.getCanEditLayerList());
		// Only plugins created under acme.crm are listed for it.
		assertEquals(Arrays.asList("acme.pay"), layerService.getCanEditSolutionPluginList("acme.crm"));
	}

	@Test
	void solutionDefinerRewritesDefinitionAndKeepsLayerDependencies() {
		// Created with no bindings; the layerDependencies element written here is expected to keep
		// its size through defineSolution.
		ObjectContainer.getInstance(SolutionService.class).createSolution("acme.crm", "客户管理", false, false);
		SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		SolutionDefinition solution = solutionDefinitionManager.getSolution("acme.crm");

		// 如EditorSolutionAction
		ObjectContainer.getInstance(SolutionDefiner.class).defineSolution(solution.getSolutionId(), "acme.crm", "客户", "1.2.0",
				Arrays.asList(new FrameworkDependency("3", "1", "0"), new LayerDependency("obj", "acme", "1", "0", "0")),
				new File(solution.getSolutionDir()));
		// Makes the manager reread the rewritten Application.xml before getSolution is called
		// again.
		solutionDefinitionManager.resolveSolutions();

		solution = solutionDefinitionManager.getSolution("acme.crm");
		assertEquals("客户", solution.getSolutionLabel());
		assertEquals("1.2.0", solution.getSolutionVersion());
		Element application = FileUtils.readFileToDocument(new File(solution.getSolutionDir(), "Application.xml")).getRootElement();
		Element dependencies = application.element("dependencies");
		// The given dependencies land under dependencies: majorVersion 3 from the framework
		// dependency and nameSpace acme from the layer dependency.
		assertEquals("3", dependencies.element("frameworkDependency").elementText("majorVersion"));
		assertEquals("acme", dependencies.element("layerDependency").elementText("nameSpace"));
		// layerDependencies keeps the single entry it had from creation; defineSolution does not
		// replace it.
		assertEquals(1, application.element("layerDependencies").elements().size());
	}

	@Test
	void pluginWithTheNameOfAnExistingPluginIsRefused() {
		ObjectContainer.getInstance(SolutionService.class).createSolution("acme.crm", "客户管理", false, false);
		// A second solution lets the duplicate plugin name be tried under a different solution, so
		// the clash is checked across solutions, not only within one.
		ObjectContainer.getInstance(SolutionService.class).createSolution("acme.srm", "供应商管理", false, false);
		SolutionPluginFactory factory = ObjectContainer.getInstance(SolutionPluginFactory.class);
		factory.createSolutionPlugin("acme.crm", "acme.pay", "支付", false, false);

		// CreateSolutionPluginAction："插件名称与现有插件名称冲突"
		ERPException refused = assertThrows(ERPException.class, () -> factory.createSolutionPlugin("acme.srm", "acme.pay", "付款", false, false));
		assertEquals("插件名称与现有插件名称冲突", refused.getMessage());
		// The refused call must leave no plugin directory behind.
		assertEquals(false, new File(layersRoot, "plg/acme.srm/acme.pay").exists());
	}

	@Test
	void createdSolutionAndPluginHaveTheFilesThatRenamingReads() throws IOException {
		ObjectContainer.getInstance(SolutionService.class).createSolution("acme.crm", "客户管理", false, false);
		ObjectContainer.getInstance(SolutionPluginFactory.class).createSolutionPlugin("acme.crm", "acme.pay", "支付", false, false);
		File solutionDir = new File(layersRoot, "app/acme.crm");
		File pluginDir = new File(layersRoot, "plg/acme.crm/acme.pay");
		// 调整名称（AdjustNameService）：合并到model/got/GOT.xml，改写model下的定义文件，读取binary/lib
		for (File dir : new File[] { solutionDir, pluginDir }) {
			// A new solution and a new plugin both start with a model/got/GOT.xml holding these
			// six sections in this order and no tables.
			Element got = FileUtils.readFileToDocument(new File(dir, "model/got/GOT.xml")).getRootElement();
			assertEquals(0, got.element("DataDictionary").element("Tables").elements().size());
			assertEquals("[DataDictionary, Menus, MenuItems, Forms, Reports, Classes]",
					((List<Element>) got.elements()).stream().map(Element::getName).collect(Collectors.toList()).toString());
			assertTrue(new File(dir, "binary/lib").isDirectory());
		}
		assertEquals("acme.crm", FileUtils.readFileToDocument(new File(solutionDir, "model/Application.xml")).getRootElement().elementText("name"));

		// 调整插件名称：目录复制为新名称，只改写model/ApplicationPlugin.xml中的名称
		File renamedDir = new File(layersRoot, "plg/acme.crm/acme.wallet");
		// Renaming moves the directory and edits only the name element, so the label 支付 must
		// survive the re-resolve.
		FileUtils.moveDirectory(pluginDir, renamedDir);
		File definition = new File(renamedDir, "model/ApplicationPlugin.xml");
		Document document = FileUtils.readFileToDocument(definition);
		document.getRootElement().element("name").setText("acme.wallet");
		FileUtils.writeDocumentToFile(definition, document);
		SolutionPluginDefinitionManager plugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
		// Re-resolving finds the plugin under its new directory and name.
		plugins.resolveSolutionPlugins();
		assertEquals("支付", plugins.getSolutionPlugin("acme.wallet").getLabel());
	}

	@Test
	void resolvingTheLayersRereadsTheSolutions() {
		ObjectContainer.getInstance(SolutionService.class).createSolution("acme.crm", "客户管理", false, false);
		SolutionDefinitionManager solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class);
		// 如重置环境：复制到层的根目录下app目录中的应用
		File copiedDir = new File(layersRoot, "app/acme.srm");
		// The directory is made and defined directly, not through the service, so the definition
		// manager does not know acme.srm yet.
		DesignerFiles.makeDirs(copiedDir);
		ObjectContainer.getInstance(SolutionDefiner.class).defineSolution("acme.srm", "acme.srm", "供应商管理", "1.0.0", Arrays.asList(), copiedDir);
		assertFalse(solutions.solutionExists("acme.srm"));

		// Resolving the layers also rereads the solutions, which makes acme.srm visible.
		ObjectContainer.getInstance(LayerDefinationManager.class).resolveLayers();
		assertTrue(solutions.solutionExists("acme.srm"));
	}

	@Test
	void installingSolutionCreatesTableWithStringFieldWithoutSize() throws Exception {
		// 如安装应用：应用的数据字典按开发账套（MariaDB）建表
		String db = "DesignerServicesTest_" + ProcessHandle.current().pid();
		File config = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/config");
		write(new File(config, "DataArea.xml"), "<dataArea-configuration><general-configuration><property name=\"dravedor.framework.data.dev_data_area\">dynamic</property>"
				+ "</general-configuration></dataArea-configuration>");
		write(new File(config, "dataArea/dataArea.dynamic.xml"), "<dataArea-configuration><hibernate-configuration><session-factory>"
				+ "<property name=\"hibernate.connection.url\">jdbc:mysql://127.0.0.1:3306/" + db + "?createDatabaseIfNotExist=true</property>"
				+ "<property name=\"hibernate.connection.username\">dravedor</property><property name=\"hibernate.connection.password\">dravedor</property>"
				+ "</session-factory></hibernate-configuration></dataArea-configuration>");
		// The data dictionary sits outside the layers and is loaded directly, so no solution is
		// needed; its String field Name has no size in Properties.
		File datadictionaryDir = dravedorDir.resolve("acme.crm/got/datadictionary").toFile();
		write(new File(datadictionaryDir, "tables/acme.crm.CustTable.xml"), "<Table id=\"acme.crm.30000001\" name=\"acme.crm.CustTable\" createdLayer=\"app\" modifiedLayer=\"app\">"
				+ "<TableFields><TableField id=\"tf1\" name=\"Name\" type=\"String\"><Properties/></TableField></TableFields></Table>");
		LocalDatadictionary datadictionary = new LocalDatadictionary();
		datadictionary.addDatadictionary(datadictionaryDir);

		Database database = DatabaseFactory.createDatabaseByDevDataArea(Collections.emptyList());
		try {
			database.createTable(datadictionary.readerTable("acme.crm.CustTable"));
			// The dotted name acme.crm.CustTable is read back as acme_crm$CustTable, and the
			// String field without a size gets the default string size.
			assertEquals(Datadictionary.DEFAULT_STRING_SIZE, database.readerTable("acme_crm$CustTable").getTableFieldByName("Name").getMax_length());
		} finally {
			// The database is closed and dropped even when the assertion fails, so no test
			// database is left behind.
			database.close();
			try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "dravedor", "dravedor"); Statement statement = connection.createStatement()) {
				statement.execute("DROP DATABASE " + db);
			}
		}
	}

	@Test
	void packingSolutionAsPackSolutionActionDoesWritesTheAppPack() throws Exception {
		ObjectContainer.getInstance(SolutionService.class).createSolution("acme.crm", "客户管理", false, false);
		dravedorDir.resolve("Project/Server/LayerProject/app_acme.crm").toFile().mkdirs();
		// Ant ready to run, as the workbench's start.sh unpacks it
		File eclipseDir = dravedorDir.resolve("Eclipse").toFile();
		ZipUtil.unZipFiles(new File(PackSolutionLayer.class.getResource("/resource/ant.zip").toURI()).getPath(), eclipseDir.getPath());
		new File(eclipseDir, "ant/bin/ant.bat").setExecutable(true);

		// 打包应用
		PackSolutionLayer packAPP = new PackSolutionLayer("acme.crm", "1.2.0", null);
		packAPP.setpackFile(dravedorDir.resolve("BakProject/acme.crm.app").toFile());
		// Packing passes version 1.2.0, which replaces the created 1.0.0 in the resulting
		// acme.crm.app.
		packAPP.pack();

		SolutionDefinition solution = ObjectContainer.getInstance(SolutionResolver.class).resolveSolution(dravedorDir.resolve("BakProject/acme.crm.app").toFile());
		// Resolving the packed file directly gives Package deployment, unlike the source-deployed
		// solution it was packed from.
		assertEquals(SolutionDeploymentMode.Package, solution.getDeploymentMode());
		assertEquals("1.2.0", solution.getSolutionVersion());
	}

	@Test
	void packReferenceCheckReportsReferenceToMissingInnerNode() throws IOException {
		ObjectContainer.getInstance(SolutionService.class).createSolution("acme.crm", "客户管理", false, false);
		SolutionDefinition solution = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution("acme.crm");
		// Both FormDataSourceFields reference entity 30000001, the sys CustTable; f1 points at
		// tf1, which exists, and f2 at tf9, which does not, so exactly one error is expected, on
		// f2.
		write(new File(solution.getSolutionModelDir(), "got/forms/acme.crm.CustForm.xml"),
				"<Form id=\"acme.crm.40000001\" name=\"acme.crm.CustForm\" createdLayer=\"app\" modifiedLayer=\"app\"><FormDataSources><FormDataSource id=\"ds1\" name=\"CustTable\">"
						+ "<FormDataSourceFields><FormDataSourceField id=\"f1\" name=\"AccountNum\"><Properties>"
						+ "<Property refentityid=\"30000001\" refinnerid=\"tf1\"><Name>Field</Name><Value>AccountNum</Value></Property></Properties></FormDataSourceField>"
						+ "<FormDataSourceField id=\"f2\" name=\"Name\"><Properties>"
						+ "<Property refentityid=\"30000001\" refinnerid=\"tf9\"><Name>Field</Name><Value>Name</Value></Property></Properties></FormDataSourceField>"
						+ "</FormDataSourceFields></FormDataSource></FormDataSources></Form>");

		List<RelationError> errors = new PackReferenceCheck().checkSolution("acme.crm");

		assertEquals(1, errors.size());
		RelationError error = errors.get(0);
		assertEquals("引用的内部节点不存在", error.getDescription());
		assertEquals("Field", error.getProperty().getName());
		// The error's property leads back through GOTNode to the field node, its name and, through
		// getEntity, the form that holds it.
		assertEquals("FormDataSourceField", error.getProperty().getGOTNode().getNodeType());
		assertEquals("Name", error.getProperty().getGOTNode().getName());
		assertEquals("acme.crm.CustForm", error.getProperty().getGOTNode().getEntity().getName());
	}

	@Test
	void deployReferenceCheckReportsReferenceToTypeWithNoEntities() throws IOException {
		ObjectContainer.getInstance(SolutionService.class).createSolution("acme.crm", "客户管理", false, false);
		SolutionDefinition solution = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution("acme.crm");
		// 字段继承的数据类型不存在（尚无任何DataType实体）
		write(new File(solution.getSolutionModelDir(), "got/datadictionary/tables/acme.crm.CustTable.xml"),
				"<Table id=\"acme.crm.30000002\" name=\"acme.crm.CustTable\" createdLayer=\"app\" modifiedLayer=\"app\"><TableFields>"
						+ "<TableField id=\"tf1\" name=\"AccountNum\" type=\"String\"><Properties>"
						+ "<Property refentityid=\"20000001\"><Name>Extends</Name><Value>CustAccount</Value></Property></Properties></TableField></TableFields></Table>");

		// The only reference is to id 20000001, and nothing has that id, so the Extends property
		// on AccountNum gives the single error.
		List<RelationError> errors = new DeployReferenceCheck().checkSolution(new File(solution.getSolutionDir()));

		assertEquals(1, errors.size());
		assertEquals("引用的实体节点不存在", errors.get(0).getDescription());
		assertEquals("AccountNum", errors.get(0).getProperty().getGOTNode().getName());
	}

	private static void write(File file, String xml) throws IOException {
		// Parent directories are created first; the content is written as UTF-8 and replaces any
		// existing file.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}
}
