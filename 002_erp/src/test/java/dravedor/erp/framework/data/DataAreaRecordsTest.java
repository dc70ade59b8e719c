/*
 * Integration tests for data areas backed by real databases whose names carry the process id.
 * openDataArea writes the configuration under a temporary directory and registers framework
 * singletons in ObjectContainer. It then registers the DataAreaCustomer model with a unique
 * AccountNum index and initialises the data areas, so the "dynamic" database gets its tables.
 * Every test shares that registry and database, and writeDataArea needs dataAreaDir from
 * openDataArea. The tests cover schema creation, the validate and update got2ddl strategies,
 * insert/update/read/delete inside ttsbegin/ttscommit, rollback paths, duplicate-key message
 * translation and @Transactional rollback. closeDataArea destroys the data areas and then drops
 * the databases.
 */
package dravedor.erp.framework.data;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.configuration.ConfigurationWriter;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayeredObjectFactory;
import dravedor.erp.framework.core.MultiDataAreaDravedorServerEnvironmentImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.TransactionRollbackNotifyException;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.security.UserSessionManagerImpl;
import dravedor.erp.framework.task.TaskManager;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.cls.DravedorClass;
import dravedor.erp.gotmodel.core.ExceptionMessageTranslationHandler;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManagerForSolutionsImpl;
import dravedor.erp.gotmodel.gotnode.TestGOTModel;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.layers.sys.tables.DataAreaCustomer;

import info.dravedor.got.Table;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;

import java.io.File;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 账套dynamic按其配置文件初始化（got2ddl update建表），在DravedorSession的事务中增删改查表记录；启用的账套按got2ddl策略拟合或校验数据库
 */
class DataAreaRecordsTest {

	/** 数据库名（加上账套名）带进程号，同时运行的构建互不干扰 */
	private static final String DB = "DataAreaRecordsTest_" + ProcessHandle.current().pid();

	/**
	 * Static so that the BeforeAll and AfterAll methods and all tests use one directory.
	 */
	@TempDir
	static Path dravedorDir;

	/**
	 * Set in openDataArea. writeDataArea writes every data area file into it.
	 */
	static File dataAreaDir;

	@BeforeAll
	static void openDataArea() throws Exception {
		// 服务器随附的账套配置，连接到本测试的数据库
		dataAreaDir = dravedorDir.resolve("Project/Server/DravedorERP/WEB-INF/config/dataArea").toFile();
		// Creates the whole WEB-INF/config/dataArea path so the file writes below succeed.
		dataAreaDir.mkdirs();
		writeDataArea("dynamic", "update");
		// A minimal Config.xml is enough for the environment to start.
		Files.write(dravedorDir.resolve("Project/Server/DravedorERP/WEB-INF/config/Config.xml"), "<configuration/>".getBytes(StandardCharsets.UTF_8));

		FileUtils.setTempDirectory(dravedorDir.toFile());
		ObjectContainer.registerInstance(DravedorEnvironment.class, new MultiDataAreaDravedorServerEnvironmentImpl(dravedorDir.toFile()));
		ObjectContainer.registerInstance(ConfigurationWriter.class, new ConfigurationWriter());
		ObjectContainer.registerInstance(TaskManager.class, new TaskManager());
		ObjectContainer.registerInstance(DravedorSessionFactory.class, new DravedorSessionFactoryImpl());
		ObjectContainer.registerInstance(LayeredGOTEntityManager.class, new LayeredGOTEntityManagerForSolutionsImpl());
		// The user session manager is registered under the data area name "dynamic".
		ObjectContainer.registerInstance(UserSessionManager.class, "dynamic", new UserSessionManagerImpl());
		// 表DataAreaCustomer带唯一索引AccountIdx
		TestGOTModel.register(TestDataArea.CUSTOMER.replace("</Table>", "<TableIndexes><TableIndex id=\"x1\" name=\"AccountIdx\"><Properties>"
				+ TestDataArea.p("Unique", "true") + "</Properties><TableIndexItem id=\"x11\" name=\"AccountNum\"><Properties><Property innerid=\"f1\">"
				+ "<Name>Field</Name><Value>AccountNum</Value></Property></Properties></TableIndexItem></TableIndex></TableIndexes></Table>"));
		// The customer model with its unique index is registered before the manager is created and
		// the areas are initialised, so the tables built on init include AccountIdx.
		ObjectContainer.registerInstance(DataAreaManager.class, new DataAreaManagerImpl());
		ObjectContainer.getInstance(DataAreaManager.class).initDataAreas();
	}

