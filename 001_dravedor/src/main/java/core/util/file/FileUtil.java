/*
 * Static wrapper that deletes a directory and everything beneath it by delegating to Commons IO
 * FileUtils.
 */
package core.util.file;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * 文件工具
 */
public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * 删除目录及其下所有文件
	 */
	public static void deleteDirectory(File directory) throws IOException {
		FileUtils.deleteDirectory(directory);
	}
}
