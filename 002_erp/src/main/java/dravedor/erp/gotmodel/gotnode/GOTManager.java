package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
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

	private final List<Dom4jParserBase<? extends GOT_Entity>> parsers = Arrays.asList(
			new Dom4jEnumParser(), new Dom4jDataTypeParser(), new Dom4jTableParser(), new Dom4jFormParser(),
			new Dom4jMenuItemParser(), new Dom4jMenuParser(), new Dom4jClassParser());

	/*实体标识 -> 实体*/
	private final Map<String, GOT_Entity> entitys = new ConcurrentHashMap<>();
	/*实体类型 -> 实体名称 -> 实体*/
	private final Map<EntityType, Map<String, GOT_Entity>> entityNames = new EnumMap<>(EntityType.class);

	public GOTManager() {
		for (EntityType entityType : EntityType.values())
			entityNames.put(entityType, new ConcurrentHashMap<>());
	}

	/**
	 * 解析实体XML文本，不支持的实体类型（如Report、Menu）返回null
	 */
	GOT_Entity parseEntity(String entityXml) {
		Element element;
		try {
			element = DocumentHelper.parseText(entityXml).getRootElement();
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "解析GOT实体XML错误", e);
		}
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
		GOT_Entity old = entitys.put(entity.getId(), entity);
		if (old != null)
			entityNames.get(old.getEntityType()).remove(old.getName(), old);
		entityNames.get(entity.getEntityType()).put(entity.getName(), entity);
	}

	void removeEntity(GOT_Entity entity) {
		if (entitys.remove(entity.getId(), entity))
			entityNames.get(entity.getEntityType()).remove(entity.getName(), entity);
	}

	void clear() {
		entitys.clear();
		for (Map<String, GOT_Entity> names : entityNames.values())
			names.clear();
	}

	public GOT_Entity getEntity(String entityId) {
		if (entityId == null)
			return null;
		return entitys.get(entityId);
	}

	@SuppressWarnings("unchecked")
	public <T extends GOT_Entity> T getEntity(Class<T> entityClass, String entityId) {
		GOT_Entity entity = getEntity(entityId);
		return entityClass.isInstance(entity) ? (T) entity : null;
	}

	public GOT_Entity getEntityByName(EntityType entityType, String entityName) {
		if (entityName == null)
			return null;
		return entityNames.get(entityType).get(entityName);
	}

	@SuppressWarnings("unchecked")
	public <T extends GOT_Entity> T getEntityByName(Class<T> entityClass, String entityName) {
		if (entityName == null)
			return null;
		for (Map<String, GOT_Entity> names : entityNames.values()) {
			GOT_Entity entity = names.get(entityName);
			if (entityClass.isInstance(entity))
				return (T) entity;
		}
		return null;
	}

	public Collection<GOT_Entity> getEntitys(EntityType entityType) {
		return Collections.unmodifiableCollection(new ArrayList<>(entityNames.get(entityType).values()));
	}

	@SuppressWarnings("unchecked")
	public <T extends GOT_Entity> Collection<T> getEntitys(Class<T> entityClass) {
		List<T> result = new ArrayList<>();
		for (GOT_Entity entity : entitys.values())
			if (entityClass.isInstance(entity))
				result.add((T) entity);
		return Collections.unmodifiableList(result);
	}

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
