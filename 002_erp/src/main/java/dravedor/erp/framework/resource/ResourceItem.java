/*
 * Immutable description of one stored file, as built by ResourceManagerImpl.toItem: its path
 * relative to the storage root, its size in bytes and its last-modified time.
 */
package dravedor.erp.framework.resource;

/**
 * 资源文件条目
 */
public class ResourceItem {

	private final String path;

	private final long size;

	private final long lastModified;

	public ResourceItem(String path, long size, long lastModified) {
		this.path = path;
		this.size = size;
		this.lastModified = lastModified;
	}

	/**
	 * 文件名（路径的最后一段）
	 */
	public String getName() {
		// With no slash, lastIndexOf returns -1 and the whole path is the name; for a/b/c.txt the
		// name is c.txt.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * 相对资源根目录的路径，以/分隔
	 */
	public String getPath() {
		return path;
	}

	public long size() {
		return size;
	}

	public long lastModified() {
		return lastModified;
	}
}
