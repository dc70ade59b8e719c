/*
 * Builds a GOT_Form model from a dom4j Form element in three passes: the form's own properties,
 * then each FormDataSource with its fields and relation items, then every FormItem found anywhere
 * under FormDesign. Each data source becomes either a root source or a join source, depending on
 * its JoinSource and JoinType properties. Field and item elements are routed by their type
 * attribute to small inner parser classes registered in the constructor. Each parser creates its
 * model object by reflection from its generic type argument, then fills it through a chain of
 * super.parser calls, shared settings first and type-specific ones last. Property readers such as
 * getPropertyValue are inherited from Dom4jParserBase, and a missing required value or an unknown
 * enum name stops the whole parse with an exception.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceAggregation;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceAggregation.FormDataSourceAggregationItemField;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceAggregation.FormDataSourceAggregationItemUnionField;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceField;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldBoolean;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldDate;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldDateTime;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldDecimal;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldEnum;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldLong;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldString;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceFieldTime;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceGroupBy;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceGroupBy.FormDataSourceGroupByItemField;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceGroupBy.FormDataSourceGroupByItemUnionField;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceRelation;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItem;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemFixed;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemNormal;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemParentFixed;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSourceJoin;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSourceRoot;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSources;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_Button;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_ButtonGroup;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_ButtonMenu;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_DataGrid;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_DividedBox;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_EditorBoolean;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_EditorDate;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_EditorDateTime;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_EditorDecimal;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_EditorEnum;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_EditorLong;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_EditorString;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_EditorTime;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_FieldGroup;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_Group;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_Image;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_MenuItemButton;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_Plugin;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_SubFormButton;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_Tab;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_TabPage;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_Table;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_TableCell;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_TableRow;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign.FormItem_Text;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Apart from its two parser registries, which the constructor fills once, an instance holds no
 * state between parser calls, so each Form element is turned into a fresh GOT_Form.
 */
public class Dom4jFormParser extends Dom4jParserBase<GOT_Form> {
	
	/**
	 * Adds the display and editing settings shared by the String, Long, Decimal, Date, Time,
	 * DateTime, Boolean and Enum data-source field parsers. TypeComponent extends the base field
	 * parser directly and repeats only the AllowEdit and Visible part.
	 */
	private abstract class FormDataSourceFieldNormalParser<T extends GOT_Form.FormDataSource.FormDataSourceFieldNormal>
		extends FormDataSourceFieldParser<T> {

		/**
		 * Calls the base parser first, so the object already exists with its id, name, Field
		 * reference, label and Fetch flag before these settings are added to it.
		 */
		@Override
		public T parser(Element formDataSourceFieldElement, FormDataSource formDataSource) {
			T formDataSourceField = super.parser(formDataSourceFieldElement, formDataSource);
			formDataSourceField.helpText = getHelpTextProperty(formDataSourceFieldElement);
			formDataSourceField.displayLength = getDisplayLengthProperty(formDataSourceFieldElement);
			formDataSourceField.defaultValue = getDefaultProperty(formDataSourceFieldElement);
			// On a data-source field, AllowEdit must be an exact GOT_Property_AllowEdit constant
			// name, because valueOf raises IllegalArgumentException on any other text. A blank
			// value falls back to Empty. FormItemParser maps the same property name from
			// true/false text instead.
			String allowEditText = getPropertyValue(formDataSourceFieldElement, "AllowEdit");
			if (StringUtils.isNotBlank(allowEditText)) {
				formDataSourceField.allowEdit = GOT_Property_AllowEdit.valueOf(allowEditText);
			} else {
				formDataSourceField.allowEdit = GOT_Property_AllowEdit.Empty;
			}
			// Visible is stored as whatever getBooleanProperty returns. Only TypeImage turns such
			// a result into a primitive with parseBoolean.
			formDataSourceField.visible = getBooleanProperty(formDataSourceFieldElement, "Visible");
			return formDataSourceField;
		}
		
	}
	
	/**
	 * Common layer for the eight editor item types. It adds data binding, lookup query, drop-down
	 * and display settings on top of the generic FormItem properties.
	 */
	private abstract class FormItemEditorParser<T extends GOT_Form.FormDesign.FormItem_Editor>
		extends FormItemParser<T> {

		@Override
		public T parser(Element formItemElement, FormDesign formDesign) {
			T formItemEditor = super.parser(formItemElement, formDesign);
			// DataSource is read with getPropertyInnerId here, as in TypeFieldGroup and
			// TypePlugin. TypeDataGrid, TypeImage and the button parsers use getPropertyRefInnerid
			// for the same property name.
			formItemEditor.dataSource_refid = getPropertyInnerId(formItemElement, "DataSource");
			// Extends is read three ways from one property: the referenced entity id, the inner id
			// inside that entity, and the raw text. Callers can use whichever form they need.
			formItemEditor.extends_refEntityId = getPropertyRefEntityId(formItemElement, "Extends");
			formItemEditor.extends_refInnerId = getPropertyRefInnerid(formItemElement, "Extends");
			formItemEditor.extends_value = getPropertyValue(formItemElement, "Extends");
			formItemEditor.label = getLabelProperty(formItemElement);
			formItemEditor.displayLength = getDisplayLengthProperty(formItemElement);
			formItemEditor.displayHeight = getDisplayHeightProperty(formItemElement);
			formItemEditor.defaultValue = getDefaultProperty(formItemElement);
			formItemEditor.dataMethod = getPropertyValue(formItemElement, "DataMethod");
			// QuerySource and QueryField describe where an editor fetches its choices. QueryField
			// is kept both as a reference id and as its raw text, and QueryFilter is kept as plain
			// text.
			formItemEditor.querySource_refid = getPropertyInnerId(formItemElement, "QuerySource");
			formItemEditor.queryField_refid = getPropertyRefInnerid(formItemElement, "QueryField");
			formItemEditor.queryFieldText = getPropertyValue(formItemElement, "QueryField");
			formItemEditor.queryFilter = getPropertyValue(formItemElement, "QueryFilter");
			formItemEditor.hasDropDown = getBooleanProperty(formItemElement, "HasDropDown");
			// DropDownMode is required on every editor. A blank value aborts the parse with an
			// ERPException that carries the item's id attribute, and non-blank text must be an
			// exact GOT_Property_DropDownMode constant name.
			String dropDownModeText = getPropertyValue(formItemElement, "DropDownMode");
			if (StringUtils.isBlank(dropDownModeText)) {
				throw new ERPException(String.format("FormItem【%s】DropDownMode属性为空", formItemElement.attributeValue("id")));
			} else {
				formItemEditor.dropDownMode = GOT_Property_DropDownMode.valueOf(dropDownModeText);
			}
			// AggregationField is read with getPropertyInnerId. It is set for every editor,
			// whether or not its data source is of the Aggregate type.
			formItemEditor.ref_AggregationField = getPropertyInnerId(formItemElement, "AggregationField");
			return formItemEditor;
		}

	}
	
	/**
	 * Boolean data-source field. On top of the shared normal-field settings it adds only a display
	 * style.
	 */
	private class TypeBoolean extends FormDataSourceFieldNormalParser<GOT_Form.FormDataSource.FormDataSourceFieldBoolean> {

		@Override
		protected String getSupportType(Element element) {
			return "Boolean";
		}

		@Override
		public FormDataSourceFieldBoolean parser(Element formDataSourceFieldElement, FormDataSource formDataSource) {
			FormDataSourceFieldBoolean formDataSourceField = super.parser(formDataSourceFieldElement, formDataSource);
			formDataSourceField.displayStyle = getDisplayStyleProperty(formDataSourceFieldElement);
			return formDataSourceField;
		}
		
		
		
	}
	
	/**
	 * Boolean editor. It adds only a display style to the shared editor settings.
	 */
	private class TypeBooleanEditor extends FormItemEditorParser<GOT_Form.FormDesign.FormItem_EditorBoolean> {

		@Override
		public FormItem_EditorBoolean parser(Element formItemElement, FormDesign formDesign) {
			FormItem_EditorBoolean formItem = super.parser(formItemElement, formDesign);
			formItem.displayStyle = getDisplayStyleProperty(formItemElement);
			return formItem;
		}

		@Override
		protected String getSupportType(Element element) {
			return "BooleanEditor";
		}
		
	}
	
	/**
	 * Plain button. It is the only button parser that reads ButtonType and DisplayStyle.
	 */
	private class TypeButton extends TypeButtonBase<GOT_Form.FormDesign.FormItem_Button> {

