/*
 * Identifies a plugin by its solution name and its plugin name. appendTo writes a
 * solutionPluginDependency element with both names before the version children.
 */
package dravedor.erp.framework.core.dependencies;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 对应用插件的依赖
 */
public class SolutionPluginDependency extends Dependency {

	private String solutionName;
	private String solutionPluginName;

	public SolutionPluginDependency(String solutionName, String solutionPluginName, String majorVersion,
			String minorVersion, String patchVersion) {
		super(majorVersion, minorVersion, patchVersion);
		// A blank value in either name fails with one shared message, and this check runs only
		// after the superclass has already checked the major version.
		if (StringUtils.isBlank(solutionName) || StringUtils.isBlank(solutionPluginName)) {
			throw new IllegalArgumentException("依赖的应用、插件不允许为空");
		}
		this.solutionName = solutionName;
		this.solutionPluginName = solutionPluginName;
	}

	public String getSolutionName() {
		return solutionName;
	}

	public String getSolutionPluginName() {
		return solutionPluginName;
	}

	@Override
	public void appendTo(Element dependenciesElement) {
		Element element = dependenciesElement.addElement("solutionPluginDependency");
		element.addElement("solutionName").setText(solutionName);
		element.addElement("solutionPluginName").setText(solutionPluginName);
		appendVersions(element);
	}
}
