/*
 * Builds the same three entities twice and checks the length each path gives to a component array
 * item. The first path registers them through TestGOTModel and converts with
 * FrameworkDatadictionary; the second writes them as files and reads them with
 * LocalDatadictionary. DeptId is a String DataType with no properties, Dimension is a component
 * whose one array item Dept extends DeptId, and DimTable's field Dim extends Dimension.
 */
package info.dravedor.got.datadictionary;

import static dravedor.erp.framework.data.TestDataArea.p;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.gotnode.TestGOTModel;

import info.dravedor.got.Table;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 维度字段的维度项：其字符串DataType未设置StringSize时，列长为DEFAULT_STRING_SIZE（服务器及本地的数据字典）
 */
class DatadictionaryTest {

	static final String ITEM_TYPE = "<DataType id=\"20000011\" name=\"DeptId\" type=\"String\" createdLayer=\"sys\" modifiedLayer=\"sys\"><Properties/></DataType>";

	static final String DIMENSION = "<DataType id=\"20000012\" name=\"Dimension\" type=\"Component\" createdLayer=\"sys\" modifiedLayer=\"sys\"><Properties/>"
			+ "<DataTypeArray><DataTypeArrayItem id=\"a1\" name=\"Dept\"><Properties><Property refentityid=\"20000011\"><Name>Extends</Name><Value>DeptId</Value></Property>"
			+ "</Properties></DataTypeArrayItem></DataTypeArray></DataType>";

	static final String TABLE = "<Table id=\"30000911\" name=\"DimTable\" createdLayer=\"sys\" modifiedLayer=\"sys\"><Properties/><TableFields>"
			+ "<TableField id=\"f1\" name=\"Dim\" type=\"Component\"><Properties><Property refentityid=\"20000012\"><Name>Extends</Name><Value>Dimension</Value></Property>"
			+ p("Label", "维度") + "</Properties></TableField></TableFields></Table>";

	@TempDir
	Path dir;

	@Test
	void frameworkDatadictionaryGivesAnItemWithoutSizeTheDefaultLength() {
		// Entity 30000911 is DimTable, looked up by id.
		GOT_Table tableEntity = TestGOTModel.register(ITEM_TYPE, DIMENSION, TABLE).getEntity(GOT_Table.class, "30000911");
		Table table = FrameworkDatadictionary.toTable(tableEntity);
		// Item 0 is Dept; with no StringSize anywhere in its chain, its max length must equal
		// DEFAULT_STRING_SIZE.
		assertEquals(Datadictionary.DEFAULT_STRING_SIZE, table.getTableFieldByName("Dim").getArrayItems().get(0).getMax_length());
	}

	@Test
	void localDatadictionaryGivesAnItemWithoutSizeTheDefaultLength() throws Exception {
		// The files go under datatypes and tables inside the temp directory, which is the folder
		// handed to addDatadictionary.
		write("datatypes/DeptId.xml", ITEM_TYPE);
		write("datatypes/Dimension.xml", DIMENSION);
		write("tables/DimTable.xml", TABLE);
		LocalDatadictionary datadictionary = new LocalDatadictionary();
		datadictionary.addDatadictionary(dir.toFile());
		Table table = datadictionary.readerTable("DimTable");
		assertEquals(Datadictionary.DEFAULT_STRING_SIZE, table.getTableFieldByName("Dim").getArrayItems().get(0).getMax_length());
	}

	/**
	 * Creates the parent folders first, so nested paths such as tables/DimTable.xml can be
	 * written.
	 */
	private void write(String path, String xml) throws Exception {
		Path file = dir.resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, xml.getBytes(StandardCharsets.UTF_8));
	}
}
