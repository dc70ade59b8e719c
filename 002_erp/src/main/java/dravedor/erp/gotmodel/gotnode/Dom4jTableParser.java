/*
 * Builds a GOT_Table from a Table element in three passes run in order: fields, indexes, then
 * field groups. Each pass goes through its container's children in document order. References to
 * fields within the same table are read as inner ids, and references to other entities are read as
 * entity ids. Each field's type attribute picks its TableField subclass; the branch reads the
 * properties of that subclass, and the properties common to all fields are applied at the end.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableField;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldComplex;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldGroup;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldGroupItem;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableIndex;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Table实体解析器：TableFields/TableField（type为字段类型）、TableIndexes/TableIndex/TableIndexItem、
 * TableFieldGroups/TableFieldGroup/TableFieldGroupItem
 */
public class Dom4jTableParser extends Dom4jParserBase<GOT_Table> {

	@Override
	public boolean supports(Element element) {
		return element != null && "Table".equals(element.getName());
	}

	/**
	 * The base parser supplies the id, name, layer attributes and XML before the table-level
	 * properties are read.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public GOT_Table parser(Element element) {
		GOT_Table table = super.parser(element);
		table.label = getLabelProperty(element);
		String tableTypeText = getPropertyValue(element, "TableType");
		// When TableType is blank the field keeps its default; a value that is set must be an
		// exact constant name, or valueOf throws.
		if (StringUtils.isNotBlank(tableTypeText))
			table.tableType = GOT_Property_TableType.valueOf(tableTypeText);
		table.temporary = getPropertyBooleanValue(element, "Temporary");
		// An unset RecordCM becomes None, not an empty marker.
		table.recordCM = getEnumProperty(element, "RecordCM", GOT_Property_RecordCM.None);
		// The index, the order-by and the line number filter all point to inner nodes of this same
		// table through innerid.
		table.clusterIndex_refid = getPropertyInnerId(element, "ClusterIndex");
		table.defaultOrderBy_refid = getPropertyInnerId(element, "DefaultOrderBy");
		table.lineNumFilter_refid = getPropertyInnerId(element, "LineNumFilter");

		for (Element fieldElement : (java.util.List<Element>) element.selectNodes("./TableFields/TableField")) {
			// The field's type is checked inside parserTableField, so one bad type stops the whole
			// table.
			table.tableFields.add(parserTableField(table, fieldElement));
		}
		for (Element indexElement : (java.util.List<Element>) element.selectNodes("./TableIndexes/TableIndex")) {
			TableIndex tableIndex = table.new TableIndex();
			initNode(tableIndex, indexElement);
			tableIndex.unique = getPropertyBooleanValue(indexElement, "Unique");
			// Only direct TableIndexItem children are read, and they keep their document order,
			// which sets the order of the index columns.
			for (Element itemElement : (java.util.List<Element>) indexElement.elements("TableIndexItem")) {
				TableIndex.TableIndexItem indexItem = tableIndex.new TableIndexItem();
				initNode(indexItem, itemElement);
				indexItem.field_refid = getPropertyInnerId(itemElement, "Field");
				indexItem.arrayItem = getPropertyValue(itemElement, "ArrayItem");
				// An unset SortOrder is read as Ascending.
				indexItem.sortOrder = getEnumProperty(itemElement, "SortOrder", GOT_Property_SortOrder.Ascending);
				tableIndex.items.add(indexItem);
			}
			table.tableIndexes.add(tableIndex);
		}
		for (Element groupElement : (java.util.List<Element>) element.selectNodes("./TableFieldGroups/TableFieldGroup")) {
			TableFieldGroup fieldGroup = table.new TableFieldGroup();
			initNode(fieldGroup, groupElement);
			fieldGroup.label = getLabelProperty(groupElement);
			for (Element itemElement : (java.util.List<Element>) groupElement.elements("TableFieldGroupItem")) {
				// The group item is created from the table instance, not from the group, and is
				// then linked only by being added to fieldGroup.items.
				TableFieldGroupItem groupItem = table.new TableFieldGroupItem();
				initNode(groupItem, itemElement);
				groupItem.field_refid = getPropertyInnerId(itemElement, "Field");
				fieldGroup.items.add(groupItem);
			}
			table.tableFieldGroups.add(fieldGroup);
		}
		return table;
	}

	/**
	 * Unlike Dom4jDataTypeParser, this method leaves Trim, ChangeCase, RoundOff and NumOfDecimals
	 * at their unset markers (Empty or -1) and does not replace them with defaults. NotNull
	 * defaults to false.
	 */
	private TableField parserTableField(GOT_Table table, Element fieldElement) {
		String type = getTypeAttribute(fieldElement);
		TableField tableField;
		if ("String".equals(type)) {
			GOT_Table.TableFieldString field = table.new TableFieldString();
			field.stringSize = getStringSizeProperty(fieldElement);
			field.trim = getTrimProperty(fieldElement);
			field.changeCase = getChangeCaseProperty(fieldElement);
			field.filterField_refid = getPropertyInnerId(fieldElement, "FilterField");
			field.regular = getRegularProperty(fieldElement);
			field.notNull = getPropertyBooleanValue(fieldElement, "NotNull");
			tableField = field;
		} else if ("Long".equals(type)) {
			GOT_Table.TableFieldLong field = table.new TableFieldLong();
			field.regular = getRegularProperty(fieldElement);
			field.notNull = getPropertyBooleanValue(fieldElement, "NotNull");
			field.showZero = getShowZeroProperty(fieldElement);
			field.thousandSeperator = getThousandSeperatorProperty(fieldElement);
			tableField = field;
		} else if ("Decimal".equals(type)) {
			GOT_Table.TableFieldDecimal field = table.new TableFieldDecimal();
			field.numOfDecimals = getNumOfDecimalsProperty(fieldElement);
			field.roundOff = getRoundOfPropertyf(fieldElement);
			field.regular = getRegularProperty(fieldElement);
			field.notNull = getPropertyBooleanValue(fieldElement, "NotNull");
			field.showZero = getShowZeroProperty(fieldElement);
			field.thousandSeperator = getThousandSeperatorProperty(fieldElement);
			field.displayDecimals = getDisplayDecimalsProperty(fieldElement);
			field.displayStyle = getDisplayStyleProperty(fieldElement);
			tableField = field;
		} else if ("Date".equals(type)) {
			GOT_Table.TableFieldDate field = table.new TableFieldDate();
			field.regular = getRegularProperty(fieldElement);
			field.notNull = getPropertyBooleanValue(fieldElement, "NotNull");
			field.displayStyle = getDisplayStyleProperty(fieldElement);
			tableField = field;
		} else if ("Time".equals(type)) {
			GOT_Table.TableFieldTime field = table.new TableFieldTime();
			field.regular = getRegularProperty(fieldElement);
			field.notNull = getPropertyBooleanValue(fieldElement, "NotNull");
			field.displayStyle = getDisplayStyleProperty(fieldElement);
			tableField = field;
		} else if ("DateTime".equals(type)) {
			GOT_Table.TableFieldDateTime field = table.new TableFieldDateTime();
			field.regular = getRegularProperty(fieldElement);
			field.notNull = getPropertyBooleanValue(fieldElement, "NotNull");
			field.displayStyle = getDisplayStyleProperty(fieldElement);
			tableField = field;
		} else if ("Boolean".equals(type)) {
			GOT_Table.TableFieldBoolean field = table.new TableFieldBoolean();
			field.displayStyle = getDisplayStyleProperty(fieldElement);
			tableField = field;
		} else if ("Enum".equals(type)) {
			GOT_Table.TableFieldEnum field = table.new TableFieldEnum();
			// An unset Source is read as Enum.
			field.enumSource = getEnumProperty(fieldElement, "Source", GOT_Property_EnumSource.Enum);
			field.regular = getRegularProperty(fieldElement);
			field.displayStyle = getDisplayStyleProperty(fieldElement);
			tableField = field;
		} else if ("Clob".equals(type)) {
			// Clob and Blob fields get only the common properties applied below.
			tableField = table.new TableFieldClob();
		} else if ("Blob".equals(type)) {
			tableField = table.new TableFieldBlob();
		} else if ("Component".equals(type)) {
			GOT_Table.TableFieldComponent field = table.new TableFieldComponent();
			// allowEdit is read here for Component fields; for any field that is a
			// TableFieldComplex it is read again below from the same property.
			field.allowEdit = getAllowEditProperty(fieldElement);
			field.filterField_refid = getPropertyInnerId(fieldElement, "FilterField");
			tableField = field;
		} else {
			// The error names the table, the field and the rejected type, which may be null if the
			// attribute is missing.
			throw new ERPException(ERPExceptionType.ERROR, String.format("表【%s】字段【%s】类型%s无效", table.getName(), getNameAttribute(fieldElement), type));
		}
		// Common attributes are applied after the branch, once the concrete subclass exists.
		initNode(tableField, fieldElement);
		tableField.extends_refid = getPropertyRefEntityId(fieldElement, "Extends");
		tableField.label = getLabelProperty(fieldElement);
		// Only subclasses that extend TableFieldComplex get the help text, display length, default
		// value and edit setting.
		if (tableField instanceof TableFieldComplex) {
			TableFieldComplex complexField = (TableFieldComplex) tableField;
			complexField.helpText = getHelpTextProperty(fieldElement);
			// -1 here means DisplayLength was not set.
			complexField.displayLength = getDisplayLengthProperty(fieldElement);
			complexField.defaultValue = getDefaultProperty(fieldElement);
			complexField.allowEdit = getAllowEditProperty(fieldElement);
		}
		return tableField;
	}

	/**
	 * An unset AllowEdit is read as Empty.
	 */
	private GOT_Property_AllowEdit getAllowEditProperty(Element element) {
		return getEnumProperty(element, "AllowEdit", GOT_Property_AllowEdit.Empty);
	}
}
