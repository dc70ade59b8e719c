/*
 * Names the solution being depended on. appendTo writes a solutionDependency element containing
 * solutionName followed by the three version children.
 */
package dravedor.erp.framework.core.dependencies;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 对应用（方案）的依赖
 */
public class SolutionDependency extends Dependency {

	private String solutionName;

	public SolutionDependency(String solutionName, String majorVersion, String minorVersion, String patchVersion) {
		// The superclass rejects a blank major version before the solution name is checked.
		super(majorVersion, minorVersion, patchVersion);
		if (StringUtils.isBlank(solutionName)) {
			throw new IllegalArgumentException("依赖的应用不允许为空");
		}
		this.solutionName = solutionName;
	}

	public String getSolutionName() {
		return solutionName;
	}

	@Override
	public void appendTo(Element dependenciesElement) {
		Element element = dependenciesElement.addElement("solutionDependency");
		element.addElement("solutionName").setText(solutionName);
		appendVersions(element);
	}
}
