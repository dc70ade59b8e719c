/*
 * Provides the shared reading logic for the entity parsers. Each subclass names its entity type
 * through the generic argument, says which elements it handles in supports, and usually starts
 * from parser here to get a filled entity. All property helpers go through getProperty, which
 * looks up a Property by its Name child. The helpers stand for an unset value with null, -1,
 * false, Empty or a value the caller passes in, and text that cannot be parsed raises an
 * ERPException or a runtime exception.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.lang.reflect.ParameterizedType;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * GOT实体XML解析器基类。
 * 节点的属性写在 &lt;Properties&gt;&lt;Property&gt;&lt;Name&gt;..&lt;/Name&gt;&lt;Value&gt;..&lt;/Value&gt;&lt;/Property&gt;&lt;/Properties&gt; 中，
 * 引用其他实体或内部节点的属性在Property节点上带有refentityid、refinnerid或innerid属性。
 */
public abstract class Dom4jParserBase<T extends GOT_Entity> {

	/**
	 * The entity type to create, taken once from the subclass's generic argument.
	 */
	private Class<T> entityClass;

	/**
	 * This works only when the concrete parser extends Dom4jParserBase directly with a concrete
	 * type argument, as in Dom4jParserBase<GOT_Menu>; otherwise the cast to ParameterizedType or
	 * Class fails while the parser is being built.
	 */
	@SuppressWarnings("unchecked")
	protected Dom4jParserBase() {
		entityClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	/**
	 * Lets a caller pick a parser for an element; the shown subclasses match only on the element
	 * name and return false for null.
	 */
	public abstract boolean supports(Element element);

	/**
	 * 创建实体对象并读取实体节点的公共属性及XML文本
	 */
	public T parser(Element element) {
		// The entity class must have an accessible no-argument constructor; any failure is wrapped
		// in an ERPException that names the class.
		T entity;
		try {
			entity = entityClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("构造%s实例对象错误", entityClass.getSimpleName()), e);
		}
		initNode(entity, element);
		// The whole element is serialized here, including any nested nodes.
		entity.xmlText = element.asXML();
		return entity;
	}

	/**
	 * 读取内部节点的公共属性
	 */
	protected void initNode(GOT_Node node, Element element) {
		// Any attribute that is missing is stored as null.
		node.id = getIdAttribute(element);
		node.name = getNameAttribute(element);
		node.createdLayer = element.attributeValue("createdLayer");
		node.modifiedLayer = element.attributeValue("modifiedLayer");
	}

	protected String getIdAttribute(Element element) {
		return element.attributeValue("id");
	}

	protected String getNameAttribute(Element element) {
		return element.attributeValue("name");
	}

	protected String getTypeAttribute(Element element) {
		return element.attributeValue("type");
	}

	/**
	 * The search goes through the Property children of the first Properties child in order and
	 * returns the first one whose Name text matches exactly, so a later duplicate is never seen.
	 * It returns null when there is no Properties element or no match.
	 */
	public static Element getProperty(Element element, String propertyName) {
		Element propertiesElement = element.element("Properties");
		if (propertiesElement == null) {
			return null;
		}
		for (Object propertyObject : propertiesElement.elements("Property")) {
			Element propertyElement = (Element) propertyObject;
			if (propertyName.equals(propertyElement.elementText("Name"))) {
				return propertyElement;
			}
		}
		return null;
	}

	/**
	 * 属性值，属性不存在时返回null
	 */
	public static String getPropertyValue(Element element, String propertyName) {
		Element propertyElement = getProperty(element, propertyName);
		if (propertyElement == null) {
			return null;
		}
		// This is null when the property has no Value child.
		return propertyElement.elementText("Value");
	}

	/**
	 * 属性引用的实体标识
	 */
	public static String getPropertyRefEntityId(Element element, String propertyName) {
		Element propertyElement = getProperty(element, propertyName);
		// The referenced entity id is taken from an attribute of the Property element and not from
		// its Value.
		return propertyElement == null ? null : propertyElement.attributeValue("refentityid");
	}

	/**
	 * 属性引用的其他实体内部节点标识
	 */
	protected String getPropertyRefInnerid(Element element, String propertyName) {
		Element propertyElement = getProperty(element, propertyName);
		return propertyElement == null ? null : propertyElement.attributeValue("refinnerid");
	}

	/**
	 * 属性引用的本实体内部节点标识
	 */
	protected String getPropertyInnerId(Element element, String propertyName) {
		Element propertyElement = getProperty(element, propertyName);
		return propertyElement == null ? null : propertyElement.attributeValue("innerid");
	}

