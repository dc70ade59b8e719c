/*
 * Keeps the in-memory GOT model: entity XML from the layer chain is read through a GOTLocator,
 * parsed by the first matching parser, and indexed both by entity id and by type plus name.
 * initialize rebuilds everything, reInitializeSolution swaps the entities under one solution's id
 * prefix, and reInitializeForm replaces a single form. After full or solution reloads,
 * cacheRelations derives table 1:N relations and stores them in the global cache. The lookup
 * methods read the two concurrent maps, and the reload methods are synchronized with one another.
 */
package dravedor.erp.gotmodel.gotnode;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.core.LayeredGOTLocatorImpl;
import dravedor.erp.gotmodel.core.Relation1N;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * GOT模型管理：解析层链中各层model/got目录下的实体XML，按实体标识及实体名称提供GOT实体对象
 */
public class GOTManager {

	private static Logger log = Logger.getLogger(GOTManager.class);

	private final GOTLocator gotLocator = new LayeredGOTLocatorImpl();

	/**
	 * Parsers are tried in this order and the first whose supports accepts the root element wins,
	 * so reordering can change which entity class an XML becomes.
	 */
	private final List<Dom4jParserBase<? extends GOT_Entity>> parsers = Arrays.asList(
			new Dom4jEnumParser(), new Dom4jDataTypeParser(), new Dom4jTableParser(), new Dom4jFormParser(),
			new Dom4jMenuItemParser(), new Dom4jMenuParser(), new Dom4jClassParser(), new Dom4jReportParser());

	/*实体标识 -> 实体*/
	private final Map<String, GOT_Entity> entitys = new ConcurrentHashMap<>();
	/*实体类型 -> 实体名称 -> 实体*/
	private final Map<EntityType, Map<String, GOT_Entity>> entityNames = new EnumMap<>(EntityType.class);

	/**
	 * Prefills one name map per entity type, so entityNames.get(type) is never null in the lookups
	 * below.
	 */
	public GOTManager() {
		for (EntityType entityType : EntityType.values())
			entityNames.put(entityType, new ConcurrentHashMap<>());
	}

	/**
	 * 读取层链各层的全部实体（上层的同标识实体覆盖下层），并计算表之间的1:N关系
	 */
	public synchronized void initialize() {
		// Everything is parsed into a local map before clear runs, so an ERPException while
		// parsing leaves the previous model untouched. A later XML with an already seen id
		// replaces the earlier entity.
		Map<String, GOT_Entity> loaded = new LinkedHashMap<>();
		for (EntityType entityType : EntityType.values()) {
			for (String entityXml : readEntityDocuments(entityType).values()) {
				GOT_Entity entity = parseEntity(entityXml);
				if (entity != null)
					loaded.put(entity.getId(), entity);
			}
		}
		clear();
		for (GOT_Entity entity : loaded.values())
			putEntity(entity);
		// Relations depend on the tables and DataTypes just loaded, so they are rebuilt only after
		// every entity is in place.
		cacheRelations();
		log.info(String.format("GOT模型初始化完成，实体数：%d", entitys.size()));
	}

	public void reInitializeGlobal() {
		initialize();
	}

	/**
	 * 重新读取方案的实体（实体标识形如"&lt;方案名&gt;.&lt;标识&gt;"）
	 */
	public synchronized void reInitializeSolution(String solutionName) {
		// The trailing dot keeps solutions with a shared name start apart. For example "sales"
		// gives prefix "sales.", which matches "sales.Customer" but not "salesX.Customer".
		String prefix = solutionName + ".";
		List<GOT_Entity> loaded = new ArrayList<>();
		for (EntityType entityType : EntityType.values()) {
			for (Map.Entry<String, String> entry : readEntityDocuments(entityType).entrySet()) {
				if (!entry.getKey().startsWith(prefix))
					continue;
				GOT_Entity entity = parseEntity(entry.getValue());
				if (entity != null)
					loaded.add(entity);
			}
		}
		// Iterates over a copy because removeEntity changes entitys. Entities of the solution that
		// no longer have XML are dropped, and the loaded ones are then added back.
		for (GOT_Entity entity : new ArrayList<>(entitys.values()))
			if (entity.getId().startsWith(prefix))
				removeEntity(entity);
		for (GOT_Entity entity : loaded)
			putEntity(entity);
		cacheRelations();
	}

