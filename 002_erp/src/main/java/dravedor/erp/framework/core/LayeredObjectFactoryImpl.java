/*
 * Creates instances of layered model classes and, for DravedorClass subclasses, wraps them in a
 * cglib subclass whose interceptor weaves solution plugin advice around each call. The constructor
 * registers event listeners: loading a solution scans its plugins' plg-layer classes and records
 * before, after and override advice in three maps keyed by the app-layer method they target.
 * Unloading a solution drops every entry whose target method belongs to that solution's class
 * loader. On each intercepted call, a method marked Transactional opens a transaction, before
 * advice runs, then the override advice, a SolutionMethodReference target or the original method
 * produces the result, after advice runs, and the transaction is committed or, on any throwable,
 * rolled back. Advice and reference targets are resolved at call time through LayerClassLocator
 * and obtained through their static util or newInstance methods.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.annotation.SolutionPluginAspectAfter;
import dravedor.erp.framework.core.plugin.annotation.SolutionPluginAspectBefore;
import dravedor.erp.framework.core.plugin.annotation.SolutionPluginAspectOverride;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.data.Transactional;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.SolutionLoadedEvent;
import dravedor.erp.framework.event.SolutionUnLoadingEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.TransactionRollbackNotifyException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.cls.DravedorClass;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Class;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.ReflectionUtils;

/**
 * 用于构建ERP解决方案层的Java对象。
 * 构建类型包括{@link dravedor.erp.framework.core.LayeredObject}类、{@link dravedor.erp.gotmodel.cls.DravedorClass}类及其子类
 * 
 */
class LayeredObjectFactoryImpl implements LayeredObjectFactory {
    
    private static Logger log = Logger.getLogger(LayeredObjectFactoryImpl.class);
    
    /**
     * Before advice per target app-layer method. Each list keeps plugin methods in scan order, all
     * of them run before the target, and their return values are discarded.
     */
    private Map<Method, List<Method>> aspectBeforeAdvices = new ConcurrentHashMap<Method, List<Method>>();
    
    /**
     * After advice per target method, run in list order once the result is known. Their return
     * values are also discarded.
     */
    private Map<Method, List<Method>> aspectAfterAdvices = new ConcurrentHashMap<Method, List<Method>>();
    
    /**
     * At most one override per target method: the first one registered during a scan wins and
     * later ones are skipped. Its return value becomes the call's result.
     */
    private Map<Method, Method> aspectOverrideAdvices = new ConcurrentHashMap<Method, Method>();
    
    /**
     * Java方法拦截器对象类
     */
    class ClassEntityMethodInterceptor implements MethodInterceptor {
        
        /**
         * 拦截器方法
         * 
         * @param obj
         * @param method 被拦截方法
         * @param args 被拦截方法调用参数
         * @param proxy 被拦截方法代理
         */
        @Override
        public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
            
