/*
 * Reacts to a change of a watched command text file. It reads an operation type and a path, plus a
 * caret index when the type is editMethod. It then refreshes that file in the project named by
 * JavaElementHelp.getName() and opens it in an editor.
 */
package info.dravedor.file.monitor;

import dravedor.gdt.util.JavaElementHelp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.log4j.Logger;

public class OprCommandChangeListener extends FileAlterationListenerAdaptor {
	private static Logger log = Logger
			.getLogger(OprCommandChangeListener.class);

	public OprCommandChangeListener() {
	}

	@Override
	public void onFileChange(File file) {
		try {
			System.out.println("oprCommand.txt修改");
			FileReader fr = new FileReader(file);
			BufferedReader br = new BufferedReader(fr);
			// Expects the lines type, path and, for editMethod, an index. A missing line makes
			// readLine return null, and the resulting exception is only logged.
			String type = br.readLine().trim();
			String path = br.readLine().trim();
			int index;
			if(type.equals("editMethod")) //如果编辑的是方法，读出index
			{
				index = Integer.parseInt(br.readLine().trim());
			}
			else 
				index = -1;
			
			br.close();
			fr.close();
			// Refreshing first lets the workspace see the edited file before the editor opens it;
			// TYPE_PACKAGE_FILE places the path under src.
			OperateFile.refresh(Operate.TYPE_PACKAGE_FILE, JavaElementHelp.getName(), path);
			OperateFile.open(JavaElementHelp.getName(), path, index);
		} catch (Exception e) {
			log.error("文件修改处理失败", e);
		}
	}
	/**
	 * Deletions and creations are ignored; only changes are handled.
	 */
	@Override
	public void onFileDelete(File file) {
		
	}
	@Override
	public void onFileCreate(File file) {
		
	}
}
