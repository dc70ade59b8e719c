/*
 * Names a layer and an optional namespace alongside the version. appendTo writes a layerDependency
 * element with layer, then nameSpace, then the version children.
 */
package dravedor.erp.framework.core.dependencies;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 对底座层（obj、iny）的依赖
 */
public class LayerDependency extends Dependency {

	private String layerName;
	private String nameSpace;

	public LayerDependency(String layerName, String nameSpace, String majorVersion, String minorVersion, String patchVersion) {
		// The superclass check runs first, so a blank major version is reported before a blank
		// layer name.
		super(majorVersion, minorVersion, patchVersion);
		if (StringUtils.isBlank(layerName)) {
			throw new IllegalArgumentException("依赖的层不允许为空");
		}
		this.layerName = layerName;
		this.nameSpace = nameSpace;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	@Override
	public void appendTo(Element dependenciesElement) {
		Element element = dependenciesElement.addElement("layerDependency");
		element.addElement("layer").setText(layerName);
		// A null namespace is written as an empty element.
		element.addElement("nameSpace").setText(StringUtils.defaultString(nameSpace));
		appendVersions(element);
	}
}