		@Override
		public FormItem_Button parser(Element formItemElement, FormDesign formDesign) {
			FormItem_Button formItem = super.parser(formItemElement, formDesign);
			// ButtonType text is translated rather than parsed with valueOf. "Submit" becomes
			// QuerySubmit, "Reset" becomes QueryReset, and blank becomes Normal. Any other text,
			// including a constant name such as "Normal", aborts with an ERPException. The match
			// is case-sensitive, so "submit" also fails.
			String buttonTypeText = getPropertyValue(formItemElement, "ButtonType");
			if (StringUtils.isNotBlank(buttonTypeText)) {
				if ("Submit".equals(buttonTypeText)) {
					formItem.buttonType = GOT_Property_ButtonType.QuerySubmit;
				} else if ("Reset".equals(buttonTypeText)) {
					formItem.buttonType = GOT_Property_ButtonType.QueryReset;
				} else {
					throw new ERPException(String.format("无效的按钮类型%s", buttonTypeText));
				}
			} else {
				formItem.buttonType = GOT_Property_ButtonType.Normal;
			}
			formItem.displayStyle = getDisplayStyleProperty(formItemElement);
			return formItem;
		}

		@Override
		protected String getSupportType(Element element) {
			return "Button";
		}
		
	}
	
	/**
	 * Shared layer for Button, ButtonMenu, MenuItemButton and SubFormButton. It reads the label,
	 * icon, shortcut, bound data source, save and multi-select flags, and the authority level.
	 */
	private abstract class TypeButtonBase<T extends GOT_Form.FormDesign.FormItem_ButtonBase>
		extends FormItemParser<T> {
		
		@Override
		public T parser(Element formItemElement, FormDesign formDesign) {
			T formItem = super.parser(formItemElement, formDesign);
			formItem.label = getLabelProperty(formItemElement);
			formItem.hasIcon = getPropertyBooleanValue(formItemElement, "HasIcon");
			formItem.shortCut = getPropertyValue(formItemElement, "ShortCut");
			formItem.dataSource_refid = getPropertyRefInnerid(formItemElement, "DataSource");
			formItem.autoSaveRecord = getPropertyBooleanValue(formItemElement, "AutoSaveRecord");
			formItem.allowMultiSelect = getPropertyBooleanValue(formItemElement, "AllowMultiSelect");
			// AuthorityLevel has no blank fallback. Its text must be an exact
			// GOT_Property_AuthorityLevel constant name, or valueOf throws and the whole form
			// fails to parse.
			formItem.authorityLevel = GOT_Property_AuthorityLevel.valueOf(getPropertyValue(formItemElement, "AuthorityLevel"));
			return formItem;
		}
		
	}
	
	/**
	 * Button group container. The override only narrows the return type, so the result carries the
	 * generic item settings plus Layout and nothing else.
	 */
	private class TypeButtonGroup extends TypeContainer<GOT_Form.FormDesign.FormItem_ButtonGroup> {

		@Override
		public FormItem_ButtonGroup parser(Element formItemElement, FormDesign formDesign) {
			return super.parser(formItemElement, formDesign);
		}

		@Override
		protected String getSupportType(Element element) {
			return "ButtonGroup";
		}
		
	}
	
	/**
	 * Drop-down menu button. It keeps exactly the shared button settings; the menu entries are
	 * separate FormItem elements that are parsed on their own.
	 */
	private class TypeButtonMenu extends TypeButtonBase<GOT_Form.FormDesign.FormItem_ButtonMenu> {

		@Override
		public FormItem_ButtonMenu parser(Element formItemElement, FormDesign formDesign) {
			return super.parser(formItemElement, formDesign);
		}

		@Override
		protected String getSupportType(Element element) {
			return "ButtonMenu";
		}
		
	}
	
	/**
	 * Component data-source field. It skips the normal-field layer, so it gets no help text,
	 * display length, default value or display style, only the base properties plus AllowEdit and
	 * Visible.
	 */
	private class TypeComponent extends FormDataSourceFieldParser<GOT_Form.FormDataSource.FormDataSourceFieldComponent> {

		@Override
		protected String getSupportType(Element element) {
			return "Component";
		}

		@Override
		public FormDataSourceFieldComponent parser(Element formDataSourceFieldElement, FormDataSource formDataSource) {
			FormDataSourceFieldComponent formDataSourceField = super.parser(formDataSourceFieldElement, formDataSource);
			// Same AllowEdit rule as the normal fields: an exact constant name, or Empty when
			// blank.
			String allowEditText = getPropertyValue(formDataSourceFieldElement, "AllowEdit");
			if (StringUtils.isNotBlank(allowEditText)) {
				formDataSourceField.allowEdit = GOT_Property_AllowEdit.valueOf(allowEditText);
			} else {
				formDataSourceField.allowEdit = GOT_Property_AllowEdit.Empty;
			}
			formDataSourceField.visible = getBooleanProperty(formDataSourceFieldElement, "Visible");
			return formDataSourceField;
		}
		
		
		
	}
	
	/**
	 * Base for item types that hold child items in a layout. It reads only Layout on top of the
	 * generic FormItem settings.
	 */
	private abstract class TypeContainer<T extends GOT_Form.FormDesign.FormItem_Container>
		extends FormItemParser<T> {

		@Override
		public T parser(Element formItemElement, FormDesign formDesign) {
			T formItem = super.parser(formItemElement, formDesign);
			formItem.layout = getLayoutProperty(formItemElement);
			return formItem;
		}
		
	}
	
	/**
	 * Data grid. It is a container bound to a data source, with row count, frozen columns, header
	 * height and toolbar settings.
	 */
	private class TypeDataGrid extends TypeContainer<GOT_Form.FormDesign.FormItem_DataGrid> {

		@Override
		public FormItem_DataGrid parser(Element formItemElement, FormDesign formDesign) {
			FormItem_DataGrid formItem = super.parser(formItemElement, formDesign);
			formItem.dataSource_refid = getPropertyRefInnerid(formItemElement, "DataSource");
			// Rows is read as an int by the base helper, while FreezeColumns below is parsed
			// locally and only when present.
			formItem.rows = getPropertyIntValue(formItemElement, "Rows");
			// A blank FreezeColumns leaves the field at its model default. Text such as "2"
			// becomes 2, and non-numeric text makes Integer.parseInt throw NumberFormatException.
			String freezeColumnsText = getPropertyValue(formItemElement, "FreezeColumns");
			if (StringUtils.isNotBlank(freezeColumnsText)) {
				formItem.freezeColumns = Integer.parseInt(freezeColumnsText);
			}
			// HeaderHeight has no blank fallback. Its text must be a
			// GOT_Property_DataGridHeaderHeight constant name.
			formItem.headerHeight = GOT_Property_DataGridHeaderHeight.valueOf(getPropertyValue(formItemElement, "HeaderHeight"));
			// ShowToolbar is assigned only when present, so a missing property keeps the model's
			// own default. Boolean.parseBoolean treats any text other than a case-insensitive
			// "true" as false.
			String showToolbar = getPropertyValue(formItemElement, "ShowToolbar");
			if (StringUtils.isNotBlank(showToolbar)) {
				formItem.showToolbar = Boolean.parseBoolean(showToolbar);
			}
			return formItem;
		}

		@Override
		protected String getSupportType(Element element) {
			return "DataGrid";
		}
		
	}
	
	/**
	 * Date data-source field. It adds NotNull and a display style.
	 */
	private class TypeDate extends FormDataSourceFieldNormalParser<GOT_Form.FormDataSource.FormDataSourceFieldDate> {

		@Override
		protected String getSupportType(Element element) {
			return "Date";
		}

		@Override
		public FormDataSourceFieldDate parser(Element formDataSourceFieldElement, FormDataSource formDataSource) {
			FormDataSourceFieldDate formDataSourceField = super.parser(formDataSourceFieldElement, formDataSource);
			// Data-source fields keep NotNull as the raw getBooleanProperty result. The editor
			// parsers instead use getNotNullPropertyEnum.
			formDataSourceField.notnull = getBooleanProperty(formDataSourceFieldElement, "NotNull");
			formDataSourceField.displayStyle = getDisplayStyleProperty(formDataSourceFieldElement);
			return formDataSourceField;
		}

	}
	
	/**
	 * Date editor. It adds a validation pattern (Regular), a display style and a NotNull setting.
	 */
	private class TypeDateEditor extends FormItemEditorParser<GOT_Form.FormDesign.FormItem_EditorDate> {

		@Override
		public FormItem_EditorDate parser(Element formItemElement, FormDesign formDesign) {
			FormItem_EditorDate formItem = super.parser(formItemElement, formDesign);
			formItem.regular = getRegularProperty(formItemElement);
			formItem.displayStyle = getDisplayStyleProperty(formItemElement);
			formItem.notNull = getNotNullPropertyEnum(formItemElement);
			return formItem;
		}

		@Override
		protected String getSupportType(Element element) {
			return "DateEditor";
		}
		
	}
	
	/**
	 * DateTime data-source field. Its settings are the same as the Date field's.
	 */
	private class TypeDateTime extends FormDataSourceFieldNormalParser<GOT_Form.FormDataSource.FormDataSourceFieldDateTime> {

