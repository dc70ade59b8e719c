/*
 * Common base class of the upgrade tree rows. The layer name and row name are fixed at
 * construction. The label, local version, osVersion value and source-deploy flag are set later,
 * and start as null or false.
 */
package dravedor.gdt.actions.os.pojo;

/**
 * 远程升级树中的一行：层或应用（插件、扩展）的本地版本与OS上的版本
 */
public abstract class UpgradeTreeNode {

	private final String layerName;
	private final String name;
	private String label;
	private String localVersion;
	private String osVersion;
	/**
	 * PedestalTreeNode reads this flag to build its remark.
	 */
	private boolean sourceDeploy;

	protected UpgradeTreeNode(String layerName, String name) {
		this.layerName = layerName;
		this.name = name;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLocalVersion() {
		return localVersion;
	}

	public void setLocalVersion(String localVersion) {
		this.localVersion = localVersion;
	}

	public String getOSVersion() {
		return osVersion;
	}

	public void setOSVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public boolean isSourceDeploy() {
		return sourceDeploy;
	}

	public void setSourceDeploy(boolean sourceDeploy) {
		this.sourceDeploy = sourceDeploy;
	}
}
