/*
 * Supplies the text for a four-column table of LogRecord rows (action letter, start time, end
 * time, SQL), formatting dates as yyyy-MM-dd HH:mm:ss and showing no images.
 */
package info.dravedor.view;

import java.text.SimpleDateFormat;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class DatabaseCaptureTableLabelProvider extends LabelProvider implements
		ITableLabelProvider {
	
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		if(element instanceof LogRecord){
			LogRecord logRecord = (LogRecord) element;
			switch (columnIndex) {
			case 0:
				// The action char becomes a one-character string, so 'U' is shown as "U".
				return new StringBuilder().append(logRecord.getAction()).toString();
			case 1:
				return format.format(logRecord.getStartDate());
			case 2:
				return format.format(logRecord.getEndDate());
			case 3:
				return logRecord.getSql();
			}
		}
			
		// Elements that are not LogRecord, and column indexes outside 0–3, get null text.
		return null;
	}

}