            // 检测是否标识Transactional注解方法，启动事务，
            if (method.isAnnotationPresent(Transactional.class)) {
                // Begins the session transaction before any advice, so before advice, the body and
                // after advice all share it. The matching commit comes only after the after
                // advice.
                DravedorSession.ttsbegin();
            }
            // Everything from the before advice to the commit is inside this try, so a failure in
            // advice, in the body or in the commit itself reaches the rollback below.
            try {
                Object result = null;
            
                // 方法前置切面，不修改被切入方法结果
                if (aspectBeforeAdvices.containsKey(method)) {
                    // Before advice runs in the order it was registered, each one with the same
                    // argument array as the intercepted call.
                    aspectBeforeAdvices.get(method).stream().forEach(adviceMethod -> {
                        // The advice is re-resolved on every call by its declaring class name
                        // through LayerClassLocator, and the method with the same name and
                        // parameter types is looked up there. The code actually invoked is
                        // therefore whatever class the locator currently maps that name to.
                        Class<?> adviceEntityClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(adviceMethod.getDeclaringClass().getName());
                        Method adviceEntityMethod = ReflectionUtils.findMethod(adviceEntityClass, adviceMethod.getName(), adviceMethod.getParameterTypes());
                        Object adviceEntityObject = null;
                        try {
                            // An advice marked Util is called on the object returned by the
                            // class's static util method, any other on a fresh object from its
                            // static newInstance. Both are invoked with a null receiver, so they
                            // must be static.
                            if (adviceEntityMethod.isAnnotationPresent(Util.class)) {
                                adviceEntityObject = ReflectionUtils.findMethod(adviceEntityClass, "util").invoke(null);
                            } else {
                                adviceEntityObject = ReflectionUtils.findMethod(adviceEntityClass, "newInstance").invoke(null);
                            }
                        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                            throw new ERPException(ERPExceptionType.ERROR, String.format("构造Class实体实例对象错误：%s", adviceEntityClass.getName()), e);
                        }
                        try {
                            adviceEntityMethod.setAccessible(true);
                            // The return value is ignored. Any reflection failure, including an
                            // exception thrown inside the advice, aborts the whole call as an
                            // ERPException.
                            adviceEntityMethod.invoke(adviceEntityObject, args);
                        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                            throw new ERPException(ERPExceptionType.ERROR, e);
                        }
                    });
                }
            
                // 如果已标识切入被拦截方法，将调用插件切面方法，即方法覆盖
                if (aspectOverrideAdvices.containsKey(method)) {
                    // An override replaces the body entirely: the original method and any
                    // SolutionMethodReference are skipped, and the plugin method's return value
                    // goes to the caller. It still runs after before advice and before after
                    // advice.
                    Method adviceMethod = aspectOverrideAdvices.get(method);
                    // Resolved and instantiated by the same rules as before advice.
                    Class<?> adviceEntityClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(adviceMethod.getDeclaringClass().getName());
                    Method adviceEntityMethod = ReflectionUtils.findMethod(adviceEntityClass, adviceMethod.getName(), adviceMethod.getParameterTypes());
                    Object adviceEntityObject = null;
                    try {
                        if (adviceEntityMethod.isAnnotationPresent(Util.class)) {
                            adviceEntityObject = ReflectionUtils.findMethod(adviceEntityClass, "util").invoke(null);
                        } else {
                            adviceEntityObject = ReflectionUtils.findMethod(adviceEntityClass, "newInstance").invoke(null);
                        }
                    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                        throw new ERPException(ERPExceptionType.ERROR, String.format("构造Class实体实例对象错误：%s", adviceEntityClass.getName()), e);
                    }
                    try {
                        adviceEntityMethod.setAccessible(true);
                        // The override's value is returned as is, without the record-to-map
                        // conversion applied to reference results.
                        result = adviceEntityMethod.invoke(adviceEntityObject, args);
                    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                        throw new ERPException(ERPExceptionType.ERROR, e);
                    }
                } 
            
                // 否则检测是否标识了SolutionMethodReference注解，如有则执行目标实体方法，
                else if (method.isAnnotationPresent(SolutionMethodReference.class)) {
                    // Redirects the call to a method on another GOT entity named by the
                    // annotation.
                    SolutionMethodReference methodReference = method.getAnnotation(SolutionMethodReference.class);
                    String referenceEntityId = methodReference.entityId();
                    String referenceMethodName = methodReference.methodName();
                    // A blank methodName means the same name as the intercepted method.
                    if (StringUtils.isBlank(referenceMethodName)) {
                        referenceMethodName = method.getName();
                    }
                    // The target is matched by the intercepted method's own parameter types, so
                    // the referenced method must take exactly the same types.
                    Class[] parameterTypes = method.getParameterTypes();
                    GOT_Entity referenceEntity = ObjectContainer.getInstance(GOTManager.class).getEntity(referenceEntityId);
                    Class<?> referenceEntityClass = null;
                    // A class that cannot be located is only logged at debug level. The null class
                    // then sends the call to the original body below.
                    try {
                        referenceEntityClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClassById(referenceEntityId);
                    } catch (Exception e) {
                        log.debug(String.format("加载实体【%s】类Class对象错误", referenceEntityId), e);
                    }
                
                    // 如果未引用相同实体中方法
                    if (referenceEntity != null && referenceEntityClass != null && 
                            !referenceEntityId.equals(GOTHelper.getEntityId(method.getDeclaringClass()))
                            && (referenceEntity.getEntityType() == EntityType.Table || referenceEntity.getEntityType() == EntityType.Class)) {
                        // Reached only when the entity exists, its class loaded, it is not the
                        // entity that declares the intercepted method, and it is a Table or Class
                        // entity.
                        Method referenceMethod = ReflectionUtils.findMethod(referenceEntityClass, referenceMethodName, parameterTypes);
                    
                        // 验证是否相同方法签名，如果不存在或数据表实体的非Util方法不执行
                        if (referenceMethod != null 
                                && (referenceEntity.getEntityType() != EntityType.Table || referenceMethod.isAnnotationPresent(Util.class))) {
                            // A Table entity is used only through its Util methods, while for
                            // Class entities any matching method is accepted. A missing or
                            // rejected method falls back to the original body.
                            Object referenceEntityInstance = null;
                            // Here the choice between util and newInstance follows the Util
                            // annotation on the intercepted method, not on the referenced one.
                            if (method.isAnnotationPresent(Util.class)) {
                                referenceEntityInstance = ReflectionUtils.findMethod(referenceEntityClass, "util").invoke(null);
                            } else {
                                referenceEntityInstance = ReflectionUtils.findMethod(referenceEntityClass, "newInstance").invoke(null);
                            }
                            // Unlike advice calls, reflection exceptions here are not wrapped in
                            // ERPException and propagate directly to the catch below.
                            result = referenceMethod.invoke(referenceEntityInstance, args);
                            // Records in the result are turned into maps before returning.
                            result = convertReferenceMethodResult(result);
                        } else {
                            result = proxy.invokeSuper(obj, args);
                        }
                    } else {
                        result = proxy.invokeSuper(obj, args);
                    }
                } else {
                    // No override and no usable reference: invokeSuper runs the model class's own
                    // implementation on this proxy instance.
                    result = proxy.invokeSuper(obj, args);
                }
            
                // 方法后置切面，不修改被切入方法结果
                if (aspectAfterAdvices.containsKey(method)) {
                    // After advice gets the original arguments and can neither see nor change the
                    // result. If it throws, the computed result is lost and the call fails.
                    aspectAfterAdvices.get(method).stream().forEach(adviceMethod -> {
                        Class<?> adviceEntityClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(adviceMethod.getDeclaringClass().getName());
                        Method adviceEntityMethod = ReflectionUtils.findMethod(adviceEntityClass, adviceMethod.getName(), adviceMethod.getParameterTypes());
                        Object adviceEntityObject = null;
                        try {
                            if (adviceEntityMethod.isAnnotationPresent(Util.class)) {
                                adviceEntityObject = ReflectionUtils.findMethod(adviceEntityClass, "util").invoke(null);
                            } else {
                                adviceEntityObject = ReflectionUtils.findMethod(adviceEntityClass, "newInstance").invoke(null);
                            }
                        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                            throw new ERPException(ERPExceptionType.ERROR, String.format("构造Class实体实例对象错误：%s", adviceEntityClass.getName()), e);
                        }
                        try {
                            adviceEntityMethod.setAccessible(true);
                            adviceEntityMethod.invoke(adviceEntityObject, args);
                        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                            throw new ERPException(ERPExceptionType.ERROR, e);
                        }
                    });
                }
            
                // Commits only after the after advice, so an exception there still rolls back work
                // done by the body.
                if (method.isAnnotationPresent(Transactional.class)) {
                    DravedorSession.ttscommit();// 事务提交
                }
                return result;
            } catch (Throwable e) {
                // 方法异常时回滚事务，会话不再停留在未结束的事务中
                if (method.isAnnotationPresent(Transactional.class)
                        && ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession().existsTransaction()) {
                    // Rollback is attempted only when the current session still holds a
                    // transaction. A TransactionRollbackNotifyException from it is swallowed, so
                    // the caller sees the original throwable.
                    try {
                        DravedorSession.ttsrollback();
                    } catch (TransactionRollbackNotifyException rollbackNotify) {
                    }
                }
                throw e;
            }
        }
        
