/*
 * Builds a two-layer tree on disk, with sys at the bottom and obj above it, writes entity XML into
 * each layer's model/got folders, then initializes a GOTManager over it. The tests check three
 * things: the obj copy of an entity replaces the sys copy with the same id, the table relation
 * implied by a DataType is computed and cached globally, and a single form can be read again from
 * its layer file.
 */
package dravedor.erp.gotmodel.gotnode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.Relation1N;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GOTManager读取层链（sys为最底层、obj为上层）各层model/got目录下的实体
 */
class GOTManagerTest {

	@TempDir
	Path dir;

	GOTManager gotManager;

	static String p(String name, String value) {
		return Dom4jFormParserTest.p(name, value);
	}

	/**
	 * Wraps the fields in a Table element whose createdLayer is fixed to sys and whose
	 * modifiedLayer is the given layer, so an upper-layer copy reads as a sys entity modified in
	 * that layer.
	 */
	static String table(String id, String name, String layer, String label, String fields) {
		return "<Table id=\"" + id + "\" name=\"" + name + "\" createdLayer=\"sys\" modifiedLayer=\"" + layer + "\"><Properties>" + p("Label", label)
				+ "</Properties><TableFields>" + fields + "</TableFields></Table>";
	}

	/**
	 * Writes to layer/model/got/relativePath/entityName.xml and creates folders as needed; for
	 * example sys, datadictionary/tables and CustTable give
	 * layers/sys/model/got/datadictionary/tables/CustTable.xml.
	 */
	static void write(Path layer, String relativePath, String entityName, String xml) throws IOException {
		Path entityDir = Files.createDirectories(layer.resolve("model/got").resolve(relativePath));
		Files.write(entityDir.resolve(entityName + ".xml"), xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Creates a layer folder with empty binary and model/got folders and a Layer.xml naming the
	 * layer and the one below it; sys is given an empty lowerLayer as the bottom of the chain.
	 */
	static Path layer(Path layers, String name, String lowerLayer) throws IOException {
		Path layer = Files.createDirectories(layers.resolve(name));
		Files.createDirectories(layer.resolve("binary"));
		Files.createDirectories(layer.resolve("model/got"));
		Files.write(layer.resolve("Layer.xml"), String.format("<layer><name>%s</name><lowerLayer>%s</lowerLayer></layer>", name, lowerLayer)
				.getBytes(StandardCharsets.UTF_8));
		return layer;
	}

	@BeforeEach
	void layers() throws IOException {
		Path layers = Files.createDirectories(dir.resolve("layers"));
		Path sys = layer(layers, "sys", "");
		// CustAccount's relation names field tf1 of table 30000001, which is CustTable.AccountNum,
		// and CustTrans.AccountNum below extends CustAccount; the expected cached relation pairs
		// exactly these two fields.
		write(sys, "datadictionary/datatypes", "CustAccount", "<DataType id=\"20000001\" name=\"CustAccount\" type=\"String\" createdLayer=\"sys\" modifiedLayer=\"sys\">"
				+ "<Properties>" + p("StringSize", "20") + "</Properties><DataTypeRelation id=\"r1\" name=\"Relation\"><Properties>"
				+ "<Property refentityid=\"30000001\" refinnerid=\"tf1\"><Name>Field</Name><Value>CustTable.AccountNum</Value></Property></Properties></DataTypeRelation></DataType>");
		write(sys, "datadictionary/tables", "CustTable", table("30000001", "CustTable", "sys", "客户",
				"<TableField id=\"tf1\" name=\"AccountNum\" type=\"String\"><Properties/></TableField>"));
		write(sys, "datadictionary/tables", "CustTrans", table("30000002", "CustTrans", "sys", "客户交易",
				"<TableField id=\"tt1\" name=\"AccountNum\" type=\"String\"><Properties><Property refentityid=\"20000001\"><Name>Extends</Name><Value>CustAccount</Value></Property></Properties></TableField>"));
		Path obj = layer(layers, "obj", "sys");
		// Has the same id and name as the sys CustTable but a different label, so the test can
		// tell which copy was loaded.
		write(obj, "datadictionary/tables", "CustTable", table("30000001", "CustTable", "obj", "客户主表",
				"<TableField id=\"tf1\" name=\"AccountNum\" type=\"String\"><Properties/></TableField>"));
		write(obj, "forms", "CustForm", Dom4jFormParserTest.custForm(Dom4jFormParserTest.EDITOR));

		// The temp directory, the framework objects, the layer locator and the manager itself are
		// all registered before initialize runs; the locator points at the temporary layers
		// folder.
		FileUtils.setTempDirectory(Files.createDirectories(dir.resolve("tmp")).toFile());
		FrameworkManager.registerObjects();
		ObjectContainer.registerInstance(LayerLocator.class, new LayerLocator() {
			@Override
			public File getLayersRoot() {
				return layers.toFile();
			}
		});
		gotManager = new GOTManager();
		ObjectContainer.registerInstance(GOTManager.class, gotManager);
		gotManager.initialize();
	}

	@Test
	void upperLayerEntityReplacesLowerOneAndRelationsAreCached() {
		GOT_Table custTable = gotManager.getEntityByName(GOT_Table.class, "CustTable");
		assertEquals("客户主表", custTable.getLabel());
		assertEquals("obj", custTable.getModifiedLayer());
		// Expects two tables, not three, because the obj CustTable replaces the sys one instead of
		// being added beside it.
		assertEquals(2, gotManager.getEntitys(EntityType.Table).size());
		assertEquals("CustTable", gotManager.getForm("40000001").getFormDataSource("ds1").getRefTable().getName());

		@SuppressWarnings("unchecked")
		List<Relation1N> relations = (List<Relation1N>) CacheHelper.getGlobalCache(GOTManager.class, Relation1N.class);
		assertEquals(1, relations.size());
		Relation1N relation = relations.get(0);
		assertEquals(List.of("CustTable", "AccountNum", "CustTrans", "AccountNum"),
				List.of(relation.getMainTable(), relation.getMainField(), relation.getSubTable(), relation.getSubField()));
	}

	@Test
	void formIsReadAgainFromItsLayer() throws IOException {
		Path obj = dir.resolve("layers/obj");
		// Only the file on disk changes, so the new title can appear only if reInitializeForm
		// reads that file again.
		write(obj, "forms", "CustForm", Dom4jFormParserTest.custForm(Dom4jFormParserTest.EDITOR).replace(p("Title", "客户"), p("Title", "客户维护")));
		gotManager.reInitializeForm("40000001");
		assertEquals("客户维护", gotManager.getForm("40000001").getFormTitle());

		ERPException e = assertThrows(ERPException.class, () -> gotManager.reInitializeForm("40000009"));
		assertTrue(e.getMessage().contains("Form【40000009】不存在"), e.getMessage());
	}
}
