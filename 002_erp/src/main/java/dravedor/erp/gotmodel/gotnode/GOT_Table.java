/*
 * Models one table definition in the metadata graph: its fields, indexes, field groups and
 * table-level properties, with lookups by id or name. The field, index and group classes are
 * non-static inner classes, so each one is bound to its owning table. References such as filter
 * fields, index items and group items therefore resolve against that table's own field list. Most
 * field getters follow the same fallback chain: a value set on the field wins; otherwise the value
 * comes from the entity named by extends_refid, fetched from the GOTManager in ObjectContainer;
 * otherwise a fixed default applies. Dotted names become database names by joining the prefix,
 * with its dots turned into underscores, to the last segment with "$".
 */
package dravedor.erp.gotmodel.gotnode;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * No method here adds to the three lists. They are exposed only through unmodifiableList views,
 * and every lookup is a linear scan that returns the first match, or null when nothing matches.
 */
public class GOT_Table extends GOT_Entity {
	/*标签*/
	protected String label;
	/*表类型*/
	protected GOT_Property_TableType tableType;
	/*字段集合*/
	protected List<TableField> tableFields = new ArrayList<GOT_Table.TableField>();
	/*索引集合*/
	protected List<TableIndex> tableIndexes = new ArrayList<GOT_Table.TableIndex>();
	/**
	 * Named groups of field references; getAutoLookupFieldGroup selects the one named
	 * "AutoLookup".
	 */
	protected List<TableFieldGroup> tableFieldGroups = new ArrayList<GOT_Table.TableFieldGroup>();
	/*聚集索引*/
	protected String clusterIndex_refid;
	/*缺省的排序索引*/
	protected String defaultOrderBy_refid;
	/*是否临时表*/
	protected boolean temporary;
	/*记录级别*/
	protected GOT_Property_RecordCM recordCM;
	/*序号字段的过滤字段*/
	protected String lineNumFilter_refid;
	
	/*****************************************************/
	public GOT_Property_TableType getTableType() {
		return tableType;
	}
	public boolean isTemporary() {
		return temporary;
	}
	/**
	 * A blank lineNumFilter_refid gives null. Otherwise the id is matched against this table's own
	 * fields, so an id that names no field here also gives null.
	 */
	public TableField getLineNumFilterField(){
		if(StringUtils.isNotBlank(lineNumFilter_refid))
			return getTableField(lineNumFilter_refid);
		return null;
	}
	public GOT_Property_RecordCM getRecordCM() {
		return recordCM;
	}
	/**
	 * Falls back to the entity name when label is null, empty or whitespace only.
	 */
	public String getLabel() {
		if(StringUtils.isBlank(label))
			return this.getName();
		else
			return label;
	}
	
	/**
	 * With no explicit default, falls back to the first index named exactly "RecIdx", or null.
	 * When an id is set it is looked up by id only, so an id that matches no index returns null
	 * and does not fall back to RecIdx.
	 */
	public TableIndex getDefaultOrderBy(){
		if(StringUtils.isBlank(defaultOrderBy_refid)){
			for(TableIndex tableIndex : tableIndexes)
				if("RecIdx".equals(tableIndex.getName()))
					return tableIndex;
			return null;
		}
		else
			return getTableIndex(defaultOrderBy_refid);
	}
	//表字段集合
	public List<TableField> getTableFields() {
		// Callers get a view that cannot be changed through unmodifiableList, so the field list
		// can only be filled from inside the class hierarchy.
		return Collections.unmodifiableList(tableFields);
	}
	//根据字段id获取表字段
	public TableField getTableField(String fieldId){
		// Case-sensitive equals on each field id; a null fieldId matches nothing and returns null.
		for(TableField tableField : tableFields)
			if(tableField.getId().equals(fieldId))
				return tableField;
		return null;
	}
	//根据字段Name获取表字段
	public TableField getTableFieldByName(String fieldName){
		// Matches the logical name, which may be dotted, not the value produced by getDBFieldName.
		for(TableField tableField : tableFields)
			if(tableField.getName().equals(fieldName))
				return tableField;
		return null;
	}
	public TableIndex getTableIndex(String tableIndexId){
		// Also used by getDefaultOrderBy when defaultOrderBy_refid is set.
		for(TableIndex tableIndex : tableIndexes)
			if(tableIndex.getId().equals(tableIndexId))
				return tableIndex;
		return null;
	}
	public TableIndex getTableIndexByName(String tableIndexName) {
		for (TableIndex tableIndex : tableIndexes)
			if (tableIndex.getName().equals(tableIndexName))
				return tableIndex;
		return null;
	}

