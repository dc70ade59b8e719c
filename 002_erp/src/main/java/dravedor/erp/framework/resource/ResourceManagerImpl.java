/*
 * Stores resource files under one root directory. file(path) resolves every path as a child of
 * rootDir, and each method maps to a java.nio or commons-io file operation. Methods that can hit
 * an IOException rethrow it as an ERPException of type ERROR with the path in the message, while
 * removeItem deletes quietly. listItems returns relative paths with / separators in sorted order,
 * so results look the same on any operating system.
 */
package dravedor.erp.framework.resource;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/**
 * 保存在服务器目录中的资源文件
 */
public class ResourceManagerImpl implements ResourceManager {

	private final File rootDir;

	public ResourceManagerImpl(File rootDir) {
		this.rootDir = rootDir;
	}

	/**
	 * new File(rootDir, path) resolves a leading / in path below rootDir as well, so /a/b and a/b
	 * name the same file.
	 */
	private File file(String path) {
		return new File(rootDir, path);
	}

	@Override
	public boolean exists(String path) {
		return file(path).exists();
	}

	@Override
	public Collection<ResourceItem> listItems(String path, boolean recursive) {
		File file = file(path);
		// A plain file yields a one-element list; a missing path fails both checks and yields an
		// empty list.
		if (file.isFile()) {
			return Collections.singletonList(toItem(file.toPath()));
		}
		if (!file.isDirectory()) {
			return Collections.emptyList();
		}
		// Files.walk covers the start directory and all of its descendants, Files.list only the
		// direct children; both hold directory handles, so the stream must be closed by
		// try-with-resources.
		try (Stream<Path> files = recursive ? Files.walk(file.toPath()) : Files.list(file.toPath())) {
			// Directories are dropped, and sorted() uses Path's natural order before mapping, so
			// the result order depends only on the paths.
			List<ResourceItem> items = files.filter(Files::isRegularFile).sorted().map(this::toItem)
					.collect(Collectors.toList());
			return items;
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("列出资源文件错误：%s", path), e);
		}
	}

	private ResourceItem toItem(Path file) {
		// Relativizing against rootDir and replacing the platform separator gives paths such as
		// docs/a.txt on Windows too.
		String relativePath = rootDir.toPath().relativize(file).toString().replace(File.separatorChar, '/');
		File f = file.toFile();
		// Size and time are read at this moment; File returns 0 for both if the file has vanished
		// in between.
		return new ResourceItem(relativePath, f.length(), f.lastModified());
	}

	@Override
	public InputStream getItemStream(String path) {
		try {
			// The returned stream is open and the caller must close it; a missing file raises
			// ERPException here.
			return Files.newInputStream(file(path).toPath());
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取资源文件错误：%s", path), e);
		}
	}

	@Override
	public byte[] getItemBytes(String path) {
		try {
			// Reads the whole file into memory, so use getItemStream for large files.
			return Files.readAllBytes(file(path).toPath());
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取资源文件错误：%s", path), e);
		}
	}

	@Override
	public void putItem(String path, InputStream content) {
		try {
			// copyInputStreamToFile creates missing parent directories, overwrites an existing
			// file and closes content.
			FileUtils.copyInputStreamToFile(content, file(path));
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("保存资源文件错误：%s", path), e);
		}
	}

	@Override
	public void putItem(String path, byte[] content) {
		try {
			// Like the stream variant, parent directories are created and an existing file is
			// overwritten.
			FileUtils.writeByteArrayToFile(file(path), content);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("保存资源文件错误：%s", path), e);
		}
	}

	@Override
	public void removeItem(String path) {
		// deleteQuietly removes a file or a whole directory tree and swallows failures, so a
		// missing path or a failed delete gives no error.
		FileUtils.deleteQuietly(file(path));
	}

	@Override
	public void moveItem(String sourcePath, String targetPath) {
		File target = file(targetPath);
		try {
			// Files.move does not create parent directories, so they are made first; if mkdirs
			// fails, the move reports the IOException, and REPLACE_EXISTING overwrites an existing
			// target file.
			target.getParentFile().mkdirs();
			Files.move(file(sourcePath).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("移动资源文件错误：%s -> %s", sourcePath, targetPath), e);
		}
	}
}
