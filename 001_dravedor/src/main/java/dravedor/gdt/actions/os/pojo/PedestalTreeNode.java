package dravedor.gdt.actions.os.pojo;

/**
 * 远程升级中底座层（sys、obj、iny、ent）的一行
 */
public class PedestalTreeNode {

	/**
	 * 同步状态
	 */
	public enum Status {
		Normal(""), Preparation("待同步"), Syncing("同步中"), Finish("已完成"), Fail("失败"), Forbidden("不可同步");

		private final String name;

		Status(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private final String layerName;
	private final String name;
	private String label;
	private String localVersion;
	private String osVersion;
	private boolean sourceDeploy;
	private Status status = Status.Normal;

	/**
	 * @param layerName 层名
	 * @param name 层的命名空间
	 */
	public PedestalTreeNode(String layerName, String name) {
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

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * 源码部署的层不能远程升级
	 */
	public String getRemark() {
		return sourceDeploy ? "层为源码部署" : "";
	}
}
