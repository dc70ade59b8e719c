/*
 * Enum data type node that points at an enum entity by id and turns that entity's items into
 * label/value pairs for drop-downs. The entity is fetched through GOTManager on every call, and a
 * blank id yields no entity.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 枚举类型DataType，Enum属性引用枚举实体
 */
public class GOT_DataTypeEnum extends GOT_DataType {
	protected String enum_refid;
	protected String displayStyle;

	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeEnum;
	}
	public GOT_Enum getEnumEntity() {
		if (StringUtils.isBlank(enum_refid))
			return null;
		return ObjectContainer.getInstance(GOTManager.class).getEntity(GOT_Enum.class, enum_refid);
	}
	/**
	 * 下拉数据：引用枚举的枚举项（label、value）
	 */
	public List<Map<String, String>> getDataProvider() {
		// Builds a fresh list on each call, with one map per enum item in the entity's order,
		// keyed label and value; an item with value 3 gives the value "3". The list is empty when
		// there is no entity.
		List<Map<String, String>> dataProvider = new ArrayList<Map<String, String>>();
		GOT_Enum enumEntity = getEnumEntity();
		if (enumEntity != null) {
			for (GOT_Enum.GOT_EnumItem enumItem : enumEntity.getEnumItems()) {
				Map<String, String> item = new HashMap<String, String>();
				item.put("label", enumItem.getLabel());
				item.put("value", Integer.toString(enumItem.getValue()));
				dataProvider.add(item);
			}
		}
		return dataProvider;
	}
	/**
	 * A non-blank style of its own wins; otherwise the enum entity's style is used, or an empty
	 * string when there is no entity.
	 */
	public String getDisplayStyle() {
		if (StringUtils.isNotBlank(displayStyle))
			return displayStyle;
		GOT_Enum enumEntity = getEnumEntity();
		return enumEntity != null ? enumEntity.getDisplayStyle() : "";
	}
}
