/*
 * Builds table structures for a database from GOT entity XML files on disk, without a running
 * model. Files are only collected per EntityType by addDatadictionary (the .xml files of the
 * tables, datatypes and enums subdirectories) or addEntityFiles, and nothing is parsed until
 * readerTables. That method reads every DataType file into a map keyed by id, then turns each
 * Table file into a Table through toTable and toTableField, which resolve the Extends references
 * of fields against that map. readerTable runs a full readerTables pass and picks one table by
 * name, and any unreadable file becomes an ERPException.
 */
package info.dravedor.got.datadictionary;

import static dravedor.erp.gotmodel.gotnode.Dom4jParserBase.getProperty;
import static dravedor.erp.gotmodel.gotnode.Dom4jParserBase.getPropertyRefEntityId;
import static dravedor.erp.gotmodel.gotnode.Dom4jParserBase.getPropertyValue;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 本地数据字典：由给定的GOT实体文件（数据字典目录下的tables、datatypes、enums，或单独加入的实体文件）得出表结构，
 * 不依赖运行中的GOT模型。字段的字符串长度、小数位数未设置时取其继承的DataType（字符串长度均未设置时为DEFAULT_STRING_SIZE，同服务器的数据字典）。
 */
public class LocalDatadictionary implements Datadictionary {

	/**
	 * System field name. toTable adds a Long field with this name when the table file does not
	 * declare it, and toTableField passes false as the last flag for a declared Long field with
	 * this name.
	 */
	private static final String RECID = "RecId";

	private static final String RECVERSION = "RecVersion";

	/**
	 * The only state: the add methods fill it and readerTables reads it. Lists only grow, so
	 * adding the same directory twice lists each file twice and readerTables then returns each of
	 * those tables twice.
	 */
	private final Map<EntityType, List<File>> entityFiles = new EnumMap<EntityType, List<File>>(EntityType.class);

	/**
	 * 加入数据字典目录（其下tables、datatypes、enums目录中的实体文件）
	 */
	public void addDatadictionary(File datadictionaryDir) {
		// A missing subdirectory is skipped, because addEntityDir returns when listFiles gives
		// null.
		addEntityDir(EntityType.Table, new File(datadictionaryDir, "tables"));
		addEntityDir(EntityType.DataType, new File(datadictionaryDir, "datatypes"));
		addEntityDir(EntityType.Enum, new File(datadictionaryDir, "enums"));
	}

	/**
	 * 加入实体文件
	 */
	public void addEntityFiles(EntityType entityType, Map<String, File> files) {
		// A null map is ignored; only the values are kept, and they are appended after any files
		// already held for that type.
		if (files != null)
			entityFiles.computeIfAbsent(entityType, type -> new ArrayList<File>()).addAll(files.values());
	}

	@Override
	public Table readerTable(String tableName) {
		// Each call re-reads and re-parses every registered file. The first table whose name
		// attribute equals tableName exactly, case included, is returned.
		for (Table table : readerTables()) {
			if (table.getTableName().equals(tableName))
				return table;
		}
		return null;
	}

	@Override
	public Collection<Table> readerTables() {
		// DataTypes are loaded before any table because toTableField looks up Extends targets in
		// this map by id. With no files the map stays empty, and a later file with a duplicate id
		// replaces the earlier one.
		Map<String, Element> dataTypes = new HashMap<String, Element>();
		for (File file : entityFiles.getOrDefault(EntityType.DataType, new ArrayList<File>())) {
			Element element = readElement(file);
			dataTypes.put(element.attributeValue("id"), element);
		}
		List<Table> tables = new ArrayList<Table>();
		// One Table per file, in registration order, in a new list on every call.
		for (File file : entityFiles.getOrDefault(EntityType.Table, new ArrayList<File>())) {
			tables.add(toTable(readElement(file), dataTypes));
		}
		return tables;
	}

