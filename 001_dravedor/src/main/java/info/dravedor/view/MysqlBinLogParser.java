/*
 * Reads a text dump of a MySQL binary log line by line and builds one LogRecord per block that
 * starts with "# at ". Each block is read in a fixed order: timestamp line, skipped line, SQL
 * line, skipped line, end timestamp line. Any read or parse exception discards all records
 * gathered so far.
 */
package info.dravedor.view;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MysqlBinLogParser {
	
	public static List<LogRecord> parserBinLog(File file) {
		List<LogRecord> records = new ArrayList<LogRecord>();
		BufferedReader br =  null;
		try {
			 br = new BufferedReader(new FileReader(file));
			String line = null;
			DateFormat format = new SimpleDateFormat("yyMMdd HH:mm:ss");
			LogRecord record = null;
			while((line = br.readLine()) != null){
				//start line
				if(line.startsWith("# at ")){
					record = new LogRecord();
					line = br.readLine();
					// Skips the leading '#' and takes the 15 characters that match yyMMdd
					// HH:mm:ss.
					record.setStartDate(format.parse(line.substring(1, 16)));
					br.readLine(); //set timestamp
					String sql = br.readLine();
					record.setSql(sql);
					// SQL that starts with none of insert, update or delete leaves the action
					// unset.
					if(sql.toLowerCase().startsWith("insert")){
						record.setAction('I');
					}
					else if(sql.toLowerCase().startsWith("update")){
						record.setAction('U');
					}
					else if(sql.toLowerCase().startsWith("delete")){
						record.setAction('D');
					}
					br.readLine(); //commit/rollback
					line = br.readLine();
					record.setEndDate(format.parse(line.substring(1, 16)));
					records.add(record);
				}
			}
			return records;
		} catch (Exception e) {
			// any read or parse failure yields an empty result
		}
		finally{
			try {
				if(br != null){
					br.close();
					br = null;
				}
			} catch (IOException e) {
			}
		}
		// Only reached after an exception, since a full read returns at the end of the try block.
		return Collections.EMPTY_LIST;
	}

}
