/*
 * Packs files and directories into a zip archive, and extracts an archive, whole or under one
 * inner path, into a directory. Writing starts from a map of archive folder to files and goes
 * through one ZipOutputStream shared by a recursive helper. That helper adds a directory entry and
 * then descends into the directory's children. Extraction walks each entry, maps its name to an
 * output path, rejects any path that resolves outside the destination, creates parent folders and
 * copies the bytes.
 */
package dravedor.gdt.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;

/**
 * <pre><b>Description:</b>
 * 文件压缩工具类
 *  
 * </pre>
 */
public abstract class ZipUtils {
	
	public static void zipFiles(File zip, Collection<File> srcFiles) throws IOException {
		Map<String, Collection<File>> files = new HashMap<>();
		// The empty key places every file at the archive root.
		files.put("", srcFiles);
		zipFiles(zip, files);
	}
	
    /**
     * <pre><b>Description:</b>
     * @param zip 文件
     * @param srcFiles 文件夹及文件集合
     * @throws IOException
     */
    public static void zipFiles(File zip, Map<String, Collection<File>> srcFiles) throws IOException {
        // One stream is shared by all map entries, and closing it at the end writes the archive's
        // central directory.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        for (Map.Entry<String, Collection<File>> entry : srcFiles.entrySet()) {
        	String path = entry.getKey();
        	Collection<File> files = entry.getValue();
        	zipFiles(out, path, files.toArray(new File[files.size()]));
        }
        out.close();
    }

    /**
     * <pre><b>Description:</b>
     * @param out
     * @param path 生成Zip的相对路径
     * @param srcFiles 压缩文件,可以是文件或文件夹
     * @throws IOException
     */
    private static void zipFiles(ZipOutputStream out, String path, File... srcFiles) throws IOException {
    	// A non-empty path gets forward slashes and a single trailing slash; for example,
    	// "docs\img" becomes "docs/img/".
    	if (path == null) {
    		path = "";
    	}
    	if (!"".equals(path)) {
    		path = path.replace('\\', '/');
    		if (!path.endsWith("/"))
    			path += "/";
    	}
        byte[] buf = new byte[1024];
        for (int i = 0; i < srcFiles.length; i++) {
            if (srcFiles[i].isDirectory()) {
                File[] files = srcFiles[i].listFiles();
                String srcPath = srcFiles[i].getName();
                srcPath = srcPath.replace('\\', '/');
                if (!srcPath.endsWith("/"))
                	srcPath += "/";
                // A directory gets its own entry ending in "/", and its children are added under
                // it. A folder img holding a.png under path "docs/" yields "docs/img/" and
                // "docs/img/a.png".
                out.putNextEntry(new ZipEntry(path + srcPath));
                zipFiles(out, path + srcPath, files);
            } else {
                FileInputStream in = new FileInputStream(srcFiles[i]);
                // A file is stored under the given path by its name alone and copied 1 KB at a
                // time. Its entry is closed before the next one starts.
                out.putNextEntry(new ZipEntry(path + srcFiles[i].getName()));
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.closeEntry();
                in.close();
            }
        }
    }
    
    /**
     * <pre><b>Description:</b>
     * @param zipPath 压缩文件路径
     * @param descDir 解压路径
     */
    public static void unZipFiles(File zipPath, File descDir) {
    	// A null relative path extracts every entry.
    	unZipFiles(zipPath, null, descDir);
    }

    /**
     * <pre><b>Description:</b>
     * 解包文件到指定目录
     * @param zipPath 压缩包文件
     * @param relativePath 压缩包内的相对路径
     * @param descDir 解压路径
     */
    public static void unZipFiles(File zipPath, String relativePath, File descDir) {
    	unZipFiles(zipPath, relativePath, descDir.getAbsolutePath());
    }

    /**
     * <pre><b>Description:</b>
     * @param zipFile 压缩包文件
     * @param relativePath 压缩包内的相对路径
     * @param destPath 解压路径
     */
    private static void unZipFiles(File zipFile, String relativePath, String destPath) {
    	try (ZipFile zip = new ZipFile(zipFile)) {
    		// 解包文件夹不存在，则创建文件夹
			File pathFile = new File(destPath);
			if (!pathFile.exists()) {
				pathFile.mkdirs();
			}
			// A leading slash is dropped because entry names are compared exactly as they are
			// stored.
			if (StringUtils.isNotBlank(relativePath) && relativePath.startsWith("/")) {
				relativePath = relativePath.substring(1);
			}
			//遍历压缩包文件 及文件夹
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				String zipEntryName = entry.getName();
				if (StringUtils.isNotBlank(relativePath)) {
					// This is a plain string prefix test, so "binary/lib" also matches
					// "binary/library.txt". When the relative path ends in a slash, the entry
					// equal to it, the folder itself, is skipped.
					if (!zipEntryName.startsWith(relativePath)) {
						continue;
					}
					if (relativePath.endsWith("/") && zipEntryName.equals(relativePath)) {
						continue;
					}
				}
				try (InputStream in = zip.getInputStream(entry)) {
					destPath = destPath.replace('\\', '/');
					if (!destPath.endsWith("/")) {
						destPath += "/";
					}
					String outPath;
					if (StringUtils.isNotBlank(relativePath)) {
						if (relativePath.endsWith("/")) {
							// Worked cases: relativePath "binary/lib/" sends "binary/lib/a.jar" to
							// dest/a.jar. With "binary/lib", tmp is "binary", so the same entry
							// keeps its last folder and goes to dest/lib/a.jar. A slash-free
							// relativePath such as "lib" keeps the full entry name.
							outPath = destPath + zipEntryName.substring(relativePath.length());
						} else {
							if (relativePath.lastIndexOf("/") != -1) {
								String tmp = relativePath.substring(0, relativePath.lastIndexOf("/"));
								String path = zipEntryName.substring(tmp.length());
								if (path.startsWith("/")) {
									path = path.substring(1);
								}
								outPath = destPath + path;
							} else {
								outPath = destPath + zipEntryName;
							}
						}
					} else {
			    		outPath = destPath + zipEntryName;
					}
					outPath = outPath.replace('\\', '/');
					// Both paths are made canonical so that ".." segments are resolved. An entry
					// that lands outside the destination ends the extraction with an IOException,
					// which is rethrown below as a RuntimeException.
					File destDir = new File(destPath).getCanonicalFile();
					File outFile = new File(outPath).getCanonicalFile();
					if (!outFile.toPath().startsWith(destDir.toPath())) {
						throw new IOException(String.format("解压路径超出目标目录：%s", zipEntryName));
					}

	    			//创建上级目录；全路径为文件夹时不需要解压
					String tmpPath = outPath.substring(0, outPath.lastIndexOf('/'));
					// The parent folder is everything before the last slash. For example, entry
					// "a/b/" gives outPath dest/a/b/ and tmpPath dest/a/b, which is created here
					// and then skipped as a directory below.
					File file = new File(tmpPath);
					if (!file.exists()) {
						file.mkdirs();
					}
					if (new File(outPath).isDirectory()) {
						continue;
					}
					try (OutputStream out = new FileOutputStream(outPath)) {
						byte[] buf1 = new byte[1024];
						int len;
						while ((len = in.read(buf1)) > 0) {
							out.write(buf1, 0, len);
						}
					}
				}
			}
    	} catch (IOException exp) {
    		// Every IO failure, including a bad archive or an entry outside the destination,
    		// surfaces as an unchecked RuntimeException that names the archive.
    		throw new RuntimeException(String.format("解压文件错误：%s ", zipFile.getAbsolutePath()), exp);
    	}
    }

	/**
	 * Extracts only the entries under binary/lib/ of a fixed archive into a fixed folder, placing
	 * them relative to that prefix.
	 */
	public static void main(String[] args) throws IOException {
		unZipFiles(new File("D:\\gongqi.os.mq.app"), "binary/lib/", new File("D:\\123"));
	}
}
