package dravedor.erp.framework.core.plugin;

/**
 * 应用插件对层的依赖
 */
public class SolutionPluginLayerDependency {

	private String namespace;
	private String layerName;
	private String layerVersion;

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getLayerName() {
		return layerName;
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	public String getLayerVersion() {
		return layerVersion;
	}

	public void setLayerVersion(String layerVersion) {
		this.layerVersion = layerVersion;
	}
}