		@Override
		protected String getSupportType(Element element) {
			return "DateTime";
		}

		@Override
		public FormDataSourceFieldDateTime parser(Element formDataSourceFieldElement, FormDataSource formDataSource) {
			FormDataSourceFieldDateTime formDataSourceField = super.parser(formDataSourceFieldElement, formDataSource);
			formDataSourceField.notnull = getBooleanProperty(formDataSourceFieldElement, "NotNull");
			formDataSourceField.displayStyle = getDisplayStyleProperty(formDataSourceFieldElement);
			return formDataSourceField;
		}

	}
	
	/**
	 * DateTime editor. Its settings are the same as the Date editor's.
	 */
	private class TypeDateTimeEditor extends FormItemEditorParser<GOT_Form.FormDesign.FormItem_EditorDateTime> {

		@Override
		public FormItem_EditorDateTime parser(Element formItemElement, FormDesign formDesign) {
			FormItem_EditorDateTime formItem = super.parser(formItemElement, formDesign);
			formItem.regular = getRegularProperty(formItemElement);
			formItem.displayStyle = getDisplayStyleProperty(formItemElement);
			formItem.notNull = getNotNullPropertyEnum(formItemElement);
			return formItem;
		}

		@Override
		protected String getSupportType(Element element) {
			return "DateTimeEditor";
		}
		
	}
	
	/**
	 * Decimal data-source field. It adds NotNull and the number formatting settings: show zero,
	 * thousand separator and display decimals.
	 */
	private class TypeDecimal extends FormDataSourceFieldNormalParser<GOT_Form.FormDataSource.FormDataSourceFieldDecimal> {

		@Override
		protected String getSupportType(Element element) {
			return "Decimal";
		}

		@Override
		public FormDataSourceFieldDecimal parser(Element formDataSourceFieldElement, FormDataSource formDataSource) {
			FormDataSourceFieldDecimal formDataSourceField = super.parser(formDataSourceFieldElement, formDataSource);
			formDataSourceField.notnull = getBooleanProperty(formDataSourceFieldElement, "NotNull");
			formDataSourceField.showZero = getShowZeroProperty(formDataSourceFieldElement);
			formDataSourceField.thousandSeperator = getThousandSeperatorProperty(formDataSourceFieldElement);
			formDataSourceField.displayDecimals = getDisplayDecimalsProperty(formDataSourceFieldElement);
			formDataSourceField.displayStyle = getDisplayStyleProperty(formDataSourceFieldElement);
			return formDataSourceField;
		}
		
	}
	
	/**
	 * Decimal editor. It carries the most settings of any editor: precision, rounding, validation
	 * pattern, number formatting and NotNull.
	 */
	private class TypeDecimalEditor extends FormItemEditorParser<GOT_Form.FormDesign.FormItem_EditorDecimal> {

		@Override
		public FormItem_EditorDecimal parser(Element formItemElement, FormDesign formDesign) {
			FormItem_EditorDecimal formItem = super.parser(formItemElement, formDesign);
			formItem.numOfDecimals = getNumOfDecimalsProperty(formItemElement);
			formItem.roundOff = getRoundOfPropertyf(formItemElement);
			formItem.regular = getRegularProperty(formItemElement);
			formItem.showZero = getShowZeroProperty(formItemElement);
			formItem.thousandSeperator = getThousandSeperatorProperty(formItemElement);
			formItem.displayDecimals = getDisplayDecimalsProperty(formItemElement);
			formItem.displayStyle = getDisplayStyleProperty(formItemElement);
			formItem.notNull = getNotNullPropertyEnum(formItemElement);
			return formItem;
		}

		@Override
		protected String getSupportType(Element element) {
			return "DecimalEditor";
		}
		
	}
	
	/**
	 * Divided box container. Like ButtonGroup, it carries only the generic item settings plus
	 * Layout.
	 */
	private class TypeDividedBox extends TypeContainer<GOT_Form.FormDesign.FormItem_DividedBox> {

		@Override
		public FormItem_DividedBox parser(Element formItemElement, FormDesign formDesign) {
			return super.parser(formItemElement, formDesign);
		}

		@Override
		protected String getSupportType(Element element) {
			return "DividedBox";
		}
		
	}
	
	/**
	 * Enum data-source field. It adds only a display style.
	 */
	private class TypeEnum extends FormDataSourceFieldNormalParser<GOT_Form.FormDataSource.FormDataSourceFieldEnum> {

		@Override
		protected String getSupportType(Element element) {
			return "Enum";
		}

		@Override
		public FormDataSourceFieldEnum parser(Element formDataSourceFieldElement, FormDataSource formDataSource) {
			FormDataSourceFieldEnum formDataSourceField = super.parser(formDataSourceFieldElement, formDataSource);
			formDataSourceField.displayStyle = getDisplayStyleProperty(formDataSourceFieldElement);
			return formDataSourceField;
		}

	}
	
	/**
	 * Enum editor. Unlike the other editors, it reads no NotNull setting.
	 */
	private class TypeEnumEditor extends FormItemEditorParser<GOT_Form.FormDesign.FormItem_EditorEnum> {

		@Override
		public FormItem_EditorEnum parser(Element formItemElement, FormDesign formDesign) {
			FormItem_EditorEnum formItem = super.parser(formItemElement, formDesign);
			// The Source property has no blank fallback. It must name a GOT_Property_EnumSource
			// constant exactly.
			formItem.enumSource = GOT_Property_EnumSource.valueOf(getPropertyValue(formItemElement, "Source"));
			formItem.regular = getRegularProperty(formItemElement);
			formItem.displayStyle = getDisplayStyleProperty(formItemElement);
			return formItem;
		}

		@Override
		protected String getSupportType(Element element) {
			return "EnumEditor";
		}
		
	}
	
	/**
	 * Field group container. It can bind to a data source and to a referenced component, and it
	 * controls how many rows or columns its children use.
	 */
	private class TypeFieldGroup extends TypeContainer<GOT_Form.FormDesign.FormItem_FieldGroup> {

		@Override
		public FormItem_FieldGroup parser(Element formItemElement, FormDesign formDesign) {
			FormItem_FieldGroup formItem = super.parser(formItemElement, formDesign);
			formItem.label =  getLabelProperty(formItemElement);
			formItem.dataSource_refid = getPropertyInnerId(formItemElement, "DataSource");
			// Component is kept as two ids, the referenced entity and the inner id within it,
			// matching the way editors store Extends.
			formItem.component_refEntityId = getPropertyRefEntityId(formItemElement, "Component");
			formItem.component_refInnerId = getPropertyRefInnerid(formItemElement, "Component");
			formItem.displayLength = getDisplayLengthProperty(formItemElement);
			formItem.rowsOrColumns = getPropertyIntValue(formItemElement, "RowsOrColumns");
			formItem.boxJustify = getPropertyBooleanValue(formItemElement, "BoxJustify");
			return formItem;
		}

		@Override
		protected String getSupportType(Element element) {
			return "FieldGroup";
		}
		
	}
	
	/**
	 * Group container. It has a label, a group type, and flags for showing the label and
	 * collapsing.
	 */
	private class TypeGroup extends TypeContainer<GOT_Form.FormDesign.FormItem_Group> {

		@Override
		public FormItem_Group parser(Element formItemElement, FormDesign formDesign) {
			FormItem_Group formItem = super.parser(formItemElement, formDesign);
			formItem.label = getLabelProperty(formItemElement);
			// A blank GroupType defaults to Normal. Any other text must be an exact
			// GOT_Property_GroupType constant name.
			String groupTypeeText = getPropertyValue(formItemElement, "GroupType");
			if (StringUtils.isNotBlank(groupTypeeText)) {
				formItem.groupType = GOT_Property_GroupType.valueOf(groupTypeeText);
			} else {
				formItem.groupType = GOT_Property_GroupType.Normal;
			}
			formItem.showLabel = getPropertyBooleanValue(formItemElement, "ShowLabel");
			formItem.collapsible = getPropertyBooleanValue(formItemElement, "Collapsible");
			return formItem;
		}

		@Override
		protected String getSupportType(Element element) {
			return "Group";
		}
		
	}
	
	/**
	 * Image item. It takes its picture from a bound data source or from a URL with a suffix, and
	 * has popup, layout and fallback-image settings.
	 */
	private class TypeImage extends FormItemParser<GOT_Form.FormDesign.FormItem_Image> {

