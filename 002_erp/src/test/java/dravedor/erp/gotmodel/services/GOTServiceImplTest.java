/*
 * Sets up a data area holding three things: the DataAreaCustomer table, a CustAccount DataType
 * related to that table's AccountNum, and a one-source form 40000901. It then starts the framework
 * over a sys layer and inserts three customers. The tests call GOTServiceImpl in three ways: to
 * load the form whole and again with the returned md5 values, to look up related customers with
 * paging and a filter, and to restore looked-up records by RecId. The service instance and the
 * RecId list are static and shared by every test.
 */
package dravedor.erp.gotmodel.services;

import static dravedor.erp.framework.data.TestDataArea.p;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.data.TestDataArea;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.load.FormWholeObject;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.layers.sys.tables.DataAreaCustomer;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * GOTServiceImpl：画面整体的读取（与客户端缓存比较md5）、字段的弹出窗体取数及按RecId恢复记录
 */
class GOTServiceImplTest {

	private static final String DB = "GOTServiceImplTest_" + ProcessHandle.current().pid();

	@TempDir
	static Path dravedorDir;

	static GOTService service = new GOTServiceImpl();

	/**
	 * Filled in insertion order: index 0 is C003, index 1 is C001 and index 2 is C002.
	 */
	static List<Long> recIds = new ArrayList<>();

	@BeforeAll
	static void open() throws Exception {
		// 客户编号继承CustAccount，其关联为客户表的客户编号
		String customer = TestDataArea.CUSTOMER.replace(p("Label", "客户编号"),
				p("Label", "客户编号") + "<Property refentityid=\"20000901\"><Name>Extends</Name><Value>CustAccount</Value></Property>");
		// The relation names DataAreaCustomer.AccountNum by table 30000901 and inner id f1.
		String custAccount = "<DataType id=\"20000901\" name=\"CustAccount\" type=\"String\" createdLayer=\"sys\" modifiedLayer=\"sys\"><Properties>"
				+ p("StringSize", "20") + "</Properties><DataTypeRelation id=\"r1\" name=\"Relation\"><Properties>"
				+ "<Property refentityid=\"30000901\" refinnerid=\"f1\"><Name>Field</Name><Value>DataAreaCustomer.AccountNum</Value></Property>"
				+ "</Properties></DataTypeRelation></DataType>";
		String form = "<Form id=\"40000901\" name=\"DataAreaCustomerForm\" createdLayer=\"sys\" modifiedLayer=\"sys\"><Properties>" + p("Title", "客户") + p("FormType", "Main")
				+ "</Properties><FormDataSources name=\"FormDataSources\"><FormDataSource id=\"ds1\" name=\"Customer\" createdLayer=\"sys\" modifiedLayer=\"sys\"><Properties>"
				+ "<Property refentityid=\"30000901\"><Name>Table</Name><Value>DataAreaCustomer</Value></Property>" + p("StartPosition", "First") + p("InsertAt", "End")
				+ "</Properties><FormDataSourceFields/><FormDataSourceRelation/></FormDataSource></FormDataSources><FormDesign name=\"Design\"><Properties>" + p("Layout", "Vertical") + "</Properties></FormDesign></Form>";
		TestDataArea.open(dravedorDir, DB, customer, custAccount, form);

		// The sys layer is laid out under WEB-INF/layers/sys with binary, model/got and a
		// Layer.xml that has no lower layer; registerObjects runs before init.
		Path sys = Files.createDirectories(dravedorDir.resolve("Project/Server/DravedorERP/WEB-INF/layers/sys/binary"));
		Files.createDirectories(sys.resolveSibling("model/got"));
		Files.write(sys.resolveSibling("Layer.xml"), "<layer><name>sys</name><lowerLayer></lowerLayer></layer>".getBytes(StandardCharsets.UTF_8));
		FrameworkManager.registerObjects();
		FrameworkManager.init();

		DravedorSessionTemplate.run(() -> {
			DravedorSession.ttsbegin();
			// The rows are inserted out of key order, so the assertions below show the order the
			// service returns rather than the insertion order.
			for (String[] row : new String[][] { { "C003", "丙公司" }, { "C001", "甲公司" }, { "C002", "乙商店" } }) {
				DataAreaCustomer record = new DataAreaCustomer();
				record.init();
				record.setAccountNum(row[0]);
				record.setName(row[1]);
				record.setBalance(BigDecimal.ONE);
				record.insert();
				recIds.add(record.getRecId());
			}
			DravedorSession.ttscommit();
		});
	}

	@AfterAll
	static void close() throws Exception {
		TestDataArea.close(DB);
	}

	@Test
	void formIsLoadedWholeAndUnchangedPartsAreNotSentAgain() {
		// This call passes the form name and the later one passes the id. With no md5 values
		// given, the full form XML and the prefetch result are returned, and the first task is the
		// fade message from Form_DataAreaCustomerForm.beforeInit.
		FormWholeObject whole = service.loadFormWhole(null, "DataAreaCustomerForm", "admin", null, null, null, null);
		assertEquals("40000901", whole.formId);
		assertEquals(true, whole.standard.startsWith("<Form id=\"40000901\""));
		assertEquals("fadeInfo", whole.prefetchCommandResult.getTasks().get(0).getCmd());

		// Both md5 values match what the caller already holds, so neither part is sent again,
		// though md5Standard is still returned.
		FormWholeObject cached = service.loadFormWhole(null, "40000901", "admin", whole.md5Standard, whole.md5PrefetchCommandResult, null, null);
		assertNull(cached.standard);
		assertNull(cached.prefetchCommandResult);
		assertEquals(whole.md5Standard, cached.md5Standard);
	}

	@Test
	void lookupPagesTheRelatedTableAndRestoresRecordsInTheAskedOrder() {
		DravedorSessionTemplate.run(() -> {
			// The paging arguments 1 and 1 return one row, C002, while maxCounts still counts all
			// 3 customers.
			FormDataSourceGroupResult page = service.doLookup("DataAreaCustomer.AccountNum", null, null, null, true, 1, 1, false);
			assertEquals(3, page.maxCounts);
			assertEquals(List.of("C002"), accountNums(page));

			QueryTable queryTable = new QueryTable();
			queryTable.tableId = "30000901";
			queryTable.tableName = "DataAreaCustomer";
			queryTable.aliasName = "t";
			queryTable.output = true;
			queryTable.createWhereItem("Name").setValue("*公司");
			// The filter *公司 keeps 甲公司 and 丙公司, returned as C001 before C003 even though C003 was
			// inserted first.
			assertEquals(List.of("C001", "C003"), accountNums(service.doLookup("DataAreaCustomer.AccountNum", null, null, queryTable, false, 0, 0, true)));

			FormDataSourceGroupArg arg = new FormDataSourceGroupArg();
			arg.groupAlias = "DataAreaCustomer";
			arg.recordCounts = 2;
			// Passes the RecIds of C002 and then C003, and the restored rows follow this order.
			arg.arg = Map.of("0", Map.of("recId", List.of(recIds.get(2), recIds.get(0))));
			assertEquals(List.of("C002", "C003"), accountNums(service.doLookupRecordRestore(arg)));
		});
		// Name extends no related DataType, and a lookup on it is expected to throw.
		assertThrows(ERPException.class, () -> service.doLookup("DataAreaCustomer.Name", null, null, null, false, 0, 0, true));
	}

	static List<Object> accountNums(FormDataSourceGroupResult result) {
		// Rows are maps keyed by the field name with a lowercase first letter, accountNum.
		return result.dataResult.stream().map(row -> row.get("accountNum")).collect(Collectors.toList());
	}
}