	private void addEntityDir(EntityType entityType, File dir) {
		// listFiles gives null when the path is missing or is not a directory. The suffix test is
		// case-sensitive, and the order of the returned files is not specified.
		File[] files = dir.listFiles((parent, name) -> name.endsWith(".xml"));
		if (files == null)
			return;
		for (File file : files) {
			entityFiles.computeIfAbsent(entityType, type -> new ArrayList<File>()).add(file);
		}
	}

	@SuppressWarnings("unchecked")
	private Table toTable(Element tableElement, Map<String, Element> dataTypes) {
		String tableName = tableElement.attributeValue("name");
		Table table = new Table(tableElement.attributeValue("id"), tableName);
		List<Element> fieldElements = tableElement.selectNodes("./TableFields/TableField");
		// Field id to field name, used below to turn the innerid of an index item's Field property
		// into a column name.
		Map<String, String> fieldNames = new HashMap<String, String>();
		// A first pass only detects the system fields, so missing ones are added ahead of all
		// declared fields.
		boolean hasRecId = false, hasRecVersion = false;
		for (Element fieldElement : fieldElements) {
			String fieldName = fieldElement.attributeValue("name");
			fieldNames.put(fieldElement.attributeValue("id"), fieldName);
			hasRecId |= RECID.equals(fieldName);
			hasRecVersion |= RECVERSION.equals(fieldName);
		}
		// Example: a table that declares only Code ends up with RecId, RecVersion, Code. One that
		// declares RecId but not RecVersion gets RecVersion first, followed by its declared fields
		// in file order.
		if (!hasRecId)
			table.addTableField(new TableField(table, null, RECID, GOTDataType.Long, 0, 0, false));
		if (!hasRecVersion)
			table.addTableField(new TableField(table, null, RECVERSION, GOTDataType.Long, 0, 0, false));
		for (Element fieldElement : fieldElements) {
			table.addTableField(toTableField(table, fieldElement, dataTypes));
		}
		for (Element indexElement : (List<Element>) tableElement.selectNodes("./TableIndexes/TableIndex")) {
			TableIndex tableIndex = new TableIndex();
			tableIndex.setIndexId(indexElement.attributeValue("id"));
			tableIndex.setIndexName(indexElement.attributeValue("name"));
			tableIndex.setTableId(table.getTableId());
			tableIndex.setTableName(tableName);
			// Boolean.parseBoolean gives false for a missing value or any text other than "true"
			// in any case.
			tableIndex.setUnique(Boolean.parseBoolean(getPropertyValue(indexElement, "Unique")));
			for (Element itemElement : (List<Element>) indexElement.elements("TableIndexItem")) {
				Element fieldProperty = getProperty(itemElement, "Field");
				// An item without a Field property, or with an innerid matching no field id,
				// yields a null field name.
				String fieldName = fieldNames.get(fieldProperty == null ? null : fieldProperty.attributeValue("innerid"));
				String arrayItem = getPropertyValue(itemElement, "ArrayItem");
				// A component array item is addressed as field_item: a Field named Amount with
				// ArrayItem Cur becomes "Amount_Cur".
				tableIndex.addIndexField(arrayItem == null || arrayItem.isEmpty() ? fieldName : String.format("%s_%s", fieldName, arrayItem));
			}
			table.addTableIndex(tableIndex);
		}
		return table;
	}

