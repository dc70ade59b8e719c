/*
 * Holds the metadata of one solution plugin (name, label, version, owning solution, layer
 * dependencies, deployment mode and directories) and finds and reads its entity XML files. Those
 * files live under the model directory in "got/" plus a per-entity-type relative path, with names
 * like "<prefix>.<entity>.xml". The prefix is the text before the last dot of the base name: files
 * whose prefix equals the plugin name belong to the plugin, and files whose prefix equals the
 * solution name are solution-level files. Setters are package-private, so the model directory must
 * be set before any file lookup is made. Entity bytes are cached per type only in Package
 * deployment mode.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.vtd.EntityNode;
import dravedor.erp.framework.vtd.GOTNode;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class SolutionPluginDefinition {

    private static Logger log = Logger.getLogger(SolutionPluginDefinition.class);

//    私有属性
    private String id;
    private String name;
    private String label;
    private String version;

    private String solutionName;
    private String solutionVersion;

//    插件层次依赖
    private List<SolutionPluginLayerDependency> solutionPluginLayerDependencies;

//    部署方式
    private SolutionPluginDeploymentMode deploymentMode;

    /**
     * Directory paths kept as plain strings; the model directory is the root of both the "got"
     * entity tree and the "resource" folder.
     */
    private String pluginDir;
    private String pluginModelDir;
    private String pluginBinaryDir;

    /**
     * Filled only by getEntityBytes in Package mode, one entry per entity type; nothing in this
     * class removes entries, so later file changes are not seen.
     */
    private Map<EntityType, List<byte[]>> entityByteCache = new ConcurrentHashMap<>();

    /**
     * The list is created here so addLayerDependency can append without a null check; the other
     * fields stay null until the package-level setters run.
     */
    public SolutionPluginDefinition(){
        solutionPluginLayerDependencies = new ArrayList<>();
    }

    @Deprecated
    public String getId() {
        return id;
    }

    @Deprecated
    void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    void setLabel(String label) {
        this.label = label;
    }

    public String getVersion() {
        return version;
    }

    void setVersion(String version) {
        this.version = version;
    }

    public String getSolutionName() {
        return solutionName;
    }

    /**
     * Resolved through the container on every call rather than stored, so the result follows
     * whatever the manager currently holds for solutionName.
     */
    public SolutionDefinition getSolutionDefinition() {
        return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
    }

    void setSolutionName(String solutionName) {
        this.solutionName = solutionName;
    }

    public String getSolutionVersion() {
        return solutionVersion;
    }

    void setSolutionVersion(String solutionVersion) {
        this.solutionVersion = solutionVersion;
    }

    /**
     * Read-only view over the live list, so dependencies added later through addLayerDependency
     * still show through it.
     */
    public List<SolutionPluginLayerDependency> getSolutionPluginLayerDependencies(){
        return Collections.unmodifiableList(solutionPluginLayerDependencies);
    }

    void addLayerDependency(SolutionPluginLayerDependency layerDependency){
        solutionPluginLayerDependencies.add(layerDependency);
    }

    /**
     * The class name comes from the plugin name alone, e.g. name "sales" gives
     * "sales.layers.plg.core.ApplicationPlugin"; getBaseName only strips the ".java" extension.
     */
    public String getSolutionPluginClass(){
        return String.format("%s.layers.%s.core.%s", name, "plg", FilenameUtils.getBaseName("ApplicationPlugin.java"));
    }

    public String getSolutionPluginDir() {
        return pluginDir;
    }

    void setSolutionPluginDir(String dir) {
        this.pluginDir = dir;
    }

    public String getPluginModelDir() {
        return pluginModelDir;
    }

    public File getPluginResourceDir(){
        return new File(getPluginModelDir(),"resource");
    }

    void setPluginModelDir(String pluginModelDir) {
        this.pluginModelDir = pluginModelDir;
    }

    public String getPluginBinaryDir() {
        return pluginBinaryDir;
    }

    void setPluginBinaryDir(String pluginBinaryDir) {
        this.pluginBinaryDir = pluginBinaryDir;
    }

    public SolutionPluginDeploymentMode getDeploymentMode() {
        return deploymentMode;
    }

    void setDeploymentMode(SolutionPluginDeploymentMode deploymentMode) {
        this.deploymentMode = deploymentMode;
    }

    /**
     * The key is the full base name including the plugin prefix (e.g. "sales.Order", not "Order");
     * returns null when no such file exists or the type directory is missing.
     */
    public File getEntityFile(EntityType entityType, String entityName){
        return getEntityFiles(entityType).get(entityName);
    }

    /**
     * Unlike the name lookup, this parses every XML file of the type, with no prefix filter, until
     * one has the same id; a file that fails to parse is skipped rather than aborting the search.
     */
    public File getEntityFile(String entityId){
        EntityType entityType = GOTHelper.getEntityType(entityId);

        if(entityType == null){
            return null;
        }

        Optional<File> enttiyFileOptional = listEntityXmlFiles(entityType).stream().filter(entityFile->{
            try{
                EntityNode entityNode = EntityNode.parse(entityFile);
                return entityId.equals(entityNode.getId());
            } catch (Exception e) {
                return false;
            }
        }).findFirst();

       // Null when the id maps to no entity type or no file matches.
       return enttiyFileOptional.isPresent() ? enttiyFileOptional.get() : null;
    }

    public Map<String,File> getEntityFiles(EntityType entityType){
        File entityDir = new File(new File(getPluginModelDir(),"got"),GOTDom4jUtils.getEntityTypeRelativePath(entityType));
        // A missing type directory is logged and treated as having no entities, so callers get an
        // empty map instead of an exception.
        if (!entityDir.exists() || !entityDir.isDirectory()) {

            log.warn(String.format("【%s】应用【%s】插件【%s】类型实体目录不存在", getSolutionName(), getName(), entityType.name()));
            return Collections.emptyMap();
        }

        // 文件名形如 "<插件名>.<实体名>.xml"，只保留属于本插件的文件
        Map<String,File> entityFileMap =
                FileUtils.listFiles(entityDir, new SuffixFileFilter("xml"), FalseFileFilter.FALSE).stream().filter(xmlFile -> {
                    // FalseFileFilter as the directory filter keeps the listing to the top level,
                    // and getBaseName drops the ".xml" extension.
                    String baseName = FilenameUtils.getBaseName(xmlFile.getName());

                    // A base name without a dot has no prefix, so it cannot belong to any plugin.
                    if (baseName.indexOf(".") == -1) {
                        return false;
                    }

                    // The prefix runs up to the last dot: "sales.Order" gives "sales", and
                    // "a.b.Order" gives "a.b".
                    if (baseName.substring(0, baseName.lastIndexOf(".")).equals(getName())) {
                        return true;
                    }

                    return false;
                }).collect(Collectors.toMap(xmlFile -> FilenameUtils.getBaseName(xmlFile.getName()), xmlFile -> xmlFile));

        return Collections.unmodifiableMap(entityFileMap);
    }


    /**
     * Same scan as getEntityFiles, but it keeps files whose prefix is the solution name, i.e.
     * solution-level entities stored in this plugin's directory.
     */
    public Map<String, File> getSolutionEntityFiles(EntityType entityType){
        File entityDir = new File(new File(getPluginModelDir(),"got"),GOTDom4jUtils.getEntityTypeRelativePath(entityType));
        if (!entityDir.exists() || !entityDir.isDirectory()) {

            log.warn(String.format("【%s】应用【%s】插件【%s】类型实体目录不存在", getSolutionName(), getName(), entityType.name()));
            return Collections.emptyMap();
        }

        Map<String,File> entityFileMap =
                FileUtils.listFiles(entityDir, new SuffixFileFilter("xml"), FalseFileFilter.FALSE).stream().filter(xmlFile -> {
                    String baseName = FilenameUtils.getBaseName(xmlFile.getName());

                    if (baseName.indexOf(".") == -1) {
                        return false;
                    }

                    if (baseName.substring(0, baseName.lastIndexOf(".")).equals(getSolutionName())) {
                        return true;
                    }

                    return false;
                }).collect(Collectors.toMap(xmlFile -> FilenameUtils.getBaseName(xmlFile.getName()), xmlFile -> xmlFile));

        return Collections.unmodifiableMap(entityFileMap);
    }

    /**
     * The files are sorted by name so the byte list has a fixed order; the stream is lazy, so no
     * file is read until it is collected below.
     */
    public List<byte[]> getEntityBytes(EntityType entityType){
        List<byte[]> entityBytes = new ArrayList<>();

        Stream<byte[]> entityByteStream = getEntityFiles(entityType).values().parallelStream().filter(entityFile->{
            String entityName = FilenameUtils.getBaseName(entityFile.getName());
            if (!entityName.contains(".")) {
                return false;
            }

            // The map from getEntityFiles already holds only plugin-prefixed files, so this check
            // passes every entry it receives.
            if (getName().equals(entityName.substring(0, entityName.lastIndexOf(".")))) {
                return true;
            }

            return false;
        }).sorted((o1,o2)->o1.getName().compareTo(o2.getName())).map(entityFile->{
            try {
                return Files.readAllBytes(entityFile.toPath());
            } catch (IOException e) {
                throw new RuntimeException(String.format("解析实体Xml文件错误：%s", entityFile.getAbsolutePath()), e);
            }
        });

        // In Package mode the bytes are read once per type and reused. When the cache is already
        // filled, the stream built above is dropped unconsumed and no file is read.
        if (getDeploymentMode() == SolutionPluginDeploymentMode.Package){
            if(entityByteCache.get(entityType) == null){
                // The second check inside the lock stops two threads that both saw an empty entry
                // from each reading the files and overwriting the other's result.
                synchronized (entityByteCache){
                    if(entityByteCache.get(entityType) == null){
                        entityByteCache.put(entityType,entityByteStream.collect(Collectors.toList()));
                    }
                }
            }

            // The cached byte arrays themselves are handed out, so every caller shares the same
            // arrays.
            entityBytes.addAll(entityByteCache.get(entityType));
        }else{
            // Outside Package mode, every call rereads the files, so edits on disk show up
            // immediately.
            entityBytes.addAll(entityByteStream.collect(Collectors.toList()));
        }

        return Collections.unmodifiableList(entityBytes);
    }


    /**
     * Reads the solution-prefixed files without sorting or caching, in the order the directory
     * listing returns them; a read failure aborts the whole call with a RuntimeException.
     */
    public List<byte[]> getSolutionEntityBytes(EntityType entityType){
        File entityDir = new File(new File(getPluginModelDir(),"got"),GOTDom4jUtils.getEntityTypeRelativePath(entityType));
        if (!entityDir.exists() || !entityDir.isDirectory()) {

            log.warn(String.format("【%s】应用【%s】插件【%s】类型实体目录不存在", getSolutionName(), getName(), entityType.name()));
            return Collections.emptyList();
        }


        List<byte[]> entityBytes = FileUtils.listFiles(entityDir, new SuffixFileFilter("xml"), FalseFileFilter.FALSE).stream().filter(xmlFile -> {
            String baseName = FilenameUtils.getBaseName(xmlFile.getName());

            if (baseName.indexOf(".") == -1) {
                return false;
            }

            if (baseName.substring(0, baseName.lastIndexOf(".")).equals(getSolutionName())) {
                return true;
            }

            return false;
        }).map(entityFile -> {
            try {
                return Files.readAllBytes(entityFile.toPath());
            } catch (IOException e) {
                throw new RuntimeException(String.format("解析实体Xml文件错误：%s", entityFile.getAbsolutePath()), e);
            }
        }).collect(Collectors.toList());

        return Collections.unmodifiableList(entityBytes);
    }

    public Map<String,String> getEntityDocumentMap(EntityType entityType){
        // Each byte array is parsed into an EntityNode and keyed by its id; two files with the
        // same id make Collectors.toMap throw IllegalStateException.
        return getEntityBytes(entityType).stream().map(EntityNode::parse).collect(Collectors.toMap(GOTNode::getId,GOTNode::dumpFragment));
    }


    /**
     * Works from the solution-prefixed files, keyed by the root element's "id" attribute, with the
     * serialized XML as the value; no caching, and the same duplicate-key rule as toMap applies.
     */
    public Map<String,String> getSolutionEntityDocuments(EntityType entityType){
        File entityDir = new File(new File(getPluginModelDir(),"got"),GOTDom4jUtils.getEntityTypeRelativePath(entityType));
        if (!entityDir.exists() || !entityDir.isDirectory()) {

            log.warn(String.format("【%s】应用【%s】插件【%s】类型实体目录不存在", getSolutionName(), getName(), entityType.name()));
            return Collections.emptyMap();
        }

        Map<String,String> docs = FileUtils.listFiles(entityDir, new SuffixFileFilter("xml"), FalseFileFilter.FALSE).stream().filter(xmlFile -> {
            String baseName = FilenameUtils.getBaseName(xmlFile.getName());

            if (baseName.indexOf(".") == -1) {
                return false;
            }

            if (baseName.substring(0, baseName.lastIndexOf(".")).equals(getSolutionName())) {
                return true;
            }

            return false;
        }).map(dravedor.erp.framework.util.FileUtils::readFileToDocument).collect(Collectors.toMap(doc-> doc.getRootElement().attributeValue("id"),doc->doc.asXML()));

        return Collections.unmodifiableMap(docs);
    }


    /**
     * Returns every XML file of the type with no prefix filter, as a mutable list. A missing
     * directory gives an empty list without the warning the other lookups log.
     */
    public List<File> listEntityXmlFiles(EntityType entityType){
        File gotDir = new File(getPluginModelDir(),"got");
        String relativePath = GOTDom4jUtils.getEntityTypeRelativePath(entityType);

        List<File> entityFiles = new ArrayList<>();

        if (new File(gotDir,relativePath).isDirectory()) {
            entityFiles.addAll(FileUtils.listFiles(new File(gotDir,relativePath), new SuffixFileFilter("xml"), FalseFileFilter.FALSE));
        }

        return entityFiles;
    }
}
