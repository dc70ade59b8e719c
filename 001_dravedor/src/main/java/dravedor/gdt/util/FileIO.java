/*
 * Reads a whole text file named by a path string as UTF-8; a missing or unreadable file raises
 * IOException to the caller.
 */
package dravedor.gdt.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * 按文件路径读取文本文件
 */
public final class FileIO {

	private FileIO() {
	}

	/**
	 * 读取文件的全部内容(UTF-8)
	 */
	public static String load(String path) throws IOException {
		return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
	}
}