	/**
	 * 重新读取Form实体
	 */
	public synchronized void reInitializeForm(String formId) {
		// Only this form is swapped in. cacheRelations reads Table entities alone, so it is not
		// rerun here.
		String formXml = readEntityDocuments(EntityType.Form).get(formId);
		if (formXml == null)
			throw new ERPException(ERPExceptionType.ERROR, String.format("Form【%s】不存在", formId));
		putEntity(parseEntity(formXml));
	}

	/**
	 * 层链各层的实体XML，键为实体标识，上层覆盖下层
	 */
	private Map<String, String> readEntityDocuments(EntityType entityType) {
		return gotLocator.getEntityDocumentMap(entityType);
	}

	/**
	 * 表之间的1:N关系（主表字段 -&gt; 继承关联该字段的DataType的从表字段），放入全局缓存
	 */
	private void cacheRelations() {
		List<Relation1N> relations = new ArrayList<>();
		// For example, if table SalesLine has field Customer extending a string DataType whose
		// reference field is Customer.CustomerId, this records (Customer, CustomerId, SalesLine,
		// Customer). A component field Address with item City is recorded as sub field
		// "Address.City".
		for (GOT_Table table : getEntitys(GOT_Table.class)) {
			for (GOT_Table.TableField tableField : table.getTableFields()) {
				GOT_Entity extendsEntity = tableField.getExtendsEntity();
				if (extendsEntity instanceof GOT_DataTypeString) {
					addRelation(relations, (GOT_DataTypeString) extendsEntity, table, tableField.getName());
				} else if (extendsEntity instanceof GOT_DataTypeComponent) {
					for (GOT_DataTypeComponent.DataTypeArrayItem arrayItem : ((GOT_DataTypeComponent) extendsEntity).getArrayItems()) {
						GOT_DataTypeString refDataType = arrayItem.getRefDataType();
						if (refDataType != null)
							addRelation(relations, refDataType, table, tableField.getName() + "." + arrayItem.getName());
					}
				}
			}
		}
		// The relation list is stored read-only under the (GOTManager, Relation1N) key, replacing
		// whatever the previous initialisation put there.
		CacheHelper.setGlobalCache(GOTManager.class, Relation1N.class, Collections.unmodifiableList(relations));
	}

	private void addRelation(List<Relation1N> relations, GOT_DataTypeString dataType, GOT_Table subTable, String subFieldName) {
		// A string DataType without a reference field yields no relation.
		GOT_Table.TableField mainField = dataType.getRefField();
		if (mainField == null)
			return;
		relations.add(new Relation1N(mainField.getTable().getName(), mainField.getName(), subTable.getName(), subFieldName));
	}