	@SuppressWarnings("unchecked")
	private TableField toTableField(Table table, Element fieldElement, Map<String, Element> dataTypes) {
		String fieldId = fieldElement.attributeValue("id");
		String fieldName = fieldElement.attributeValue("name");
		String type = fieldElement.attributeValue("type");
		// Null when the field has no Extends property or the referenced DataType file was not
		// registered. getIntProperty and the Component case both accept that.
		Element extendsElement = dataTypes.get(getPropertyRefEntityId(fieldElement, "Extends"));
		// Only the Date, Time and DateTime cases use NotNull. Every other type gets a fixed value
		// for the last flag.
		boolean notNull = Boolean.parseBoolean(getPropertyValue(fieldElement, "NotNull"));
		// A field without a type attribute makes this switch throw NullPointerException, since
		// Java switches on a null String that way.
		switch (type) {
		case "String":
			// Length comes from the field's StringSize, then the extended DataType's, then
			// DEFAULT_STRING_SIZE.
			return new TableField(table, fieldId, fieldName, GOTDataType.String, getIntProperty(fieldElement, extendsElement, "StringSize", DEFAULT_STRING_SIZE), 0, true);
		case "Long":
			// The last flag is false for RecId and RecVersion and true for every other Long field,
			// whatever NotNull says.
			return new TableField(table, fieldId, fieldName, GOTDataType.Long, 0, 0, !RECID.equals(fieldName) && !RECVERSION.equals(fieldName));
		case "Decimal":
			// Scale comes from the field's NumOfDecimals, then the DataType's, then 2.
			return new TableField(table, fieldId, fieldName, GOTDataType.Decimal, 0, getIntProperty(fieldElement, extendsElement, "NumOfDecimals", 2), true);
		case "Boolean":
			return new TableField(table, fieldId, fieldName, GOTDataType.Boolean, 0, 0, true);
		case "Enum":
			return new TableField(table, fieldId, fieldName, GOTDataType.Enum, 0, 0, true);
		case "Date":
			return new TableField(table, fieldId, fieldName, GOTDataType.Date, 0, 0, !notNull);
		case "Time":
			return new TableField(table, fieldId, fieldName, GOTDataType.Time, 0, 0, !notNull);
		case "DateTime":
			return new TableField(table, fieldId, fieldName, GOTDataType.DateTime, 0, 0, !notNull);
		case "Blob":
			return new TableField(table, fieldId, fieldName, GOTDataType.Blob, 0, 0, true);
		case "Clob":
			return new TableField(table, fieldId, fieldName, GOTDataType.Clob, 0, 0, true);
		case "Component":
			// Array items come from the DataTypeArray of the extended DataType, in XML order. Each
			// item's length is read from the item's own extended DataType, or is
			// DEFAULT_STRING_SIZE when that DataType is not loaded, because getIntProperty accepts
			// a null element.
			TableField tableField = new TableField(table, fieldId, fieldName, GOTDataType.Component, 0, 0, true);
			if (extendsElement != null) {
				for (Element itemElement : (List<Element>) extendsElement.selectNodes("./DataTypeArray/DataTypeArrayItem")) {
					Element itemDataType = dataTypes.get(getPropertyRefEntityId(itemElement, "Extends"));
					tableField.addArrayItem(itemElement.attributeValue("name"), getIntProperty(itemDataType, null, "StringSize", DEFAULT_STRING_SIZE));
				}
			}
			return tableField;
		default:
			// An unknown type aborts the whole readerTables call, not just this table.
			throw new ERPException(ERPExceptionType.ERROR, String.format("表【%s】字段【%s】类型%s无效", table.getTableName(), fieldName, type));
		}
	}

	/**
	 * 整数属性：节点未设置时取继承的DataType，均未设置时为defaultValue
	 */
	private int getIntProperty(Element element, Element extendsElement, String propertyName, int defaultValue) {
		// Example: a field StringSize of "  " with a DataType value of "20" gives 20, and blank
		// values in both give defaultValue. Non-numeric text makes Integer.parseInt throw
		// NumberFormatException.
		String value = element == null ? null : getPropertyValue(element, propertyName);
		if ((value == null || value.trim().isEmpty()) && extendsElement != null)
			value = getPropertyValue(extendsElement, propertyName);
		return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
	}

	private Element readElement(File file) {
		try {
			// A new SAXReader per file. A parse failure is rethrown with the file's absolute path
			// in the message.
			return new SAXReader().read(file).getRootElement();
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取GOT实体文件%s错误", file.getAbsolutePath()), e);
		}
	}
}