        /**
         * 转换类型
         * 
         * @param value
         * @return
         */
        private Object convertReferenceMethodResult(Object value) {
            // A DravedorRecord becomes its map form, and a List has each record element replaced
            // by a map in place and is returned as the same list object. Other values, including
            // null, pass through unchanged. For example, a list of two records and a string comes
            // back as the same list holding two maps and the string.
            Object result = value;
            if (value instanceof DravedorRecord) { // 如果返回Record对象，将其转换为Map
                result = ((DravedorRecord) value).castToMap();
            } else if (value instanceof List) { // 转换List中逐条对象类型
                ListIterator<Object> iterator = ((List<Object>) value).listIterator();
                while (iterator.hasNext()) {
                    Object oo = iterator.next();
                    if (oo instanceof DravedorRecord) {
                        Map<String, Object> recordMap = ((DravedorRecord) oo).castToMap();
                        iterator.set(recordMap);
                    }
                }
            }
            return result;
        }
    }
    
    /**
     * 方法<code>LayeredObjectFactoryImpl</code>构造对象
     */
    public LayeredObjectFactoryImpl() {
        
        // Plugin advice is collected when a solution finishes loading. The listener is registered
        // once per factory instance, so each load event triggers one scan.
        ApplicationEventHelper.addApplicationListener(new ApplicationListener<SolutionLoadedEvent>() {
            @Override
            public void onApplicationEvent(SolutionLoadedEvent event) {
                scanSolutionPluginAspect(event.getSolutinName());
            }
        });
        // Before a solution unloads, its advice entries are dropped, so the maps no longer hold
        // Method keys from its classes.
        ApplicationEventHelper.addApplicationListener(new ApplicationListener<SolutionUnLoadingEvent>() {
            @Override
            public void onApplicationEvent(SolutionUnLoadingEvent event) {
                cleanSolutionPluginAspect(event.getSolutinName());
            }
        });
    }
    
    /**
     * 扫描Class实体插件切面方法
     * 
     * @param solutionName 解决方案名称
     */
    private void scanSolutionPluginAspect(String solutionName) {
        // For each plugin of the loaded solution, gathers its plg-layer Class entities, loads
        // their Java classes through the plugin's class loader and sorts annotated methods into
        // the three advice maps.
        List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
        for (SolutionPluginDefinition pluginDefinition : solutionPlugins) {
            
            // 获取插件在所有GOT节点中描述的有效的Class实体集合，有效范围：plg层、且实体ID前缀与插件名称相同
            List<GOT_Entity> pluginClassEntitys = ObjectContainer.getInstance(GOTManager.class).getEntitys(EntityType.Class).stream().filter(entity -> {
                // An entity belongs to a plugin when it was created in the plg layer and its id
                // minus the last dotted segment equals the plugin name, e.g. id p1.Order matches
                // plugin p1. An id with no dot would make substring(0, -1) throw
                // StringIndexOutOfBoundsException.
                if ("plg".equals(entity.getCreatedLayer()) 
                        && entity.getId().substring(0, entity.getId().lastIndexOf(".")).equals(pluginDefinition.getName())) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
            
            // 遍历所有Class实体，
            for (GOT_Entity classEntity : pluginClassEntitys) {
                
                // 通过ClassLoader加载插件Class实体对应Java方法对象集合
                String pluginClassName = String.format("%s.layers.%s.classes.%s", pluginDefinition.getName(), "plg",
                        classEntity.getName().substring(classEntity.getName().lastIndexOf(".") + 1));
                // The Java class name is built from the plugin name and the entity name's last
                // segment, e.g. plugin p1 and entity name p1.Order give
                // p1.layers.plg.classes.Order.
                LayerAppClassLoader pluginClassLoader = ClassUtils.getSolutionPluginClassLoader(pluginDefinition.getName());
                Class<?> pluginClass = null;
                try {
                    // A missing class is logged and that entity skipped, and the scan continues
                    // with the next one.
                    pluginClass = pluginClassLoader.loadClass(pluginClassName);
                } catch (ClassNotFoundException e) {
                    log.warn(String.format("%s插件Class实体对应Java类不存在", pluginDefinition.getName()));
                    continue;
                }
                // Only methods declared on the plugin class itself are examined, not inherited
                // ones. A method carrying several aspect annotations is registered in each
                // matching map.
                Method[] methods = pluginClass.getDeclaredMethods();
                for (Method method : methods) {
                    
                    // 收集方法前置切面至Map对象
                    if (method.isAnnotationPresent(SolutionPluginAspectBefore.class)) {
                        SolutionPluginAspectBefore aspectBefore = method.getAnnotation(SolutionPluginAspectBefore.class);
                        // The join point is the app-layer method named in the annotation whose
                        // parameter types equal this advice's. Null means it was rejected and a
                        // warning was logged.
                        Method joinPointMethod = findJoinPointMethod((GOT_Class) classEntity, method, aspectBefore.entityClass(), aspectBefore.methodName());
                        if (joinPointMethod != null) {
                            // Lists are created on first use for a join point, so several plugins,
                            // or several methods of one plugin, can all advise the same target.
                            if (!aspectBeforeAdvices.containsKey(joinPointMethod)) {
                                aspectBeforeAdvices.put(joinPointMethod, new ArrayList<>());
                            }
                            aspectBeforeAdvices.get(joinPointMethod).add(method);
                        }
                    }
                    
                    // 收集方法后置切面至Map对象
                    if (method.isAnnotationPresent(SolutionPluginAspectAfter.class)) {
                        SolutionPluginAspectAfter aspectAfter = method.getAnnotation(SolutionPluginAspectAfter.class);
                        Method joinPointMethod = findJoinPointMethod((GOT_Class) classEntity, method, aspectAfter.entityClass(), aspectAfter.methodName());
                        if (joinPointMethod != null) {
                            if (!aspectAfterAdvices.containsKey(joinPointMethod)) {
                                aspectAfterAdvices.put(joinPointMethod, new ArrayList<>());
                            }
                            aspectAfterAdvices.get(joinPointMethod).add(method);
                        }
                    }
                    
                    // 收集方法覆盖切面至Map对象，覆盖切面无法对父类或接口定义方法切入，只能切入声明类与Class实体类对象相同的方法
                    if (method.isAnnotationPresent(SolutionPluginAspectOverride.class)) {
                        SolutionPluginAspectOverride aspectOverride = method.getAnnotation(SolutionPluginAspectOverride.class);
                        Method joinPointMethod = findJoinPointMethod((GOT_Class) classEntity, method, aspectOverride.entityClass(), aspectOverride.methodName());
                        // An override is accepted only if the found method is declared by the
                        // annotated entityClass itself and no override is yet registered for it.
                        // For one target, only the first scanned override counts.
                        if (joinPointMethod != null && joinPointMethod.getDeclaringClass() == aspectOverride.entityClass() 
                                && !aspectOverrideAdvices.containsKey(joinPointMethod)) {
                            aspectOverrideAdvices.put(joinPointMethod, method);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 清理Class实体插件切面方法
     * 
     * @param solutionName 解决方案名称
     */
    private synchronized void cleanSolutionPluginAspect(String solutionName) {
        // Removal goes by the class loader of each key's declaring class. An entry goes when that
        // loader is a LayerAppClassLoader for the unloading solution, whichever plugin registered
        // it.
        Iterator<Map.Entry<Method, List<Method>>> aspectBeforeIterator = aspectBeforeAdvices.entrySet().iterator();
        while (aspectBeforeIterator.hasNext()) {
            Map.Entry<Method, List<Method>> entry = aspectBeforeIterator.next();
            ClassLoader classLoader = entry.getKey().getDeclaringClass().getClassLoader();
            if (classLoader instanceof LayerAppClassLoader && ((LayerAppClassLoader) classLoader).getSolutionName().equals(solutionName)) {
                aspectBeforeIterator.remove();
            }
        }
        Iterator<Map.Entry<Method, List<Method>>> aspectAfterIterator = aspectAfterAdvices.entrySet().iterator();
        while (aspectAfterIterator.hasNext()) {
            Map.Entry<Method, List<Method>> entry = aspectAfterIterator.next();
            ClassLoader classLoader = entry.getKey().getDeclaringClass().getClassLoader();
            if (classLoader instanceof LayerAppClassLoader && ((LayerAppClassLoader) classLoader).getSolutionName().equals(solutionName)) {
                aspectAfterIterator.remove();
            }
        }
        // Override entries are pruned by the same rule as the before and after maps.
        Iterator<Map.Entry<Method, Method>> aspectOverrideIterator = aspectOverrideAdvices.entrySet().iterator();
        while (aspectOverrideIterator.hasNext()) {
            Map.Entry<Method, Method> entry = aspectOverrideIterator.next();
            ClassLoader classLoader = entry.getKey().getDeclaringClass().getClassLoader();
            if (classLoader instanceof LayerAppClassLoader && ((LayerAppClassLoader) classLoader).getSolutionName().equals(solutionName)) {
                aspectOverrideIterator.remove();
            }
        }
    }
    
    /**
     * 查找匹配Java方法切入点，不存在则返回null
     * 
     * @param classEntity 切面Class实体
     * @param method 插件方法对象
     * @param entityClass 注解指定切入Class实体类
     * @param methodName 注解指定切入Class实体方法
     * @return Method Java方法对象
     */
    private Method findJoinPointMethod(GOT_Class classEntity, Method method, Class<? extends DravedorClass> entityClass, String methodName) {
        // The owning plugin is found from the advising entity's id minus its last segment, the
        // same prefix rule used in the scan.
        SolutionPluginDefinition pluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(classEntity.getId().substring(0, classEntity.getId().lastIndexOf(".")));
        // The annotation's entityClass must map to a GOT entity id. A blank id means the class is
        // not a modelled entity, and the advice is dropped.
        String solutionClassEntityId = GOTHelper.getEntityId(entityClass);
        if (StringUtils.isBlank(solutionClassEntityId)) {
            log.warn(String.format("应用【%s】插件【%s】Class【%s】方法【%s】织入无效，entityClass关联实体【%s】不存在", pluginDefinition.getSolutionName(), 
                    pluginDefinition.getName(), classEntity.getName(), method.getName(), entityClass.getName()));
            return null;
        }
        // A target is accepted only if its Class entity exists, was created in the app layer, and
        // has a name prefix equal to the plugin's own solution name. A plugin can thus advise only
        // classes of the solution it belongs to.
        GOT_Class solutionClassEntity = ObjectContainer.getInstance(GOTManager.class).getClass(solutionClassEntityId);
        if (solutionClassEntity == null) {
            log.warn(String.format("应用【%s】插件【%s】Class【%s】方法【%s】织入无效，对应应用Class实体节点【%s】不存在", pluginDefinition.getSolutionName(),
                    pluginDefinition.getName(), classEntity.getName(), method.getName(), solutionClassEntityId));
            return null;
        } else if ("app".equals(solutionClassEntity.getCreatedLayer()) && pluginDefinition.getSolutionName().equals(
                    solutionClassEntity.getName().substring(0, solutionClassEntity.getName().lastIndexOf(".")))) {
            // The app-layer class is loaded from the solution class loader, e.g. solution s1 and
            // entity name s1.Order give s1.layers.app.classes.Order. The returned Method becomes
            // the map key later compared with intercepted methods.
            String solutionClassName = String.format("%s.layers.%s.classes.%s", pluginDefinition.getSolutionName(), "app",
                    solutionClassEntity.getName().substring(solutionClassEntity.getName().lastIndexOf(".") + 1));
            Class<?> solutionEntityClass = null;
            try {
                solutionEntityClass = ClassUtils.getSolutionClassLoader(pluginDefinition.getSolutionName()).loadClass(solutionClassName);
            } catch (ClassNotFoundException e) {
                log.warn(String.format("应用【%s】插件【%s】Class【%s】方法【%s】织入无效，对应应用Class实体节点Java类不存在", pluginDefinition.getSolutionName(),
                        pluginDefinition.getName(), classEntity.getName(), method.getName(), solutionClassEntityId));
                return null;
            }
            // The target must have the annotation's method name and exactly the advice method's
            // parameter types. ReflectionUtils also searches superclasses, which the override
            // check later narrows.
            Method solutionMethod = ReflectionUtils.findMethod(solutionEntityClass, methodName, method.getParameterTypes());
            if (solutionMethod != null) { // 方法存在
                return solutionMethod;
            } else {
                log.warn(String.format("应用【%s】插件【%s】Class【%s】方法【%s】织入无效，对应应用Class实体节点方法不存在", pluginDefinition.getSolutionName(),
                        pluginDefinition.getName(), classEntity.getName(), method.getName(), solutionClassEntityId));
                return null;
            }
        } else {
            // Targets from other layers or other solutions are refused with a warning.
            log.warn(String.format("应用【%s】插件【%s】Class【%s】方法【%s】织入无效，仅支持对所属应用Class实体节点切入", pluginDefinition.getSolutionName(),
                    pluginDefinition.getName(), classEntity.getName(), method.getName()));
            return null;
        }
    }
    
    @Override
    public Object newLayeredObject(Class<?> modelClass) {
        // Only LayeredObject types are accepted, and any other class is an
        // IllegalArgumentException.
        if (!LayeredObject.class.isAssignableFrom(modelClass)) {
            throw new IllegalArgumentException(String.format("%s不是层控制实体类，无法初始化", modelClass));
        }
        // DravedorClass subtypes get a cglib subclass, so every overridable call passes through a
        // new ClassEntityMethodInterceptor. That interceptor is an inner class and reads this
        // factory's shared advice maps. Final methods are not intercepted.
        if (DravedorClass.class.isAssignableFrom(modelClass)) { // Class实体，使用Cglib类型
            Enhancer enhancer = new Enhancer();
            enhancer.setSuperclass(modelClass);
            // The proxy class is defined in the model class's own loader, so it resolves the same
            // classes the model does.
            enhancer.setClassLoader(modelClass.getClassLoader());
            enhancer.setCallback(new ClassEntityMethodInterceptor());
            // create() runs the model's no-argument constructor.
            return enhancer.create();
        } else {
            try {
                // Other layered objects are plain instances created through their no-argument
                // constructor, with no interception. A failure becomes an ERPException naming the
                // class.
                return modelClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("%s实例化错误", modelClass.getName()), e);
            }
        }
    }

}
