/*
 * Supplies values for the whole workbench. The base directory comes from a system property, then
 * from the install area, then from a default under the home directory. The debug flag comes from
 * the Eclipse platform, and the version is this plugin's bundle version.
 */
package dravedor.gdt;

import java.io.File;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * 插件常量：Dravedor 目录、调试模式、插件版本
 */
public final class ProjectConstants {

	/**
	 * 启动工作台时传入的 Dravedor 目录，如 -Ddravedor.dir=/home/me/Dravedor
	 */
	public static final String BASE_PATH_PROPERTY = "dravedor.dir";

	private ProjectConstants() {
	}

	/**
	 * Dravedor 目录：取系统属性 dravedor.dir；未设置时 Eclipse 装在 Dravedor 目录的 Eclipse 子目录下，取安装目录的上级；
	 * 都没有时为用户目录下的 Dravedor
	 */
	public static File getBasePath() {
		String dir = System.getProperty(BASE_PATH_PROPERTY);
		if (StringUtils.isNotBlank(dir)) {
			return new File(dir).getAbsoluteFile();
		}
		String installArea = System.getProperty("osgi.install.area");
		if (StringUtils.isNotBlank(installArea)) {
			try {
				// A file: URL has its spaces escaped before it becomes a URI, because URI.create
				// rejects raw spaces; for example, file:/opt/my tools/eclipse/ becomes /opt/my
				// tools/eclipse. A value that is not a valid file URL lands in the catch and falls
				// through to the default.
				File eclipseDir = installArea.startsWith("file:") ? new File(URI.create(installArea.replace(" ", "%20")))
						: new File(installArea);
				// The parent of the install directory is taken as the base directory. An install
				// at the filesystem root has no parent, so it falls through to the default.
				if (eclipseDir.getAbsoluteFile().getParentFile() != null) {
					return eclipseDir.getAbsoluteFile().getParentFile();
				}
			} catch (IllegalArgumentException e) {
				// 非文件地址时用默认目录
			}
		}
		return new File(System.getProperty("user.home"), "Dravedor");
	}

	/**
	 * 工作台以 -debug 启动时为调试模式
	 */
	public static boolean isDebug() {
		return Platform.inDebugMode();
	}

	/**
	 * 插件版本，即插件包的 Bundle-Version
	 */
	public static String getPluginVersion() {
		Bundle bundle = FrameworkUtil.getBundle(ProjectConstants.class);
		if (bundle == null) {
			return "未知";
		}
		return bundle.getVersion().toString();
	}
}
