/*
 * Writes a frameworkDependency element that holds only the three version children, with no
 * identifying field beyond them.
 */
package dravedor.erp.framework.core.dependencies;

import org.dom4j.Element;

/**
 * 对框架版本的依赖
 */
public class FrameworkDependency extends Dependency {

	public FrameworkDependency(String majorVersion, String minorVersion, String patchVersion) {
		super(majorVersion, minorVersion, patchVersion);
	}

	@Override
	public void appendTo(Element dependenciesElement) {
		appendVersions(dependenciesElement.addElement("frameworkDependency"));
	}
}
