/*
 * A row of the remote upgrade tree for an application, plugin or extension. It has a sync status
 * that starts at Normal, a free-text remark, and child rows, so an application row can hold the
 * rows of its plugins and extension.
 */
package dravedor.gdt.actions.os.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 远程升级中的应用（app）及其插件（plg）、扩展（ext）
 */
public class SolutionTreeNode extends UpgradeTreeNode {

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

	private String remark;
	private Status status = Status.Normal;
	/**
	 * Children are kept in the order they are added, and getChildren returns the live list, not a
	 * copy.
	 */
	private final List<SolutionTreeNode> children = new ArrayList<>();

	/**
	 * @param layerName app、plg 或 ext
	 * @param name 应用、插件名
	 */
	public SolutionTreeNode(String layerName, String name) {
		super(layerName, name);
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public List<SolutionTreeNode> getChildren() {
		return children;
	}

	public void addChild(SolutionTreeNode child) {
		children.add(child);
	}
}
