/*
 * Abstract base for top-level model entities: it adds the entity XML text and a label that
 * defaults to the node name, and leaves the EntityType to subclasses.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * GOT实体（Table、Form、DataType、Enum、MenuItem、Menu、Class、Report），对应层model/got目录下的一个XML文件
 */
public abstract class GOT_Entity extends GOT_Node {
	/*实体XML文本*/
	protected String xmlText;

	public abstract EntityType getEntityType();

	public String getLabel() {
		return getName();
	}

	public String getEntityXml() {
		return xmlText;
	}
}
