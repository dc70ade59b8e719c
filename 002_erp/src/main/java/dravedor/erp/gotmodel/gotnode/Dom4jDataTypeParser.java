/*
 * Turns a DataType XML element into the concrete GOT_DataType subclass named by its type
 * attribute. The branch for each base type fills in that type's own properties and supplies
 * defaults for some that are unset. The properties shared by every type are applied afterwards,
 * and an unknown type stops parsing with an ERPException.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.List;

import org.dom4j.Element;

/**
 * DataType实体解析器，type属性为基础类型（String、Long、Decimal、Date、Time、DateTime、Boolean、Enum、Component）
 */
public class Dom4jDataTypeParser extends Dom4jParserBase<GOT_DataType> {

	@Override
	public boolean supports(Element element) {
		return element != null && "DataType".equals(element.getName());
	}

	/**
	 * super.parser is not used because GOT_DataType is abstract and cannot be built reflectively,
	 * so each branch constructs its subclass and the node attributes and XML text are copied over
	 * by hand at the end.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public GOT_DataType parser(Element element) {
		// The type is compared case-sensitively, so a missing attribute or a value such as
		// "string" falls through to the error branch.
		String type = getTypeAttribute(element);
		GOT_DataType dataType;
		if ("String".equals(type)) {
			GOT_DataTypeString dataTypeString = new GOT_DataTypeString();
			dataTypeString.stringSize = getStringSizeProperty(element);
			GOT_Property_Trim trim = getTrimProperty(element);
			// An unset Trim becomes LeftRight, so a String type trims both ends unless told
			// otherwise.
			dataTypeString.trim = trim == GOT_Property_Trim.Empty ? GOT_Property_Trim.LeftRight : trim;
			GOT_Property_ChangeCase changeCase = getChangeCaseProperty(element);
			// An unset ChangeCase becomes None rather than staying Empty.
			dataTypeString.changeCase = changeCase == GOT_Property_ChangeCase.Empty ? GOT_Property_ChangeCase.None : changeCase;
			dataTypeString.regular = getRegularProperty(element);
			dataTypeString.formLookup_refid = getPropertyRefEntityId(element, "FormLookup");
			// The optional DataTypeRelation child is read as a node of its own with its own
			// Properties; when it is absent, dataTypeRelation is left untouched.
			Element relationElement = element.element("DataTypeRelation");
			if (relationElement != null) {
				// An inner-class instance bound to dataTypeString, so the relation always belongs
				// to the type being built.
				GOT_DataTypeString.DataTypeRelation relation = dataTypeString.new DataTypeRelation();
				initNode(relation, relationElement);
				// The Field property supplies two ids: the referenced entity is taken as the
				// table, and the inner id as the field within it.
				relation.table_refid = getPropertyRefEntityId(relationElement, "Field");
				relation.field_refid = getPropertyRefInnerid(relationElement, "Field");
				relation.filterField_refid = getPropertyRefInnerid(relationElement, "FilterField");
				// Both flags default to false when the property is blank or missing.
				relation.validateDelete = getPropertyBooleanValue(relationElement, "ValidateDelete");
				relation.filterSysActive = getPropertyBooleanValue(relationElement, "FilterSysActive");
				dataTypeString.dataTypeRelation = relation;
			}
			dataType = dataTypeString;
		} else if ("Long".equals(type)) {
			GOT_DataTypeLong dataTypeLong = new GOT_DataTypeLong();
			dataTypeLong.regular = getRegularProperty(element);
			dataTypeLong.showZero = getShowZeroProperty(element);
			dataTypeLong.thousandSeperator = getThousandSeperatorProperty(element);
			dataType = dataTypeLong;
		} else if ("Decimal".equals(type)) {
			GOT_DataTypeDecimal dataTypeDecimal = new GOT_DataTypeDecimal();
			int numOfDecimals = getNumOfDecimalsProperty(element);
			// getNumOfDecimalsProperty returns -1 when unset, which is mapped to 2; an explicit
			// value such as 4 is kept, and so is an explicit 0.
			dataTypeDecimal.numOfDecimals = numOfDecimals == -1 ? 2 : numOfDecimals;
			GOT_Property_RoundOff roundOff = getRoundOfPropertyf(element);
			// An unset RoundOff defaults to HalfUp.
			dataTypeDecimal.roundOff = roundOff == GOT_Property_RoundOff.Empty ? GOT_Property_RoundOff.HalfUp : roundOff;
			dataTypeDecimal.regular = getRegularProperty(element);
			dataTypeDecimal.showZero = getShowZeroProperty(element);
			dataTypeDecimal.thousandSeperator = getThousandSeperatorProperty(element);
			dataTypeDecimal.displayDecimals = getDisplayDecimalsProperty(element);
			dataTypeDecimal.displayStyle = getDisplayStyleProperty(element);
			dataType = dataTypeDecimal;
		} else if ("Date".equals(type)) {
			GOT_DataTypeDate dataTypeDate = new GOT_DataTypeDate();
			dataTypeDate.regular = getRegularProperty(element);
			dataTypeDate.displayStyle = getDisplayStyleProperty(element);
			dataType = dataTypeDate;
		} else if ("Time".equals(type)) {
			GOT_DataTypeTime dataTypeTime = new GOT_DataTypeTime();
			dataTypeTime.regular = getRegularProperty(element);
			dataTypeTime.displayStyle = getDisplayStyleProperty(element);
			dataType = dataTypeTime;
		} else if ("DateTime".equals(type)) {
			GOT_DataTypeDateTime dataTypeDateTime = new GOT_DataTypeDateTime();
			dataTypeDateTime.regular = getRegularProperty(element);
			dataTypeDateTime.displayStyle = getDisplayStyleProperty(element);
			dataType = dataTypeDateTime;
		} else if ("Boolean".equals(type)) {
			GOT_DataTypeBoolean dataTypeBoolean = new GOT_DataTypeBoolean();
			dataTypeBoolean.displayStyle = getDisplayStyleProperty(element);
			dataType = dataTypeBoolean;
		} else if ("Enum".equals(type)) {
			GOT_DataTypeEnum dataTypeEnum = new GOT_DataTypeEnum();
			dataTypeEnum.enum_refid = getPropertyRefEntityId(element, "Enum");
			dataTypeEnum.displayStyle = getDisplayStyleProperty(element);
			dataType = dataTypeEnum;
		} else if ("Component".equals(type)) {
			GOT_DataTypeComponent dataTypeComponent = new GOT_DataTypeComponent();
			// Each DataTypeArrayItem under DataTypeArray is added in document order; an element
			// with no items yields an empty component.
			for (Element itemElement : (List<Element>) element.selectNodes("./DataTypeArray/DataTypeArrayItem")) {
				GOT_DataTypeComponent.DataTypeArrayItem arrayItem = dataTypeComponent.new DataTypeArrayItem();
				initNode(arrayItem, itemElement);
				// The item's Extends property names the DataType that this array item refers to.
				arrayItem.dataType_refid = getPropertyRefEntityId(itemElement, "Extends");
				arrayItem.label = getLabelProperty(itemElement);
				dataTypeComponent.arrayItems.add(arrayItem);
			}
			dataType = dataTypeComponent;
		} else {
			// The message includes the element's name and the rejected type, which may be null.
			throw new ERPException(ERPExceptionType.ERROR, String.format("DataType【%s】类型%s无效", getNameAttribute(element), type));
		}
		// These are set after the branch because the concrete object exists only once the type is
		// known.
		initNode(dataType, element);
		// The full XML text is kept because super.parser, which normally records it, is skipped.
		dataType.xmlText = element.asXML();
		dataType.label = getLabelProperty(element);
		dataType.helpText = getHelpTextProperty(element);
		// -1 here means DisplayLength was not set.
		dataType.displayLength = getDisplayLengthProperty(element);
		dataType.extends_refid = getPropertyRefEntityId(element, "Extends");
		return dataType;
	}
}
