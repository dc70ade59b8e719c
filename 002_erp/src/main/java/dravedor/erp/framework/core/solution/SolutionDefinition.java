/*
 * Carries the identity, version and directories read from one solution's Application.xml, set
 * through package-private setters. It reads model entities from the solution model directory by
 * chaining LayerFiles calls from a file map to bytes, and then to documents keyed by ID.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.LayerFiles;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 应用（方案）定义：由应用目录或应用二进制包（.app）中的Application.xml解析而来，见{@link SolutionResolver}
 */
public class SolutionDefinition {

	/**
	 * All of these fields stay null until set from within this package; only solutionClass has a
	 * computed fallback, supplied in its getter.
	 */
	private String solutionId;
	private String solutionName;
	private String solutionLabel;
	private String solutionVersion;
	private String solutionClass;

	private SolutionDeploymentMode deploymentMode;

	private String solutionDir;
	private String solutionModelDir;
	private String solutionBinaryDir;

	public String getSolutionId() {
		return solutionId;
	}

	void setSolutionId(String solutionId) {
		this.solutionId = solutionId;
	}

	public String getSolutionName() {
		return solutionName;
	}

	void setSolutionName(String solutionName) {
		this.solutionName = solutionName;
	}

	public String getSolutionLabel() {
		return solutionLabel;
	}

	void setSolutionLabel(String solutionLabel) {
		this.solutionLabel = solutionLabel;
	}

	public String getSolutionVersion() {
		return solutionVersion;
	}

	void setSolutionVersion(String solutionVersion) {
		this.solutionVersion = solutionVersion;
	}

	/**
	 * 应用类，Application.xml中未指定时为&lt;应用名称&gt;.layers.app.core.Application
	 */
	public String getSolutionClass() {
		// For example, solutionName sales with a blank class gives
		// sales.layers.app.core.Application; a whitespace-only value counts as blank.
		return StringUtils.isBlank(solutionClass) ? String.format("%s.layers.%s.core.%s", solutionName, "app", "Application") : solutionClass;
	}

	void setSolutionClass(String solutionClass) {
		this.solutionClass = solutionClass;
	}

	public SolutionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	void setDeploymentMode(SolutionDeploymentMode deploymentMode) {
		this.deploymentMode = deploymentMode;
	}

	public String getSolutionDir() {
		return solutionDir;
	}

	void setSolutionDir(String solutionDir) {
		this.solutionDir = solutionDir;
	}

	public String getSolutionModelDir() {
		return solutionModelDir;
	}

	void setSolutionModelDir(String solutionModelDir) {
		this.solutionModelDir = solutionModelDir;
	}

	public String getSolutionBinaryDir() {
		return solutionBinaryDir;
	}

	void setSolutionBinaryDir(String solutionBinaryDir) {
		this.solutionBinaryDir = solutionBinaryDir;
	}

	/**
	 * 应用模型中某类实体的Xml文件，键为实体名称
	 */
	public Map<String, File> getEntityFiles(EntityType entityType) {
		// solutionModelDir must already be set before this runs; the null third argument is passed
		// to LayerFiles as is.
		return LayerFiles.getEntityFiles(solutionModelDir, entityType, null);
	}

	public File getEntityFile(EntityType entityType, String entityName) {
		// Gives null when no entity of that name exists.
		return getEntityFiles(entityType).get(entityName);
	}

	public List<byte[]> getEntityBytes(EntityType entityType) {
		// Calls getEntityFiles again, so the bytes and the documents come from the same model
		// directory as the file map.
		return LayerFiles.readEntityBytes(getEntityFiles(entityType));
	}

	/**
	 * 应用模型中某类实体的Xml文档，键为实体ID
	 */
	public Map<String, String> getEntityDocumentMap(EntityType entityType) {
		return LayerFiles.toEntityDocumentMap(getEntityBytes(entityType));
	}
}
