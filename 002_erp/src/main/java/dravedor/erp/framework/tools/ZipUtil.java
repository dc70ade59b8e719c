/*
 * Packs files and directory trees into a zip file and unpacks a zip into a directory, using
 * java.util.zip with a 4096-byte copy buffer. The public zipFiles opens the output stream and
 * hands it to a recursive private overload that writes one entry per file and per directory.
 * unZipFiles walks the entries of a ZipFile and writes each one below the destination directory.
 */
package dravedor.erp.framework.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * 文件压缩、解压缩
 */
public final class ZipUtil {

	private ZipUtil() {
	}

	/**
	 * 压缩文件
	 * @param zip 生成的压缩文件
	 * @param path 压缩包内的相对路径，null或""为根
	 * @param srcFiles 压缩的文件或文件夹
	 */
	public static void zipFiles(File zip, String path, File[] srcFiles) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			zipFiles(out, path, srcFiles);
		}
	}

	/**
	 * Normalises the entry prefix: null becomes the root, backslashes become slashes and a
	 * trailing slash is added. For example "a\b" becomes "a/b/", so file x.txt is stored as
	 * "a/b/x.txt".
	 */
	private static void zipFiles(ZipOutputStream out, String path, File[] srcFiles) throws IOException {
		if (path == null) {
			path = "";
		}
		path = path.replace('\\', '/');
		if (!path.isEmpty() && !path.endsWith("/")) {
			path += "/";
		}
		byte[] buf = new byte[4096];
		for (File srcFile : srcFiles) {
			// Each directory gets its own entry ending in "/" so that empty folders are kept.
			// listFiles returns null when a directory cannot be read, and then its contents are
			// skipped.
			if (srcFile.isDirectory()) {
				String dirPath = path + srcFile.getName() + "/";
				out.putNextEntry(new ZipEntry(dirPath));
				out.closeEntry();
				File[] files = srcFile.listFiles();
				if (files != null) {
					zipFiles(out, dirPath, files);
				}
			} else {
				// A file entry is opened, filled through the shared buffer, and closed before the
				// next entry starts.
				out.putNextEntry(new ZipEntry(path + srcFile.getName()));
				try (InputStream in = new FileInputStream(srcFile)) {
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				}
				out.closeEntry();
			}
		}
	}

	/**
	 * 解压文件到指定目录
	 * @param zipPath 压缩文件路径
	 * @param descDir 解压目录
	 */
	public static void unZipFiles(String zipPath, String descDir) throws IOException {
		File destDir = new File(descDir);
		// mkdirs also creates missing parent directories and quietly does nothing if the directory
		// already exists.
		destDir.mkdirs();
		byte[] buf = new byte[4096];
		try (ZipFile zip = new ZipFile(zipPath)) {
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				File outFile = new File(destDir, entry.getName());
				// Both paths are made canonical and compared component by component. An entry such
				// as "../x" resolves outside destDir and stops the whole extraction with an
				// IOException. Files already written stay on disk.
				if (!outFile.getCanonicalFile().toPath().startsWith(destDir.getCanonicalFile().toPath())) {
					throw new IOException("Entry is outside of the target dir: " + entry.getName());
				}
				if (entry.isDirectory()) {
					outFile.mkdirs();
					continue;
				}
				// Parent directories are created here because a zip need not list a directory
				// entry before the files inside it.
				outFile.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(outFile)) {
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				}
			}
		}
	}
}