	public List<TableIndex> getTableIndexes(){
		return Collections.unmodifiableList(tableIndexes);
	}
	public List<TableFieldGroup> getTableFieldGroups() {
		return Collections.unmodifiableList(tableFieldGroups);
	}
	public TableFieldGroup getAutoLookupFieldGroup() {
		// Exact, case-sensitive match on the group name; the first group so named wins.
		for (TableFieldGroup tableFieldGroup : tableFieldGroups)
			if (tableFieldGroup.getName().equals("AutoLookup"))
				return tableFieldGroup;
		return null;
	}
	public  List<GOT_DataTypeString>  getDataTypesForMainTable(){
		// Collects every string data type whose main table is this table; the result is a new list
		// built on each call.
		List<GOT_DataTypeString> mainTableDataTypes = new ArrayList<GOT_DataTypeString>();
		// Reads the whole GOT_DataType registry from the shared GOTManager each time; nothing is
		// cached, so the cost grows with the number of data types.
		Collection<GOT_DataType> dataTypes = 
				ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_DataType.class);
		for(GOT_DataType dataType : dataTypes){
			if(!(dataType instanceof GOT_DataTypeString))
				continue;
			
			GOT_DataTypeString dataTypeString = (GOT_DataTypeString)dataType;
			if(dataTypeString.hasMainTable()){
				GOT_Table mainTable = dataTypeString.getRefTable();
				// Compared by id rather than by reference, so a different GOT_Table object that
				// carries this table's id still counts as a match.
				if(mainTable.getId().equals(this.id))
					mainTableDataTypes.add(dataTypeString);
			}
		}
		
