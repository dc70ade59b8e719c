/*
 * Serves the GOT model to clients: it hands out the model as JSON bytes, reinitialises all of it,
 * one solution or one form, and publishes a matching initialise event after each rebuild. Every
 * collaborator is fetched on each call from ObjectContainer rather than kept in fields, so the
 * class holds no state besides a static lock and logger. Other methods build client payloads: a
 * per-layer map of which frontend CSS and JS files exist, a form's load object with usage
 * counters, and a solution's main menu plus the commands its plugins, extension and solution
 * return after loading. Lookup, record restore and report calls delegate directly to helper
 * classes.
 */
package dravedor.erp.gotmodel.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtension;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.extension.SolutionExtensionManager;
import dravedor.erp.framework.core.plugin.SolutionPlugin;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginManager;
import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.Relation1N;
import dravedor.erp.gotmodel.event.InitializeFormEvent;
import dravedor.erp.gotmodel.event.InitializeGlobalEvent;
import dravedor.erp.gotmodel.event.InitializeSolutionEvent;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.formlookup.DravedorFormLookupHelper;
import dravedor.erp.gotmodel.form.load.FormWholeObject;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.gotnode.GOTJSONTranslator;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.report.DravedorReport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Service implementation whose methods each resolve GOTManager and the definition managers on
 * demand, so a reinitialisation done through one method is seen by the next call of any other.
 */
public class GOTServiceImpl implements GOTService {
    
    /**
     * Shared by all instances; used only to record lookup forms that fail to reinitialise in
     * reInitForm, at debug level.
     */
    private static Logger log = Logger.getLogger(GOTServiceImpl.class);

    /**
     * Returns the whole model as JSON bytes exactly as GOTManager currently holds it, so after
     * reInitGOT the next call reflects the rebuilt model.
     */
    @Override
    public byte[] getGOT() {
        return ObjectContainer.getInstance(GOTManager.class).getGOTJSONByte();
    }
    
    /**
     * Rebuilds the global model and then publishes InitializeGlobalEvent, both inside the static
     * lock, so two concurrent calls cannot interleave their rebuild and event; the boolean
     * argument is not read here and the result is always null.
     */
    @Override
    public byte[] reInitGOT(boolean resetHibernate) {
        synchronized (syncObject) {
            ObjectContainer.getInstance(GOTManager.class).reInitializeGlobal();
            ApplicationEventHelper.publishApplicationEvent(new InitializeGlobalEvent());
        }
        
        return null;
    }

    /**
     * 返回方案本身、方案插件或方案扩展以源码方式部署的方案名称列表
     */
    @Override
    public List<String> getInitSolutions() {
        // Collects a solution name at most once: each branch below either continues after adding
        // or reaches the end of the loop body.
        List<String> solutions = new ArrayList<>();
        SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
        SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
        SolutionExtensionDefinitionManager extensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
        List<SolutionDefinition> solutionDefinitions = solutionDefinitionManager.getSolutions();
        // Decision per solution, in order: a source-deployed solution is added at once; otherwise
        // it is added if any of its plugins is source-deployed; otherwise it is added if it has a
        // source-deployed extension. A jar solution with jar plugins and no extension is left out.
        for(SolutionDefinition solutionDefinition:solutionDefinitions){
            /*方案包名称*/
            String solutionName = solutionDefinition.getSolutionName();
            /*方案包源码模式*/
            if(solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source){
                solutions.add(solutionDefinition.getSolutionName());
                continue;
            }else{  //方案Jar模式下可能存在插件源文件或扩展源文件的情形
                /*方案插件源码模式*/
                List<SolutionPluginDefinition> sourceSolutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugins(solutionName).stream()
                        .filter(definition -> definition.getSolutionName().equals(solutionName))
                        .filter(definition -> definition.getDeploymentMode() == SolutionPluginDeploymentMode.Source).collect(Collectors.toList());
                // Any single source-mode plugin is enough; continue skips the extension check so
                // the name is not added a second time.
                if(sourceSolutionPluginDefinition.size()>0){
                    solutions.add(solutionName);
                    continue;
                }
                /*方案扩展源码模式*/
                if(extensionDefinitionManager.solutionExtensionExists(solutionDefinition.getSolutionName())){
                    SolutionExtensionDefinition extensionDefinition = extensionDefinitionManager.getSolutionExtension(solutionName);
                    if(extensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source){
                        solutions.add(solutionDefinition.getSolutionName());
                    }
                }
            }
        }
        return solutions;
    }