		@Override
		public FormItem_Image parser(Element formItemElement, FormDesign formDesign) {
			FormItem_Image formItem = super.parser(formItemElement, formDesign);
			formItem.dataSource_refid = getPropertyRefInnerid(formItemElement, "DataSource");
			formItem.url = getPropertyValue(formItemElement, "URL");
			formItem.suffix = getPropertyValue(formItemElement, "Suffix");
			// A blank PopupMode becomes None, while a blank ImageLayoutMode leaves that field at
			// its model default. The two optional enums are handled differently.
			String popupModeText = getPropertyValue(formItemElement, "PopupMode");
			if (StringUtils.isNotBlank(popupModeText)) {
				formItem.popupMode = GOT_Property_PopupMode.valueOf(popupModeText);
			} else {
				formItem.popupMode = GOT_Property_PopupMode.None;
			}
			String imageLayoutModeText = getPropertyValue(formItemElement, "ImageLayoutMode");
			if (StringUtils.isNotBlank(imageLayoutModeText)) {
				formItem.imageLayoutMode = GOT_Property_ImageLayoutMode.valueOf(imageLayoutModeText);
			}
			formItem.failureImage = getPropertyValue(formItemElement, "FailureImage");
			// MultipleImage is turned into a primitive flag by calling parseBoolean on the
			// getBooleanProperty result. Other parsers store that result as is.
			formItem.multipleImage = getBooleanProperty(formItemElement, "MultipleImage").parseBoolean();
			return formItem;
		}

		@Override
		protected String getSupportType(Element element) {
			return "Image";
		}
		
	}
	
	/**
	 * Long data-source field. It adds NotNull, show zero and thousand separator, but no display
	 * decimals or display style.
	 */
	private class TypeLong extends FormDataSourceFieldNormalParser<GOT_Form.FormDataSource.FormDataSourceFieldLong> {

		@Override
		protected String getSupportType(Element element) {
			return "Long";
		}

		@Override
		public FormDataSourceFieldLong parser(Element formDataSourceFieldElement, FormDataSource formDataSource) {
			FormDataSourceFieldLong formDataSourceField = super.parser(formDataSourceFieldElement, formDataSource);
			formDataSourceField.notnull = getBooleanProperty(formDataSourceFieldElement, "NotNull");
			formDataSourceField.showZero = getShowZeroProperty(formDataSourceFieldElement);
			formDataSourceField.thousandSeperator = getThousandSeperatorProperty(formDataSourceFieldElement);
			return formDataSourceField;
		}
		
	}
	
	/**
	 * Long editor. It adds a validation pattern, number formatting and NotNull.
	 */
	private class TypeLongEditor extends FormItemEditorParser<GOT_Form.FormDesign.FormItem_EditorLong> {

		@Override
		public FormItem_EditorLong parser(Element formItemElement, FormDesign formDesign) {
			FormItem_EditorLong formItem = super.parser(formItemElement, formDesign);
			formItem.regular = getRegularProperty(formItemElement);
			formItem.showZero = getShowZeroProperty(formItemElement);
			formItem.thousandSeperator = getThousandSeperatorProperty(formItemElement);
			formItem.notNull = getNotNullPropertyEnum(formItemElement);
			return formItem;
		}

		@Override
		protected String getSupportType(Element element) {
			return "LongEditor";
		}
		
	}
	
	/**
	 * Button that invokes a menu item. The target is taken as an entity-level reference.
	 */
	private class TypeMenuItemButton extends TypeButtonBase<GOT_Form.FormDesign.FormItem_MenuItemButton> {

		@Override
		public FormItem_MenuItemButton parser(Element formItemElement, FormDesign formDesign) {
			FormItem_MenuItemButton formItem = super.parser(formItemElement, formDesign);
			// MenuItem is read with getPropertyRefEntityId, so it refers to another model entity
			// rather than to a node inside this form.
			formItem.menuItem_refid = getPropertyRefEntityId(formItemElement, "MenuItem");
			return formItem;
		}

		@Override
		protected String getSupportType(Element element) {
			return "MenuItemButton";
		}
		
	}
	
	/**
	 * Plugin item. It binds a data source and column and names a plugin type with free-text
	 * parameters.
	 */
	private class TypePlugin extends FormItemParser<GOT_Form.FormDesign.FormItem_Plugin> {

		@Override
		protected String getSupportType(Element element) {
			return "Plugin";
		}

		@Override
		public FormItem_Plugin parser(Element formItemElement, FormDesign formDesign) {
			FormItem_Plugin formItem = super.parser(formItemElement, formDesign);
			formItem.dataSource_refid = getPropertyInnerId(formItemElement, "DataSource");
			formItem.dataColumn_refId = getPropertyRefInnerid(formItemElement, "DataColumn");
			// PluginType is required. When it is present, Parameters are read as raw text; when it
			// is blank, an ERPException is thrown using the id already set by the base parser.
			String pluginTypeText = getPropertyValue(formItemElement, "PluginType");
			if (StringUtils.isNotBlank(pluginTypeText)) {
				formItem.pluginType = GOT_Property_PluginType.valueOf(pluginTypeText);
				formItem.parameters = getPropertyValue(formItemElement, "Parameters");
			} else {
				throw new ERPException(ERPExceptionType.ERROR, String.format("FormItem【%s】PluginType无效", formItem.getId()));
			}
			return formItem;
		}
		
	}
	
	/**
	 * String data-source field. It adds only NotNull to the shared normal-field settings.
	 */
	private class TypeString extends FormDataSourceFieldNormalParser<GOT_Form.FormDataSource.FormDataSourceFieldString> {

		@Override
		protected String getSupportType(Element element) {
			return "String";
		}

		@Override
		public FormDataSourceFieldString parser(Element formDataSourceFieldElement, FormDataSource formDataSource) {
			FormDataSourceFieldString formDataSourceField = super.parser(formDataSourceFieldElement, formDataSource);
			formDataSourceField.notnull = getBooleanProperty(formDataSourceFieldElement, "NotNull");
			return formDataSourceField;
		}

	}
	
	/**
	 * String editor. It adds length, trimming, case change, validation and NotNull, plus lookup
	 * settings that link it to another form and a filter editor.
	 */
	private class TypeStringEditor extends FormItemEditorParser<GOT_Form.FormDesign.FormItem_EditorString> {

		@Override
		public FormItem_EditorString parser(Element formItemElement, FormDesign formDesign) {
			FormItem_EditorString formItem = super.parser(formItemElement, formDesign);
			formItem.stringSize = getStringSizeProperty(formItemElement);
			formItem.trim = getTrimProperty(formItemElement);
			formItem.changeCase = getChangeCaseProperty(formItemElement);
			formItem.regular = getRegularProperty(formItemElement);
			formItem.notNull = getNotNullPropertyEnum(formItemElement);
			// FormLookup refers to another entity, while FilterEditor is an inner id within this
			// form.
			formItem.formLookup_refid = getPropertyRefEntityId(formItemElement, "FormLookup");
			formItem.validateLookup = getBooleanProperty(formItemElement, "ValidateLookup");
			formItem.filterEditor_refid = getPropertyInnerId(formItemElement, "FilterEditor");
			// ReturnLookup and SearchMode have no blank fallback. Both texts must be exact
			// constant names, so a string editor missing either one makes valueOf throw.
			formItem.returnLookup = GOT_Property_ReturnLookup.valueOf(getPropertyValue(formItemElement, "ReturnLookup"));
			formItem.allowKeyIn = getPropertyBooleanValue(formItemElement, "AllowKeyIn");
			formItem.searchMode = GOT_Property_SearchMode.valueOf(getPropertyValue(formItemElement, "SearchMode"));
			return formItem;
		}

		@Override
		protected String getSupportType(Element element) {
			return "StringEditor";
		}
		
	}
	
	/**
	 * Button that opens another form. The target form is taken from the SubForm property as an
	 * entity reference.
	 */
	private class TypeSubFormButton extends TypeButtonBase<GOT_Form.FormDesign.FormItem_SubFormButton> {

		@Override
		public FormItem_SubFormButton parser(Element formItemElement, FormDesign formDesign) {
			FormItem_SubFormButton formItem = super.parser(formItemElement, formDesign);
			formItem.form_refid = getPropertyRefEntityId(formItemElement, "SubForm");
			return formItem;
		}

		@Override
		protected String getSupportType(Element element) {
			return "SubFormButton";
		}
		
	}
	
	/**
	 * Tab item. It extends FormItemParser directly rather than TypeContainer, so unlike TabPage it
	 * reads no Layout.
	 */
	private class TypeTab extends FormItemParser<GOT_Form.FormDesign.FormItem_Tab> {

		@Override
		public FormItem_Tab parser(Element formItemElement, FormDesign formDesign) {
			return super.parser(formItemElement, formDesign);
		}

		@Override
		protected String getSupportType(Element element) {
			return "Tab";
		}
		
	}
	
	/**
	 * Tab page container. It adds only a label to the layout.
	 */
	private class TypeTabPage extends TypeContainer<GOT_Form.FormDesign.FormItem_TabPage> {

		@Override
		public FormItem_TabPage parser(Element formItemElement, FormDesign formDesign) {
			FormItem_TabPage formItem = super.parser(formItemElement, formDesign);
			formItem.label = getLabelProperty(formItemElement);
			return formItem;
		}

		@Override
		protected String getSupportType(Element element) {
			return "TabPage";
		}
		
	}
	
