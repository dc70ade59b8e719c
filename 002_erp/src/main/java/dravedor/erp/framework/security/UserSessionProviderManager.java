/*
 * Finds ExtensionUserSessionProvider implementations lazily. On the first
 * getExtensionSessionProviders call it reads every classpath resource named META-INF/dravedor/
 * plus the interface's full name and creates each listed class with its no-arg constructor. It
 * then caches the result as an unmodifiable list. Later calls return the cached list without
 * rereading, so providers added to the classpath afterwards are not picked up.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 扩展用户会话Provider的管理：读取类路径中META-INF/dravedor/dravedor.erp.framework.security.ExtensionUserSessionProvider
 * 声明的实现类（每行一个类名，#开头为注释）
 */
public class UserSessionProviderManager {

	private static final Logger log = Logger.getLogger(UserSessionProviderManager.class);

	/**
	 * volatile is needed for the double-checked locking below, so other threads see a fully built
	 * list.
	 */
	private volatile List<ExtensionUserSessionProvider> extensionSessionProviders;

	public List<ExtensionUserSessionProvider> getExtensionSessionProviders() {
		if (extensionSessionProviders == null) {
			synchronized (this) {
				// Checked again under the lock so two threads arriving together load the providers
				// only once.
				if (extensionSessionProviders == null) {
					extensionSessionProviders = Collections.unmodifiableList(loadExtensionSessionProviders());
				}
			}
		}
		return extensionSessionProviders;
	}

	private List<ExtensionUserSessionProvider> loadExtensionSessionProviders() {
		List<ExtensionUserSessionProvider> providers = new ArrayList<>();
		// Resources and classes are both looked up through this one loader.
		ClassLoader classLoader = ClassUtils.getCurrentLayerClassLoader();
		String resourcePath = "META-INF/" + "dravedor" + "/" + ExtensionUserSessionProvider.class.getName();
		try {
			Enumeration<URL> resources = classLoader.getResources(resourcePath);
			while (resources.hasMoreElements()) {
				URL url = resources.nextElement();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
					String line = null;
					while ((line = reader.readLine()) != null) {
						// Blank lines and lines whose trimmed text starts with # are skipped, and
						// names are trimmed, so padded lines still load.
						if (StringUtils.isBlank(line) || line.trim().startsWith("#")) {
							continue;
						}
						try {
							// Needs an accessible no-arg constructor. A class that fails to load,
							// to be instantiated or to implement the interface is logged and
							// skipped, so one bad line does not stop the rest, and a class listed
							// twice yields two instances.
							providers.add((ExtensionUserSessionProvider) classLoader.loadClass(line.trim()).newInstance());
						} catch (ReflectiveOperationException | ClassCastException e) {
							log.warn(String.format("扩展用户会话Provider实例化错误：%s", line.trim()), e);
						}
					}
				}
			}
		} catch (IOException e) {
			// An IOException on any resource ends the whole scan, but the providers loaded so far
			// are still returned.
			log.warn(String.format("读取扩展用户会话Provider声明错误：%s", resourcePath), e);
		}
		return providers;
	}
}
