/*
 * Immutable property of a dynamic node: a name and value, optionally tied by id to an inner node
 * and to a referenced entity and inner node.
 */
package dravedor.erp.gotmodel.gotnode.dynamic;

/**
 * 动态节点的属性，对应XML中的Property节点（Name、Value及innerid、refentityid、refinnerid属性）
 */
public class GOTProperty {

	private final String name;
	private final String value;
	private final String innerId;
	private final String refEntitytId;
	private final String refInnerId;

	/**
	 * Plain property with no references: innerId, refEntitytId and refInnerId are all null.
	 */
	public GOTProperty(String name, String value) {
		this(name, value, null, null, null);
	}

	public GOTProperty(String name, String value, String innerId, String refEntitytId, String refInnerId) {
		this.name = name;
		this.value = value;
		this.innerId = innerId;
		this.refEntitytId = refEntitytId;
		this.refInnerId = refInnerId;
	}

	public String getName() {
		return name;
	}
	public String getValue() {
		return value;
	}
	public String getInnerId() {
		return innerId;
	}
	public String getRefEntitytId() {
		return refEntitytId;
	}
	public String getRefInnerId() {
		return refInnerId;
	}
}
