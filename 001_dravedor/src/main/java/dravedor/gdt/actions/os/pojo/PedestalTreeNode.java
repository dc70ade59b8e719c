/*
 * A row of the remote upgrade tree for a base layer. It carries a sync status that starts as
 * Normal, and a remark derived from the inherited source-deploy flag.
 */
package dravedor.gdt.actions.os.pojo;

/**
 * 远程升级中底座层（sys、obj、iny、ent）的一行
 */
public class PedestalTreeNode extends UpgradeTreeNode {

	/**
	 * 同步状态
	 */
	public enum Status {
		/**
		 * Each status carries the text shown for it; Normal shows empty text.
		 */
		Normal(""), Preparation("待同步"), Syncing("同步中"), Finish("已完成"), Fail("失败"), Forbidden("不可同步");

		private final String name;

		Status(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private Status status = Status.Normal;

	/**
	 * @param layerName 层名
	 * @param name 层的命名空间
	 */
	public PedestalTreeNode(String layerName, String name) {
		super(layerName, name);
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
		// The remark is worked out on every call, so it always follows setSourceDeploy without
		// being stored.
		return isSourceDeploy() ? "层为源码部署" : "";
	}
}
