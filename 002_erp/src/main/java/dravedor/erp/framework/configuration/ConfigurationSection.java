/*
 * Builds a tree from one XML element. Child elements named property become name/value pairs, and
 * every other child becomes a nested section, built by the same constructor. The package-private
 * constructor is what Configuration uses to parse a file. The read-only getters are what
 * ConfigurationWriter walks to write it back.
 */
package dravedor.erp.framework.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * 配置节：配置文件中的一个元素，由<code>&lt;property name="..."&gt;value&lt;/property&gt;</code>属性和下级配置节组成
 */
public class ConfigurationSection {

	private final String name;

	private final Map<String, String> properties = new LinkedHashMap<>();

	private final List<ConfigurationSection> sections = new ArrayList<>();

	/**
	 * The constructor recurses once per nested element, so the depth of the tree equals the
	 * nesting depth of the XML.
	 */
	ConfigurationSection(Element element) {
		this.name = element.getName();
		for (Object child : element.elements()) {
			Element childElement = (Element) child;
			if ("property".equals(childElement.getName())) {
				// A repeated name keeps its first position in the LinkedHashMap but takes the
				// later value.
				properties.put(childElement.attributeValue("name"), childElement.getTextTrim());
			} else {
				// Any element not named property, whatever its name, becomes a subsection named
				// after its tag.
				sections.add(new ConfigurationSection(childElement));
			}
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * 属性值，未配置时为null
	 */
	public String getProperty(String name) {
		return properties.get(name);
	}

	public Map<String, String> getProperties() {
		return Collections.unmodifiableMap(properties);
	}

	public List<ConfigurationSection> getSections() {
		return Collections.unmodifiableList(sections);
	}
}
