/*
 * Enum entity holding an ordered list of items, each with an int value and a label that falls back
 * to the item's name when blank. The entity's own label falls back to its name in the same way.
 * Lookups by value or by label scan the list and return the first match, or null when none
 * matches.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 枚举实体，datadictionary/enums目录下的XML文件，EnumItems/EnumItem为枚举项
 */
public class GOT_Enum extends GOT_Entity {
	protected String label;
	protected int displayLength = -1;
	protected String displayStyle;
	protected List<GOT_EnumItem> enumItems = new ArrayList<GOT_Enum.GOT_EnumItem>();

	public class GOT_EnumItem extends GOT_Inner {
		protected String label;
		protected int value;

		public String getLabel() {
			if (StringUtils.isNotBlank(label))
				return label;
			return getName();
		}
		public int getValue() {
			return value;
		}
	}

	@Override
	public String getLabel() {
		if (StringUtils.isNotBlank(label))
			return label;
		return getName();
	}
	public int getDisplayLength() {
		return displayLength;
	}
	public String getDisplayStyle() {
		return displayStyle;
	}
	public List<GOT_EnumItem> getEnumItems() {
		return Collections.unmodifiableList(enumItems);
	}
	/**
	 * If values repeat, only the first item with that value is returned.
	 */
	public GOT_EnumItem getEnumItemByValue(int value) {
		for (GOT_EnumItem enumItem : enumItems)
			if (enumItem.getValue() == value)
				return enumItem;
		return null;
	}
	/**
	 * Matches against each item's effective label, so an item with a blank label is found by its
	 * name; the comparison is case-sensitive.
	 */
	public GOT_EnumItem getEnumItemByLabel(String label) {
		for (GOT_EnumItem enumItem : enumItems)
			if (enumItem.getLabel().equals(label))
				return enumItem;
		return null;
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.Enum;
	}
}
