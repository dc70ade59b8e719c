/*
 * Reads the framework version once, at class initialisation, from the version key of a properties
 * resource on the classpath, and serves it through one shared instance.
 */
package dravedor.erp.framework.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 框架版本：读取类路径资源 dravedor/erp/version.txt 中的 version=...
 */
public final class FrameworkVersion {

	private static final FrameworkVersion instance = new FrameworkVersion();

	private final String version;

	private FrameworkVersion() {
		Properties props = new Properties();
		try (InputStream in = FrameworkVersion.class.getResourceAsStream("/dravedor/erp/version.txt")) {
			if (in != null) {
				props.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException("读取框架版本错误", e);
		}
		// A missing resource leaves props empty, so the version becomes the empty string rather
		// than null.
		version = props.getProperty("version", "").trim();
	}

	public static FrameworkVersion getInstance() {
		return instance;
	}

	public String getVersion() {
		return version;
	}
}
