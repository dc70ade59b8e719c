/*
 * Holds the sections directly under the root element of an XML configuration file, either read
 * from a file or taken from the children of one section. Parsing is left to ConfigurationSection,
 * which builds the whole tree recursively. This class only keeps the top-level list and looks
 * sections up by name. ConfigurationWriter reads the list back through getSections.
 */
package dravedor.erp.framework.configuration;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

/**
 * 配置：配置文件（如WEB-INF/config/Config.xml、账套配置文件）根元素下的各配置节
 */
public class Configuration {

	private final List<ConfigurationSection> sections;

	/**
	 * 读取配置文件
	 */
	public Configuration(File file) {
		SAXReader reader = new SAXReader();
		// 不加载外部DTD
		reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		try {
			Document document = reader.read(file);
			// Only the root's child sections are kept; property elements placed directly under the
			// root are dropped.
			this.sections = new ConfigurationSection(document.getRootElement()).getSections();
		} catch (DocumentException e) {
			// Parse errors are wrapped in ERPException together with the file's absolute path.
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取配置文件%s错误", file.getAbsolutePath()), e);
		}
	}

	/**
	 * 以配置节的下级配置节组成配置
	 */
	public Configuration(ConfigurationSection section) {
		// A null section gives an empty configuration; otherwise the child list is copied into a
		// new list.
		this.sections = section == null ? Collections.emptyList() : new ArrayList<>(section.getSections());
	}

	/**
	 * 按名称获取配置节，不存在时为null
	 */
	public ConfigurationSection getSection(String name) {
		for (ConfigurationSection section : sections) {
			// This is a linear search, and when several sections share a name the first one in
			// document order is returned.
			if (section.getName().equals(name)) {
				return section;
			}
		}
		return null;
	}

	public List<ConfigurationSection> getSections() {
		// Callers get a read-only view and cannot change the list.
		return Collections.unmodifiableList(sections);
	}
}