	/**
	 * Table item. It gets generic item settings only; its rows and cells are separate FormItem
	 * elements.
	 */
	private class TypeTable extends FormItemParser<GOT_Form.FormDesign.FormItem_Table> {

		@Override
		public FormItem_Table parser(Element formItemElement, FormDesign formDesign) {
			return super.parser(formItemElement, formDesign);
		}

		@Override
		protected String getSupportType(Element element) {
			return "Table";
		}
		
	}
	
	/**
	 * Table cell container. Its row and column spans come from the base int helper.
	 */
	private class TypeTableCell extends TypeContainer<GOT_Form.FormDesign.FormItem_TableCell> {

		@Override
		public FormItem_TableCell parser(Element formItemElement, FormDesign formDesign) {
			FormItem_TableCell formItem = super.parser(formItemElement, formDesign);
			formItem.rowSpan = getPropertyIntValue(formItemElement, "RowSpan");
			formItem.colSpan = getPropertyIntValue(formItemElement, "ColSpan");
			return formItem;
		}

		@Override
		protected String getSupportType(Element element) {
			return "TableCell";
		}
		
	}
	
	/**
	 * Table row. Like Table, it keeps only the generic item settings and no Layout.
	 */
	private class TypeTableRow extends FormItemParser<GOT_Form.FormDesign.FormItem_TableRow> {

		@Override
		public FormItem_TableRow parser(Element formItemElement, FormDesign formDesign) {
			return super.parser(formItemElement, formDesign);
		}

		@Override
		protected String getSupportType(Element element) {
			return "TableRow";
		}
		
	}
	
	/**
	 * Static text item. It has a label and a display size and no data binding.
	 */
	private class TypeText extends FormItemParser<GOT_Form.FormDesign.FormItem_Text> {

		@Override
		protected String getSupportType(Element element) {
			return "Text";
		}

		@Override
		public FormItem_Text parser(Element formItemElement, FormDesign formDesign) {
			FormItem_Text formItem = super.parser(formItemElement, formDesign);
			formItem.label = getLabelProperty(formItemElement);
			formItem.displayLength = getDisplayLengthProperty(formItemElement);
			formItem.displayHeight = getDisplayHeightProperty(formItemElement);
			return formItem;
		}
		
	}
	
	/**
	 * Time data-source field. Its settings are the same as the Date field's.
	 */
	private class TypeTime extends FormDataSourceFieldNormalParser<GOT_Form.FormDataSource.FormDataSourceFieldTime> {

		@Override
		protected String getSupportType(Element element) {
			return "Time";
		}

		@Override
		public FormDataSourceFieldTime parser(Element formDataSourceFieldElement, FormDataSource formDataSource) {
			FormDataSourceFieldTime formDataSourceField = super.parser(formDataSourceFieldElement, formDataSource);
			formDataSourceField.notnull = getBooleanProperty(formDataSourceFieldElement, "NotNull");
			formDataSourceField.displayStyle = getDisplayStyleProperty(formDataSourceFieldElement);
			return formDataSourceField;
		}

		
	}
	
	/**
	 * Time editor. Its settings are the same as the Date editor's.
	 */
	private class TypeTimeEditor extends FormItemEditorParser<GOT_Form.FormDesign.FormItem_EditorTime> {

		@Override
		public FormItem_EditorTime parser(Element formItemElement, FormDesign formDesign) {
			FormItem_EditorTime formItem = super.parser(formItemElement, formDesign);
			formItem.regular = getRegularProperty(formItemElement);
			formItem.displayStyle = getDisplayStyleProperty(formItemElement);
			formItem.notNull = getNotNullPropertyEnum(formItemElement);
			return formItem;
		}

		@Override
		protected String getSupportType(Element element) {
			return "TimeEditor";
		}
		
	}
	
	/**
	 * Registry searched by getFormDataSourceFieldParser in insertion order. Every registered
	 * parser returns a different type string, so at most one parser can claim an element.
	 */
	private List<FormDataSourceFieldParser<? extends FormDataSourceField>> formDataSourceFieldParsers = new ArrayList<Dom4jFormParser.FormDataSourceFieldParser<? extends FormDataSourceField>>();
	/**
	 * Registry searched by getFormItemParser. Editor types and layout types share this one list,
	 * and their type strings are all distinct.
	 */
	private List<FormItemParser<? extends FormItem>> formItemParsers = new ArrayList<Dom4jFormParser.FormItemParser<? extends FormItem>>();
	
	/**
	 * The parsers are inner, non-static classes, so they are created here, where the enclosing
	 * instance and its inherited property readers exist. A new field or item type needs a parser
	 * class and a registration line in this constructor; otherwise lookup throws for that type.
	 */
	public Dom4jFormParser() {
		formDataSourceFieldParsers.add(new TypeString());
		formDataSourceFieldParsers.add(new TypeLong());
		formDataSourceFieldParsers.add(new TypeDecimal());
		formDataSourceFieldParsers.add(new TypeDate());
		formDataSourceFieldParsers.add(new TypeTime());
		formDataSourceFieldParsers.add(new TypeDateTime());
		formDataSourceFieldParsers.add(new TypeBoolean());
		formDataSourceFieldParsers.add(new TypeEnum());
		formDataSourceFieldParsers.add(new TypeComponent());
		
		formItemParsers.add(new TypeStringEditor());
		formItemParsers.add(new TypeLongEditor());
		formItemParsers.add(new TypeDecimalEditor());
		formItemParsers.add(new TypeDateEditor());
		formItemParsers.add(new TypeTimeEditor());
		formItemParsers.add(new TypeDateTimeEditor());
		formItemParsers.add(new TypeBooleanEditor());
		formItemParsers.add(new TypeEnumEditor());
		
		formItemParsers.add(new TypeText());
		formItemParsers.add(new TypeFieldGroup());
		formItemParsers.add(new TypeButton());
		formItemParsers.add(new TypeMenuItemButton());
		formItemParsers.add(new TypeSubFormButton());
		formItemParsers.add(new TypeButtonGroup());
		formItemParsers.add(new TypeButtonMenu());
		formItemParsers.add(new TypeDataGrid());
		formItemParsers.add(new TypeGroup());
		formItemParsers.add(new TypeDividedBox());
		formItemParsers.add(new TypeTab());
		formItemParsers.add(new TypeTabPage());
		formItemParsers.add(new TypeImage());
		formItemParsers.add(new TypePlugin());
		formItemParsers.add(new TypeTable());
		formItemParsers.add(new TypeTableRow());
		formItemParsers.add(new TypeTableCell());
	}
	
	/**
	 * Root of the data-source field parser chain. It creates the model object, recognises matching
	 * elements and reads the properties every field shares.
	 */
	private abstract class FormDataSourceFieldParser<T extends GOT_Form.FormDataSource.FormDataSourceField> {
		
		/**
		 * The concrete model class, derived once per parser instance from the generic type
		 * argument of its direct superclass.
		 */
		private Class<T> clazz;
		
		/**
		 * getGenericSuperclass is taken from the concrete subclass. For TypeBoolean that is
		 * FormDataSourceFieldNormalParser<FormDataSourceFieldBoolean>, so argument 0 is
		 * FormDataSourceFieldBoolean. This only works if every concrete parser directly extends a
		 * generic parser class whose first type argument is the model class. An extra non-generic
		 * level in between would break the cast.
		 */
		@SuppressWarnings("unchecked")
		FormDataSourceFieldParser() {
			clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
				.getActualTypeArguments()[0];
		}

		/**
		 * Returns true only for a non-null element named FormDataSourceField whose type attribute
		 * equals this parser's type string. The comparison is exact and case-sensitive.
		 */
		final boolean supports(Element element) {
			if (element == null) {
			    return false;
			} 
			if ("FormDataSourceField".equals(element.getName()) == false) {
				return false;
			}
			if (element.attributeValue("type").equals(getSupportType(element))) {
				return true;
			}
			return false;
		}
		
		/**
		 * Returns the type attribute value this parser handles. All implementations return a
		 * constant and ignore the element.
		 */
		protected abstract String getSupportType(Element element);
		
		/**
		 * Creates the model object reflectively. It takes the first public constructor and passes
		 * the owning FormDataSource as its single argument. Reflection returns constructors in no
		 * fixed order, so the model class needs exactly one public constructor.
		 */
		@SuppressWarnings("unchecked")
		private T newFormDataSourceField(Element element, FormDataSource formDataSource) {
			try {
				Constructor<T> constructor = (Constructor<T>) clazz.getConstructors()[0];
				
				T formDataSourceField = constructor.newInstance(formDataSource);
				// Id, name and the created and modified layer attributes are copied before any
				// type-specific property is read.
				formDataSourceField.id = getIdAttribute(element);
				formDataSourceField.name = getNameAttribute(element);
				formDataSourceField.createdLayer = element.attributeValue("createdLayer");
				formDataSourceField.modifiedLayer = element.attributeValue("modifiedLayer");
				return formDataSourceField;
			} catch (Exception e) {
				throw new ERPException(String.format("构造%s实例对象错误", clazz.getSimpleName()), e);
			}
		}
		