    /**
     * Static, so the lock is shared across all instances of this service; only reInitGOT
     * synchronises on it, so solution and form reinitialisation do not wait for it.
     */
    private static Object syncObject = new Object();
    /**
     * 重新初始化从界面传入的solutionName对应的方案
     */
    @Override
    public void reInitSolution(String solutionName) {
        // The model is rebuilt first and the event is published only after that call returns; an
        // exception from the rebuild means no event is sent.
        ObjectContainer.getInstance(GOTManager.class).reInitializeSolution(solutionName);
        ApplicationEventHelper.publishApplicationEvent(new InitializeSolutionEvent(solutionName));
    }

    /**
     * Reinitialises the form and then every lookup form referenced by its string editor items;
     * exceptions from the main form propagate, while a failing lookup form is only logged, and the
     * result is always true.
     */
    @Override
    public boolean reInitForm(String formId) {
        /*初始化当前画面*/
        ObjectContainer.getInstance(GOTManager.class).reInitializeForm(formId);
        ApplicationEventHelper.publishApplicationEvent(new InitializeFormEvent(formId));

        /*自定义下拉画面*/
        GOT_Form formEntity = (GOT_Form)ObjectContainer.getInstance(GOTManager.class).getEntity(formId);
        // Keeps only string editors with a non-blank lookup entity id; ids are not de-duplicated,
        // so two items pointing at the same lookup form reinitialise it twice.
        formEntity.getFormDesign().getFormItems().stream()
                .filter(formItem -> formItem instanceof GOT_Form.FormDesign.FormItem_EditorString)
                .filter(formItem -> StringUtils.isNotBlank(((GOT_Form.FormDesign.FormItem_EditorString) formItem).getFormLookupRefEntityId()))
                .map(formItem -> ((GOT_Form.FormDesign.FormItem_EditorString) formItem).getFormLookupRefEntityId())
                .forEach(formLookupRefEntityId -> {
                    // Catching per item keeps one broken lookup form from stopping the remaining
                    // ones or failing the whole call.
                    try{
                        ObjectContainer.getInstance(GOTManager.class).reInitializeForm(formLookupRefEntityId);
                        ApplicationEventHelper.publishApplicationEvent(new InitializeFormEvent(formLookupRefEntityId));
                    }catch(Exception e){
                        log.debug(String.format("初始化自定义下拉画面错误：%s", formLookupRefEntityId),e);
                    }
                });
        return true;
    }


    @Override
    public List<Relation1N> getAllRelations() {
    	// Reads the relation list from the global cache keyed by GOTManager and Relation1N; the
    	// cast is unchecked, so a wrong cached type surfaces at the caller, not here.
    	List<Relation1N> relations = (List<Relation1N>) CacheHelper.getGlobalCache(GOTManager.class, Relation1N.class);
    	// A missing cache entry is reported as an ERROR-type ERPException instead of returning
    	// null or an empty list.
    	if(relations == null) {
    		throw new ERPException(ERPExceptionType.ERROR,"获取Relation1N错误");
    	}
        return relations;
    }


