/*
 * Checks that references between entities in a layer, solution or plugin package point at entities
 * and inner nodes that exist. The constructor walks the layers from the root layer upward and
 * merges their entity documents. It parses them into a shared index keyed by entity type and
 * entity id. Each check method parses its own package, adds those entities to the same index
 * (replacing entries that have the same id) and runs doCheck on each entity in the package. The
 * index lives as long as the instance, so entities loaded by one check stay visible to later
 * checks.
 */
package dravedor.gdt.util;

import com.ximpleware.VTDException;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.got.vtd.GOTNode;
import dravedor.designer.got.vtd.NodeProperty;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerResolver;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class DeployReferenceCheck {
	
	// 实体ID和文档对照表
	private Map<EntityType, Map<String,EntityNode>> entityIdMaps = new ConcurrentHashMap<>();

	public DeployReferenceCheck() {
		initModelEntitys();
	}

	// 加载对象
	private void initModelEntitys() {
		// One TreeMap is created per type up front so the get inside the loop never returns null.
		// Because putAll overwrites, a document in a later (upper) layer replaces a lower layer's
		// document with the same id.
		Map<EntityType, Map<String, String>> entityDocs = new HashMap<EntityType, Map<String, String>>();
		EntityType.stream().forEach(entityType ->entityDocs.put(entityType, new TreeMap<String, String>()));
		LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getRootLayer();
		// Stops when the layer is null, or on reaching a layer named app, plg or ext, which is not
		// loaded. Example: for root, then X, then app, the loop merges root and X and exits on
		// app.
		while (layerDefination != null && !(layerDefination.getLayerName().equals("app") || layerDefination.getLayerName().equals("plg") || layerDefination.getLayerName().equals("ext"))) {
			for (EntityType entityType : EntityType.values()) {
				entityDocs.get(entityType).putAll(layerDefination.getEntityDocumentMap(entityType));
			}
			
			// The layer whose upper layer carries this marker name is still merged before the loop
			// ends.
			if(layerDefination.getUpperLayer().equals("Dravedor_ERP_No_More_Layer")){
				break;
			}
			layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerDefination.getUpperLayer());
		}
		for (Iterator<Map.Entry<EntityType, Map<String, String>>> iterator = entityDocs.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<EntityType, Map<String, String>> entry = iterator.next();
			for (Iterator<String> entityFileIterator = entry.getValue().values().iterator(); entityFileIterator.hasNext();) {
				try {
					EntityNode entity = EntityNode.parse(entityFileIterator.next().getBytes(StandardCharsets.UTF_8));
					// Entries are filed under the type the parsed node reports, not the type of
					// the map the document came from.
					getEntityIdMap(entity.getEntityType()).put(entity.getId(), entity); 
				} catch (Exception e) {
					// Any parse failure aborts construction, and the message names the entity type
					// being parsed.
					throw new RuntimeException(String.format("解析%s实体错误", entry.getKey().name()), e);
				}
			}
		}

	}

	/**
	 * Returns the type's id map, registering an empty LinkedHashMap on first use so callers can
	 * put into it without a null check.
	 */
	private Map<String, EntityNode> getEntityIdMap(EntityType entityType) {
		Map<String, EntityNode> entityIdMap = entityIdMaps.get(entityType);
		if (entityIdMap == null) {
			entityIdMap = new LinkedHashMap<String, EntityNode>();
			entityIdMaps.put(entityType, entityIdMap);
		}
		return entityIdMap;
	}

	/**
	 * Visits every property anywhere in the entity that has a refentityid attribute, and checks
	 * three things in order. The id must map to a known type, the referenced entity must be in the
	 * index, and a non-blank inner id must resolve. Each failure adds one error and skips the
	 * remaining checks for that property.
	 */
	private Collection<? extends RelationError> doCheck(EntityNode entity) {
		List<RelationError> results = new ArrayList<>();
		for (NodeProperty property : entity.selectPropertys("//Property[@refentityid]")) {
			
			try {
				String refEntityId = property.getRefEntityId();
				String refInnerId = property.getRefInnerId();
				
				// A null type means the id was blank or its prefix is not one that
				// getEntityTypeById maps.
				EntityType refEntityTye = getEntityTypeById(refEntityId);
				
				if (refEntityTye == null) {
					RelationError error = new RelationError();
					error.setProperty(property);
					error.setDescription("RefEntityId的非法");
					results.add(error);
					continue;
				}
				
				if (!getEntityIdMap(refEntityTye).containsKey(refEntityId)) {
					RelationError error = new RelationError();
					error.setProperty(property);
					error.setDescription("引用的实体节点不存在");
					results.add(error);
					continue;
				}

				if (StringUtils.isNotBlank(refInnerId)) {
					// Reads entityIdMaps directly; the inner map exists because the containsKey
					// check above went through getEntityIdMap.
					EntityNode gotEntity = entityIdMaps.get(refEntityTye).get(refEntityId);
					GOTNode refNode = getRefInnerId(gotEntity, refInnerId, property);
					if (refNode == null) {
						RelationError error = new RelationError();
						error.setProperty(property);
						error.setDescription("引用的内部节点不存在");
						results.add(error);
					}
				}
			} catch (VTDException e) {
				// A VTD failure ends the whole check instead of being recorded as a RelationError.
				throw new RuntimeException("VTD解析异常", e);
			}
		}
		return results;
	}

	@SuppressWarnings("resource")
	private GOTNode getRefInnerId(EntityNode refEntity, String refInnerId, NodeProperty property) throws VTDException {
		String name = property.getName(), nodeType = property.getGOTNode().getNodeType();
		switch (name) {
			case "FieldGroup":
				if ("FormDataSourceFieldGroup".equals(nodeType)) {
					if (refEntity.getEntityType() == EntityType.Table) {
						return refEntity.selectSingleNode(String.format("./TableFieldGroups[@name='FieldGroups']/TableFieldGroup[@id='%s']", refInnerId));
					}
				} else if ("FormItem".equals(nodeType)) {
					if (refEntity.getEntityType() == EntityType.Table) {
						return refEntity.selectSingleNode(String.format("./TableFieldGroups[@name='FieldGroups']/TableFieldGroup[@id='%s']", refInnerId));
					}
				}
				break;
			case "ReturnField":
				if ("FormDataSources".equals(nodeType)) {
					return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
				}
				break;
			case "Field":
				if ("FormDataSourceField".equals(nodeType) || "DataTypeRelation".equals(nodeType)
						|| "FormDataSourceRelationItem".equals(nodeType) || "FormDataSourceGroupByItem".equals(nodeType)) {
					return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
				}
				break;
			case "FilterField":
				if ("DataTypeRelation".equals(nodeType)) {
					return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
				}
				break;
			case "ParentField":
				if ("FormDataSourceRelationItem".equals(nodeType)) {
					return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
				}
				break;
			case "Component":
				if ("FormItem".equals(nodeType)) {
					return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
				}
				break;
			case "Extends":
				if ("FormItem".equals(nodeType)) {
					if (refEntity.getEntityType() == EntityType.Table) {
						return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
					}
				}
				break;
			case "DefaultOrderBy":
				if ("FormDataSource".equals(nodeType)) {
					if (refEntity.getEntityType() == EntityType.Table) {
						return refEntity.selectSingleNode(String.format("./TableIndexes/TableIndex[@id='%s']",refInnerId));
					}
				}
				break;
			case "UnionField":
				if ("FormDataSourceGroupByItem".equals(nodeType)) {
					return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
				}
				break;
			default:
				break;
		}
		// Fallback for combinations without a specific path; it searches the whole entity document
		// for any element with that id.
		return refEntity.selectSingleNode(String.format("//*[@id='%s']", refInnerId));
	}

	/**
	 * The type comes from the first two digits of the id, taken after the last dot. Example:
	 * "a.b.3012" becomes "3012", which maps to Table. "7012" gives null, because 73 is the only
	 * prefix starting with 7 that is mapped. A blank id also gives null.
	 */
	private EntityType getEntityTypeById(String entityId) {
		if (StringUtils.isBlank(entityId)) {
			return null;
		}
		if (entityId.contains(".")) {
			entityId = entityId.substring(entityId.lastIndexOf(".") + 1);
		}
		if (entityId.startsWith("10")) {
			return EntityType.Enum;
		}
		if (entityId.startsWith("20")) {
			return EntityType.DataType;
		}
		if (entityId.startsWith("30")) {
			return EntityType.Table;
		}
		if (entityId.startsWith("40")) {
			return EntityType.Form;
		}
		if (entityId.startsWith("50")) {
			return EntityType.MenuItem;
		}
		if (entityId.startsWith("60")) {
			return EntityType.Menu;
		}
		if (entityId.startsWith("73")) {
			return EntityType.Report;
		}
		if (entityId.startsWith("80")) {
			return EntityType.Class;
		}
		return null;
	}

	/**
	 * Every entity of the layer is registered before any check runs, so references between
	 * entities of the same package resolve. Only the package's own entities are checked, and any
	 * failure, parse errors included, is wrapped in one RuntimeException.
	 */
	public List<RelationError> checkLayer(File layerFile) {
		
		LayerResolver layerResolver = ObjectContainer.getInstance(LayerResolver.class);
		List<EntityNode> entitys = new ArrayList<>();
		
		List<RelationError> results = new ArrayList<>();
		try {
			LayerDefination defination = layerResolver.resolveLayer(layerFile.getAbsolutePath());
			for (EntityType entityType : EntityType.values()) {
				Map<String, String> entityDocumentMap = defination.getEntityDocumentMap(entityType);
				for (String entityId : entityDocumentMap.keySet()) {
					EntityNode entity = EntityNode.parse(entityDocumentMap.get(entityId).getBytes(StandardCharsets.UTF_8));
					entitys.add(entity);
					getEntityIdMap(entity.getEntityType()).put(entity.getId(), entity);
				}
			}
			
			for (EntityNode entity : entitys) {
				results.addAll(doCheck(entity));
			}
			return results;
		} catch (Exception e) {
			throw new RuntimeException("检查底座引用异常", e);
		}
	}
	
	/**
	 * Follows the same load-then-check sequence as checkLayer, but reads the package through
	 * SolutionResolver.
	 */
	public List<RelationError> checkSolution(File solutionFile) {
		
		SolutionResolver solutionResolver = ObjectContainer.getInstance(SolutionResolver.class);
		List<EntityNode> entitys = new ArrayList<>();
		
		List<RelationError> results = new ArrayList<>();
		try {
			SolutionDefinition defination = solutionResolver.resolveSolution(solutionFile);
			for (EntityType entityType : EntityType.values()) {
				Map<String, String> entityDocumentMap = defination.getEntityDocumentMap(entityType);
				for (String entityId : entityDocumentMap.keySet()) {
					EntityNode entity = EntityNode.parse(entityDocumentMap.get(entityId).getBytes(StandardCharsets.UTF_8));
					entitys.add(entity);
					getEntityIdMap(entity.getEntityType()).put(entity.getId(), entity);
				}
			}
			
			for (EntityNode entity : entitys) {
				results.addAll(doCheck(entity));
			}
			return results;
		} catch (Exception e) {
			throw new RuntimeException("检查app引用异常", e);
		}
	}

	public List<RelationError> checkPlugin(File plgFile, String solutionName) {
		// Puts the single file into a one-element list.
		return checkPlugins(Arrays.asList(plgFile), solutionName);
	}
	
	public List<RelationError> checkPlugins(List<File> plgFiles, String solutionName) {
		// The named solution's entities are loaded into the index first and outside the try, so a
		// failure here propagates without being wrapped.
		SolutionDefinition solutionDefinition =  ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
		for (EntityType entityType : EntityType.values()) {
			Map<String, String> entityDocumentMap = solutionDefinition.getEntityDocumentMap(entityType);
			for (String entityId : entityDocumentMap.keySet()) {
				EntityNode entity = EntityNode.parse(entityDocumentMap.get(entityId).getBytes(StandardCharsets.UTF_8));
				getEntityIdMap(entity.getEntityType()).put(entity.getId(), entity);
			}
		}
		
		SolutionPluginResolver pluginResolver = ObjectContainer.getInstance(SolutionPluginResolver.class);
		List<EntityNode> entitys = new ArrayList<>();
		
		List<RelationError> results = new ArrayList<>();
		try {
			EntityType[] entitytypes = EntityType.values();
			// Files are handled in list order, so a later plugin's entity is merged onto the
			// result of earlier plugins with the same id.
			for(File plgFile :plgFiles){
				SolutionPluginDefinition defination = pluginResolver.resolveSolutionPlugin(plgFile);
			    for (EntityType entityType : entitytypes) {
					Map<String, String> entityDocumentMap = defination.getEntityDocumentMap(entityType);
					for (String entityId : entityDocumentMap.keySet()) {
						EntityNode entityPlg = EntityNode.parse(entityDocumentMap.get(entityId).getBytes(StandardCharsets.UTF_8));
						entitys.add(entityPlg);
						// Looks up by the document map key, not by the parsed node's id. When that
						// id is already indexed, the combiner merges the plugin element into the
						// existing element's tree. The merged XML is then reparsed and replaces
						// the index entry.
						EntityNode entityBefore = getEntityIdMap(entityPlg.getEntityType()).get(entityId);
						if(entityBefore!=null){
							Element entityBeforeEle = entityBefore.toElement();
							ObjectContainer.getInstance(SolutionEntityCombiner.class).combineEntity(entityBeforeEle, entityPlg.toElement());
							getEntityIdMap(entityPlg.getEntityType()).put(entityId, EntityNode.parse(entityBeforeEle.asXML()));
						}else{
							// An entity that is new to the index is registered as the plugin
							// defines it.
							getEntityIdMap(entityPlg.getEntityType()).put(entityId, entityPlg);
						}
					}
				}
			}
			// The list holds the plugin's unmerged nodes, so only the plugin's own properties are
			// checked, resolved against the merged index.
			for (EntityNode entity : entitys) {
				results.addAll(doCheck(entity));
			}
			return results;
		} catch (Exception e) {
			throw new RuntimeException("检查plg引用异常", e);
		}
	}
	
	
}