		/**
		 * First link of the parser chain: every subclass calls super.parser and then adds its own
		 * properties. Field is kept both as an inner reference id and as its raw text.
		 */
		public T parser(Element formDataSourceFieldElement, FormDataSource formDataSource) {
			T formDataSourceField = newFormDataSourceField(formDataSourceFieldElement, formDataSource);
			formDataSourceField.field_refid = getPropertyRefInnerid(formDataSourceFieldElement, "Field");
			formDataSourceField.field_Text = getPropertyValue(formDataSourceFieldElement, "Field");
			formDataSourceField.label = getLabelProperty(formDataSourceFieldElement);
			formDataSourceField.fetch = getPropertyBooleanValue(formDataSourceFieldElement, "Fetch");
			return formDataSourceField;
		}
		
	}
	
	/**
	 * Root of the form item parser chain. It mirrors FormDataSourceFieldParser: reflective
	 * creation, type matching, and the generic properties every item shares.
	 */
	abstract class FormItemParser<T extends GOT_Form.FormDesign.FormItem> {
		
		private Class<T> clazz;
		
		/**
		 * Resolves the model class the same way as the field parser, so each concrete item parser
		 * must also directly extend a generic parser with the model class first.
		 */
		@SuppressWarnings("unchecked")
		protected FormItemParser() {
			clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
				.getActualTypeArguments()[0];
		}

		/**
		 * Returns true only for a non-null element named FormItem whose type attribute exactly
		 * equals this parser's type string.
		 */
		final boolean supports(Element element) {
			if (element == null) {
			    return false;
			} 
			if ("FormItem".equals(element.getName()) == false) {
				return false;
			}
			if (element.attributeValue("type").equals(getSupportType(element))) {
				return true;
			}
			return false;
		}
		
		protected abstract String getSupportType(Element element);
		
		/**
		 * The first public constructor receives the FormDesign as its only argument, and the same
		 * single-constructor requirement applies.
		 */
		@SuppressWarnings("unchecked")
		private T newFormItem(Element element, FormDesign formDesign) {
			try {
				Constructor<T> constructor = (Constructor<T>) clazz.getConstructors()[0];
				
				T formItem = constructor.newInstance(formDesign);
				formItem.id = getIdAttribute(element);
				formItem.name = getNameAttribute(element);
				formItem.createdLayer = element.attributeValue("createdLayer");
				formItem.modifiedLayer = element.attributeValue("modifiedLayer");
				return formItem;
			} catch (Exception e) {
				throw new ERPException(String.format("构造%s实例对象错误", clazz.getSimpleName()), e);
			}
			
		}
		
		/**
		 * Reads the settings every item shares: size as raw text, visibility, placeholder, edit
		 * permission and tab skipping.
		 */
		public T parser(Element formItemElement, FormDesign formDesign) {
			T formItem = newFormItem(formItemElement, formDesign);
			formItem.id = getIdAttribute(formItemElement);
			formItem.name = getNameAttribute(formItemElement);
			formItem.width = getPropertyValue(formItemElement, "Width");
			formItem.height = getPropertyValue(formItemElement, "Height");
			formItem.visible = getBooleanProperty(formItemElement, "Visible");
			formItem.placeHolder = getPropertyBooleanValue(formItemElement, "PlaceHolder");
			// Here AllowEdit is read as a boolean-like text rather than a constant name. Blank
			// becomes Empty, "true" in any case (for example "TRUE") becomes Always, and any other
			// non-blank text, such as "false", becomes Never.
			String allowEditorText = getPropertyValue(formItemElement, "AllowEdit");
			if (StringUtils.isBlank(allowEditorText)) {
				formItem.allowEdit = GOT_Property_AllowEdit.Empty; 
			} else {
				if ("true".equalsIgnoreCase(allowEditorText)) {
					formItem.allowEdit = GOT_Property_AllowEdit.Always;
				} else {
					formItem.allowEdit = GOT_Property_AllowEdit.Never;
				}
				
			}
			
			// SkipTab is read last.
			formItem.skipTab = getPropertyBooleanValue(formItemElement, "SkipTab");
			return formItem;
		}
		
	}

	/**
	 * Accepts any non-null element named Form and does not check attributes or children.
	 */
	@Override
	public boolean supports(Element element) {
		if (element == null) {
		    return false;
		} 
		if ("Form".equals(element.getName()) == false) {
			return false;
		}
		return true;
	}
	
