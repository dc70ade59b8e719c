/*
 * Tests the in-memory store behind temporary-table form data sources. enterSession builds a
 * temporary config directory and registers the environment and the data area manager. It also
 * registers a user session "service_tmp", binds its id to the current thread, and registers a
 * temporary table TmpLine with form TmpForm, whose data source Lines uses that table. The tests
 * append row maps to a TemporaryDataManagerImpl and filter them with QueryTable items: a wildcard,
 * descending order, paging and a range. They also remove rows and list what is left. leaveSession
 * unbinds the session and shuts down every ehcache manager so the next test can create its own.
 */
package dravedor.erp.gotmodel.form.datasource;

import static dravedor.erp.framework.data.TestDataArea.p;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.MultiDataAreaDravedorServerEnvironmentImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaManagerImpl;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.security.UserSessionManagerImpl;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.TestGOTModel;
import dravedor.erp.gotmodel.query.QueryTable;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.sf.ehcache.CacheManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 临时表数据源的记录按画面、数据源及用户会话保存：添加、按QueryTable分页查询及删除
 */
class TemporaryDataManagerImplTest {

	/**
	 * An instance field, so each test gets a new directory.
	 */
	@TempDir
	Path dravedorDir;

	/**
	 * Set by enterSession to the root of the form's Lines data source, which every manager call
	 * takes.
	 */
	GOT_Form.FormDataSourceRoot lines;

	/**
	 * Every node is created and modified in the sys layer.
	 */
	static String node(String tag, String id, String name, String properties, String children) {
		return "<" + tag + " id=\"" + id + "\" name=\"" + name + "\" createdLayer=\"sys\" modifiedLayer=\"sys\"><Properties>" + properties + "</Properties>" + children + "</" + tag + ">";
	}

	/**
	 * The refentityid 30000902 matches the id given to TmpLine in enterSession, which ties the
	 * data source to that table.
	 */
	static String dataSource(String id, String name, String type) {
		return node("FormDataSource", id, name, "<Property refentityid=\"30000902\"><Name>Table</Name><Value>TmpLine</Value></Property>"
				+ p("StartPosition", "First") + p("InsertAt", "End") + p("DataSourceType", type), "<FormDataSourceFields/><FormDataSourceRelation/>");
	}

	/**
	 * Row maps use the field names as keys (RecId, ItemId). Results come back keyed in lower camel
	 * case (recId, itemId), as the assertions read them.
	 */
	static Map<String, Object> line(long recId, String itemId, String qty) {
		Map<String, Object> line = new HashMap<>();
		line.put("RecId", recId);
		line.put("RecVersion", 0L);
		line.put("ItemId", itemId);
		line.put("Qty", new BigDecimal(qty));
		return line;
	}

	/**
	 * 会话、临时表TmpLine（ItemId、Qty）及以其为临时数据源Lines的画面
	 */
	@BeforeEach
	void enterSession() throws Exception {
		Path config = Files.createDirectories(dravedorDir.resolve("Project/Server/DravedorERP/WEB-INF/config"));
		Files.write(config.resolve("Config.xml"), "<configuration><general-configuration/></configuration>".getBytes(StandardCharsets.UTF_8));
		FileUtils.setTempDirectory(dravedorDir.toFile());
		ObjectContainer.registerInstance(DravedorEnvironment.class, new MultiDataAreaDravedorServerEnvironmentImpl(dravedorDir.toFile()));
		ObjectContainer.registerInstance(DataAreaManager.class, new DataAreaManagerImpl());
		UserSessionManager sessionManager = new UserSessionManagerImpl();
		ObjectContainer.registerInstance(UserSessionManager.class, "dynamic", sessionManager);
		// The session is registered and then its id is put in the thread-local, so calls on this
		// thread run as service_tmp.
		sessionManager.registerNewSession(new UserSession(SessionType.Service, "service_tmp", "admin"));
		ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, "service_tmp");