		return mainTableDataTypes;
	}

	public TableFieldBoolean getSysActiveField() {
		// Returns the field named "SysActive" only if all four checks pass: it exists, it is a
		// boolean field, it declares an extends id, and the entity it extends has id "20000015".
		// Any failed check gives null.
		TableField sysActiveTableField = getTableFieldByName("SysActive");
		if (sysActiveTableField == null)
			return null;
		if (!(sysActiveTableField instanceof TableFieldBoolean))
			return null;
		if (!sysActiveTableField.hasExtends())
			return null;
		if (!sysActiveTableField.getExtendsEntity().getId().equals("20000015"))
			return null;
		return (TableFieldBoolean) sysActiveTableField;
	}

	/*****************************************************/
	public abstract class TableField extends GOT_Inner {
		public abstract DravedorDataType getDravedorDataType();
		/*继承标识*/
		protected String extends_refid;
		/*标签*/
		protected String label;
		public boolean hasExtends(){
			// A blank or whitespace-only extends_refid counts as having no parent definition.
			return StringUtils.isNotBlank(extends_refid);
		}
		public GOT_Entity getExtendsEntity(){
			// Resolves the parent through the global GOTManager on every call; a blank id
			// short-circuits to null without a registry lookup.
			if(StringUtils.isBlank(extends_refid))
				return null;
			else
				return ObjectContainer.getInstance(GOTManager.class).getEntity(extends_refid);
		}
		public String getExtendsEntityId() {
			return extends_refid;
		}
		/**
		 * Label chain: the field's own non-blank label, then the label of the extended data type
		 * or enum, then the field name. A missing parent or a parent of any other type ends at the
		 * name.
		 */
		public String getLabel() {
			if(StringUtils.isNotBlank(label))
				return label;
			
			GOT_Entity extendsEntity = getExtendsEntity();
			if(extendsEntity instanceof GOT_DataType)
				return ((GOT_DataType)extendsEntity).getLabel();
			else if (extendsEntity instanceof GOT_Enum)
				return ((GOT_Enum)extendsEntity).getLabel();
			else	
				return getName();
		}
		/**
		 * Only the last dot becomes "$". For example, "a.b.Qty" splits into namespace "a.b" and
		 * "Qty", giving "a_b$Qty", while "Qty" stays "Qty".
		 */
		public String getDBFieldName(){
			String fieldName = this.getName();
			if(fieldName.contains("."))
			{
				String namespace = fieldName.substring(0, fieldName.lastIndexOf("."));
				String simpleFieldName = fieldName.substring(fieldName.lastIndexOf(".") + 1);
				return namespace.replace(".", "_") + "$" + simpleFieldName;
			}else{
				return fieldName;
			}
		}
		public GOT_Table getTable() {
			return GOT_Table.this;
		}
	}

	/**
	 * Adds editing and display properties shared by the scalar field kinds. A displayLength of -1
	 * means it is not set on the field.
	 */
	public abstract class TableFieldComplex extends TableField{
		/** 帮助文本 */
		protected String helpText;
		/** 编辑框最大长度 */
		protected int displayLength;
		/** 默认值 */
		protected String defaultValue;
		/** 允许编辑 */
		protected GOT_Property_AllowEdit allowEdit;

		public String getDefaultValue() {
			return defaultValue;
		}
		public GOT_Property_AllowEdit getAllowEdit() {
			return allowEdit;
		}
		/**
		 * -1 is the unset marker. For example, with displayLength -1 and a parent data type whose
		 * length is 20, the result is 20; with no data type or enum parent, -1 itself is returned.
		 */
		public int getDisplayLength() {
			if(displayLength != -1)
				return displayLength;
			
			GOT_Entity extendsEntity = getExtendsEntity();
			if(extendsEntity instanceof GOT_DataType)
				return ((GOT_DataType)extendsEntity).getDisplayLength();
			else if(extendsEntity instanceof GOT_Enum)
				return ((GOT_Enum)extendsEntity).getDisplayLength();
			else
				return displayLength;
		}
	}

	public class TableFieldString extends TableFieldComplex{
		/** 最大存储长度 */
		protected int stringSize;
		/** 去掉空格属性 */
		protected GOT_Property_Trim trim;
		/** 字母大小写属性 */
		protected GOT_Property_ChangeCase changeCase;
		/** 过滤字段 */
		protected String filterField_refid;
		/** 正则表达式 */
		protected String regular;
		/** 非空 */
		protected boolean notNull;
		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeString;
		}
		/**
		 * -1 defers to the parent string data type, or yields -1 without one. The cast requires
		 * any extended entity to be a GOT_DataTypeString, or it throws ClassCastException.
		 */
		public int getStringSize() {
			if(stringSize != -1)
				return stringSize;
			GOT_DataTypeString extendsEntity = (GOT_DataTypeString)getExtendsEntity();
			if(extendsEntity != null)
				return extendsEntity.getStringSize();
			else
				return -1;
		}
	
		public boolean isNotNull() {
			return notNull;
		}
		
		
		public GOT_Property_Trim getTrim() {
			return trim;
		}
		public GOT_Property_ChangeCase getChangeCase() {
			return changeCase;
		}
		/**
		 * getTableField here is the outer table's method, so the filter field must be a field of
		 * the same table.
		 */
		public TableField getFilterField(){
			if(StringUtils.isBlank(filterField_refid))
				return null;
			else
				return getTableField(filterField_refid);
		}
		
	}

	public class TableFieldLong extends TableFieldComplex{
		/** 正则表达式 */
		protected String regular;
		/** 非空 */
		protected boolean notNull;
		/** True 代表显示数据中的0，否则不显示数据中的0，将单元格置空*/
		protected GOT_Property_Boolean showZero;
		/** 1000分隔符*/
		protected GOT_Property_Boolean thousandSeperator;
		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeLong;
		}
		public boolean getNotNull() {
			return notNull;
		}
		public boolean getShowZero(){
			// GOT_Property_Boolean.Empty marks the value as not set locally. The parent is cast to
			// GOT_DataTypeLong, and the result defaults to true when there is no parent.
			if(showZero != GOT_Property_Boolean.Empty)
				return showZero.parseBoolean();
			
			GOT_DataTypeLong dataType = (GOT_DataTypeLong)getExtendsEntity();
			if(dataType != null)
				return dataType.getShowZero().parseBoolean();
			else
				return true;
		}
		public boolean getThousandSeperator(){
			// Same fallback as getShowZero, but without a parent the default is false.
			if(thousandSeperator != GOT_Property_Boolean.Empty)
				return thousandSeperator.parseBoolean();
			
			GOT_DataTypeLong dataType = (GOT_DataTypeLong)getExtendsEntity();
			if(dataType != null)
				return dataType.getThousandSeperator().parseBoolean();
			else
				return false;
		}
	}

	public class TableFieldDecimal extends TableFieldComplex{
		/** 小数位数 */
		protected int numOfDecimals;
		/** 舍入 */
		protected GOT_Property_RoundOff roundOff;
		/** 正则表达式 */
		protected String regular;
		/** 非空 */
		protected boolean notNull;
		/** 是否显示0 */
		protected GOT_Property_Boolean showZero;
		/** 1000分隔符 */
		protected GOT_Property_Boolean thousandSeperator;
		/** 显示时的小数位数 */
		protected int displayDecimals;
		/** 显示样式 */
		protected String displayStyle;
		
		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeDecimal;
		}
		public int getNumOfDecimals() {
			// Unlike the other getters, there is no fixed default. When the value is -1 and the
			// parent data type cannot be resolved, it throws an ERPException naming the table, the
			// field and the extends id.
			if(numOfDecimals != -1)
				return numOfDecimals;
			
			GOT_DataTypeDecimal extendsEntity = (GOT_DataTypeDecimal)getExtendsEntity();
			if(extendsEntity == null)
				throw new ERPException(ERPExceptionType.ERROR, 
						String.format("%s表%s字段继承的DataType【id=%s】不存在", this.getTable().getName(), this.getName(), extends_refid));
			return extendsEntity.getNumOfDecimals();
		}
		public GOT_Property_RoundOff getRoundOff() {
			// Uses instanceof rather than a cast, so a parent of any other type, or none, yields
			// HalfUp instead of failing.
			if(roundOff != GOT_Property_RoundOff.Empty)
				return roundOff;
			
			GOT_Entity extendsEntity = getExtendsEntity();
			if(extendsEntity instanceof GOT_DataTypeDecimal)
				return ((GOT_DataTypeDecimal)extendsEntity).getRoundOff();
			else
				return GOT_Property_RoundOff.HalfUp;
		}
		public String getRegular() {
			// Only null counts as unset, so an empty string set on the field is kept and blocks
			// the fallback; otherwise the default is "".
			if(regular != null)
				return regular;
			
			GOT_Entity extendsEntity = getExtendsEntity();
			if(extendsEntity instanceof GOT_DataTypeDecimal)
				return ((GOT_DataTypeDecimal)extendsEntity).getRegular();
			else
				return "";
		}
		public boolean getNotNull() {
			return notNull;
		}
		public boolean getShowZero() {
			// Defaults to true without a decimal parent, matching the long field.
			if(showZero != GOT_Property_Boolean.Empty)
				return showZero.parseBoolean();
			
			GOT_Entity extendsEntity = getExtendsEntity();
			if(extendsEntity instanceof GOT_DataTypeDecimal)
				return ((GOT_DataTypeDecimal)extendsEntity).getShowZero().parseBoolean();
			else
				return true;
		}
		public boolean getThousandSeperator() {
			if(thousandSeperator != GOT_Property_Boolean.Empty)
				return thousandSeperator.parseBoolean();
			
			GOT_Entity extendsEntity = getExtendsEntity();
			if(extendsEntity instanceof GOT_DataTypeDecimal)
				return ((GOT_DataTypeDecimal)extendsEntity).getThousandSeperator().parseBoolean();
			else
				return false;
		}
		public int getDisplayDecimals() {
			// -1 is the unset marker and is also what comes back when there is no decimal parent.
			if(displayDecimals != -1)
				return displayDecimals;
		
			GOT_Entity extendsEntity = getExtendsEntity();
			if(extendsEntity instanceof GOT_DataTypeDecimal)
				return ((GOT_DataTypeDecimal)extendsEntity).getDisplayDecimals();
			else
				return -1;
		}
		public String getDisplayStyle(){
			// Blank counts as unset here, unlike getRegular, which only treats null as unset.
			if(StringUtils.isNotBlank(displayStyle))
				return displayStyle;
			
			GOT_Entity extendsEntity = getExtendsEntity();
			if(extendsEntity instanceof GOT_DataTypeDecimal)
				return ((GOT_DataTypeDecimal)extendsEntity).getDisplayStyle();
			else 
				return "";
		}
	}

	public class TableFieldDate extends TableFieldComplex{
		/** 正则表达式 */
		protected String regular;
		/** 非空 */
		protected boolean notNull;
		/** 显示样式 */
		protected String displayStyle;
		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeDate;
		}
		/**
		 * Null-only check, as in the decimal field. The cast requires any parent to be a
		 * GOT_DataTypeDate.
		 */
		public String getRegular() {
			if(regular != null)
				return regular;
			
			GOT_DataTypeDate extendsEntity = (GOT_DataTypeDate)getExtendsEntity();
			if(extendsEntity != null)
				return extendsEntity.getRegular();
			else 
				return "";
		}
		public boolean getNotNull() {
			return notNull;
		}
		public String getDisplayStyle() {
			// A blank value defers to the parent date type; with no parent the result is "".
			if(StringUtils.isNotBlank(displayStyle))
				return displayStyle;
			
			GOT_DataTypeDate extendsEntity = (GOT_DataTypeDate)getExtendsEntity();
			if(extendsEntity != null)
				return extendsEntity.getDisplayStyle();
			else
				return "";
		}
	}

	public class TableFieldTime extends TableFieldComplex{
		/** 正则表达式 */
		protected String regular;
		/** 非空 */
		protected boolean notNull;
		/** 显示样式 */
		protected String displayStyle;
		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeTime;
		}
		/**
		 * Same rules as the date field, but the parent must be a GOT_DataTypeTime.
		 */
		public String getRegular() {
			if(regular != null)
				return regular;
			
			GOT_DataTypeTime extendsEntity = (GOT_DataTypeTime)getExtendsEntity();
			if(extendsEntity != null)
				return extendsEntity.getRegular();
			else 
				return "";
		}
		public boolean getNotNull() {
			return notNull;
		}
		public String getDisplayStyle() {
			// Blank defers to the parent time type; without one the result is "".
			if(StringUtils.isNotBlank(displayStyle))
				return displayStyle;
			
			GOT_DataTypeTime extendsEntity = (GOT_DataTypeTime)getExtendsEntity();
			if(extendsEntity != null)
				return extendsEntity.getDisplayStyle();
			else
				return "";
		}
	}

	public class TableFieldDateTime extends TableFieldComplex{
		/** 正则表达式 */
		protected String regular;
		/** 非空 */
		protected boolean notNull;
		protected String displayStyle;
		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeDateTime;
		}
		public String getRegular() {
			// Null-only check; the cast requires any parent to be a GOT_DataTypeDateTime.
			if(regular != null)
				return regular;
			
			GOT_DataTypeDateTime extendsEntity = (GOT_DataTypeDateTime)getExtendsEntity();
			if(extendsEntity != null)
				return extendsEntity.getRegular();
			else 
				return "";
		}
		public boolean getNotNull() {
			return notNull;
		}
		public String getDisplayStyle() {
			// Blank defers to the parent date-time type; without one the result is "".
			if(StringUtils.isNotBlank(displayStyle))
				return displayStyle;
			
			GOT_DataTypeDateTime extendsEntity = (GOT_DataTypeDateTime)getExtendsEntity();
			if(extendsEntity != null)
				return extendsEntity.getDisplayStyle();
			else
				return "";
		}
	}

	public class TableFieldBoolean extends TableFieldComplex{
		protected String displayStyle;
		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeBoolean;
		}
		public String getDisplayStyle() {
			// The cast requires any parent to be a GOT_DataTypeBoolean; getSysActiveField relies
			// on this field kind.
			if(StringUtils.isNotBlank(displayStyle))
				return displayStyle;
			
			GOT_DataTypeBoolean extendsEntity = (GOT_DataTypeBoolean)getExtendsEntity();
			if(extendsEntity != null)
				return extendsEntity.getDisplayStyle();
			else 
				return "";
		}
	}

	public class TableFieldEnum extends TableFieldComplex{
		protected GOT_Property_EnumSource enumSource;
		protected String regular;
		protected String displayStyle;
		
		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeEnum;
		}
		/**
		 * No extends id gives null. A direct enum parent is returned as is, and an enum data type
		 * is followed to its enum. Anything else, including an id that resolves to nothing, throws
		 * a WARN ERPException.
		 */
		public GOT_Enum getEnumEntity(){			
			if(!hasExtends())
				return null;
			
			GOT_Entity extendsEntity = getExtendsEntity();
			if(extendsEntity instanceof GOT_Enum)
				return (GOT_Enum)extendsEntity;
			else if(extendsEntity instanceof GOT_DataTypeEnum)
				return ((GOT_DataTypeEnum)extendsEntity).getEnumEntity();
			else
				throw new ERPException(ERPExceptionType.WARN, 
						String.format("%s表%s字段继承错误", GOT_Table.this.getName(), this.getName()));
		}
		/**
		 * Builds maps with keys "label" and "value"; the value is the item's integer as a decimal
		 * string, so 3 becomes "3". An enum data type parent contributes its own provider entries,
		 * and any other parent gives an empty list.
		 */
		public List<Map<String, String>> getDataProvider(){
			List<Map<String, String>> dataProvider = new ArrayList<Map<String,String>>();
			GOT_Entity extendsEntity = getExtendsEntity();
			if(extendsEntity instanceof GOT_Enum){
				GOT_Enum enumEntity = (GOT_Enum)extendsEntity;
				List<GOT_Enum.GOT_EnumItem> enumItems = enumEntity.getEnumItems();
				for(GOT_Enum.GOT_EnumItem enumItem : enumItems){
					Map<String, String> item = new HashMap<String, String>();
					item.put("label", enumItem.getLabel());
					item.put("value", Integer.toString(enumItem.getValue()));
					dataProvider.add(item);
				}
			}else if(extendsEntity instanceof GOT_DataTypeEnum){
				GOT_DataTypeEnum dataTypeEnum = (GOT_DataTypeEnum)extendsEntity;
				dataProvider.addAll(dataTypeEnum.getDataProvider());
			}
			return dataProvider;
		}
		public String getDisplayStyle(){
			// Checks the enum data type before the enum itself; with neither as parent the result
			// is "".
			if(StringUtils.isNotBlank(displayStyle))
				return displayStyle;
			
			GOT_Entity extendsEntity = getExtendsEntity();
			if(extendsEntity instanceof GOT_DataTypeEnum)
				return ((GOT_DataTypeEnum)extendsEntity).getDisplayStyle();
			else if(extendsEntity instanceof GOT_Enum)
				return ((GOT_Enum)extendsEntity).getDisplayStyle();
			else 
				return "";
		}
		
	}

	/**
	 * Large text and binary columns extend TableField directly, so they carry none of the edit or
	 * display properties.
	 */
	public class TableFieldClob extends TableField{
		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeClob;
		}
	}

	public class TableFieldBlob extends TableField{
		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeBlob;
		}
	}

	/**
	 * Field backed by a component data type; its sub-items come from that data type.
	 */
	public class TableFieldComponent extends TableField{
		protected GOT_Property_AllowEdit allowEdit;
		protected String filterField_refid;
		@Override
		public DravedorDataType getDravedorDataType() {
			return DravedorDataType.TypeComponent;
		}
		public TableField getFilterField(){
			if(StringUtils.isBlank(filterField_refid))
				return null;
			else
				return getTableField(filterField_refid);
		}
		public GOT_Property_AllowEdit getAllowEdit() {
			return allowEdit;
		}
		public List<GOT_DataTypeComponent.DataTypeArrayItem> getDataTypeArrayItems(){
			// This check holds unless a subclass overrides getDravedorDataType. The next two
			// checks throw when the field has no parent, or when its parent is not a component
			// data type.
			if(this.getDravedorDataType() != DravedorDataType.TypeComponent)
				throw new ERPException(ERPExceptionType.WARN, 
						String.format("表%s字段%s不是维度类型，无法获取维度项列表", GOT_Table.this.getId(), this.getId()));
			if(!hasExtends())
				throw new ERPException(ERPExceptionType.WARN, 
						String.format("表%s字段%s没有继承维度DataType，无法获取维度项列表", GOT_Table.this.getId(), this.getId()));
			
			GOT_Entity extendsEntity = getExtendsEntity();
			if(!(extendsEntity instanceof GOT_DataTypeComponent))
				throw new ERPException(ERPExceptionType.WARN, 
						String.format("表%s字段%s没有继承维度DataType，无法获取维度项列表",GOT_Table.this.getId(), this.getId()));
			
			return Collections.unmodifiableList(((GOT_DataTypeComponent)extendsEntity).getArrayItems());
		}
		public GOT_DataTypeComponent.DataTypeArrayItem getDataTypeArrayItem(String arrayItemName){
			// Any exception from getDataTypeArrayItems propagates. Otherwise the first item whose
			// name equals the argument is returned, or null.
			List<GOT_DataTypeComponent.DataTypeArrayItem> dataTypeArrayItems = getDataTypeArrayItems();
			for(GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem : dataTypeArrayItems)
				if(dataTypeArrayItem.getName().equals(arrayItemName))
					return dataTypeArrayItem;
			return null;
		}
	}
	
	/*****************************************************/
	public class TableIndex extends GOT_Inner{
		/**
		 * Doubly nested, so GOT_Table.this reaches the outermost table, and field_refid resolves
		 * among that table's fields.
		 */
		public class TableIndexItem extends GOT_Inner{
			protected String field_refid;
			protected String arrayItem;
			protected GOT_Property_SortOrder sortOrder;
			
			public TableField getRefTableField(){
				return GOT_Table.this.getTableField(field_refid);
			}
			public GOT_Property_SortOrder getSortOrder() {
				return sortOrder;
			}		
			public String getArrayItem() {
				return arrayItem;
			}
		}
		
		protected List<TableIndexItem> items = new ArrayList<GOT_Table.TableIndex.TableIndexItem>();
		protected boolean unique;
		
		public List<TableIndexItem> getIndexItems() {
			return Collections.unmodifiableList(items);
		}
		public boolean isUnique() {
			return unique;
		}
	}

	/*****************************************************/
	public class TableFieldGroup extends GOT_Inner{
		/**
		 * getTableFieldGroupItems returns this list itself rather than a read-only view, so
		 * changes a caller makes show up in the group.
		 */
		protected List<TableFieldGroupItem> items = new ArrayList<GOT_Table.TableFieldGroupItem>();
		protected String label;
		public List<TableFieldGroupItem> getTableFieldGroupItems(){
			return items;
		}
	}

	public class TableFieldGroupItem extends GOT_Inner{
		protected String field_refid;
		/**
		 * Resolves by field id in the owning table; an unknown id gives null.
		 */
		public TableField getRefTableField(){
			return GOT_Table.this.getTableField(field_refid);
		}
	}
	/**
	 * Uses the same rule as getDBFieldName. For example, "sol.sub.Order" becomes "sol_sub$Order",
	 * and an undotted name is used unchanged.
	 */
	public String getDBTableName() {
		String tableName = this.getName();
		if(tableName.contains("."))
		{
			String solutionName = tableName.substring(0, tableName.lastIndexOf("."));
			String simpleEntityName = tableName.substring(tableName.lastIndexOf(".") + 1);
			return solutionName.replace(".", "_") + "$" + simpleEntityName;
		}else{
			return tableName;
		}
	}

	/**
	 * Always reports EntityType.Table for this kind of entity.
	 */
	public EntityType getEntityType() {
		return EntityType.Table;
	}
}