	/**
	 * Reads the form in a fixed order: header properties, then data sources, then design. Relation
	 * items and item parents are stored as reference ids, so these steps do not depend on each
	 * other's results. The unchecked warning is suppressed because dom4j's elements and
	 * selectNodes return raw lists that are assigned to List<Element>.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public GOT_Form parser(Element element) {
		
		// The base parser creates the GOT_Form and fills its common attributes before the
		// form-specific properties are added.
		GOT_Form form = super.parser(element);
		form.title = getPropertyValue(element, "Title");
		String formTypeText = getPropertyValue(element, "FormType");
		// FormType has no blank fallback and must be an exact GOT_Property_FormType constant name.
		form.formType = GOT_Property_FormType.valueOf(formTypeText);
		
		// dom4j's element returns null when the child is missing, so a Form without
		// FormDataSources or, further down, FormDesign cannot be parsed.
		Element formDataSourcesElement = element.element("FormDataSources");
		FormDataSources formDataSources = form.new FormDataSources();
		formDataSources.name = getNameAttribute(formDataSourcesElement);
		// ReturnTable is read with getPropertyRefInnerid, but ReturnField with getPropertyInnerId.
		formDataSources.returnTable_refid = getPropertyRefInnerid(formDataSourcesElement, "ReturnTable");
		formDataSources.returnField_refid = getPropertyInnerId(formDataSourcesElement, "ReturnField");
		// Only direct FormDataSource children are visited, in document order, and they are
		// appended to sources in that same order.
		List<Element> formDataSourceElements = formDataSourcesElement.elements("FormDataSource");
		for (Element formDataSourceElement: formDataSourceElements) {
			FormDataSource formDataSource;
			
			// Whether a source is a root or a join depends on these two properties, as worked out
			// below.
			String joinSourceInnerId = getPropertyInnerId(formDataSourceElement, "JoinSource");
			String joinTypeText = getPropertyValue(formDataSourceElement, "JoinType");
			
			// A blank JoinSource, or a JoinType of Active, Passive or Delayed, produces a root
			// source. For example, JoinSource ds1 with JoinType Active gives a root with
			// relationType Active, and a blank JoinSource gives a root with relationType None
			// whatever JoinType says. Any other JoinType with a non-blank JoinSource produces a
			// join source.
			if (StringUtils.isBlank(joinSourceInnerId)
				|| GOT_Property_RelationType.Active.name().equals(joinTypeText)
				|| GOT_Property_RelationType.Passive.name().equals(joinTypeText)
				|| GOT_Property_RelationType.Delayed.name().equals(joinTypeText)) {
				
				FormDataSourceRoot rootFormDataSource = form.new FormDataSourceRoot();
				rootFormDataSource.relationSource_refid = joinSourceInnerId;
				// By this point a non-blank JoinSource implies that JoinType is Active, Passive or
				// Delayed, so valueOf on GOT_Property_RelationType always finds a constant here.
				if (StringUtils.isNotBlank(joinSourceInnerId)) {
					rootFormDataSource.relationType = GOT_Property_RelationType.valueOf(joinTypeText);
				} else {
					rootFormDataSource.relationType = GOT_Property_RelationType.None;
				}
				// Boolean.parseBoolean yields true only for a case-insensitive "true", so a
				// missing FetchAll means false.
				rootFormDataSource.fetchAll = Boolean.parseBoolean(getPropertyValue(formDataSourceElement, "FetchAll"));
				rootFormDataSource.defaultOrderBy_refid = getPropertyRefInnerid(formDataSourceElement, "DefaultOrderBy");
				rootFormDataSource.reverse = getPropertyBooleanValue(formDataSourceElement, "Reverse");
				// StartPosition and InsertAt have no blank fallback. Every root source needs both
				// as exact constant names.
				rootFormDataSource.startPosition = GOT_Property_StartPosition.valueOf(getPropertyValue(formDataSourceElement, "StartPosition"));
				rootFormDataSource.insertAt = GOT_Property_InsertAt.valueOf(getPropertyValue(formDataSourceElement, "InsertAt"));
				rootFormDataSource.externalJoin = getPropertyBooleanValue(formDataSourceElement, "ExternalJoin");
				rootFormDataSource.allowAdd = getPropertyBooleanValue(formDataSourceElement, "AllowAdd");
				rootFormDataSource.allowEdit = getPropertyBooleanValue(formDataSourceElement, "AllowEdit");
				rootFormDataSource.allowSave = getPropertyBooleanValue(formDataSourceElement, "AllowSave");
				rootFormDataSource.allowDelete = getPropertyBooleanValue(formDataSourceElement, "AllowDelete");
				rootFormDataSource.allowChangeQuery = getPropertyBooleanValue(formDataSourceElement, "AllowChangeQuery");
				rootFormDataSource.allowAttachment = getPropertyBooleanValue(formDataSourceElement, "AllowAttachment");
				rootFormDataSource.allowExport = getPropertyBooleanValue(formDataSourceElement, "AllowExport");
				// AllowFetchAll is the only flag read with the three-argument helper, passing
				// true.
				rootFormDataSource.allowFetchAll = getPropertyBooleanValue(formDataSourceElement, "AllowFetchAll", true);
				
				// A blank DataSourceType makes the source Normal. This type decides below whether
				// group-by and aggregation items are read.
				String dataSourceType = getPropertyValue(formDataSourceElement, "DataSourceType");
				if (StringUtils.isNotBlank(dataSourceType)) {
					rootFormDataSource.formDataSourceType = GOT_Property_FormDataSourceType.valueOf(dataSourceType);
				} else {
					rootFormDataSource.formDataSourceType = GOT_Property_FormDataSourceType.Normal;
				}				
				
				// CountTotalRecords is assigned only when present. Otherwise the model's own
				// default stays in place.
				String countTotalRecords = getPropertyValue(formDataSourceElement, "CountTotalRecords");
				if (StringUtils.isNotBlank(countTotalRecords)) {
					rootFormDataSource.countTotalRecords = Boolean.parseBoolean(countTotalRecords);
				}
				
				// The pivot source, column and aggregate column are each stored as a reference id
				// plus raw text, and only when their text is non-blank. The id is looked up only
				// after the text check passes.
				String pivotSourceValue = getPropertyValue(formDataSourceElement, "PivotSource");
				if (StringUtils.isNotBlank(pivotSourceValue)) {
					rootFormDataSource.pivotSource_innerId = getPropertyInnerId(formDataSourceElement, "PivotSource");
					rootFormDataSource.pivotSource_value = pivotSourceValue;
				}
				String pivotColumnValue = getPropertyValue(formDataSourceElement, "PivotColumn");
				if (StringUtils.isNotBlank(pivotColumnValue)) {
					rootFormDataSource.pivotColumn_refInnerId = getPropertyRefInnerid(formDataSourceElement, "PivotColumn");
					rootFormDataSource.pivotColumn_value = pivotColumnValue;
				}
				// A blank PivotAggregateType becomes Empty, so this field is always set, even for
				// non-pivot sources.
				String pivotAggregateTypeValue = getPropertyValue(formDataSourceElement, "PivotAggregateType");
				if (StringUtils.isNotBlank(pivotAggregateTypeValue)) {
					rootFormDataSource.pivotAggregateType = GOT_Property_PivotAggregateType.valueOf(pivotAggregateTypeValue);
				} else {
					rootFormDataSource.pivotAggregateType = GOT_Property_PivotAggregateType.Empty;
				}
				String pivotAggregateColumnValue = getPropertyValue(formDataSourceElement, "PivotAggregateColumn");
				if (StringUtils.isNotBlank(pivotAggregateColumnValue)) {
					rootFormDataSource.pivotAggregateColumn_refInnerId = getPropertyRefInnerid(formDataSourceElement, "PivotAggregateColumn");
					rootFormDataSource.pivotAggregateColumn_value = pivotAggregateColumnValue;
				}
				
				// Every root source gets a FormDataSourceGroupBy object, and it stays empty unless
				// the source type is Aggregate or Pivot.
				FormDataSourceGroupBy groupBy = rootFormDataSource.new FormDataSourceGroupBy();
				if (rootFormDataSource.formDataSourceType == GOT_Property_FormDataSourceType.Aggregate
					|| rootFormDataSource.formDataSourceType == GOT_Property_FormDataSourceType.Pivot) {
					
					// 添加FormDataSourceGroupByItem
					List<Element> groupItemElements  = formDataSourceElement.selectNodes("./FormDataSourceGroupBy/FormDataSourceGroupByItem");
					// Items come from the relative path
					// FormDataSourceGroupBy/FormDataSourceGroupByItem. A type of Field reads Field
					// and ArrayItem, and UnionField reads UnionSource, UnionField and ArrayItem.
					// Items of any other type are skipped without an error.
					for (Element groupItemElement: groupItemElements) {
						String groupByItemType = getTypeAttribute(groupItemElement);
						if ("Field".equals(groupByItemType)) {
							FormDataSourceGroupByItemField groupByItem = 
								groupBy.new FormDataSourceGroupByItemField();
							initGOTNode(groupByItem, groupItemElement);
							groupByItem.ref_FieldId = getPropertyRefInnerid(groupItemElement, "Field");
							groupByItem.ref_FieldName = getPropertyValue(groupItemElement, "Field");
							groupByItem.ref_ArrayItemId = getPropertyRefInnerid(groupItemElement, "ArrayItem");
							groupByItem.ref_ArrayItemName = getPropertyValue(groupItemElement, "ArrayItem");
							groupBy.groupByItems.add(groupByItem);
						} else if ("UnionField".equals(groupByItemType)) {
							FormDataSourceGroupByItemUnionField groupByItem = 
								groupBy.new FormDataSourceGroupByItemUnionField();
							initGOTNode(groupByItem, groupItemElement);
							groupByItem.ref_UnionSourceId = getPropertyInnerId(groupItemElement, "UnionSource");
							groupByItem.ref_UnionSourceName = getPropertyValue(groupItemElement, "UnionSource");
							groupByItem.ref_UnionFieldId = getPropertyRefInnerid(groupItemElement, "UnionField");
							groupByItem.ref_UnionFieldName = getPropertyValue(groupItemElement, "UnionField");
							groupByItem.ref_ArrayItemId = getPropertyRefInnerid(groupItemElement, "ArrayItem");
							groupByItem.ref_ArrayItemName = getPropertyValue(groupItemElement, "ArrayItem");
							groupBy.groupByItems.add(groupByItem);
						}
					}
				}
				rootFormDataSource.groupBy = groupBy;
				
				// An aggregation object is also always attached, but it is filled only for the
				// Aggregate type. A Pivot source gets group-by items and no aggregation items.
				FormDataSourceAggregation aggregation = rootFormDataSource.new FormDataSourceAggregation();
				if (rootFormDataSource.formDataSourceType == GOT_Property_FormDataSourceType.Aggregate) {
					List<Element> aggregationItemElements
						= formDataSourceElement.selectNodes("./FormDataSourceAggregation/FormDataSourceAggregationItem");
					// Each aggregation item records its Aggregate text as is. As with group-by,
					// item types other than Field and UnionField are skipped.
					for (Element aggregationItemElement: aggregationItemElements) {
						String aggregationItemType = getTypeAttribute(aggregationItemElement);
						if ("Field".equals(aggregationItemType)) {
							FormDataSourceAggregationItemField aggregationItem =
								aggregation.new FormDataSourceAggregationItemField();
							initGOTNode(aggregationItem, aggregationItemElement);
							aggregationItem.ref_FieldId = getPropertyRefInnerid(aggregationItemElement, "Field");
							aggregationItem.ref_FieldName = getPropertyValue(aggregationItemElement, "Field");
							aggregationItem.aggregate = getPropertyValue(aggregationItemElement, "Aggregate");
							aggregation.aggregationItems.add(aggregationItem);
						} else if ("UnionField".equals(aggregationItemType)) {
							FormDataSourceAggregationItemUnionField aggregationItem =
								aggregation.new FormDataSourceAggregationItemUnionField();
							initGOTNode(aggregationItem, aggregationItemElement);
							aggregationItem.id = aggregationItemElement.attributeValue("id");
							aggregationItem.name = aggregationItemElement.attributeValue("name");
							aggregationItem.ref_UnionSourceId = getPropertyInnerId(aggregationItemElement, "UnionSource");
							aggregationItem.ref_UnionSourceName = getPropertyValue(aggregationItemElement, "UnionSource");
							aggregationItem.ref_UnionFieldId = getPropertyRefInnerid(aggregationItemElement, "UnionField");
							aggregationItem.ref_UnionFieldName = getPropertyValue(aggregationItemElement, "UnionField");
							aggregationItem.aggregate = getPropertyValue(aggregationItemElement, "Aggregate");
							aggregation.aggregationItems.add(aggregationItem);
						}
					}
					
				}
				rootFormDataSource.aggregation = aggregation;
				
				
				// Root and join sources share the FormDataSource supertype, so the rest of the
				// loop treats both in the same way.
				formDataSource = rootFormDataSource;
			}else {
				// A join source keeps only its join source reference and its join type. The
				// JoinType text must be an exact GOT_Property_JoinType constant name.
				FormDataSourceJoin joinFormDataSource = form.new FormDataSourceJoin();
				joinFormDataSource.joinSource_refid = joinSourceInnerId;
				joinFormDataSource.joinType = GOT_Property_JoinType.valueOf(joinTypeText);
				formDataSource = joinFormDataSource;
			}
			
			// Id, name, table, label and layers are set on both kinds of source after the branch.
			// Because of this, the field parsers below see a fully identified owner.
			formDataSource.id = getIdAttribute(formDataSourceElement);
			formDataSource.name = getNameAttribute(formDataSourceElement);
			formDataSource.table_refid = getPropertyRefEntityId(formDataSourceElement, "Table");
			formDataSource.label = getLabelProperty(formDataSourceElement);
			formDataSource.createdLayer = formDataSourceElement.attributeValue("createdLayer");
			formDataSource.modifiedLayer = formDataSourceElement.attributeValue("modifiedLayer");
			
			// Fields are taken from FormDataSourceFields/FormDataSourceField in document order,
			// and each one is created with this source as its owner.
			List<Element> formDataSourceFieldElements = formDataSourceElement.selectNodes("./FormDataSourceFields/FormDataSourceField");
			for (Element formDataSourceFieldElement : formDataSourceFieldElements) {
				// Picks the parser by the field's type attribute and throws if no registered
				// parser matches.
				FormDataSourceFieldParser<? extends FormDataSourceField> formDataSourceFieldParser = getFormDataSourceFieldParser(formDataSourceFieldElement);
				FormDataSourceField formDataSourceField = formDataSourceFieldParser.parser(formDataSourceFieldElement, formDataSource);
				formDataSource.fields.add(formDataSourceField);
			}
			// The relation is parsed last, after all fields of the source.
			formDataSource.formDataSourceRelation = parserFormDataSourceRelation(formDataSource, formDataSourceElement);
			formDataSources.sources.add(formDataSource);
		}
		form.formDataSources = formDataSources;
		
		// The design element's size, resize, layout and edit settings are read before its items.
		Element formDesignElement = element.element("FormDesign");
		FormDesign formDesign = form.new FormDesign();
		formDesign.name = getNameAttribute(formDesignElement);
		formDesign.width = getPropertyIntValue(formDesignElement, "Width");
		formDesign.height = getPropertyIntValue(formDesignElement, "Height");
		formDesign.allowResize = getPropertyBooleanValue(formDesignElement, "AllowResize");
		// Layout on the design has no blank fallback and must be an exact GOT_Property_Layout
		// constant name.
		formDesign.layout = GOT_Property_Layout.valueOf(getPropertyValue(formDesignElement, "Layout"));
		formDesign.allowEdit = getPropertyBooleanValue(formDesignElement, "AllowEdit");
		// ".//FormItem" selects FormItem elements at any depth, in document order, so a parent
		// item is added before its children. All items end up in one flat list.
		List<Element> formItemElements = formDesignElement.selectNodes(".//FormItem");
		for (Element formItemElement : formItemElements) {
			FormItemParser<? extends FormItem> formItemParser = getFormItemParser(formItemElement);
			FormItem formItem = formItemParser.parser(formItemElement, formDesign);
			// The hierarchy is kept only as the id attribute of the item's XML parent element. For
			// a top-level item, that parent is whatever element directly contains it, such as
			// FormDesign itself.
			String parentFormItemId = getIdAttribute(formItemElement.getParent());
			formItem.parentFormItem_refId = parentFormItemId;
			formDesign.formItems.add(formItem);
		}
		form.formDesign = formDesign;
		
		return form;
	}

	/**
	 * Builds the relation of one data source from its FormDataSourceRelation child. The child must
	 * be present, because element returns null when it is missing.
	 */
	private FormDataSourceRelation parserFormDataSourceRelation(
		FormDataSource formDataSource, Element formDataSourceElement) {
		
		Element formDataSourceRelationElement = formDataSourceElement.element("FormDataSourceRelation");
		FormDataSourceRelation formDataSourceRelation = formDataSource.new FormDataSourceRelation();
		// Only direct FormDataSourceRelationItem children are read, and they keep their document
		// order.
		List<Element> formDataSourceRelationItemElements = formDataSourceRelationElement.elements("FormDataSourceRelationItem");
		for (Element formDataSourceRelationItemElement : formDataSourceRelationItemElements) {
			String formDataSourceRelationItemType = getTypeAttribute(formDataSourceRelationItemElement);
			
			FormDataSourceRelationItem formDataSourceRelationItem;
			// Normal links a field of this source to a field of the parent source, and stores each
			// as a reference id plus raw text.
			if ("Normal".equals(formDataSourceRelationItemType)) {
				FormDataSourceRelationItemNormal formDataSourceRelationItemNormal 
					= formDataSourceRelation.new FormDataSourceRelationItemNormal();
				formDataSourceRelationItemNormal.field_refid = getPropertyRefInnerid(formDataSourceRelationItemElement, "Field");
				formDataSourceRelationItemNormal.fieldName = getPropertyValue(formDataSourceRelationItemElement, "Field");
				formDataSourceRelationItemNormal.parentField_refid
					= getPropertyRefInnerid(formDataSourceRelationItemElement, "ParentField");
				formDataSourceRelationItemNormal.parentFieldName
					= getPropertyValue(formDataSourceRelationItemElement, "ParentField");
				formDataSourceRelationItem = formDataSourceRelationItemNormal;
			} else if ("Fixed".equals(formDataSourceRelationItemType)) {
				FormDataSourceRelationItemFixed formDataSourceRelationItemFixed
					= formDataSourceRelation.new FormDataSourceRelationItemFixed();
				formDataSourceRelationItemFixed.field_refid = getPropertyRefInnerid(formDataSourceRelationItemElement, "Field");
				formDataSourceRelationItemFixed.value = getPropertyValue(formDataSourceRelationItemElement, "Value");
				formDataSourceRelationItem = formDataSourceRelationItemFixed;
			} else if ("RelatedFixed".equals(formDataSourceRelationItemType)) {
				FormDataSourceRelationItemParentFixed formDataSourceRelationItemParentFixed
					= formDataSourceRelation.new FormDataSourceRelationItemParentFixed();
				formDataSourceRelationItemParentFixed.parentField_refid = getPropertyRefInnerid(formDataSourceRelationItemElement, "ParentField");
				formDataSourceRelationItemParentFixed.value = getPropertyValue(formDataSourceRelationItemElement, "Value");
				formDataSourceRelationItem = formDataSourceRelationItemParentFixed;
			} else {
				throw new ERPException(ERPExceptionType.ERROR,
					String.format("%s类型FormDataSourceRelationItem无效", formDataSourceRelationItemType));
			}
			// Id and name are set after the branch, so they are set for all three item kinds.
			formDataSourceRelationItem.id = getIdAttribute(formDataSourceRelationItemElement);
			formDataSourceRelationItem.name = getNameAttribute(formDataSourceRelationItemElement);
			formDataSourceRelation.items.add(formDataSourceRelationItem);
		}
		return formDataSourceRelation;
	}

