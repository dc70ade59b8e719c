/*
 * Immutable value naming a lower layer this layer depends on, by namespace, layer name and
 * version, as LayerDefiner writes it to the layerDependencies element.
 */
package dravedor.erp.framework.core;

/**
 * 层对下层的依赖，对应Layer.xml中的layerDependencies/layerDependency
 */
public class LayerDependency {

	private String namespace;
	private String layerName;
	private String version;

	public LayerDependency(String namespace, String layerName, String version) {
		this.namespace = namespace;
		this.layerName = layerName;
		this.version = version;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getVersion() {
		return version;
	}
}
