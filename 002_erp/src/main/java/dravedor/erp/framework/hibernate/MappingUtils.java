/*
 * Builds an in-memory Hibernate hbm.xml mapping for a GOT table and derives the entity, property
 * and record-class names used for it. generateMapping works out the record class name from the
 * table's layers and solution. It then writes one class element with a RecId identity key, a
 * RecVersion version column, one component per dimension-style field, and one typed property per
 * remaining field. The result is returned as a UTF-8 stream.
 */
package dravedor.erp.framework.hibernate;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.usertype.BlobByteArrayType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * GOT表与Hibernate映射：一个GOT表生成一个hbm映射。
 * 实体名为表名中的"."换为"_"，数据库表名为GOT表的数据库表名，属性名及列名为字段的数据库字段名；
 * RecId为自增主键，RecVersion为乐观锁版本，维度字段映射为组件（列名为“字段名_维度项名”）。
 */
public final class MappingUtils {

	private static final String RECID = "RecId";

	private static final String RECVERSION = "RecVersion";

	private MappingUtils() {
	}

	/**
	 * 表记录类（或其子类）的映射实体名
	 */
	public static String getMappingEntityName(Class<?> recordClass) {
		// Throws when the record class has no GOT table. It never returns null.
		GOT_Table table = GOTHelper.getTableEntity(recordClass);
		if (table == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("GOT模型中不存在【%s】类对应的Table实体", recordClass.getName()));
		}
		return getMappingEntityName(table.getName());
	}

	/**
	 * GOT表名的映射实体名
	 */
	public static String getMappingEntityName(String tableName) {
		// Dots become underscores. For example, "sales.Order" maps to "sales_Order". A name with
		// no dot is unchanged.
		return tableName.replace(".", "_");
	}

	/**
	 * 字段的映射属性名
	 */
	public static String getMappingFieldName(GOT_Table.TableField tableField) {
		// The property name is the database field name, and generateMapping uses the same value
		// for the column.
		return tableField.getDBFieldName();
	}

	/**
	 * 生成GOT表的hbm映射
	 */
	public static InputStream generateMapping(GOT_Table table) {
		return generateMapping(table, getRecordClassName(table));
	}

	/**
	 * 表记录类：系统表为dravedor.erp.layers.&lt;修改层&gt;.tables.&lt;表名&gt;，
	 * 方案表为&lt;方案名&gt;.layers.&lt;所在层&gt;.tables.&lt;表名&gt;（插件层创建、在扩展层提升的表为插件所属方案）
	 */
	private static String getRecordClassName(GOT_Table table) {
		String entityName = table.getName();
		LayeredGOTEntityManager gotEntityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
		// Non-solution entities use the table's modified layer in the package name.
		if (!gotEntityManager.isSolutionEntityName(entityName)) {
			return String.format("dravedor.erp.layers.%s.tables.%s", table.getModifiedLayer(), entityName);
		}
		String hostingLayer = gotEntityManager.getEntityHostingLayer(EntityType.Table, entityName);
		// The text before the last dot is the solution and the text after it is the simple name.
		// "crm.Customer" gives solution "crm" and class
		// "crm.layers.<hostingLayer>.tables.Customer".
		String solution = entityName.substring(0, entityName.lastIndexOf("."));
		String simpleEntityName = entityName.substring(entityName.lastIndexOf(".") + 1);
		// Only a table created in layer "plg" and modified in layer "ext" takes its solution from
		// the plugin definition whose name is that prefix.
		if ("plg".equals(table.getCreatedLayer()) && "ext".equals(table.getModifiedLayer())) {
			solution = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solution).getSolutionName();
		}
		return String.format("%s.layers.%s.tables.%s", solution, hostingLayer, simpleEntityName);
	}

	private static InputStream generateMapping(GOT_Table table, String recordClassName) {
		Document document = DocumentHelper.createDocument();
		document.addDocType("hibernate-mapping", "-//Hibernate/Hibernate Mapping DTD 3.0//EN", "http://hibernate.sourceforge.net/hibernate-mapping-3.0.dtd");
		Element classElement = document.addElement("hibernate-mapping").addElement("class");
		// The same dot-to-underscore rule gives the entity name that getMappingEntityName returns
		// to callers.
		classElement.addAttribute("entity-name", getMappingEntityName(table.getName()));
		classElement.addAttribute("name", recordClassName);
		classElement.addAttribute("table", table.getDBTableName());
		// lazy="false" tells Hibernate not to proxy the record class.
		classElement.addAttribute("lazy", "false");

		// The key is an identity column, so the database assigns RecId on insert. The dialect must
		// therefore support identity columns, as DMDialect does.
		Element idElement = classElement.addElement("id").addAttribute("name", RECID).addAttribute("column", RECID).addAttribute("type", "long");
		idElement.addElement("generator").addAttribute("class", "identity");
		// The RecVersion version element gives Hibernate optimistic locking on every mapped table.
		classElement.addElement("version").addAttribute("name", RECVERSION).addAttribute("column", RECVERSION).addAttribute("type", "long");

		for (GOT_Table.TableField tableField : table.getTableFields()) {
			String fieldName = getMappingFieldName(tableField);
			// These two fields are already mapped as id and version above, and mapping them again
			// as properties would duplicate their columns.
			if (RECID.equals(fieldName) || RECVERSION.equals(fieldName))
				continue;
			if (tableField instanceof GOT_Table.TableFieldComponent) {
				Element componentElement = classElement.addElement("component").addAttribute("name", fieldName);
				for (GOT_DataTypeComponent.DataTypeArrayItem arrayItem : ((GOT_Table.TableFieldComponent) tableField).getDataTypeArrayItems()) {
					// Each array item becomes a string property whose column joins the field name
					// and the item name. Field "Dim" with item "Dept" gives column "Dim_Dept".
					componentElement.addElement("property").addAttribute("name", arrayItem.getName())
							.addAttribute("column", String.format("%s_%s", fieldName, arrayItem.getName())).addAttribute("type", "string");
				}
				continue;
			}
			Element propertyElement = classElement.addElement("property").addAttribute("name", fieldName).addAttribute("column", fieldName);
			// Maps each Dravedor data type to a Hibernate type name. Enums are stored as integer,
			// and blobs use the custom BlobByteArrayType.
			switch (tableField.getDravedorDataType()) {
			case TypeString:
				propertyElement.addAttribute("type", "string");
				break;
			case TypeLong:
				propertyElement.addAttribute("type", "long");
				break;
			case TypeDecimal:
				propertyElement.addAttribute("type", "big_decimal");
				break;
			case TypeBoolean:
				propertyElement.addAttribute("type", "boolean");
				break;
			case TypeEnum:
				propertyElement.addAttribute("type", "integer");
				break;
			case TypeDate:
				propertyElement.addAttribute("type", "date");
				break;
			case TypeTime:
				propertyElement.addAttribute("type", "time");
				break;
			case TypeDateTime:
				propertyElement.addAttribute("type", "timestamp");
				break;
			case TypeBlob:
				propertyElement.addAttribute("type", BlobByteArrayType.class.getName());
				break;
			default:
				// Any data type not listed above falls back to "text".
				propertyElement.addAttribute("type", "text");
			}
		}
		// The whole document is serialized to UTF-8 bytes in memory, so the stream can be read
		// without any file on disk.
		return new ByteArrayInputStream(document.asXML().getBytes(StandardCharsets.UTF_8));
	}
}