    /**
     * Walks the layer chain from the root layer upward and emits one JSON object per layer telling
     * the client which form CSS files and which layer JS file exist; the result is the serialised
     * array, in walk order.
     */
    @Override
    public String getClientDevConfigure() {
        JSONArray clientDevConfigure = new JSONArray();
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination layerDefination = layerDefinationManager.getRootLayer();
        // Example for an app layer with solution S holding forms F1 and F2 where only F1.css and
        // S.js exist: {"name":"app","S":{"css":{"F1":true},"js":true}}. Forms without a CSS file
        // are simply absent from css, never false.
        while(layerDefination != null){
            JSONObject layerConfigure = new JSONObject();
            layerConfigure.put("name",layerDefination.getLayerName());
            //应用层下面的解决方案实体为层名称目录/方案名称
            if("app".equals(layerDefination.getLayerName())){
                List<SolutionDefinition> solutionDefinitions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
                for(SolutionDefinition solutionDefinition:solutionDefinitions){
                    File frontendDir;
                    if(solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source){
                        frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s",layerDefination.getLayerName(),solutionDefinition.getSolutionName()));
                    }else{
                        frontendDir = new File(solutionDefinition.getSolutionDir(),"frontend");
                    }

                    // The true argument makes these fastjson objects keep insertion order, so css
                    // keys follow the iteration order of the entity file map.
                    JSONObject solutionConfigure = new JSONObject(true);
                    JSONObject cssConfigure = new JSONObject(true);
                    Map<String,File> formEntityFiles = solutionDefinition.getEntityFiles(EntityType.Form);
                    Iterator<String> iterator = formEntityFiles.keySet().iterator();
                    while(iterator.hasNext()){
                        String entityName = iterator.next();
                        File entityCssFile = new File(frontendDir,String.format("%s.css",entityName));
                        if(entityCssFile.exists() && entityCssFile.isFile()){
                            cssConfigure.put(entityName,true);
                        }
                    }
                    solutionConfigure.put("css",cssConfigure);

                    File layerJsFile = new File(frontendDir,String.format("%s.js",solutionDefinition.getSolutionName()));
                    solutionConfigure.put("js",layerJsFile.exists() && layerJsFile.isFile());
                    layerConfigure.put(solutionDefinition.getSolutionName(),solutionConfigure);
                }
            }//插件层处理
            else if("plg".equals(layerDefination.getLayerName())){
                List<SolutionPluginDefinition> solutionPluginDefinitions = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins();
                for(SolutionPluginDefinition solutionPluginDefinition:solutionPluginDefinitions){
                    File frontendDir;
                    if(solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source){
                        frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s/%s",layerDefination.getLayerName(),solutionPluginDefinition.getSolutionName(),solutionPluginDefinition.getName()));
                    }else{
                        frontendDir = new File(solutionPluginDefinition.getSolutionPluginDir(),"frontend");
                    }

                    JSONObject solutionPluginConfigure = new JSONObject(true);
                    JSONObject cssConfigure = new JSONObject(true);
                    Map<String,File> formEntityFiles = solutionPluginDefinition.getEntityFiles(EntityType.Form);
                    Iterator<String> iterator = formEntityFiles.keySet().iterator();
                    while(iterator.hasNext()){
                        String entityName = iterator.next();
                        File entityCssFile = new File(frontendDir,String.format("%s.css",entityName));
                        if(entityCssFile.exists() && entityCssFile.isFile()){
                            cssConfigure.put(entityName,true);
                        }
                    }
                    solutionPluginConfigure.put("css",cssConfigure);

                    File layerJsFile = new File(frontendDir,String.format("%s.js",solutionPluginDefinition.getName()));
                    solutionPluginConfigure.put("js",layerJsFile.exists() && layerJsFile.isFile());
                    // Several plugins of one solution share a single nested object, created on
                    // first use and reused for the rest.
                    JSONObject solutionPlugins = layerConfigure.getJSONObject(solutionPluginDefinition.getSolutionName());
                    if(solutionPlugins == null){
                        solutionPlugins = new JSONObject();
                        layerConfigure.put(solutionPluginDefinition.getSolutionName(),solutionPlugins);
                    }
                    solutionPlugins.put(solutionPluginDefinition.getName(),solutionPluginConfigure);
                }
            }//方案扩展层处理
            else if("ext".equals(layerDefination.getLayerName())){
                List<SolutionExtensionDefinition> solutionExtensionDefinitions = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions();
                for(SolutionExtensionDefinition solutionExtensionDefinition:solutionExtensionDefinitions){
                    File frontendDir;
                    if(solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source){
                        frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s",layerDefination.getLayerName(),solutionExtensionDefinition.getSolutionName()));
                    }else{
                        frontendDir = new File(solutionExtensionDefinition.getSolutionExtensionDir(),"frontend");
                    }

                    JSONObject solutionConfigure = new JSONObject(true);
                    JSONObject cssConfigure = new JSONObject(true);
                    Map<String,File> formEntityFiles = solutionExtensionDefinition.getEntityFiles(EntityType.Form);
                    Iterator<String> iterator = formEntityFiles.keySet().iterator();
                    while(iterator.hasNext()){
                        String entityName = iterator.next();
                        File entityCssFile = new File(frontendDir,String.format("%s.css",entityName));
                        if(entityCssFile.exists() && entityCssFile.isFile()){
                            cssConfigure.put(entityName,true);
                        }
                    }
                    solutionConfigure.put("css",cssConfigure);

                    File layerJsFile = new File(frontendDir,String.format("%s.js",solutionExtensionDefinition.getSolutionName()));
                    solutionConfigure.put("js",layerJsFile.exists() && layerJsFile.isFile());
                    layerConfigure.put(solutionExtensionDefinition.getSolutionName(),solutionConfigure);
                }
            }else{
                File frontendDir;
                if(layerDefination.getDeploymentMode() == LayerDeploymentMode.Source){
                    frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s",layerDefination.getLayerName()));
                }else{
                    frontendDir = new File(layerDefination.getLayerDir(),"frontend");
                }

                JSONObject cssConfigure = new JSONObject(true);
                Map<String,File> formEntityFiles = layerDefination.getEntityFiles(EntityType.Form);
                Iterator<String> iterator = formEntityFiles.keySet().iterator();
                while(iterator.hasNext()){
                    String entityName = iterator.next();
                    File entityCssFile = new File(frontendDir,String.format("%s.css",entityName));
                    if(entityCssFile.exists() && entityCssFile.isFile()){
                        cssConfigure.put(entityName,true);
                    }
                }
                layerConfigure.put("css",cssConfigure);

                File layerJsFile = new File(frontendDir,String.format("%s.js",layerDefination.getLayerName()));
                layerConfigure.put("js",layerJsFile.exists() && layerJsFile.isFile());
            }

            clientDevConfigure.add(layerConfigure);
            // The walk ends when the upper layer is null or the marker name; any other value is
            // resolved through getLayer, and a null result from it also ends the while loop.
            if("Dravedor_ERP_No_More_Layer".equals(layerDefination.getUpperLayer()) || layerDefination.getUpperLayer() == null){
                //当前层没有上级层，退出处理
                layerDefination = null;
                break;
            }else{
                layerDefination = layerDefinationManager.getLayer(layerDefination.getUpperLayer());
            }
        }
        return clientDevConfigure.toJSONString();
    }

