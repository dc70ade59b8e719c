/*
 * Reads a flat name/value XML configuration into static state that getProperty and getBasePath
 * then read. Nothing is loaded until initConfiguration is called, so both getters return null
 * before the first call. A later call replaces all values and the base directory at once.
 */
package info.dravedor.cfg;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Dravedor 配置：Dravedor 目录下的 conf/environment.cfg，格式为
 * &lt;Environment&gt;&lt;Property name="..."&gt;值&lt;/Property&gt;...&lt;/Environment&gt;
 */
public final class Configuration {

	private static File basePath;
	private static final Map<String, String> properties = new LinkedHashMap<>();

	private Configuration() {
	}

	/**
	 * 读取配置文件，Dravedor 目录为配置文件所在 conf 目录的上级
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void initConfiguration(File cfgFile) throws DocumentException {
		SAXReader reader = new SAXReader();
		reader.setEncoding("UTF-8");
		Document document = reader.read(cfgFile);
		// The values are parsed into a separate map first, so a read error thrown above leaves the
		// earlier values untouched.
		Map<String, String> values = new LinkedHashMap<>();
		for (Element property : (List<Element>) document.getRootElement().elements("Property")) {
			// If two Property elements share a name, the later one wins.
			values.put(property.attributeValue("name"), property.getTextTrim());
		}
		properties.clear();
		properties.putAll(values);
		// Two parents up from the file: /opt/d/conf/environment.cfg gives /opt/d.
		basePath = cfgFile.getAbsoluteFile().getParentFile().getParentFile();
	}

	/**
	 * Dravedor 目录
	 */
	public static File getBasePath() {
		return basePath;
	}

	/**
	 * 配置项的值，未配置时为 null
	 */
	public static String getProperty(String name) {
		return properties.get(name);
	}
}