	@AfterAll
	static void closeDataArea() throws Exception {
		// The validate and update databases are dropped with IF EXISTS because they exist only if
		// their tests ran, while dynamic always exists after openDataArea.
		ObjectContainer.getInstance(DataAreaManager.class).destroyDataAreas();
		TestDataArea.execute("DROP DATABASE " + DB + "_dynamic", "DROP DATABASE IF EXISTS " + DB + "_validate", "DROP DATABASE IF EXISTS " + DB + "_update");
	}

	/**
	 * 账套配置文件：服务器随附的配置，连接到新建的数据库，got2ddl为给定的策略
	 */
	static void writeDataArea(String dataArea, String got2ddl) throws Exception {
		// Dropping first guarantees each call starts from an empty database, even if an earlier
		// run left one with the same name.
		TestDataArea.execute("DROP DATABASE IF EXISTS " + DB + "_" + dataArea, "CREATE DATABASE " + DB + "_" + dataArea + " CHARACTER SET utf8mb4");
		// The shipped config is read relative to the working directory, so the tests must run from
		// the module root.
		String xml = new String(Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/config/dataArea/dataArea.dynamic.xml")), StandardCharsets.UTF_8);
		// Two text replacements change the shipped file. The JDBC database becomes DB_<dataArea>,
		// e.g. 3306/dravedor? becomes 3306/DataAreaRecordsTest_<pid>_validate?, and the got2ddl
		// value update becomes the given strategy.
		Files.write(new File(dataAreaDir, "dataArea." + dataArea + ".xml").toPath(),
				xml.replace("3306/dravedor?", "3306/" + DB + "_" + dataArea + "?").replace(">update<", ">" + got2ddl + "<").getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void openingTheDataAreaCreatesTheTablesOfTheGOTModel() {
		// The expected sizes below come from the registered DataAreaCustomer model: field count,
		// AccountNum length 20, Balance scale 2 and the unique index.
		Database database = DatabaseFactory.createDatabaseFromDataArea("dynamic", Collections.emptyList());
		try {
			Table table = database.readerTable("DataAreaCustomer");
			assertEquals(5, table.getTableFields().size());
			assertEquals(20, table.getTableFieldByName("AccountNum").getMax_length());
			assertEquals(2, table.getTableFieldByName("Balance").getScale());
			assertTrue(table.getTableIndexByName("AccountIdx").isUnique());
		} finally {
			// Closed in finally so a failed assertion still releases the connection.
			database.close();
		}
	}

	@Test
	void got2ddlValidateRefusesAMissingTable() throws Exception {
		// The new validate database is empty, so the table the model needs is absent.
		writeDataArea("validate", "validate");
		ObjectContainer.getInstance(DataAreaManager.class).enableDataArea("validate");
		// Creating the session factory for the area is where the validate strategy checks the
		// schema and fails.
		ERPException e = assertThrows(ERPException.class, () -> new DravedorHibernateSessionFactoryImpl("validate"));
		assertTrue(e.getMessage().contains("数据库不存在【DataAreaCustomer】表"), e.getMessage());
	}

	@Test
	void got2ddlUpdateFitsAnExistingTableButKeepsDataThatWouldOverflow() throws Exception {
		writeDataArea("update", "update");
		ObjectContainer.getInstance(DataAreaManager.class).enableDataArea("update");
		String table = DB + "_update.DataAreaCustomer";
		// The existing table has AccountNum VARCHAR(30) holding a 25-character value and Name
		// VARCHAR(10), and it has no Balance column.
		TestDataArea.execute("CREATE TABLE " + table + " (RecId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, RecVersion BIGINT NOT NULL, AccountNum VARCHAR(30), Name VARCHAR(10))",
				"INSERT INTO " + table + " (RecVersion, AccountNum, Name) VALUES (0, '1234567890123456789012345', 'x')");
		// Fitting would shrink AccountNum from 30 to 20, but the stored data is 25 long, and 25 >
		// 20, so the factory refuses rather than truncate.
		ERPException e = assertThrows(ERPException.class, () -> new DravedorHibernateSessionFactoryImpl("update"));
		assertTrue(e.getMessage().contains("字段【AccountNum】长度缩小【30->20】，当前数据库数据最大长度【25】"), e.getMessage());

		// Once the table is empty the same shrink is allowed. The factory is closed at once
		// because only its schema fitting is needed.
		TestDataArea.execute("DELETE FROM " + table);
		new DravedorHibernateSessionFactoryImpl("update").close();
		Database database = DatabaseFactory.createDatabaseFromDataArea("update", Collections.emptyList());
		try {
			Table fitted = database.readerTable("DataAreaCustomer");
			assertEquals(20, fitted.getTableFieldByName("AccountNum").getMax_length());
			// Name is widened from 10 to the model's 60, and the missing Balance column and
			// AccountIdx index are added.
			assertEquals(60, fitted.getTableFieldByName("Name").getMax_length());
			assertEquals(2, fitted.getTableFieldByName("Balance").getScale());
			assertTrue(fitted.getTableIndexByName("AccountIdx").isUnique());
		} finally {
			database.close();
		}
	}

	@Test
	void recordsAreInsertedUpdatedReadAndDeletedInATransaction() {
		DravedorSessionTemplate.run(() -> {
			DravedorSession.ttsbegin();
			DataAreaCustomer customer = new DataAreaCustomer();
			customer.init();
			customer.setAccountNum("C001");
			customer.setName("甲公司");
			customer.setBalance(new BigDecimal("10.50"));
			customer.insert();
			DravedorSession.ttscommit();

			DravedorSession.ttsbegin();
			// The lookup with the true argument is made inside the open transaction, before the
			// update and again before the delete below.
			DataAreaCustomer forUpdate = DAOHelper.findByRecId(DataAreaCustomer.class, customer.getRecId(), true);
			forUpdate.setName("乙公司");
			forUpdate.update();
			DravedorSession.ttscommit();

			List<DataAreaCustomer> found = DAOHelper.getRecordList(DataAreaCustomer.class, "from DataAreaCustomer t where t.AccountNum = ?", new Object[] { "C001" });
			assertEquals(1, found.size());
			assertEquals("乙公司", found.get(0).getName());
			// One update after the insert leaves RecVersion at 1.
			assertEquals(1L, found.get(0).getRecVersion());

			DravedorSession.ttsbegin();
			DAOHelper.findByRecId(DataAreaCustomer.class, customer.getRecId(), true).delete();
			DravedorSession.ttscommit();
			// The lookup without the flag returns null once the row is deleted.
			assertNull(DAOHelper.findByRecId(DataAreaCustomer.class, customer.getRecId()));
		});
	}

	@Test
	void aRolledBackTransactionLeavesNothingBehind() {
		DravedorSessionTemplate.run(() -> {
			DravedorSession.ttsbegin();
			DataAreaCustomer customer = new DataAreaCustomer();
			customer.init();
			customer.setAccountNum("C002");
			customer.insert();
			// ttsrollback signals the rollback by throwing TransactionRollbackNotifyException, so
			// it is caught here to keep the session lambda running.
			assertThrows(TransactionRollbackNotifyException.class, DravedorSession::ttsrollback);
		});
		// 会话结束时未提交的事务同样回滚
		DravedorSessionTemplate.run(() -> {
			// No commit follows, so ending the session must undo this insert.
			DravedorSession.ttsbegin();
			DataAreaCustomer customer = new DataAreaCustomer();
			customer.init();
			customer.setAccountNum("C003");
			customer.insert();
		});
		// A fresh session counting zero rows for C002 and C003 shows that both inserts were
		// undone.
		DravedorSessionTemplate.run(() -> assertEquals(0, DAOHelper.getListCounts("select count(*) from DataAreaCustomer t where t.AccountNum in ('C002', 'C003')")));
	}

	@Test
	void aDuplicateKeyIsTranslatedIntoAReadableMessage() {
		// Two inserts with the same AccountNum in one transaction violate the unique AccountIdx,
		// and the failure escapes DravedorSessionTemplate.run.
		Exception duplicate = assertThrows(Exception.class, () -> DravedorSessionTemplate.run(() -> {
			DravedorSession.ttsbegin();
			for (int i = 0; i < 2; i++) {
				DataAreaCustomer customer = new DataAreaCustomer();
				customer.init();
				customer.setAccountNum("C004");
				customer.insert();
			}
		}));
		// The handler turns the raw duplicate-key failure into an ERPException naming the table
		// label, field label and value C004.
		Exception message = new ExceptionMessageTranslationHandler().handleException(duplicate);
		assertTrue(message instanceof ERPException);
		assertEquals("违反唯一性约束：\r\n表：客户, \r\n字段：客户编号，\r\n数据：C004", message.getMessage());
	}

	@Test
	void aFailedCommitLeavesTheTransactionToBeRolledBack() {
		DravedorSessionTemplate.run(() -> {
			// The session is captured before ttsbegin so the test can reach its JDBC connection.
			DravedorSession session = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
			DravedorSession.ttsbegin();
			DataAreaCustomer customer = new DataAreaCustomer();
			customer.init();
			customer.setAccountNum("C005");
			customer.insert();
			// 数据库拒绝提交：连接已被切换为自动提交
			assertDoesNotThrow(() -> session.getHibernateStatelessSession().connection().setAutoCommit(true));
			assertThrows(Exception.class, DravedorSession::ttscommit);
			// After the failed commit the transaction is still open and must be rolled back, which
			// throws the usual notify exception.
			assertThrows(TransactionRollbackNotifyException.class, DravedorSession::ttsrollback);
		});
	}

	/**
	 * Public and static so the layered object factory can instantiate it. openAccount inserts a
	 * row and then throws, so its transaction must not keep the row.
	 */
	public static class CustomerService extends DravedorClass {
		@Transactional
		public void openAccount(String accountNum) {
			DataAreaCustomer customer = new DataAreaCustomer();
			customer.init();
			customer.setAccountNum(accountNum);
			customer.insert();
			throw new IllegalStateException("开户校验失败");
		}
	}

	@Test
	void aTransactionalMethodThatThrowsRollsItsTransactionBack() throws Exception {
		// 服务器启动时（FrameworkManager）登记的分层对象工厂
		Constructor<?> factory = Class.forName("dravedor.erp.framework.core.LayeredObjectFactoryImpl").getDeclaredConstructor();
		factory.setAccessible(true);
		ObjectContainer.registerInstance(LayeredObjectFactory.class, (LayeredObjectFactory) factory.newInstance());
		DravedorSessionTemplate.run(() -> {
			// The service is created through newLayeredInstance with the factory registered above,
			// and the final assertion shows @Transactional took effect on that instance.
			CustomerService service = ObjectContainer.newLayeredInstance(CustomerService.class);
			assertThrows(IllegalStateException.class, () -> service.openAccount("C006"));
			// 同一会话中随后的事务照常提交
			DravedorSession.ttsbegin();
			DataAreaCustomer customer = new DataAreaCustomer();
			customer.init();
			customer.setAccountNum("C007");
			customer.insert();
			DravedorSession.ttscommit();
		});
		// Only C007 is found: the C006 insert was rolled back, and the later transaction in the
		// same session committed.
		DravedorSessionTemplate.run(() -> assertEquals(List.of("C007"), DAOHelper.getRecordList(DataAreaCustomer.class,
				"from DataAreaCustomer t where t.AccountNum in ('C006', 'C007')", new Object[0]).stream().map(DataAreaCustomer::getAccountNum).collect(Collectors.toList())));
	}
}