    /**
     * Rejects a null name with a WARN-type ERPException, then returns the form entity's XML as
     * found by name.
     */
    @Override
    public String getFormByName(String formName) {
        if (formName == null) {
            throw new ERPException(ERPExceptionType.WARN, "画面的名称为空");
        }
        GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Form.class, formName);
        return form.getEntityXml();
    }

    /**
     * 读取Form画面；未指定菜单项且formId不是以4开头的画面ID时，按画面名称查找画面ID
     */
    @Override
    public FormWholeObject loadFormWhole(String menuItemId, final String formId, String userId, String md5Standard, String md5PrefetchCommandResult, String md5UserSet,Map<String,String> mapMd5Authority) {
        // The id passed on is either formId unchanged or the id of the form whose name equals
        // formId.
        String formIdTmp = formId;
        if(menuItemId == null){
            if(formId != null){
                // Looks at the text after the last dot, or the whole value without a dot:
                // "crm.4012" and "4012" are kept as ids, while "crm.OrderForm" and "OrderForm" are
                // looked up by name. This applies only when no menu item is given; a null formId
                // is passed through unchanged.
                if((formId.contains(".") && !formId.substring(formId.lastIndexOf(".")+1).startsWith("4")) || (!formId.contains(".") && !formId.startsWith("4"))){
                    formIdTmp = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Form.class, formId).getId();
                }
            }
        }
        //更新画面返回次数-Begin
        FormLoadService formLoadService = ObjectContainer.getInstance(FormLoadService.class);
        // Counters are updated only when a FormLoadService is registered; without one the form
        // still loads, just uncounted.
        if(formLoadService != null){
            // Three counter kinds: Standard per form, UserSet per form, menu item and user, and
            // Authority once per user group key in the authority MD5 map, each using the resolved
            // form id.
            formLoadService.addCountByFormId("Standard",formIdTmp);
            formLoadService.addCountByFormIdMenuItemIdUserId("UserSet",formIdTmp,menuItemId,userId);
            if(mapMd5Authority != null){
                for(String userGroupId:mapMd5Authority.keySet()) {
                    formLoadService.addCountByMenuItemIdUserGroupId("Authority",menuItemId,userGroupId);
                }
            }
        }
        //更新画面返回次数-End
        return new FormWholeObject(menuItemId,formIdTmp,userId, md5Standard, md5PrefetchCommandResult, md5UserSet, mapMd5Authority);
    }

    /**
     * Builds the dataset variant of the load object; the fully qualified name is needed because
     * FormWholeObject is already imported from the form.load package.
     */
    @Override
    public dravedor.erp.gotmodel.form.load.dataset.FormWholeObject loadDataSetFormWhole(String dataSetName,String userId,String md5Standard,String md5PrefetchCommandResult) {
        return new dravedor.erp.gotmodel.form.load.dataset.FormWholeObject(dataSetName,userId, md5Standard, md5PrefetchCommandResult);
    }


    /**
     * Passes all paging and filter arguments through to DravedorFormLookupHelper unchanged; this
     * class adds no checks of its own.
     */
    @Override
    public FormDataSourceGroupResult doLookup(String fieldName, String filterFieldName,
            String baseFilter,Object queryObject,
            boolean dataPaging, int startIndex, int pageSize, boolean fromFirst) {
        return DravedorFormLookupHelper.doLookup(fieldName,filterFieldName,baseFilter,queryObject,dataPaging,startIndex,pageSize,fromFirst);
    }

    /**
     * Delegates the condition string and command argument to DravedorReport and returns its string
     * result as is.
     */
    @Override
    public String callReport(String strCondition, CommandArg arg) {
        return DravedorReport.callReport(strCondition,arg);
    }

    /**
     * Record restore for lookups, handled entirely by DravedorFormLookupHelper.
     */
    @Override
    public FormDataSourceGroupResult doLookupRecordRestore(FormDataSourceGroupArg arg) {
        return DravedorFormLookupHelper.doRecordRestore(arg);
    }

    /**
     * The main menu is produced as a string by GOTJSONTranslator for the given solution.
     */
    @Override
    public String getMainMenu(String solutionName) {
        return ObjectContainer.getInstance(GOTJSONTranslator.class).translatorSolutionMainMenu(solutionName);
    }

    /*
     * 加载方案整体数据
     */
    @Override
    public Map<String,Object> loadSolutionWhole(String solutionName){
        // A null name fails fast with NullPointerException; an unknown or unloaded solution fails
        // with ERPException before any hook runs.
        Objects.requireNonNull(solutionName,"方案名称不允许为空");
        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        if(solutionDefinition == null){
            throw new ERPException(String.format("加载解决方案%s错误，无效的方案名称或方案未加载",solutionName));
        }

        Map<String,Object> solutionWhole = new HashMap<>();
        solutionWhole.put("MainMenu",this.getMainMenu(solutionName));

        CommandResult commandResult = null;
        SolutionExtensionDefinitionManager extensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
        // Without an extension, all plugin results are merged first and then the solution's own
        // result, so plugin tasks come before solution tasks in the combined result.
        if(!extensionDefinitionManager.solutionExtensionExists(solutionName)){//没有该方案扩展处理
            // Plugin definitions are mapped to live plugin instances by name; definitions without
            // a loaded instance are dropped rather than failing.
            List<SolutionPlugin> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName).stream()
                    .map(definition -> definition.getName())
                    .map(ObjectContainer.getInstance(SolutionPluginManager.class)::getSolutionPlugin)
                    .filter(plugin -> plugin != null)
                    .collect(Collectors.toList());
            for(SolutionPlugin solutionPlugin : solutionPlugins){
                CommandResult pluginResult = solutionPlugin.onClientAfterLoading();
                // A result with no tasks is ignored, and the combined CommandResult is created
                // lazily on the first one that has tasks.
                if (pluginResult != null && pluginResult.getTasks().size() > 0) {
                    if(commandResult == null){
                        commandResult = new CommandResult();
                    }
                    commandResult.appendCommandResult(pluginResult);
                }
            }

            Solution solution = ObjectContainer.getInstance(SolutionManager.class).getSolution(solutionName);
            Objects.requireNonNull(solution,String.format("获取%s方案实例为空",solutionName));
            CommandResult solutionResult = solution.onClientAfterLoading();
            if (solutionResult != null && solutionResult.getCommandTasks().size() > 0) {
                if(commandResult == null){
                    commandResult = new CommandResult();
                }
                commandResult.appendCommandResult(solutionResult);
            }
        }else{
            // With an extension, its result is taken first; plugins are consulted only when the
            // extension returns null, so a non-null extension result replaces all plugin results.
            SolutionExtension solutionExtension = ObjectContainer.getInstance(SolutionExtensionManager.class).getSolutionExtension(solutionName);
            Objects.requireNonNull(solutionExtension,String.format("获取%s方案扩展实例为空",solutionName));
            commandResult = solutionExtension.onClientAfterLoading();
            if(commandResult == null){
                List<SolutionPlugin> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName).stream()
                        .map(definition -> definition.getName())
                        .map(ObjectContainer.getInstance(SolutionPluginManager.class)::getSolutionPlugin)
                        .filter(plugin -> plugin != null)
                        .collect(Collectors.toList());
                for(SolutionPlugin solutionPlugin : solutionPlugins){
                    CommandResult pluginResult = solutionPlugin.onClientAfterLoading();
                    if (pluginResult != null && pluginResult.getCommandTasks().size() > 0) {
                        if(commandResult == null){
                            commandResult = new CommandResult();
                        }
                        commandResult.appendCommandResult(pluginResult);
                    }
                }
            }

            Solution solution = ObjectContainer.getInstance(SolutionManager.class).getSolution(solutionName);
            Objects.requireNonNull(solution,String.format("获取%s方案实例为空",solutionName));
            // The solution's own result is merged in both branches; when the extension returned a
            // result, solution tasks are appended onto that same object.
            CommandResult solutionResult = solution.onClientAfterLoading();
            if (solutionResult != null && solutionResult.getCommandTasks().size() > 0) {
                if(commandResult == null){
                    commandResult = new CommandResult();
                }
                commandResult.appendCommandResult(solutionResult);
            }
        }

        // May be null, for example when the extension returns null, no plugin is loaded and the
        // solution's result has no command tasks.
        solutionWhole.put("AfterLoadingCommand",commandResult);
        return solutionWhole;
    }
}
