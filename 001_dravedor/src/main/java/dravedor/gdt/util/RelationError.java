/*
 * Plain holder that pairs a node property pointing at another entity or inner node with a text
 * that describes what is wrong with that reference.
 */
package dravedor.gdt.util;

import dravedor.designer.got.vtd.NodeProperty;

/**
 * 节点引用错误：引用其他实体或内部节点的属性及错误描述
 */
public class RelationError {

	private NodeProperty property;

	private String description;

	public NodeProperty getProperty() {
		return property;
	}

	public void setProperty(NodeProperty property) {
		this.property = property;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
