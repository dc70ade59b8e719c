/*
 * Checks cross-entity references in XML model entities and reports each broken one as a
 * RelationError. The constructor walks the layer chain upward from the root layer and parses every
 * entity document it finds into a shared index keyed by entity type and id. Each check method
 * first adds more entities to that same index: a solution's entities, a plugin merged over its
 * solution, or solutions combined with their plugins and extensions. It then runs doCheck over
 * every indexed entity of every type. The index is never cleared, so entities loaded by one check
 * stay in place for later calls on the same instance.
 */
package dravedor.gdt.util;

import com.ximpleware.VTDException;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.got.vtd.GOTNode;
import dravedor.designer.got.vtd.NodeProperty;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class PackReferenceCheck {

    // <实体类型,<实体id,实体>>
    private Map<EntityType, Map<String, EntityNode>> entityIdMaps = new ConcurrentHashMap<>();

    /**
     * Loading is eager: any entity that fails to parse makes construction throw a
     * RuntimeException.
     */
    public PackReferenceCheck() {
        
        initModelEntitys();
        
    }
    
    private void initModelEntitys() {
        
        // 初始化得到层的所有实体文档
        Map<EntityType, Map<String, String>> entityDocs = new HashMap<>();
        // A TreeMap is prepared for every type up front, so the layer loop can call putAll without
        // null checks. Documents are then parsed in sorted key order.
        EntityType.stream().forEach(entityType -> {
            entityDocs.put(entityType, new TreeMap<>());
        });
        
        LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getRootLayer();
        // The walk ends at the first layer named app, plg or ext, or when no layer is found. Those
        // layers are loaded only by the check methods.
        while (layerDefination != null
                && !(layerDefination.getLayerName().equals("app")
                    || layerDefination.getLayerName().equals("plg")
                    || layerDefination.getLayerName().equals("ext"))) {

            for (EntityType entityType : EntityType.values()) {
                // Layers are visited from the root upward. A document from a higher layer replaces
                // one with the same key from a lower layer, so the uppermost definition wins.
                entityDocs.get(entityType).putAll(layerDefination.getEntityDocumentMap(entityType));
            }
            // This upper-layer name marks the top of the chain. Any other name is resolved to the
            // next layer through the manager.
            if (layerDefination.getUpperLayer().equals("Dravedor_ERP_No_More_Layer")) {
                break;
            }
            layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
                    .getLayer(layerDefination.getUpperLayer());
        }

        // 构造每个实体节点
        Iterator<Map.Entry<EntityType, Map<String, String>>> iterator = entityDocs.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<EntityType, Map<String, String>> entry = iterator.next();
            Iterator<String> entityFileIterator = entry.getValue().values().iterator();
            while (entityFileIterator.hasNext()) {
                String entityXmlStrig = entityFileIterator.next();
                try {
                    EntityNode entity = EntityNode.parse(entityXmlStrig.getBytes(StandardCharsets.UTF_8));
                    // The entity is filed under the type and id read from its own XML, not under
                    // the map key it came from.
                    this.getEntityIdMap(entity.getEntityType()).put(entity.getId(), entity);
                } catch(Exception e) {
                    // The message names the entity type being parsed when the failure happened.
                    throw new RuntimeException(String.format("解析%s实体错误", entry.getKey().name()), e);
                }
            }
        }

    }
    
    /**
     * Returns the mutable inner map and creates it on first use. The check methods use it to write
     * into the index, while getEntitys returns only a read-only view.
     */
    private Map<String, EntityNode> getEntityIdMap(EntityType entityType) {
        Map<String, EntityNode> entityIdMap = entityIdMaps.get(entityType);
        if (entityIdMap == null) {
            entityIdMap = new LinkedHashMap<>();
            entityIdMaps.put(entityType, entityIdMap);
        }
        return entityIdMap;
    }
    
    /**
     * Each property carrying a refentityid attribute gets at most one error. The checks run in
     * order: the id prefix must give a known type, that type must contain the id, and any inner id
     * must resolve to a node.
     */
    private Collection<? extends RelationError> doCheck(EntityNode entity) {
        
        List<RelationError> results = new ArrayList<>();

        // The XPath matches Property elements at any depth inside the entity, not only direct
        // children.
        for (NodeProperty property : entity.selectPropertys("//Property[@refentityid]")) {

            try {
                String refEntityId = property.getRefEntityId();
                String refInnerId = property.getRefInnerId();
                EntityType refEntityTye = this.getEntityTypeById(refEntityId);

                // 验证实体类型是否在范围内
                if (refEntityTye == null) {
                    RelationError error = new RelationError();
                    error.setProperty(property);
                    error.setDescription("RefEntityId的非法");
                    results.add(error);
                    continue;
                }

                // 验证引用的实体是否存在
                if (!this.getEntitys(refEntityTye).containsKey(refEntityId)) {
                    RelationError error = new RelationError();
                    error.setProperty(property);
                    error.setDescription("引用的实体节点不存在");
                    results.add(error);
                    continue;
                }

                // 验证实体内部的id是否损坏 拿到被引用的内部节点
                if (StringUtils.isNotBlank(refInnerId)) {
                    // A direct get is enough here because the containsKey check above guarantees
                    // the entry exists.
                    EntityNode gotEntity = entityIdMaps.get(refEntityTye).get(refEntityId);
                    GOTNode refNode = this.getRefInnerId(gotEntity, refInnerId, property);
                    // 如果存在无法 拿到被引用节点 则添加一个错误
                    if (refNode == null) {
                        RelationError error = new RelationError();
                        error.setProperty(property);
                        error.setDescription("引用的内部节点不存在");
                        results.add(error);
                    }
                }
            } catch (VTDException e) {
                // A VTD error ends the whole check instead of being recorded as a RelationError.
                throw new RuntimeException("VTD解析异常", e);
            }
        }
        
        return results;
    }
    
    private GOTNode getRefInnerId(EntityNode refEntity, String refInnerId, NodeProperty property)
            throws VTDException {

        String name = property.getName();
        String nodeType = property.getGOTNode().getNodeType();

        switch (name) {
        case "ReturnField":
            // The node type compared here is FormDataSources, plural, unlike the other cases.
            if ("FormDataSources".equals(nodeType))
                return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
            break;
        case "DefaultOrderBy":
            // Only Table entities are searched for indexes. A DefaultOrderBy that points at any
            // other entity type uses the generic search.
            if ("FormDataSource".equals(nodeType) && EntityType.Table == refEntity.getEntityType()) {
                return refEntity.selectSingleNode(String.format("./TableIndexes/TableIndex[@id='%s']", refInnerId));
            }
            break;
        case "Field":
            if (("FormDataSourceField".equals(nodeType) || "DataTypeRelation".equals(nodeType)
                    || "FormDataSourceRelationItem".equals(nodeType) || "FormDataSourceGroupByItem".equals(nodeType))) {
                return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
            }
            break;
        case "Extends":
            if ("FormItem".equals(nodeType) && EntityType.Table == refEntity.getEntityType()) {
                return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
            }
            break;
        case "FieldGroup":
            if ("FormDataSourceFieldGroup".equals(nodeType) && EntityType.Table == refEntity.getEntityType()) {
                // Both branches search the same FieldGroups path and differ only in the owning
                // node type they accept.
                return refEntity.selectSingleNode(
                        String.format("./TableFieldGroups[@name='FieldGroups']/TableFieldGroup[@id='%s']", refInnerId));
            } else if ("FormItem".equals(nodeType) && EntityType.Table == refEntity.getEntityType()) {
                return refEntity.selectSingleNode(
                        String.format("./TableFieldGroups[@name='FieldGroups']/TableFieldGroup[@id='%s']", refInnerId));
            }
            break;
        case "Component":
            if ("FormItem".equals(nodeType)) {
                return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
            }
            break;
        case "ParentField":
            if ("FormDataSourceRelationItem".equals(nodeType)) {
                return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
            }
            break;
        case "FilterField":
            if ("DataTypeRelation".equals(nodeType)) {
                return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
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
        // This is the fallback for unmatched name and node-type combinations: any element anywhere
        // in the entity whose id attribute equals the inner id.
        return refEntity.selectSingleNode(String.format("//*[@id='%s']", refInnerId));
    }
    
    /**
     * 根据制定的id, 得到其在GOT模式下的实体值
     *
     * @param entityId
     * @return
     */
    private EntityType getEntityTypeById(String entityId) {
        // Returning null makes doCheck report the reference as an illegal RefEntityId.
        if (StringUtils.isBlank(entityId)) {
            return null;
        }
        // For a qualified id, only the part after the last dot is examined. Example: a.b.3012
        // becomes 3012, which maps to Table.
        if (entityId.contains(".")) {
            entityId = entityId.substring(entityId.lastIndexOf(".") + 1);
        }

        // The type comes from the first two characters only. Example: 40xyz gives Form and 73xyz
        // gives Report, while 70xyz matches no branch and returns null.
        if (entityId.startsWith("10")) {
            return EntityType.Enum;
        } else if (entityId.startsWith("20")) {
            return EntityType.DataType;
        } else if (entityId.startsWith("30")) {
            return EntityType.Table;
        } else if (entityId.startsWith("40")) {
            return EntityType.Form;
        } else if (entityId.startsWith("50")) {
            return EntityType.MenuItem;
        } else if (entityId.startsWith("60")) {
            return EntityType.Menu;
        } else if (entityId.startsWith("73")) {
            return EntityType.Report;
        } else if (entityId.startsWith("80")) {
            return EntityType.Class;
        } else
            return null;
    }
    
    /**
     * Returns a read-only view of the live index rather than a snapshot. A type with no entries
     * gives an empty map, so callers can iterate without null checks.
     */
    public Map<String, EntityNode> getEntitys(EntityType entityType) {
        Map<String, EntityNode> entityMap = entityIdMaps.get(entityType);
        return entityMap != null ? Collections.unmodifiableMap(entityMap) : Collections.emptyMap();
    }

    /**
     * 检查层的引用是否正确
     *
     * @return
     */
    public List<RelationError> checkLayer() {
        // Checks whatever the index holds right now. After construction alone that is only the
        // base layers, but entities added by earlier check calls are included too.
        List<RelationError> results = new ArrayList<>();
        for (EntityType entityType : EntityType.values()) {
            Map<String, EntityNode> entitys = this.getEntitys(entityType);
            for (EntityNode entity : entitys.values()) {
                results.addAll(this.doCheck(entity));
            }
        }
        return results;
    }
    
    /**
     * 检查app的引用是否正确
     *
     * @param solutionName
     *            解决方案名称
     * @return
     */
    public List<RelationError> checkSolution(String solutionName) {
        List<RelationError> results = new ArrayList<>();
        SolutionDefinition solutionDefinition;
        try {
            // Solution entities go into the same index as the base layers, so the check below
            // covers base-layer entities as well. A base entity with the same id is replaced by
            // the solution's version.
            solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
                    .getSolution(solutionName);

            for (EntityType entityType : EntityType.values()) {
                Map<String, String> entityDocumentMap = solutionDefinition.getEntityDocumentMap(entityType);

                for (String entityId : entityDocumentMap.keySet()) {
                    // Each document is parsed by itself, and the parsed id, not the map key,
                    // decides where it is stored.
                    EntityNode entity = EntityNode.parse(entityDocumentMap.get(entityId).getBytes(StandardCharsets.UTF_8));
                    this.getEntityIdMap(entity.getEntityType()).put(entity.getId(), entity);
                }
            }

            for (EntityType entityType : EntityType.values()) {
                Map<String, EntityNode> entitys = this.getEntitys(entityType);
                for (EntityNode entity : entitys.values()) {
                    results.addAll(this.doCheck(entity));
                }
            }
            return results;
        } catch (Exception e) {
            // Any failure, including a parse error or an unknown solution, is wrapped with the
            // cause attached.
            throw new RuntimeException("检查app引用异常", e);
        }
    }
    
    /**
     * 检查插件的引用是否正确
     * 
     *  @param pluginName
     *            插件名称
     * @return
     */
    public List<RelationError> checkPlugin(String pluginName) {
        List<RelationError> results = new ArrayList<>();
        try {
            // The plugin's own solution is loaded first, so plugin entities can be merged over it.
            SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
                    .getSolutionPlugin(pluginName);

            // 获取app实体
            SolutionDefinition solutionDefinition = solutionPlugin.getSolutionDefinition();
            // 加载app实体
            for (EntityType entityType : EntityType.values()) {

                Map<String, String> entityDocumentMap = solutionDefinition.getEntityDocumentMap(entityType);
                for (String entityId : entityDocumentMap.keySet()) {
                    EntityNode entity = EntityNode.parse(entityDocumentMap.get(entityId).getBytes(StandardCharsets.UTF_8));
                    getEntityIdMap(entity.getEntityType()).put(entity.getId(), entity);
                }
            }

            // 合并实体
            for (EntityType entityType : EntityType.values()) {
                Map<String, String> entityDocumentMap = solutionPlugin
                        .getEntityDocumentMap(entityType);
                for (String entityId : entityDocumentMap.keySet()) {
                    EntityNode entityPlg = EntityNode.parse(entityDocumentMap.get(entityId).getBytes(StandardCharsets.UTF_8));
                    // The existing entity is looked up by the document-map key, not by the id
                    // parsed from the plugin XML.
                    EntityNode entityBefore = getEntityIdMap(entityPlg.getEntityType())
                            .get(entityId);
                    if (entityBefore != null) {
                        // combineEntity writes into the existing entity's element. That element is
                        // then serialized and parsed again to replace the index entry. Example:
                        // with Table 3001 in both solution and plugin, the merged version is
                        // stored; a plugin-only 3005 is stored unchanged.
                        Element entityBeforeEle = entityBefore.toElement();
                        ObjectContainer.getInstance(SolutionEntityCombiner.class).combineEntity(entityBeforeEle,
                                entityPlg.toElement());
                        getEntityIdMap(entityPlg.getEntityType()).put(entityId, EntityNode.parse(entityBeforeEle.asXML()));
                    } else {
                        getEntityIdMap(entityPlg.getEntityType()).put(entityId, entityPlg);
                    }
                }
            }

            for (EntityType entityType : EntityType.values()) {
                Map<String, EntityNode> entitys = this.getEntitys(entityType);
                for (EntityNode entity : entitys.values()) {
                    results.addAll(this.doCheck(entity));
                }
            }
            return results;
        } catch (Exception e) {
            throw new RuntimeException("检查plg引用异常", e);
        }
    }
    
    /**
     * 检查exts的引用是否正确
     *
     * @return
     */
    public List<RelationError> checkExts(Map<String, String> packExtensions) {
        // Only the keys of packExtensions are read, each taken as a solution name. For each
        // solution and entity type, a working document map is built and then parsed into the
        // index. The map starts from the solution's documents, takes plugin documents merged into
        // those the solution already defines, and finally adds the remaining plugin and extension
        // documents.
        final List<RelationError> results = new ArrayList<>();
        try {
            for (String solutionName : packExtensions.keySet()) {

                // 获取app实体
                SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
                        .getSolution(solutionName);
                for (EntityType entityType : EntityType.values()) {

                    Map<String, String> documents = solutionDefinition.getEntityDocumentMap(entityType);

                    // 合并plg实体
                    List<SolutionPluginDefinition> solutionPluginDefinitions = ObjectContainer
                            .getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);

                    // Plugin entries are grouped by entity id and kept in plugin order. The filter
                    // keeps only ids the solution itself defines, since only those have a base
                    // document to merge into.
                    final Map<String, List<Map.Entry<String, String>>> entitys = solutionPluginDefinitions.stream()
                            .flatMap(solutionPlugin -> solutionPlugin.getSolutionEntityDocuments(entityType).entrySet()
                                    .stream())
                            .filter(entry -> documents.containsKey(entry.getKey()))
                            .collect(Collectors.groupingBy(Map.Entry::getKey));

                    for (String entityId : entitys.keySet()) {
                        // The solution document is parsed once and each plugin is combined into it
                        // in turn, so several plugins stack their changes on the same entity.
                        Document solutionDoc = FileUtils.parseStringToDocument(documents.get(entityId));
                        for (Map.Entry<String, String> plgEntitys : entitys.get(entityId)) {
                            Document pluginDoc = FileUtils.parseStringToDocument(plgEntitys.getValue());

                            ObjectContainer.getInstance(SolutionEntityCombiner.class)
                                    .combineEntity(solutionDoc.getRootElement(), pluginDoc.getRootElement());
                        }

                        // The combined XML replaces the solution's original document for that id.
                        documents.put(entityId, solutionDoc.asXML());
                    }
                    
                    // 附加其余的plg实体
                    for (SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions) {
                        Map<String, String> entityDocumentMap = solutionPluginDefinition.getEntityDocumentMap(entityType);
                        // These putAll calls run in order, so a later map replaces any earlier
                        // value with the same key. For a shared key, an extension document takes
                        // precedence over a plugin document, and a plugin document over the
                        // combined one.
                        documents.putAll(entityDocumentMap);
                    }

                    // 附加ext实体
                    SolutionExtensionDefinition extensionDefinition = ObjectContainer
                            .getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
                    Map<String, String> entityDocumentMap = extensionDefinition.getEntityDocumentMap(entityType);
                    documents.putAll(entityDocumentMap);

                    // Every document for this type is parsed and stored under its own parsed type
                    // and id, replacing any earlier entity with that id.
                    for (String document : documents.values()) {
                        EntityNode entity = EntityNode.parse(document.getBytes(StandardCharsets.UTF_8));
                        this.getEntityIdMap(entity.getEntityType()).put(entity.getId(), entity);
                    }

                }
            }

            // The reference check runs only after all named solutions are loaded, so references
            // between entities of different solutions resolve against the full index.
            for (EntityType entityType : EntityType.values()) {
                Map<String, EntityNode> entitys = this.getEntitys(entityType);
                for (EntityNode entity : entitys.values()) {
                    results.addAll(this.doCheck(entity));
                }
            }
            return results;
        } catch (Exception e) {
            throw new RuntimeException("检查ext引用异常", e);
        }
    }

}
