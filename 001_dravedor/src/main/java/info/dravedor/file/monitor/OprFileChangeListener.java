/*
 * Starts a clean build of the layer project whenever a watched file changes. Any failure is logged
 * together with the changed file's path.
 */
package info.dravedor.file.monitor;

import dravedor.gdt.util.JavaElementHelp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.jdt.core.IJavaProject;

/**
 * JAVA文件监听
 *
 */
public class OprFileChangeListener extends
		FileAlterationListenerAdaptor {
	private static Logger log = Logger
			.getLogger(OprFileChangeListener.class);

	public OprFileChangeListener() {
		
	}

	@Override
	public void onFileChange(File file) {
		BufferedReader reader = null;
		try {
			IJavaProject project = JavaElementHelp.getLayerProject();			
			// With no layer project the change is ignored. build is synchronous, so the monitor's
			// polling thread waits until the clean build finishes.
			if (project != null) {
				//清理构建
				project.getProject().build(IncrementalProjectBuilder.CLEAN_BUILD,
						null);
			}
		} catch (Exception e) {
			log.error("文件监听错误：" + file.getAbsolutePath(), e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					log.error(e);
				}
				reader = null;
			}
		}
	} 
}
