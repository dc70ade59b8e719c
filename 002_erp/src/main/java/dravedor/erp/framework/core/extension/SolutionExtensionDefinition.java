/*
 * Holds the values read from one extension's Extension.xml plus the directories it was found in or
 * extracted to. The package-private setters are filled in by SolutionExtensionResolver. The entity
 * methods chain from the model directory through LayerFiles to a file map, then to raw bytes, then
 * to documents keyed by ID.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.LayerFiles;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 应用扩展定义：由扩展目录或扩展二进制包（.ext）中的Extension.xml解析而来，见{@link SolutionExtensionResolver}
 */
public class SolutionExtensionDefinition {

	/**
	 * These fields stay null until the resolver sets them. solutionExtensionClass may stay blank,
	 * in which case its getter derives a default.
	 */
	private String solutionName;
	private String extensionVersion;
	private String frameworkVersion;
	private String solutionExtensionClass;

	private SolutionExtensionDeploymentMode deploymentMode;

	private String solutionExtensionDir;
	private String extensionModelDir;
	private String extensionBinaryDir;

	/**
	 * 所扩展的应用名称
	 */
	public String getSolutionName() {
		return solutionName;
	}

	void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}

	/**
	 * The solution is looked up by name on each call rather than stored, so the result follows the
	 * manager's current solution list.
	 */
	public SolutionDefinition getSolutionDefinition() {
		return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
	}

	public String getExtensionVersion() {
		return extensionVersion;
	}

	void setExtensionVersion(String extensionVersion) {
		this.extensionVersion = extensionVersion;
	}

	public String getFrameworkVersion() {
		return frameworkVersion;
	}

	void setFrameworkVersion(String frameworkVersion) {
		this.frameworkVersion = frameworkVersion;
	}

	/**
	 * 扩展类，Extension.xml中未指定时为&lt;应用名称&gt;.layers.ext.core.Extension
	 */
	public String getSolutionExtensionClass() {
		// For example, solutionName sales with no class given yields
		// sales.layers.ext.core.Extension; a whitespace-only value also counts as blank.
		return StringUtils.isBlank(solutionExtensionClass) ? String.format("%s.layers.%s.core.%s", solutionName, "ext", "Extension") : solutionExtensionClass;
	}

	void setSolutionExtensionClass(String solutionExtensionClass) {
		this.solutionExtensionClass = solutionExtensionClass;
	}

	public SolutionExtensionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	void setDeploymentMode(SolutionExtensionDeploymentMode deploymentMode) {
		this.deploymentMode = deploymentMode;
	}

	public String getSolutionExtensionDir() {
		return solutionExtensionDir;
	}

	void setSolutionExtensionDir(String solutionExtensionDir) {
		this.solutionExtensionDir = solutionExtensionDir;
	}

	public String getExtensionModelDir() {
		return extensionModelDir;
	}

	void setExtensionModelDir(String extensionModelDir) {
		this.extensionModelDir = extensionModelDir;
	}

	public String getExtensionBinaryDir() {
		return extensionBinaryDir;
	}

	void setExtensionBinaryDir(String extensionBinaryDir) {
		this.extensionBinaryDir = extensionBinaryDir;
	}

	/**
	 * 扩展模型中某类实体的Xml文件，键为实体名称
	 */
	public Map<String, File> getEntityFiles(EntityType entityType) {
		// Reads from extensionModelDir, so the resolver must have set that field before this is
		// called; the null third argument is passed to LayerFiles as is.
		return LayerFiles.getEntityFiles(extensionModelDir, entityType, null);
	}

	public File getEntityFile(EntityType entityType, String entityName) {
		// Returns null when the map has no entity of that name.
		return getEntityFiles(entityType).get(entityName);
	}

	public List<byte[]> getEntityBytes(EntityType entityType) {
		// This calls getEntityFiles again, so getEntityDocumentMap always passes through three
		// steps: files, then bytes, then documents.
		return LayerFiles.readEntityBytes(getEntityFiles(entityType));
	}

	/**
	 * 扩展模型中某类实体的Xml文档，键为实体ID
	 */
	public Map<String, String> getEntityDocumentMap(EntityType entityType) {
		return LayerFiles.toEntityDocumentMap(getEntityBytes(entityType));
	}
}
