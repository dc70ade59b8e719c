/*
 * Base for a versioned dependency that writes itself as a child of a dependencies XML element.
 * Each subclass adds its own element and identifying fields, then calls appendVersions to add the
 * three version children.
 */
package dravedor.erp.framework.core.dependencies;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 依赖（框架、底座层、应用、应用插件），版本为主版本.次版本.修订版本；
 * 写入Layer.xml、Application.xml、ApplicationPlugin.xml的dependencies元素
 */
public abstract class Dependency {

	private String majorVersion;
	private String minorVersion;
	private String patchVersion;

	protected Dependency(String majorVersion, String minorVersion, String patchVersion) {
		// Only the major version is required here; the minor and patch versions may be null.
		if (StringUtils.isBlank(majorVersion)) {
			throw new IllegalArgumentException("依赖的主版本不允许为空");
		}
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.patchVersion = patchVersion;
	}

	public String getMajorVersion() {
		return majorVersion;
	}

	public String getMinorVersion() {
		return minorVersion;
	}

	public String getPatchVersion() {
		return patchVersion;
	}

	/**
	 * 在dependencies元素下写入当前依赖
	 */
	public abstract void appendTo(Element dependenciesElement);

	protected Element appendVersions(Element dependencyElement) {
		dependencyElement.addElement("majorVersion").setText(majorVersion);
		// A null minor or patch version is written as an empty element rather than left out, so
		// all three version children are always present.
		dependencyElement.addElement("minorVersion").setText(StringUtils.defaultString(minorVersion));
		dependencyElement.addElement("patchVersion").setText(StringUtils.defaultString(patchVersion));
		return dependencyElement;
	}
}
