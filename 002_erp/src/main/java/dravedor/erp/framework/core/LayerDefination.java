/*
 * Holds one layer's settings as read from its Layer.xml: its neighbours in the chain, its
 * dependencies, its deployment mode and its directories. It also reads the layer's GOT entity XML
 * from its model directory on demand. Setters are package-private, so only code in this package
 * fills in values, while other callers get read access. The entity methods build on each other:
 * files are listed, then read to bytes, then parsed into documents keyed by id, and each call
 * scans the model directory again.
 */
package dravedor.erp.framework.core;

import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 层定义：由层目录或层二进制包（layer_xxx.lyr）中的Layer.xml解析而来，见{@link LayerResolverImpl}
 */
public class LayerDefination {

	private String layerNamespace;
	private String layerName;
	private String layerLabel;
	private String layerVersion;
	private String frameworkVersion;

	// 下层名称，最底层为Dravedor_ERP_No_More_Layer
	private String lowerLayer;
	private String lowerLayerVersion;
	// 上层名称，最上层为Dravedor_ERP_No_More_Layer
	private String upperLayer;

	private boolean enableSpec;

	/**
	 * Starts as an empty list, so addLayerDependency can append without a null check.
	 */
	private List<LayerDependency> layerDependencies = new ArrayList<>();

	private LayerDeploymentMode deploymentMode;

	private String layerDir;
	private String layerModelDir;
	private String layerBinaryDir;

	public String getLayerNamespace() {
		return layerNamespace;
	}

	void setLayerNamespace(String layerNamespace) {
		this.layerNamespace = layerNamespace;
	}

	public String getLayerName() {
		return layerName;
	}

	void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	public String getLayerLabel() {
		return layerLabel;
	}

	void setLayerLabel(String layerLabel) {
		this.layerLabel = layerLabel;
	}

	public String getLayerVersion() {
		return layerVersion;
	}

	void setLayerVersion(String layerVersion) {
		this.layerVersion = layerVersion;
	}

	void setFrameworkVersion(String frameworkVersion) {
		this.frameworkVersion = frameworkVersion;
	}

	public String getLowerLayer() {
		return lowerLayer;
	}

	void setLowerLayer(String lowerLayer) {
		this.lowerLayer = lowerLayer;
	}

	void setLowerLayerVersion(String lowerLayerVersion) {
		this.lowerLayerVersion = lowerLayerVersion;
	}

	public String getUpperLayer() {
		return upperLayer;
	}

	void setUpperLayer(String upperLayer) {
		this.upperLayer = upperLayer;
	}

	/**
	 * 是否启用代码规范检查
	 */
	public boolean enableSpec() {
		return enableSpec;
	}

	void setEnableSpec(boolean enableSpec) {
		this.enableSpec = enableSpec;
	}

	void addLayerDependency(LayerDependency layerDependency) {
		layerDependencies.add(layerDependency);
	}

	public LayerDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	void setLayerDeploymentMode(LayerDeploymentMode deploymentMode) {
		this.deploymentMode = deploymentMode;
	}

	public String getLayerDir() {
		return layerDir;
	}

	void setLayerDir(String layerDir) {
		this.layerDir = layerDir;
	}

	public String getLayerModelDir() {
		return layerModelDir;
	}

	void setLayerModelDir(String layerModelDir) {
		this.layerModelDir = layerModelDir;
	}

	public String getLayerBinaryDir() {
		return layerBinaryDir;
	}

	void setLayerBinaryDir(String layerBinaryDir) {
		this.layerBinaryDir = layerBinaryDir;
	}

	/**
	 * 层模型中某类实体的Xml文件，键为实体名称
	 */
	public Map<String, File> getEntityFiles(EntityType entityType) {
		// A null namespace keeps every entity XML file of the type. The map is sorted by entity
		// name, is read-only, and is empty when the type's directory does not exist.
		return LayerFiles.getEntityFiles(layerModelDir, entityType, null);
	}

	public File getEntityFile(EntityType entityType, String entityName) {
		// Returns null when no file of that name exists.
		return getEntityFiles(entityType).get(entityName);
	}

	public List<byte[]> getEntityBytes(EntityType entityType) {
		return LayerFiles.readEntityBytes(getEntityFiles(entityType));
	}

	/**
	 * 层模型中某类实体的Xml文档，键为实体ID
	 */
	public Map<String, String> getEntityDocumentMap(EntityType entityType) {
		// Documents follow the file order by entity name; if two files share an id, the later
		// file's XML replaces the earlier value.
		return LayerFiles.toEntityDocumentMap(getEntityBytes(entityType));
	}
}
