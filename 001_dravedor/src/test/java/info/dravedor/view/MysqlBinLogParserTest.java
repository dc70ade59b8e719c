/*
 * Feeds MysqlBinLogParser a mysqlbinlog text dump and checks the LogRecord list it returns. Each
 * statement gives one record whose action is the first letter of its verb. The start time comes
 * from the Query header line and the end time from the next Xid line. A dump that cannot be read,
 * or a missing file, gives an empty list rather than an exception.
 */
package info.dravedor.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MysqlBinLogParserTest {

	@TempDir
	Path dir;

	@Test
	void eachChangeBecomesARecordWithItsActionAndTimes() throws Exception {
		File dump = dir.resolve("binlog.txt").toFile();
		Files.writeString(dump.toPath(), String.join("\n",
				"DELIMITER /*!*/;",
				"# at 219",
				"#240315 09:05:12 server id 1  end_log_pos 330 CRC32 0x1a2b3c4d 	Query	thread_id=8	exec_time=0	error_code=0",
				"SET TIMESTAMP=1710464712/*!*/;",
				"INSERT INTO SalesTable (RecId, Name) VALUES (1, 'a')",
				"/*!*/;",
				"#240315 09:05:13 server id 1  end_log_pos 361 CRC32 0x2b3c4d5e 	Xid = 21",
				"COMMIT/*!*/;",
				"# at 361",
				"#240315 09:06:00 server id 1  end_log_pos 470 CRC32 0x3c4d5e6f 	Query	thread_id=8	exec_time=0	error_code=0",
				"SET TIMESTAMP=1710464760/*!*/;",
				"update SalesTable set Name = 'b' where RecId = 1",
				"/*!*/;",
				"#240315 09:06:02 server id 1  end_log_pos 501 CRC32 0x4d5e6f70 	Xid = 22",
				"# at 501",
				"#240315 09:07:30 server id 1  end_log_pos 600 CRC32 0x5e6f7081 	Query	thread_id=8	exec_time=0	error_code=0",
				"SET TIMESTAMP=1710464850/*!*/;",
				"delete from SalesTable where RecId = 1",
				"/*!*/;",
				"#240315 09:07:31 server id 1  end_log_pos 631 CRC32 0x6f708192 	Xid = 23",
				"DELIMITER ;"));

		// The dump holds three Query events: an upper-case INSERT, then a lower-case update and
		// delete. Only the first is followed by a COMMIT line.
		List<LogRecord> records = MysqlBinLogParser.parserBinLog(dump);

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals(3, records.size());
		// The verb's case does not matter: both "INSERT" and "update" yield an upper-case action
		// letter.
		assertEquals('I', records.get(0).getAction());
		assertEquals("INSERT INTO SalesTable (RecId, Name) VALUES (1, 'a')", records.get(0).getSql());
		assertEquals("2024-03-15 09:05:12", format.format(records.get(0).getStartDate()));
		assertEquals("2024-03-15 09:05:13", format.format(records.get(0).getEndDate()));
		assertEquals('U', records.get(1).getAction());
		// The update has no COMMIT line, yet its end time is still taken from its Xid line,
		// 09:06:02.
		assertEquals("2024-03-15 09:06:02", format.format(records.get(1).getEndDate()));
		assertEquals('D', records.get(2).getAction());
		assertEquals("delete from SalesTable where RecId = 1", records.get(2).getSql());
	}

	@Test
	void unreadableDumpGivesNoRecords() throws Exception {
		File dump = dir.resolve("broken.txt").toFile();
		Files.writeString(dump.toPath(), "# at 4\nnot a time line\n");

		assertTrue(MysqlBinLogParser.parserBinLog(dump).isEmpty());
		assertTrue(MysqlBinLogParser.parserBinLog(dir.resolve("missing.txt").toFile()).isEmpty());
	}
}