	/**
	 * 客户端使用的GOT实体目录：按实体类型列出实体的id、name、label、createdLayer、modifiedLayer，UTF-8编码的JSON
	 */
	public byte[] getGOTJSONByte() {
		// The fastjson ordered constructor keeps keys in insertion order: types in EntityType
		// declaration order and each entity's fields as put below. Entities within a type follow
		// the map's iteration order.
		JSONObject got = new JSONObject(true);
		for (EntityType entityType : EntityType.values()) {
			JSONArray entityArray = new JSONArray();
			for (GOT_Entity entity : getEntitys(entityType)) {
				JSONObject entityObject = new JSONObject(true);
				entityObject.put("id", entity.getId());
				entityObject.put("name", entity.getName());
				entityObject.put("label", entity.getLabel());
				entityObject.put("createdLayer", entity.getCreatedLayer());
				entityObject.put("modifiedLayer", entity.getModifiedLayer());
				entityArray.add(entityObject);
			}
			got.put(entityType.name(), entityArray);
		}
		return got.toJSONString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * 解析实体XML文本，不支持的实体类型返回null
	 */
	GOT_Entity parseEntity(String entityXml) {
		Element element;
		try {
			element = DocumentHelper.parseText(entityXml).getRootElement();
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "解析GOT实体XML错误", e);
		}
		// The root element is offered to each parser in list order; null is returned only when
		// none supports it.
		for (Dom4jParserBase<? extends GOT_Entity> parser : parsers) {
			if (parser.supports(element)) {
				try {
					return parser.parser(element);
				} catch (ERPException e) {
					throw e;
				} catch (Exception e) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("解析%s实体【%s %s】错误", element.getName(),
							element.attributeValue("id"), element.attributeValue("name")), e);
				}
			}
		}
		return null;
	}

	/**
	 * 加入（替换同标识的）实体
	 */
	void putEntity(GOT_Entity entity) {
		// If an entity with the same id existed, its old name is unlinked first. remove(name, old)
		// drops the name only while it still points to that old object, so a different entity that
		// took the same name keeps it. For example, renaming X to Y under one id removes X and
		// adds Y.
		GOT_Entity old = entitys.put(entity.getId(), entity);
		if (old != null)
			entityNames.get(old.getEntityType()).remove(old.getName(), old);
		entityNames.get(entity.getEntityType()).put(entity.getName(), entity);
	}

	void removeEntity(GOT_Entity entity) {
		// The two-argument remove acts only if the id still maps to this very object, so removing
		// a stale copy leaves a newer entity and its name untouched.
		if (entitys.remove(entity.getId(), entity))
			entityNames.get(entity.getEntityType()).remove(entity.getName(), entity);
	}

	public void clear() {
		entitys.clear();
		for (Map<String, GOT_Entity> names : entityNames.values())
			names.clear();
	}

	public GOT_Entity getEntity(String entityId) {
		// ConcurrentHashMap rejects null keys, so a null id is answered with null here instead of
		// a NullPointerException.
		if (entityId == null)
			return null;
		return entitys.get(entityId);
	}

	@SuppressWarnings("unchecked")
	public <T extends GOT_Entity> T getEntity(Class<T> entityClass, String entityId) {
		GOT_Entity entity = getEntity(entityId);
		// isInstance is false for null, so a missing entity and one of another class both give
		// null.
		return entityClass.isInstance(entity) ? (T) entity : null;
	}

	public GOT_Entity getEntityByName(EntityType entityType, String entityName) {
		// Same null guard as getEntity, for the name map.
		if (entityName == null)
			return null;
		return entityNames.get(entityType).get(entityName);
	}

	@SuppressWarnings("unchecked")
	public <T extends GOT_Entity> T getEntityByName(Class<T> entityClass, String entityName) {
		if (entityName == null)
			return null;
		// Searches every type's name map in EntityType declaration order and returns the first
		// entity of the requested class. Equal names under different types therefore do not clash
		// as long as the classes differ.
		for (Map<String, GOT_Entity> names : entityNames.values()) {
			GOT_Entity entity = names.get(entityName);
			if (entityClass.isInstance(entity))
				return (T) entity;
		}
		return null;
	}

	public Collection<GOT_Entity> getEntitys(EntityType entityType) {
		// Scans all entities and returns a read-only snapshot; order follows the hash map, not
		// load order.
		List<GOT_Entity> result = new ArrayList<>();
		for (GOT_Entity entity : entitys.values())
			if (entity.getEntityType() == entityType)
				result.add(entity);
		return Collections.unmodifiableList(result);
	}

	@SuppressWarnings("unchecked")
	public <T extends GOT_Entity> Collection<T> getEntitys(Class<T> entityClass) {
		List<T> result = new ArrayList<>();
		for (GOT_Entity entity : entitys.values())
			if (entityClass.isInstance(entity))
				result.add((T) entity);
		return Collections.unmodifiableList(result);
	}

	/**
	 * The typed getters below return null both for unknown ids and for ids that belong to another
	 * entity class.
	 */
	public GOT_Table getTable(String tableId) {
		return getEntity(GOT_Table.class, tableId);
	}

	public GOT_Form getForm(String formId) {
		return getEntity(GOT_Form.class, formId);
	}

	public GOT_DataType getDataType(String dataTypeId) {
		return getEntity(GOT_DataType.class, dataTypeId);
	}

	public GOT_MenuItem getMenuItem(String menuItemId) {
		return getEntity(GOT_MenuItem.class, menuItemId);
	}

	public GOT_Class getClass(String classId) {
		return getEntity(GOT_Class.class, classId);
	}
}