	/**
	 * Linear scan over the registry in insertion order. The first parser whose supports check
	 * passes is returned; if none matches, an ERPException names the element's type attribute.
	 */
	private FormDataSourceFieldParser<? extends FormDataSourceField> getFormDataSourceFieldParser(Element formDataSourceFieldElement) {
		for (FormDataSourceFieldParser<? extends FormDataSourceField> formDataSourceFieldParser: formDataSourceFieldParsers) {
			if (formDataSourceFieldParser.supports(formDataSourceFieldElement)) {
				return formDataSourceFieldParser;
			}
		}
		throw new ERPException(String.format("%s类型数据源字段未配置解析器", formDataSourceFieldElement.attributeValue("type")));
	}

	/**
	 * Same lookup for form items. Each FormItem must carry a type attribute that exactly matches
	 * one registered parser.
	 */
	@SuppressWarnings("unchecked")
	FormItemParser<? extends FormItem> getFormItemParser(Element formItemElement) {
		for (FormItemParser<? extends FormItem> formItemParser : formItemParsers) {
			if (formItemParser.supports(formItemElement)) {
				return formItemParser;
			}
		}
		throw new ERPException(String.format("%s类型FormItem未配置解析器", formItemElement.attributeValue("type")));
	}
	
	/**
	 * Copies id, name and the created and modified layer attributes onto a node. It is used for
	 * group-by and aggregation items, which have no parser class of their own.
	 */
	private void initGOTNode(GOT_Node node, Element nodeElement) {
		node.id = getIdAttribute(nodeElement);
		node.name = getNameAttribute(nodeElement);
		node.createdLayer = nodeElement.attributeValue("createdLayer");
		node.modifiedLayer = nodeElement.attributeValue("modifiedLayer");
	}
}
