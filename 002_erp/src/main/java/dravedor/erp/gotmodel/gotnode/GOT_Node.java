/*
 * Common base for model nodes: it holds the id, the name, and the layers that created and last
 * modified the node, each exposed read-only.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * GOT模型节点：实体及实体内部节点的公共部分（XML节点的id、name、createdLayer、modifiedLayer属性）
 */
public abstract class GOT_Node {
	/*节点标识*/
	protected String id;
	/*节点名称*/
	protected String name;
	/*创建节点的层*/
	protected String createdLayer;
	/*最后修改节点的层*/
	protected String modifiedLayer;

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getCreatedLayer() {
		return createdLayer;
	}
	public String getModifiedLayer() {
		return modifiedLayer;
	}
}