		TestGOTModel.register("<Table id=\"30000902\" name=\"TmpLine\" createdLayer=\"sys\" modifiedLayer=\"sys\"><Properties>" + p("Temporary", "true")
				+ "</Properties><TableFields>"
				+ "<TableField id=\"f1\" name=\"ItemId\" type=\"String\"><Properties>" + p("StringSize", "20") + "</Properties></TableField>"
				+ "<TableField id=\"f2\" name=\"Qty\" type=\"Decimal\"><Properties>" + p("NumOfDecimals", "2") + "</Properties></TableField>"
				+ "</TableFields></Table>",
				node("Form", "40000902", "TmpForm", p("FormType", "Main"), "<FormDataSources name=\"FormDataSources\">" + dataSource("ds1", "Lines", "Temporary") + "</FormDataSources><FormDesign name=\"Design\"><Properties>" + p("Layout", "Vertical") + "</Properties></FormDesign>"));
		// The data source is found by the form id from the model above and the name Lines.
		lines = (GOT_Form.FormDataSourceRoot) ObjectContainer.getInstance(GOTManager.class).getForm("40000902").getFormDataSourceByName("Lines");
	}

	/**
	 * Alias t with output enabled. Each test adds its own where and order items.
	 */
	static QueryTable queryTable() {
		QueryTable queryTable = new QueryTable();
		queryTable.tableId = "30000902";
		queryTable.tableName = "TmpLine";
		queryTable.aliasName = "t";
		queryTable.output = true;
		return queryTable;
	}

	@AfterEach
	void leaveSession() {
		ThreadLocalManager.removeProperty(ThreadConstants.USER_SESSION_ID);
		ObjectContainer.removeInstance(UserSessionManager.class, "dynamic");
		// 临时数据的缓存管理器未命名，同一JVM中只能有一个
		new ArrayList<>(CacheManager.ALL_CACHE_MANAGERS).forEach(CacheManager::shutdown);
	}

	@Test
	void linesAreAddedQueriedByPagesAndRemoved() throws Exception {
		TemporaryDataManager manager = new TemporaryDataManagerImpl();
		List<Map<String, Object>> added = new ArrayList<>();
		added.add(line(1, "A1", "5"));
		added.add(line(2, "B1", "7"));
		added.add(line(3, "B2", "2"));
		added.add(line(4, "B3", "9"));
		// Four lines are added: A1 qty 5, B1 qty 7, B2 qty 2 and B3 qty 9.
		manager.appendData(lines, added);
		Map<String, Object> noRecId = line(5, "C1", "1");
		noRecId.remove("RecId");
		// A row without RecId is refused with a message naming RecId.
		assertTrue(assertThrows(ERPException.class, () -> manager.appendData(lines, List.of(noRecId))).getMessage().contains("RecId"));

		QueryTable queryTable = queryTable();
		// "B*" matches B1, B2 and B3, which is the total of 3 reported as maxCounts.
		queryTable.createWhereItem("ItemId").setValue("B*");
		queryTable.createOrderByItem("Qty").orderBy = "DESC";
		// Ordered by Qty descending, the matches are B3 (9), B1 (7) and B2 (2). The one-row page
		// returned holds B1, the second of them.
		FormDataSourceGroupResult page = manager.executeQuery(lines, queryTable, true, 1, 1, false);
		assertEquals(1, page.recordCounts);
		assertEquals(3, page.maxCounts);
		assertEquals("B1", page.dataResult.get(0).get("itemId"));

		QueryTable removeA = queryTable();
		removeA.createWhereItem("ItemId").setValue("A1");
		// Removes the rows matching ItemId A1, which is RecId 1.
		manager.cleanData(lines, removeA);
		// The cast picks the Predicate overload, and a null predicate returns every remaining row,
		// here RecIds 2, 3 and 4.
		assertEquals(List.of(2L, 3L, 4L), manager.queryData(lines, (Predicate<Map<String, Object>>) null).stream()
				.map(row -> (Long) row.get("recId")).sorted().collect(Collectors.toList()));
	}

	@Test
	void aRangeFilterPassesOverALineWithoutValue() throws Exception {
		TemporaryDataManager manager = new TemporaryDataManagerImpl();
		Map<String, Object> noQty = line(2, "B1", "0");
		noQty.put("Qty", null);
		manager.appendData(lines, List.of(line(1, "A1", "5"), noQty, line(3, "C1", "9")));

		QueryTable queryTable = queryTable();
		queryTable.createWhereItem("Qty").setValue("1..6");
		assertEquals(List.of(1L), manager.queryData(lines, queryTable).stream().map(row -> (Long) row.get("recId")).collect(Collectors.toList()));
	}
}