	/**
	 * For example, "TRUE" gives true, while "yes" or "1" gives false, because only a
	 * case-insensitive "true" counts as true.
	 */
	protected boolean getPropertyBooleanValue(Element element, String propertyName) {
		return getPropertyBooleanValue(element, propertyName, false);
	}

	protected boolean getPropertyBooleanValue(Element element, String propertyName, boolean defaultValue) {
		String value = getPropertyValue(element, propertyName);
		if (StringUtils.isBlank(value)) {
			return defaultValue;
		}
		// Boolean.parseBoolean never throws, so any unrecognised text is read as false and not as
		// the default.
		return Boolean.parseBoolean(value.trim());
	}

	/**
	 * 整数属性值，属性未设置时返回-1
	 */
	protected int getPropertyIntValue(Element element, String propertyName) {
		// -1 is used as the unset marker, so an explicit -1 cannot be told apart from a missing
		// property.
		String value = getPropertyValue(element, propertyName);
		if (StringUtils.isBlank(value)) {
			return -1;
		}
		try {
			// For example, " 12 " gives 12; "1.5" or "abc" raises an ERPException that names the
			// node id, the property and the raw value.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("节点【%s】%s属性值【%s】不是整数", getIdAttribute(element), propertyName, value), e);
		}
	}

	/**
	 * 三态布尔属性，属性未设置时返回Empty
	 */
	protected GOT_Property_Boolean getBooleanProperty(Element element, String propertyName) {
		// Any text other than a case-insensitive "true" counts as False and not as Empty.
		String value = getPropertyValue(element, propertyName);
		if (StringUtils.isBlank(value)) {
			return GOT_Property_Boolean.Empty;
		}
		return Boolean.parseBoolean(value.trim()) ? GOT_Property_Boolean.True : GOT_Property_Boolean.False;
	}

	protected String getLabelProperty(Element element) {
		return getPropertyValue(element, "Label");
	}

	protected String getHelpTextProperty(Element element) {
		return getPropertyValue(element, "HelpText");
	}

	protected String getDefaultProperty(Element element) {
		return getPropertyValue(element, "Default");
	}

	protected String getDisplayStyleProperty(Element element) {
		return getPropertyValue(element, "DisplayStyle");
	}

	protected String getRegularProperty(Element element) {
		return getPropertyValue(element, "Regular");
	}

	protected int getDisplayLengthProperty(Element element) {
		return getPropertyIntValue(element, "DisplayLength");
	}

	protected int getDisplayHeightProperty(Element element) {
		return getPropertyIntValue(element, "DisplayHeight");
	}

	protected int getDisplayDecimalsProperty(Element element) {
		return getPropertyIntValue(element, "DisplayDecimals");
	}

	protected int getNumOfDecimalsProperty(Element element) {
		return getPropertyIntValue(element, "NumOfDecimals");
	}

	protected int getStringSizeProperty(Element element) {
		return getPropertyIntValue(element, "StringSize");
	}

	protected GOT_Property_Boolean getNotNullPropertyEnum(Element element) {
		return getBooleanProperty(element, "NotNull");
	}

	protected GOT_Property_Boolean getShowZeroProperty(Element element) {
		return getBooleanProperty(element, "ShowZero");
	}

	protected GOT_Property_Boolean getThousandSeperatorProperty(Element element) {
		return getBooleanProperty(element, "ThousandSeperator");
	}

	/**
	 * 枚举属性值，属性未设置时返回emptyValue
	 */
	protected <E extends Enum<E>> E getEnumProperty(Element element, String propertyName, E emptyValue) {
		String value = getPropertyValue(element, propertyName);
		// A value that is set must exactly match a constant name of the enum type of emptyValue,
		// otherwise valueOf throws IllegalArgumentException. emptyValue must not be null, because
		// its class is what picks the enum type.
		return StringUtils.isBlank(value) ? emptyValue : Enum.valueOf(emptyValue.getDeclaringClass(), value);
	}

	protected GOT_Property_RoundOff getRoundOfPropertyf(Element element) {
		return getEnumProperty(element, "RoundOff", GOT_Property_RoundOff.Empty);
	}

	protected GOT_Property_Trim getTrimProperty(Element element) {
		return getEnumProperty(element, "Trim", GOT_Property_Trim.Empty);
	}

	protected GOT_Property_ChangeCase getChangeCaseProperty(Element element) {
		return getEnumProperty(element, "ChangeCase", GOT_Property_ChangeCase.Empty);
	}

	protected GOT_Property_Layout getLayoutProperty(Element element) {
		// Unlike the other enum helpers, this one has no empty fallback, so a missing Layout
		// property passes null to valueOf, which throws.
		return GOT_Property_Layout.valueOf(getPropertyValue(element, "Layout"));
	}
}
