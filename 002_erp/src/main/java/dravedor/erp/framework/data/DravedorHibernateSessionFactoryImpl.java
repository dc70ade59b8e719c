/*
 * Builds a Hibernate SessionFactory for one data area and lets single table mappings be added,
 * replaced or removed later without building a new factory. Construction writes the area's
 * hibernate section to a temporary XML file and fills in the JDBC driver and dialect from the URL
 * when they are not set. It then checks or migrates the database schema against the GOT table
 * definitions (got2ddl) and registers one generated hbm mapping per table. After the build,
 * reflectSessionFactoryImpl stores references to private maps inside SessionFactoryImpl and
 * Configuration, and the incremental add and delete paths edit those live maps directly, so that
 * capture must run first. Sessions handed out are proxies that send save, update and delete of
 * DravedorRecord objects through the entity-name overloads.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.configuration.ConfigurationWriter;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.hibernate.QueryPlanCache;
import dravedor.erp.framework.hibernate.dialect.DMDialect;
import dravedor.erp.framework.hibernate.dialect.Kingbase8Dialect;
import dravedor.erp.framework.hibernate.dialect.MySQLDialect;
import dravedor.erp.framework.hibernate.dialect.PostgreSQLDialect;
import dravedor.erp.framework.hibernate.dialect.SQLServerDialect;
import dravedor.erp.framework.hibernate.hql.ast.ASTQueryTranslatorFactory;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DravedorRecord;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.datadictionary.DatadictionaryFactory;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.hibernate.EntityMode;
import org.hibernate.EntityNameResolver;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.cache.EntityRegion;
import org.hibernate.cache.access.AccessType;
import org.hibernate.cache.access.EntityRegionAccessStrategy;
import org.hibernate.cache.impl.CacheDataDescriptionImpl;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Settings;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.event.EventSource;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.impl.SessionFactoryImpl;
import org.hibernate.jdbc.JDBCContext;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.RootClass;
import org.hibernate.mapping.Table;
import org.hibernate.persister.PersisterFactory;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.tuple.entity.EntityTuplizer;

/**
 * Each instance is bound to one data area for its lifetime. Most Map fields below are set by
 * reflectSessionFactoryImpl to the very objects held in Hibernate's private fields, not to copies,
 * so every put or remove on them changes what the running factory and Configuration see.
 */
class DravedorHibernateSessionFactoryImpl implements DravedorHibernateSessionFactory, Serializable {

    /**
     * 操作类型
     */
    private enum ResetType {
        /**
         * 新增
         */
        ADD,
        /**
         * 删除
         */
        DELETE,
        /**
         * 修改
         */
        UPDATE,
        /**
         * 新增或修改
         */
        ADD_OR_UPDATE
    }

    /**
     * 该类相关日志
     */
    private static Logger log = Logger.getLogger(DravedorHibernateSessionFactoryImpl.class);
    private static final long serialVersionUID = 1L;
    /**
     * Hibernate 会话工厂
     */
    private SessionFactory sessionFactory;
    /**
     * Hibernate框架配置
     */
    private Configuration conf;
    /**
     * Hibernate 会话工厂设置
     */
    private Settings settings = null;
    /**
     * Hibernate 标识符生成器
     */
    private Map identifierGenerators = null;
    /**
     * Hibernate 全部缓存区域
     */
    private Map allCacheRegions = null;
    /**
     * Hibernate 实体持久化器
     */
    private Map entityPersisters = null;
    /**
     * Hibernate 类元数据（包装后的映射）
     */
    private Map classMetadata = null;
    /**
     * Hibernate 配置属性
     */
    private Properties properties = null;
    /**
     * Hibernate 实体元数据
     */
    private Map classMeta = null;
    /**
     * 实体或表缩写名称所映射的实体类的完全限定名称
     */
    private Map imports = null;
    /**
     * 命名的查询语句
     */
    private Map namedQueries = null;
    /**
     * 命名的查询语句（SQL本地查询）
     */
    private Map namedSqlQueries = null;
    /**
     * 结果映射集
     */
    private Map sqlResultSetMappings = null;
    /**
     * 实体名称解析器
     */
    private Map entityNameResolvers = null;
    /**
     * Hibernate框架配置映射
     */
    private Mapping mapping = null;
    /**
     * 类的反射数据关系
     */
    private Map classes = null;
    /**
     * 表的反射数据关系
     */
    private Map tables = null;
    /**
     * 字段与表的反射数据关系
     */
    private Map columnNameBindingPerTable = null;
    /**
     * 表名与表的反射数据关系
     */
    private Map tableNameBinding = null;
    /**
     * 当前会话工厂所使用的数据区
     */
    private String dataArea;

    /**
     * 按数据区创建会话工厂：根据数据区配置生成 Hibernate 配置文件并构建 SessionFactory
     *
     * @param dataArea 启用的数据区
     */
    public DravedorHibernateSessionFactoryImpl(String dataArea) {
        // dataArea must be assigned before initConfiguration runs, because both it and got2ddl
        // look the data area up by this name.
        this.dataArea = dataArea;
        // Any failure is wrapped in a new ERPException, including a schema mismatch already
        // reported as ERPException by got2ddl, so a constructed instance always holds a built
        // factory.
        try {
            // 实例化框架配置
            this.initConfiguration();
            // 实例化会话工厂
            this.initSessionFactory();
        } catch (Exception e) {
            throw new ERPException(e);
        }
    }

    /**
     * 初始化会话框架配置
     */
    private void initConfiguration() {
        // Only the hibernate-configuration section of the data area's configuration is used; it is
        // wrapped in its own framework Configuration so the writer can emit it as the root element
        // of a Hibernate config document with the given DTD header.
        dravedor.erp.framework.configuration.Configuration dataAreaConfig = ObjectContainer.getInstance(DataAreaManager.class).getDataArea(this.dataArea).getConfiguration();
        dravedor.erp.framework.configuration.Configuration hibernateConfig = new dravedor.erp.framework.configuration.Configuration(dataAreaConfig.getSection("hibernate-configuration"));
        // The file name embeds the data area, so area "main" gives hibernate.main.xml in the temp
        // directory. Factories for different areas get separate files, and a rebuild for the same
        // area overwrites its own file before Hibernate reads it.
        File tmpDir = FileUtils.getTempDirectory();
        // 创建临时文件
        File hibernateConfigFile = new File(tmpDir, String.format("hibernate.%s.xml", this.dataArea));
        // 根据当前数据区配置，生成hibernate配置文件
        ObjectContainer.getInstance(ConfigurationWriter.class).writeConfiguration(hibernateConfig,
                new String[]{"hibernate-configuration", "-//Hibernate/Hibernate Configuration DTD//EN", "http://hibernate.sourceforge.net/hibernate-configuration-3.0.dtd"}, hibernateConfigFile);
        // 初始化框架配置
        this.conf = new Configuration();
        // 设置框架配置文件
        this.conf = conf.configure(hibernateConfigFile);
        // 配置驱动类
        if (StringUtils.isBlank(this.conf.getProperty("hibernate.connection.driver_class"))) {
            // 获取当前配置连接地址
            String url = this.conf.getProperty("hibernate.connection.url");
            if (url.toLowerCase().startsWith("jdbc:mysql://")) {
                this.conf.setProperty("hibernate.connection.driver_class", "com.mysql.cj.jdbc.Driver");
            } else if (url.toLowerCase().startsWith("jdbc:sqlserver://")) {
                this.conf.setProperty("hibernate.connection.driver_class", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
            } else if (url.toLowerCase().startsWith("jdbc:dm://")) {
                this.conf.setProperty("hibernate.connection.driver_class", "dm.jdbc.driver.DmDriver");
            } else if (url.toLowerCase().startsWith("jdbc:kingbase8://")) {
                this.conf.setProperty("hibernate.connection.driver_class", "com.kingbase8.Driver");
            } else if (url.toLowerCase().startsWith("jdbc:postgresql://")) {
                this.conf.setProperty("hibernate.connection.driver_class", "org.postgresql.Driver");
            }
        }
        // 配置数据库操作方言
        if (StringUtils.isBlank(this.conf.getProperty("hibernate.dialect"))) {
            // 获取当前配置连接地址
            String url = this.conf.getProperty("hibernate.connection.url");
            // Dialect inference follows the same prefix order as the driver and picks the
            // framework's own dialect classes. An explicitly configured dialect is left untouched,
            // and an unmatched URL leaves the dialect blank.
            if (url.toLowerCase().startsWith("jdbc:mysql://")) {
                this.conf.setProperty("hibernate.dialect", MySQLDialect.class.getName());
            } else if (url.toLowerCase().startsWith("jdbc:sqlserver://")) {
                this.conf.setProperty("hibernate.dialect", SQLServerDialect.class.getName());
            } else if (url.toLowerCase().startsWith("jdbc:dm://")) {
                this.conf.setProperty("hibernate.dialect", DMDialect.class.getName());
            } else if (url.toLowerCase().startsWith("jdbc:kingbase8://")) {
                this.conf.setProperty("hibernate.dialect", Kingbase8Dialect.class.getName());
            } else if (url.toLowerCase().startsWith("jdbc:postgresql://")) {
                this.conf.setProperty("hibernate.dialect", PostgreSQLDialect.class.getName());
            }
        }
        // 配置采用AST进行HQL解析
        this.conf.setProperty("hibernate.query.factory_class", ASTQueryTranslatorFactory.class.getName());
        // 加载表数据
        Collection<GOT_Table> tableEntitys = ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Table.class);
        // 转DDL
        this.got2ddl(tableEntitys);
        // 迭代循环加载表配置
        for (GOT_Table tableEntity : tableEntitys) {
            // 获取Hibernate配置流
            InputStream hbmInputStream = MappingUtils.generateMapping(tableEntity);
            // 将hbm配置流增加入框架配置
            this.conf.addInputStream(hbmInputStream);
        }
    }

    /**
     * 准备配置文件（空实现）
     */
    private void prepareConfiguration() {
    }

    /**
     * 初始化会话工厂
     *
     * @throws SecurityException
     * @throws IllegalArgumentException
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     */
    @SuppressWarnings("unchecked")
    private synchronized void initSessionFactory() throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException {
        // An earlier factory that is still open is closed before the rebuild, so sessions opened
        // from it stop working. A factory that is already closed is just replaced.
        if (this.sessionFactory != null && this.sessionFactory.isClosed() == false) {
            this.sessionFactory.close();
            this.sessionFactory = null;
        }
        // conf is only null here when initConfiguration has not run. The constructor and the
        // public resetSessionFactory() both call it first, so this builds the configuration only
        // for other callers.
        if (this.conf == null) {
            initConfiguration();
        }
        // 实例化实际会话工厂
        this.sessionFactory = this.conf.buildSessionFactory();
        // The incremental mapping changes and the query plan cache swap depend on private fields
        // of SessionFactoryImpl. Any other factory type is rejected with a WARN exception, though
        // the built factory stays assigned to the field.
        if (this.sessionFactory instanceof SessionFactoryImpl) {
            this.reflectSessionFactoryImpl((SessionFactoryImpl) this.sessionFactory);
        } else {
            throw new ERPException(ERPExceptionType.WARN, "sessionFactory not Default SessionFactoryImpl");
        }
    }

    /**
     * 刷新会话工厂
     *
     * @param entityName 实体名称
     * @param type       操作类型
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    private SessionFactory resetSessionFactory(String entityName, ResetType type) {
        // Works in three stages. It resolves the entity name to the generated record class name,
        // updates Configuration's mapping metadata for ADD or UPDATE, then patches the live
        // factory's persisters, caches and resolvers and merges imports and named queries. Finally
        // it installs a fresh query plan cache. Any Throwable is wrapped in ERPException.
        try {
            String tableClassFullName = null;
            // Solution entity names are qualified: the text before the last dot names a solution
            // or a plugin, and the text after it is the simple table name.
            if (ObjectContainer.getInstance(LayeredGOTEntityManager.class).isSolutionEntityName(entityName)) {
                LayeredGOTEntityManager gotEntityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
                String hostingLayer = gotEntityManager.getEntityHostingLayer(EntityType.Table, entityName);
                // For example "sol.Order" gives the simple name "Order". The hosting layer found
                // above supplies the layer segment of the class package.
                String simpleEntityName = entityName.substring(entityName.lastIndexOf(".") + 1);
                GOT_Entity tableEntity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.Table, entityName);
                // A table created in the plg layer and modified in the ext layer has a name prefix
                // that is a plugin name. The plugin is looked up to find its solution, so
                // "plg1.Order" hosted in "ext" under solution "sol" resolves to
                // "sol.layers.ext.tables.Order".
                if ("plg".equals(tableEntity.getCreatedLayer()) && "ext".equals(tableEntity.getModifiedLayer())) {
                    String solutionPluginName = tableEntity.getName().substring(0, tableEntity.getName().lastIndexOf("."));
                    SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
                    // If the plugin is not loaded, requireNonNull throws NullPointerException with
                    // a message naming the table id, the table name and the plugin. The outer
                    // catch turns it into ERPException.
                    Objects.requireNonNull(solutionPluginDefinition, String.format("Table实体【%s %s】创建层为插件层，且在扩展层被提升，但当前环境插件【%s】未找到", tableEntity.getId(), tableEntity.getName(), solutionPluginName));
                    tableClassFullName = String.format("%s.layers.%s.tables.%s", solutionPluginDefinition.getSolutionName(), hostingLayer, simpleEntityName);
                } else {
                    // Otherwise the prefix is the solution itself, so "sol.Order" hosted in "cus"
                    // becomes "sol.layers.cus.tables.Order".
                    String solution = tableEntity.getName().substring(0, tableEntity.getName().lastIndexOf("."));
                    tableClassFullName = String.format("%s.layers.%s.tables.%s", solution, hostingLayer, simpleEntityName);
                }
            } else {
                GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, entityName);
                // Non-solution tables use the fixed dravedor.erp.layers package and the table's
                // modified layer, so "Order" modified in "sys" becomes
                // "dravedor.erp.layers.sys.tables.Order". A name unknown to GOTManager fails here
                // and ends up wrapped by the outer catch.
                tableClassFullName = String.format("dravedor.erp.layers.%s.tables.%s", table.getModifiedLayer(), entityName);
            }
            // ADD_OR_UPDATE is turned into ADD or UPDATE before anything changes. It becomes ADD
            // when classMeta has not been captured. Otherwise it depends on whether
            // Configuration's classes map has a key equal to the name with dots replaced by
            // underscores, so "sol.Order" is looked up as "sol_Order".
            if (type == ResetType.ADD_OR_UPDATE) {
                if (this.classMeta == null) {
                    type = ResetType.ADD;
                } else {
                    boolean isIn = this.classes.containsKey(entityName.replace(".", "_"));
                    if (isIn) {
                        type = ResetType.UPDATE;
                    } else {
                        type = ResetType.ADD;
                    }
                }
            }
            // Only ADD and UPDATE change Configuration at this stage. DELETE leaves the mapping in
            // place so getClassMapping below can still return the model that deleteHbm tears down,
            // and removes it from Configuration only afterwards.
            if (ResetType.ADD == type) {
                this.addFile(entityName);
            } else if (ResetType.UPDATE == type) {
                this.updateFile(entityName);
            }
            // With any other factory type, only the Configuration change above happens and the
            // same factory is returned.
            if (this.sessionFactory instanceof SessionFactoryImpl) {
                SessionFactoryImpl sessionFactoryImpl = (SessionFactoryImpl) this.sessionFactory;
                try {
                    // The generated record class must be loadable by name. MappingUtils turns it
                    // into the mapping entity name under which Configuration holds the
                    // PersistentClass.
                    Class<? extends DravedorRecord> entityTableClass = (Class<? extends DravedorRecord>) ClassUtils.loadClass(tableClassFullName);
                    PersistentClass model = this.conf.getClassMapping(MappingUtils.getMappingEntityName(entityTableClass));
                    // When Configuration has no mapping under that name, no persister work is
                    // done, but imports, queries and the plan cache are still refreshed below.
                    if (model != null) {
                        // The region name is built the way Hibernate names entity regions: prefix
                        // "erp" and root region "sol_Order" give "erp.sol_Order", and with no
                        // prefix the root region name is used alone. deleteHbm removes the
                        // allCacheRegions entry under this same key.
                        String cacheRegionPrefix = settings.getCacheRegionPrefix() == null ? "" : new StringBuilder(settings.getCacheRegionPrefix()).append(".").toString();
                        String cacheRegionName = new StringBuilder(cacheRegionPrefix).append(model.getRootClass().getCacheRegionName()).toString();
                        if (ResetType.ADD == type) {
                            this.addHbm(sessionFactoryImpl, model, cacheRegionName);
                        } else if (ResetType.DELETE == type) {
                            this.deleteHbm(model, cacheRegionName);
                            // removeFile receives the mapping entity name derived from the class,
                            // not the raw name this method was called with.
                            this.removeFile(MappingUtils.getMappingEntityName(entityTableClass));
                        } else if (ResetType.UPDATE == type) {
                            this.updateHbm(sessionFactoryImpl, model, cacheRegionName);
                        }
                    }
                } catch (Exception e) {
                    // For DELETE, any failure here, such as a record class that can no longer be
                    // loaded, is logged and skipped so the removal of other tables goes on. For
                    // ADD and UPDATE the exception is rethrown to the outer catch.
                    if (ResetType.DELETE != type) {
                        throw e;
                    }
                    log.warn(String.format("Hibernate移除Table错误：%s", entityName), e);
                }

                // putAll adds or overwrites entries but never removes them. Import entries of
                // deleted entities are removed by deleteHbm and removeFile, while named queries
                // and result set mappings are only merged.
                this.imports.putAll(this.conf.getImports());

                this.namedQueries.putAll(this.conf.getNamedQueries());
                this.sqlResultSetMappings.putAll(this.conf.getSqlResultSetMappings());
                this.namedSqlQueries.putAll(this.conf.getNamedSQLQueries());
                // A new QueryPlanCache replaces the factory's current one, so the next query
                // builds a fresh plan against the persisters as they stand after this change.
                Field queryPlanCacheField = SessionFactoryImpl.class.getDeclaredField("queryPlanCache");
                queryPlanCacheField.setAccessible(true);
                queryPlanCacheField.set(sessionFactoryImpl, new QueryPlanCache(sessionFactoryImpl));
            }
        } catch (Throwable e) {
            // Catching Throwable also wraps Errors and the reflection exceptions from the field
            // swap above in one ERPException with this message.
            throw new ERPException("重新初始化数据访问组件时出现错误", e);
        }
        // The same factory instance is returned; incremental changes never build a new
        // SessionFactory.
        return this.sessionFactory;
    }

    /**
     * 增加映射
     *
     * @param sessionFactoryImpl
     * @param model
     * @param cacheRegionName
     * @throws SecurityException
     * @throws NoSuchMethodException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private void addHbm(SessionFactoryImpl sessionFactoryImpl, PersistentClass model, String cacheRegionName) throws SecurityException, NoSuchMethodException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        // Only root classes get their own identifier generator, which makes the RootClass cast
        // valid. It is stored in the factory's identifierGenerators map under the entity name,
        // where deleteHbm looks for it.
        if (!model.isInherited()) {
            IdentifierGenerator generator = model.getIdentifier().createIdentifierGenerator(this.conf.getIdentifierGeneratorFactory(), this.settings.getDialect(), this.settings.getDefaultCatalogName(),
                    this.settings.getDefaultSchemaName(), (RootClass) model);
            identifierGenerators.put(model.getEntityName(), generator);
        }

        // Temporary tables for bulk HQL operations are prepared against the Mapping taken from
        // Configuration and the factory's dialect.
        model.prepareTemporaryTables(mapping, settings.getDialect());
        // The strategy map starts empty on each call, so the lookup that follows returns null. A
        // region is then built whenever the second-level cache is enabled and the entity declares
        // a concurrency strategy.
        Map entityAccessStrategies = new HashMap();
        EntityRegionAccessStrategy accessStrategy = (EntityRegionAccessStrategy) entityAccessStrategies.get(cacheRegionName);
        if (accessStrategy == null && settings.isSecondLevelCacheEnabled()) {
            // AccessType.parse returns null when the mapping has no cache strategy. In that case
            // no region is built, accessStrategy stays null and the persister works without
            // caching.
            AccessType accessType = AccessType.parse(model.getCacheConcurrencyStrategy());
            if (accessType != null) {
                // The new region is registered in allCacheRegions under the same name deleteHbm
                // removes, so an UPDATE replaces the earlier entry.
                EntityRegion entityRegion = settings.getRegionFactory().buildEntityRegion(cacheRegionName, properties, CacheDataDescriptionImpl.decode(model));
                accessStrategy = entityRegion.buildAccessStrategy(accessType);
                entityAccessStrategies.put(cacheRegionName, accessStrategy);
                allCacheRegions.put(cacheRegionName, entityRegion);
            }
        }

        // The persister is created against the live factory, with a Mapping freshly built from the
        // current Configuration so it sees the newly added classes.
        EntityPersister cp = PersisterFactory.createClassPersister(model, accessStrategy, sessionFactoryImpl, conf.buildMapping());
        entityPersisters.put(model.getEntityName(), cp);
        // classMeta is the inner map behind the factory's classMetadata wrapper, so this put makes
        // the new entity visible to class metadata lookups.
        classMeta.put(model.getEntityName(), cp.getClassMetadata());
        // The loop finds the persister just added by its entity name. postInstantiate finishes its
        // setup, then the factory's private registerEntityNameResolvers is invoked reflectively to
        // add the entity's tuplizer resolvers to entityNameResolvers. removeEntityNameResolvers
        // reverses this step.
        Iterator iter = this.entityPersisters.values().iterator();
        while (iter.hasNext()) {
            EntityPersister persister = (EntityPersister) iter.next();
            if (model.getEntityName().equals(persister.getEntityName())) {
                persister.postInstantiate();
                Method registerEntityNameResolversMethod = SessionFactoryImpl.class.getDeclaredMethod("registerEntityNameResolvers", EntityPersister.class);
                registerEntityNameResolversMethod.setAccessible(true);
                registerEntityNameResolversMethod.invoke(sessionFactoryImpl, persister);
                break;
            }
        }
    }

    /**
     * 删除映射
     *
     * @param model
     * @param cacheRegionName
     */
    private void deleteHbm(PersistentClass model, String cacheRegionName) {
        // Reverses addHbm: it drops the generator, the cache region entry and the class metadata
        // for the entity.
        this.identifierGenerators.remove(model.getEntityName());
        this.allCacheRegions.remove(cacheRegionName);
        this.classMeta.remove(model.getEntityName());
        String entityName = model.getEntityName();
        // Both the full and the simple import are dropped, so entity "x.Order" removes the keys
        // "x.Order" and "Order".
        this.imports.remove(entityName);
        this.imports.remove(entityName.substring(entityName.lastIndexOf(".") + 1));
        // Resolvers are removed before the persister is dropped, because they are read from that
        // persister's metamodel.
        Iterator iter = this.entityPersisters.values().iterator();
        while (iter.hasNext()) {
            EntityPersister persister = (EntityPersister) iter.next();
            if (model.getEntityName().equals(persister.getEntityName())) {
                this.removeEntityNameResolvers(persister);
                iter.remove();
                break;
            }
        }
        // Removing by key as well clears the map entry even when no persister value reported a
        // matching entity name.
        this.entityPersisters.remove(model.getEntityName());
    }

    /**
     * 更新映射
     *
     * @param sessionFactoryImpl
     * @param model
     * @param cacheRegionName
     * @throws SecurityException
     * @throws IllegalArgumentException
     * @throws NoSuchMethodException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    private void updateHbm(SessionFactoryImpl sessionFactoryImpl, PersistentClass model, String cacheRegionName) throws SecurityException, IllegalArgumentException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        // The old state is removed first so the previous persister's name resolvers are
        // unregistered before addHbm registers the new persister's resolvers. A plain overwrite of
        // the maps would not remove them.
        this.deleteHbm(model, cacheRegionName);
        this.addHbm(sessionFactoryImpl, model, cacheRegionName);
    }

    /**
     * 增加文件
     *
     * @param entityName
     */
    private void addFile(String entityName) {
        // Converts the incoming name into the GOT table name. A solution name is split at the last
        // dot and joined again, so "sol.Order" stays "sol.Order". Any other name keeps only the
        // text after the last dot, so "x.Order" becomes "Order".
        String tableEntityName = null;
        if (ObjectContainer.getInstance(LayeredGOTEntityManager.class).isSolutionEntityName(entityName)) {
            String solutionName = entityName.substring(0, entityName.lastIndexOf("."));
            String simpleName = entityName.substring(entityName.lastIndexOf(".") + 1);
            tableEntityName = new StringBuilder(solutionName).append(".").append(simpleName).toString();
        } else {
            tableEntityName = entityName.substring(entityName.lastIndexOf(".") + 1);
        }
        GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableEntityName);
        // The regenerated hbm stream is added to the live Configuration. updateFile calls
        // removeFile first so the same class is not registered twice.
        conf.addInputStream(MappingUtils.generateMapping(table));
        // buildMappings processes the newly added mapping so getClassMapping in
        // resetSessionFactory can find the PersistentClass.
        conf.buildMappings();
    }

    /**
     * 删除文件
     *
     * @param entityName
     */
    @SuppressWarnings("deprecation")
    private void removeFile(String entityName) {
        // entityName is the mapping entity name. The classes map is keyed by it, while tables are
        // keyed by the text after its last dot.
        this.classes.remove(entityName);
        String entitySimpleName = entityName;
        if (entityName.contains(".")) {
            entitySimpleName = entityName.substring(entityName.lastIndexOf(".") + 1);
        }
        this.tables.remove(entitySimpleName);
        // Both the full and the simple import entry are removed from Configuration, matching what
        // deleteHbm removes from the factory's own imports.
        this.conf.getImports().remove(entityName);
        this.conf.getImports().remove(entityName.substring(entityName.lastIndexOf(".") + 1));

        // Keys that are not Table objects are skipped, and only the first table whose name equals
        // the simple name is removed before the loop stops.
        Iterator iterator = this.columnNameBindingPerTable.keySet().iterator();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            if (!(obj instanceof Table)) continue;
            Table table = (Table) obj;
            if (table.getName().equals(entityName.substring(entityName.lastIndexOf(".") + 1))) {
                iterator.remove();
                break;
            }
        }

        // Table-name bindings are matched by suffix, so a key such as "x.Order" is removed for
        // simple name "Order". Only the first match is removed.
        iterator = this.tableNameBinding.keySet().iterator();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            if (!(obj instanceof String)) continue;
            String name = (String) obj;
            if (name.endsWith("." + entityName.substring(entityName.lastIndexOf(".") + 1))) {
                iterator.remove();
                break;
            }
        }

        // buildMappings runs again so Configuration's derived state reflects the removals.
        conf.buildMappings();
    }

    /**
     * 更新文件
     *
     * @param entityName
     */
    private void updateFile(String entityName) {
        // Removal must come before addFile so the regenerated mapping is added to a Configuration
        // that no longer holds the old class. Here the raw name passed to resetSessionFactory is
        // used for both steps.
        this.removeFile(entityName);
        this.addFile(entityName);
    }

    /**
     * 重置会话工厂
     */
    @Override
    public void resetSessionFactory() {
        // A full rebuild. It regenerates the configuration from all GOT tables, which reruns
        // got2ddl, and then builds a new factory, closing the open one first.
        try {
            // 实例化框架配置
            this.initConfiguration();
            // 实例化会话工厂
            this.initSessionFactory();
        } catch (HibernateException e) {
            // A HibernateException is reported as a WARN asking the user to refresh again shortly,
            // and the original exception is not attached.
            throw new ERPException(ERPExceptionType.WARN, "数据更新较慢，稍等片刻后，请再次刷新");
        } catch (Throwable e) {
            // Any other failure, including a schema mismatch from got2ddl, is wrapped with its
            // cause.
            throw new ERPException(ERPExceptionType.WARN, "重新初始化数据访问组件时出现错误", e);
        }
    }

    /**
     * Closing sets the field to null, so a second close does nothing. openSession and
     * openStatelessSession need an open factory.
     */
    @Override
    public void close() {
        if (sessionFactory != null) {
            sessionFactory.close();
            sessionFactory = null;
        }
    }

    /**
     * 获取会话工厂
     *
     * @return
     */
    @Override
    public SessionFactory getSessionFactory() {
        // Returns null after close.
        return this.sessionFactory;
    }

    /**
     * 开启会话
     *
     * @return
     */
    @Override
    public Session openSession() {
        // Each call opens a new Hibernate session with flush mode explicitly set to AUTO before it
        // is wrapped.
        Session session = this.sessionFactory.openSession();
        session.setFlushMode(FlushMode.AUTO);
        // The proxy implements the internal interfaces of Hibernate's session as well as Session,
        // so framework or Hibernate code that casts a session to EventSource or SessionImplementor
        // still works through it.
        Session sessionProxy = (Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Session.class, JDBCContext.Context.class, EventSource.class, SessionImplementor.class},
                new InvocationHandler() {

                    // Holds the wrapped session. setSession assigns it before the proxy is
                    // returned, so it is set before any call arrives.
                    Session session;

                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        String methodName = method.getName();
                        // Only the one-argument Object overloads called with a DravedorRecord are
                        // intercepted. They are reissued through the overloads that take an entity
                        // name, so Hibernate finds the persister by the mapping entity name and
                        // not by the object's class. The parameter count is checked before args[0]
                        // is read, so calls with no arguments never reach it.
                        if (("save".equals(methodName) || "update".equals(methodName) || "saveOrUpdate".equals(methodName) || "delete".equals(methodName)) && method.getParameterTypes().length == 1
                                && method.getParameterTypes()[0] == Object.class && args[0] instanceof DravedorRecord) {
                            String entityName = MappingUtils.getMappingEntityName((Class) args[0].getClass());
                            Object entity = args[0];
                            if ("save".equals(methodName)) {
                                // save returns the generated identifier. The void operations
                                // return null, which is the required result for void methods
                                // called through a proxy.
                                return session.save(entityName, entity);
                            } else if ("update".equals(methodName)) {
                                session.update(entityName, entity);
                                return null;
                            } else if ("saveOrUpdate".equals(methodName)) {
                                session.saveOrUpdate(entityName, entity);
                                return null;
                            } else if ("delete".equals(methodName)) {
                                session.delete(entityName, entity);
                                return null;
                            }
                        }
                        try {
                            // All other calls, and intercepted names with other argument types, go
                            // straight to the real session. Unwrapping InvocationTargetException
                            // rethrows the session's own exception rather than the reflection
                            // wrapper.
                            return method.invoke(session, args);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                    }

                    // The handler receives the session through this method because it is an
                    // anonymous class; returning this lets the call chain into newProxyInstance.
                    InvocationHandler setSession(Session session) {
                        this.session = session;
                        return this;
                    }

                }.setSession(session));
        return sessionProxy;
    }

    /**
     * 开启无状态会话
     *
     * @return
     */
    @Override
    public StatelessSession openStatelessSession() {
        // The stateless session gets the same treatment as openSession, except that insert takes
        // the place of save and EventSource is not among the proxied interfaces.
        StatelessSession session = this.sessionFactory.openStatelessSession();
        StatelessSession statelessSessionProxy = (StatelessSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{StatelessSession.class, JDBCContext.Context.class, SessionImplementor.class}, new InvocationHandler() {

                    private StatelessSession statelessSession;

                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        String methodName = method.getName();
                        // Interception is limited to one-argument Object overloads with a
                        // DravedorRecord argument, and the mapping entity name is passed
                        // explicitly as in the stateful proxy.
                        if (("insert".equals(methodName) || "update".equals(methodName) || "delete".equals(methodName)) && method.getParameterTypes().length == 1
                                && method.getParameterTypes()[0] == Object.class && args[0] instanceof DravedorRecord) {
                            String entityName = MappingUtils.getMappingEntityName((Class) args[0].getClass());
                            Object entity = args[0];
                            if ("insert".equals(methodName)) {
                                // insert returns the generated identifier; update and delete
                                // return null.
                                return statelessSession.insert(entityName, entity);
                            } else if ("update".equals(methodName)) {
                                statelessSession.update(entityName, entity);
                                return null;
                            } else if ("delete".equals(methodName)) {
                                statelessSession.delete(entityName, entity);
                                return null;
                            }
                        }
                        try {
                            // Other calls are forwarded unchanged, and the real exception is
                            // rethrown after unwrapping.
                            return method.invoke(statelessSession, args);
                        } catch (InvocationTargetException e) {
                            throw e.getTargetException();
                        }
                    }

                    InvocationHandler setStatelessSession(StatelessSession session) {
                        this.statelessSession = session;
                        return this;
                    }

                }.setStatelessSession(session));
        return statelessSessionProxy;
    }

    /**
     * 反射会话工厂实现
     *
     * @param sessionFactory
     * @throws SecurityException
     * @throws IllegalArgumentException
     * @throws NoSuchFieldException
     * @throws IllegalAccessException
     */
    @SuppressWarnings("unchecked")
    private void reflectSessionFactoryImpl(SessionFactoryImpl sessionFactory) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
        // Called once after every build. It stores references to private collections of the built
        // factory and of this.conf, which the incremental methods later edit. Each field name must
        // exist in the Hibernate class in use, or NoSuchFieldException ends the build.
        this.settings = sessionFactory.getSettings();
        Field identifierGeneratorsField = SessionFactoryImpl.class.getDeclaredField("identifierGenerators");
        identifierGeneratorsField.setAccessible(true);
        this.identifierGenerators = (Map) identifierGeneratorsField.get(sessionFactory);
        Field propertiesField = SessionFactoryImpl.class.getDeclaredField("properties");
        propertiesField.setAccessible(true);
        this.properties = (Properties) propertiesField.get(sessionFactory);
        Field allCacheRegionsField = SessionFactoryImpl.class.getDeclaredField("allCacheRegions");
        allCacheRegionsField.setAccessible(true);
        this.allCacheRegions = (Map) allCacheRegionsField.get(sessionFactory);
        Field entityPersistersField = SessionFactoryImpl.class.getDeclaredField("entityPersisters");
        entityPersistersField.setAccessible(true);
        this.entityPersisters = (Map) entityPersistersField.get(sessionFactory);
        Field classMetadataField = SessionFactoryImpl.class.getDeclaredField("classMetadata");
        classMetadataField.setAccessible(true);
        this.classMetadata = (Map) classMetadataField.get(sessionFactory);
        // classMetadata is a wrapper holding its map in a field named m. classMeta is that inner
        // map, which is where addHbm and deleteHbm write.
        Field classMetaField = classMetadata.getClass().getDeclaredField("m");
        classMetaField.setAccessible(true);
        this.classMeta = (Map) classMetaField.get(classMetadata);
        Field importsField = SessionFactoryImpl.class.getDeclaredField("imports");
        importsField.setAccessible(true);
        this.imports = (Map) importsField.get(sessionFactory);
        Field namedQueriesField = SessionFactoryImpl.class.getDeclaredField("namedQueries");
        namedQueriesField.setAccessible(true);
        this.namedQueries = (Map) namedQueriesField.get(sessionFactory);
        Field namedSqlQueriesField = SessionFactoryImpl.class.getDeclaredField("namedSqlQueries");
        namedSqlQueriesField.setAccessible(true);
        this.namedSqlQueries = (Map) namedSqlQueriesField.get(sessionFactory);
        Field sqlResultSetMappingsField = SessionFactoryImpl.class.getDeclaredField("sqlResultSetMappings");
        sqlResultSetMappingsField.setAccessible(true);
        this.sqlResultSetMappings = (Map) sqlResultSetMappingsField.get(sessionFactory);
        Field entityNameResolversField = SessionFactoryImpl.class.getDeclaredField("entityNameResolvers");
        entityNameResolversField.setAccessible(true);
        // entityNameResolvers maps each EntityMode to a LinkedHashSet of resolvers, the shape
        // removeEntityNameResolver relies on.
        this.entityNameResolvers = (HashMap) entityNameResolversField.get(sessionFactory);
        // These maps are read from this.conf, the Configuration that built this factory, which
        // keeps the Configuration metadata and the factory in step for later incremental changes.
        Field mappingField = Configuration.class.getDeclaredField("mapping");
        mappingField.setAccessible(true);
        this.mapping = (Mapping) mappingField.get(this.conf);
        Field classesField = Configuration.class.getDeclaredField("classes");
        classesField.setAccessible(true);
        this.classes = (Map) classesField.get(this.conf);
        Field tablesField = Configuration.class.getDeclaredField("tables");
        tablesField.setAccessible(true);
        this.tables = (Map) tablesField.get(this.conf);
        Field columnNameBindingPerTableField = Configuration.class.getDeclaredField("columnNameBindingPerTable");
        columnNameBindingPerTableField.setAccessible(true);
        this.columnNameBindingPerTable = (Map) columnNameBindingPerTableField.get(this.conf);
        Field tableNameBindingField = Configuration.class.getDeclaredField("tableNameBinding");
        tableNameBindingField.setAccessible(true);
        this.tableNameBinding = (Map) tableNameBindingField.get(this.conf);
        // A freshly built factory also gets the framework's QueryPlanCache in place of the default
        // one, the same class resetSessionFactory installs after each change.
        Field queryPlanCacheField = SessionFactoryImpl.class.getDeclaredField("queryPlanCache");
        queryPlanCacheField.setAccessible(true);
        queryPlanCacheField.set(sessionFactory, new QueryPlanCache(sessionFactory));
    }

    /**
     * 移除实体名称解析器
     *
     * @param persister
     */
    @SuppressWarnings("deprecation")
    private void removeEntityNameResolvers(EntityPersister persister) {
        // A persister without a metamodel or tuplizer mapping has no resolvers to remove, so
        // nothing happens.
        if (persister.getEntityMetamodel() == null || persister.getEntityMetamodel().getTuplizerMapping() == null) {
            return;
        }
        // Resolvers are removed for every tuplizer, each tied to one entity mode.
        Iterator itr = persister.getEntityMetamodel().getTuplizerMapping().iterateTuplizers();
        while (itr.hasNext()) {
            EntityTuplizer tuplizer = (EntityTuplizer) itr.next();
            this.removeEntityNameResolvers(tuplizer);
        }
    }

    /**
     * 移除实体名称解析器
     *
     * @param tuplizer
     */
    @SuppressWarnings({"unused", "deprecation"})
    private void removeEntityNameResolvers(EntityTuplizer tuplizer) {
        // A tuplizer that returns null has registered nothing, so nothing is removed.
        EntityNameResolver[] resolvers = tuplizer.getEntityNameResolvers();
        if (resolvers == null) {
            return;
        }
        for (int i = 0; i < resolvers.length; i++) {
            removeEntityNameResolver(resolvers[i], tuplizer.getEntityMode());
        }
    }

    /**
     * 移除实体名称解析器
     *
     * @param resolver
     * @param entityMode
     */
    @SuppressWarnings("unchecked")
    private void removeEntityNameResolver(EntityNameResolver resolver, EntityMode entityMode) {
        // Resolvers are grouped by entity mode and removed by equality. A mode with no set is
        // ignored.
        LinkedHashSet resolversForMode = (LinkedHashSet) this.entityNameResolvers.get(entityMode);
        if (resolversForMode != null) {
            resolversForMode.remove(resolver);
        }
    }

    /**
     * @see DravedorHibernateSessionFactory#addTableMapping(Collection)
     */
    @Override
    public void addTableMapping(Collection<GOT_Table> tables) {
        // 转DDL
        this.got2ddl(tables);
        // Each table is added in turn under its GOT name after the schema step. If one fails, the
        // tables added before it stay mapped and the rest are not processed.
        tables.forEach(tableEntity -> this.resetSessionFactory(tableEntity.getName(), ResetType.ADD));
    }

    /**
     * @see DravedorHibernateSessionFactory#removeTableMapping(List)
     */
    @Override
    public void removeTableMapping(List<String> tableEntityNames) {
        // For DELETE, mapping errors per table are logged and skipped, but a failure while
        // resolving a name is thrown as ERPException and stops the loop.
        for (String name : tableEntityNames) {
            this.resetSessionFactory(name, ResetType.DELETE);
        }
    }

    /**
     * got转DDL
     *
     * @param tableEntitys
     */
    private void got2ddl(Collection<GOT_Table> tableEntitys) {
        // The strategy comes from dao-configuration. A blank value or "validate" only checks,
        // "update" checks and then alters the schema, and any other value, such as "create",
        // throws at the end.
        dravedor.erp.framework.configuration.Configuration dataAreaConfig = ObjectContainer.getInstance(DataAreaManager.class).getDataArea(this.dataArea).getConfiguration();
        // The same strategy value applies to the full table set at startup and to tables added
        // later through addTableMapping.
        String got2ddl = dataAreaConfig.getSection("dao-configuration").getProperty("dravedor.framework.data.got2ddl");
        if (StringUtils.isBlank(got2ddl) || "validate".equals(got2ddl)) {
            // Validate mode collects every missing table or column across all tables and then
            // throws a single ERPException, so one run reports all mismatches.
            Database database = null;
            try {
                // 获取当前数据区的数据库
                database = DatabaseFactory.createDatabaseFromDataArea(this.dataArea, Collections.emptyList());
                StringBuilder errorBuilder = new StringBuilder();
                for (GOT_Table tableEntity : tableEntitys) {
                    // 获取数据库表
                    info.dravedor.got.Table databaseTable = database.readerTable(tableEntity.getDBTableName());
                    // A missing table is reported once and its columns are not checked.
                    if (databaseTable == null) {
                        errorBuilder.append(String.format("数据库不存在【%s】表", tableEntity.getName())).append(System.lineSeparator());
                    } else {
                        // 字段是否区分大小写
                        boolean isIdentifierCS = database.isIdentifierCS();
                        // 加载表字段
                        List<GOT_Table.TableField> tableFields = tableEntity.getTableFields();
                        // 循环判断表字段是否存在
                        for (GOT_Table.TableField tableField : tableFields) {
                            // A component-type field is stored as one column per array item, named
                            // field_item. Field "AMT" with items "CUR" and "VAL" needs columns
                            // "AMT_CUR" and "AMT_VAL". Validate mode checks only that columns
                            // exist, not their types or lengths.
                            if (tableField.getDravedorDataType() == DravedorDataType.TypeComponent) {
                                // 获取数据字典组件类型字段的扩展数据类型
                                GOT_DataTypeComponent componentDataType = (GOT_DataTypeComponent) tableField.getExtendsEntity();
                                // 获取数据类型对应的数据项
                                List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = componentDataType.getArrayItems();
                                for (GOT_DataTypeComponent.DataTypeArrayItem arrayItem : arrayItems) {
                                    Optional<TableField> databaseTableField = databaseTable.getTableFields().stream().filter(field -> {
                                        // 定义字段名称
                                        String name = String.format("%s_%s", tableField.getDBFieldName(), arrayItem.getName());
                                        return isIdentifierCS ? field.getDBFieldName().equals(name) : field.getDBFieldName().equalsIgnoreCase(name);
                                    }).findFirst();
                                    if (!databaseTableField.isPresent()) {
                                        errorBuilder.append(String.format("数据库表【%s】字段【%s_%s】不存在，无法进行对象映射", tableEntity.getDBTableName(), tableField.getDBFieldName(), arrayItem.getName())).append(System.lineSeparator());
                                    }
                                }
                            } else {
                                Optional<TableField> databaseTableField = databaseTable.getTableFields().stream().filter(field -> isIdentifierCS ? field.getDBFieldName().equals(tableField.getDBFieldName()) : field.getDBFieldName().equalsIgnoreCase(tableField.getDBFieldName())).findFirst();
                                if (!databaseTableField.isPresent()) {
                                    errorBuilder.append(String.format("数据库表【%s】字段【%s】不存在，无法进行对象映射", tableEntity.getDBTableName(), tableField.getDBFieldName())).append(System.lineSeparator());
                                }
                            }
                        }
                    }
                }
                if (errorBuilder.length() > 0) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("GOT表结构与数据库表结构不一致：%s", errorBuilder.toString()));
                }
            } finally {
                // Errors from close are ignored so they cannot replace an exception already thrown
                // in the try block.
                try {
                    if (database != null) {
                        database.close();
                    }
                } catch (Exception ex) {
                    // 忽略关闭异常
                }
            }
        } else if ("update".equals(got2ddl)) {
            // 数据字典
            Datadictionary datadictionary = DatadictionaryFactory.createFrameworkDatadictionary();
            // Update mode makes two passes. The first collects changes that existing data would
            // not survive and throws before the second pass runs; the second creates and alters
            // tables, columns and indexes. GOT definitions come from the framework data dictionary
            // by table name.
            Database database = null;
            try {
                // 获取当前数据区的数据库
                database = DatabaseFactory.createDatabaseFromDataArea(this.dataArea, Collections.emptyList());
                StringBuilder messageBuilder = new StringBuilder();
                for (GOT_Table tableEntity : tableEntitys) {
                    info.dravedor.got.Table gotTable = datadictionary.readerTable(tableEntity.getName());
                    info.dravedor.got.Table databaseTable = database.readerTable(gotTable.getDBTableName());
                    // A table missing from the database needs no checks here; the second pass
                    // creates it.
                    if (databaseTable != null) {
                        List<TableField> tableFieldList = gotTable.getTableFields();
                        for (int i = 0; i < tableFieldList.size(); i++) {
                            TableField gotTableField = tableFieldList.get(i);
                            if (gotTableField.getDataType() == GOTDataType.Component) {
                                List<TableField.ArrayItem> arrayItems = gotTableField.getArrayItems();
                                for (int j = 0; j < arrayItems.size(); j++) {
                                    TableField column = databaseTable
                                            .getTableFieldByName(String.format("%s_%s", gotTableField.getDBFieldName(), arrayItems.get(j).getItemName()), database.isIdentifierCS());
                                    if (column != null) {
                                        // Component items must be String both in GOT and in the
                                        // database; any other type on either side is reported.
                                        if (arrayItems.get(j).getDataType() != GOTDataType.String || column.getDataType() != GOTDataType.String) {
                                            messageBuilder.append(String.format("表【%s】字段【%s.%s】数据类型错误，维度项数据类型仅支持String", gotTable.getGOTTableName(), gotTableField.getGOTFieldName(), arrayItems.get(j).getItemName())).append(System.lineSeparator());
                                        }
                                        // Changing the length is blocked only when stored data is
                                        // longer than the new length. A column of 50 narrowed to
                                        // 20 with a longest value of 30 is reported, while a
                                        // longest value of 15 passes. Widening always passes
                                        // because existing data already fits the narrower column.
                                        if (arrayItems.get(j).getMax_length() != column.getMax_length()) {
                                            // 获取当前字段的数据库数据最大长度
                                            long columnDataMaxLength = database.maximumLength(gotTable.getDBTableName(), String.format("%s_%s", gotTableField.getDBFieldName(), arrayItems.get(j).getItemName()));
                                            if (columnDataMaxLength > arrayItems.get(j).getMax_length()) {
                                                messageBuilder.append(String.format("表【%s】字段【%s.%s】长度缩小【%s->%s】，当前数据库数据最大长度【%s】，缩小后数据存在溢出，无法调整", gotTable.getGOTTableName(),
                                                        gotTableField.getFieldName(), arrayItems.get(j).getItemName(), column.getMax_length(), arrayItems.get(j).getMax_length(), columnDataMaxLength)).append(System.lineSeparator());
                                            }
                                        }
                                    }
                                }
                            } else {
                                TableField column = databaseTable.getTableFieldByName(gotTableField.getDBFieldName(), database.isIdentifierCS());
                                if (column != null) {
                                    // A type difference is always reported. The checks that follow
                                    // then cover String length, Decimal scale, or Date, Time and
                                    // DateTime nullability, and at most one of them applies to a
                                    // field.
                                    if (gotTableField.getDataType() != column.getDataType()) {
                                        // 错误：字段类型不一致
                                        messageBuilder.append(String.format("表【%s】字段【%s】GOT与数据库的类型不一致", gotTable.getGOTTableName(), gotTableField.getGOTFieldName())).append(System.lineSeparator());
                                    }
                                    if (gotTableField.getDataType() == GOTDataType.String && gotTableField.getMax_length() != column.getMax_length()) {
                                        // 获取当前字段的数据库数据最大长度
                                        long columnDataMaxLength = database.maximumLength(gotTable.getDBTableName(), gotTableField.getDBFieldName());
                                        if (columnDataMaxLength > gotTableField.getMax_length()) {
                                            messageBuilder.append(String.format("表【%s】字段【%s】长度缩小【%s->%s】，当前数据库数据最大长度【%s】，缩小后数据存在溢出，无法调整", gotTable.getGOTTableName(),
                                                    gotTableField.getFieldName(), column.getMax_length(), gotTableField.getMax_length(), columnDataMaxLength)).append(System.lineSeparator());
                                        }
                                    } else if (gotTableField.getDataType() == GOTDataType.Decimal && gotTableField.getScale() != column.getScale()) {
                                        // 获取当前字段的数据库数据最大精度
                                        long columnDataMaxScale = database.maximumScale(gotTable.getDBTableName(), gotTableField.getDBFieldName());
                                        if (columnDataMaxScale > gotTableField.getScale()) {
                                            messageBuilder.append(String.format("表【%s】字段【%s】精度缩小【%s->%s】，当前数据库数据最大精度【%s】，缩小后数据存在溢出，无法调整", gotTable.getGOTTableName(),
                                                    gotTableField.getFieldName(), column.getScale(), gotTableField.getScale(), columnDataMaxScale)).append(System.lineSeparator());
                                        }
                                    } else if ((gotTableField.getDataType() == GOTDataType.Date || gotTableField.getDataType() == GOTDataType.Time || gotTableField.getDataType() == GOTDataType.DateTime)
                                            && gotTableField.isAllowNull() != column.isAllowNull()) {
                                        // Only a change from nullable to NOT NULL is checked, and
                                        // only a table that already has rows is reported. A change
                                        // the other way is always allowed.
                                        if (!gotTableField.isAllowNull() && column.isAllowNull() && database.getRowCount(gotTable.getDBTableName()) > 0) {
                                            messageBuilder.append(String.format("表【%s】字段【%s】NOTNULL【%s->%s】，该表数据库已存在数据，无法执行变更", gotTable.getGOTTableName(), gotTableField.getGOTFieldName(),
                                                    !column.isAllowNull(), !gotTableField.isAllowNull())).append(System.lineSeparator());
                                        }
                                    }
                                }
                            }
                        }

                        // Indexes in the GOT model but not in the database pass on an empty table.
                        // On a non-empty table, a new unique index needs the existing data to be
                        // unique over the index columns already in the database. If none of those
                        // columns exists yet, it is reported.
                        List<TableIndex> tableIndexs = gotTable.getTableIndexs();
                        for (int i = 0; i < tableIndexs.size(); i++) {
                            TableIndex gotTableIndex = tableIndexs.get(i);
                            TableIndex databaseTableIndex = databaseTable.getTableIndexByName(gotTableIndex.getDBIndexName());
                            if (databaseTableIndex == null) {
                                if (gotTableIndex.isUnique() && database.getRowCount(gotTable.getDBTableName()) > 0) {
                                    List<String> indexFields = gotTableIndex.getDBIndexFields().stream().filter(gotIndexField -> databaseTable.getTableFieldByName(gotIndexField) != null).collect(Collectors.toList());
                                    // 索引字段在数据库中均不存在，或现有数据不满足唯一性时记录错误
                                    if (indexFields.size() == 0 || !database.isUniqueColumn(gotTable.getDBTableName(), indexFields.toArray(new String[indexFields.size()]))) {
                                        messageBuilder.append(String.format("表【%s】新增唯一索引【%s】，数据库现有数据无法满足唯一性要求", gotTable.getGOTTableName(), gotTableIndex.getGOTIndexName())).append(System.lineSeparator());
                                    }
                                }
                            } else {
                                // A non-unique index that GOT now marks unique gets the same
                                // uniqueness check on a non-empty table.
                                if (gotTableIndex.isUnique() && !databaseTableIndex.isUnique() && database.getRowCount(gotTable.getDBTableName()) > 0) {
                                    if (gotTableIndex.isUnique() && database.getRowCount(gotTable.getDBTableName()) > 0) {
                                        List<String> indexFields = gotTableIndex.getDBIndexFields().stream().filter(gotIndexField -> databaseTable.getTableFieldByName(gotIndexField) != null)
                                                .collect(Collectors.toList());
                                        // 索引字段在数据库中均不存在，或现有数据不满足唯一性时记录错误
                                        if (indexFields.size() == 0 || !database.isUniqueColumn(gotTable.getDBTableName(), indexFields.toArray(new String[indexFields.size()]))) {
                                            messageBuilder.append(String.format("表【%s】索引【%s】调整为唯一索引，数据库现有数据无法满足唯一性要求", gotTable.getGOTTableName(), gotTableIndex.getGOTIndexName())).append(System.lineSeparator());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Any collected problem aborts with one ERPException before the second pass, which
                // is the one that changes the schema.
                if (messageBuilder.length() > 0) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("GOT数据字典与数据库结构无法自动拟合，具体原因如下：%s", messageBuilder.toString().trim()));
                }

                // The builder is reused for the second pass, whose findings are only logged as
                // warnings.
                messageBuilder = new StringBuilder();
                for (GOT_Table tableEntity : tableEntitys) {
                    info.dravedor.got.Table gotTable = datadictionary.readerTable(tableEntity.getName());
                    info.dravedor.got.Table databaseTable = database.readerTable(gotTable.getDBTableName());
                    // A missing table is created whole from its GOT definition. Its columns and
                    // indexes are not compared afterward.
                    if (databaseTable == null) {
                        // 创建表
                        database.createTable(gotTable);
                    } else {
                        List<TableField> tableFieldList = gotTable.getTableFields();
                        for (int i = 0; i < tableFieldList.size(); i++) {
                            TableField gotTableField = tableFieldList.get(i);
                            if (gotTableField.getDataType() == GOTDataType.Component) {
                                List<TableField.ArrayItem> arrayItems = gotTableField.getArrayItems();
                                for (int j = 0; j < arrayItems.size(); j++) {
                                    TableField column = databaseTable
                                            .getTableFieldByName(String.format("%s_%s", gotTableField.getDBFieldName(), arrayItems.get(j).getItemName()), database.isIdentifierCS());
                                    if (column == null) {
                                        // New component columns are placed after a predecessor.
                                        // The first item of the first field has none, the first
                                        // item of a later field follows the previous GOT field,
                                        // and later items follow the previous item. With fields ID
                                        // and AMT(CUR, VAL), AMT_CUR goes after ID and AMT_VAL
                                        // after AMT_CUR.
                                        if (j == 0) {
                                            if (i == 0) {
                                                database.createColumn(arrayItems.get(j), (TableField) null);
                                            } else {
                                                database.createColumn(arrayItems.get(j), tableFieldList.get(i - 1));
                                            }
                                        } else {
                                            database.createColumn(arrayItems.get(j), arrayItems.get(j - 1));
                                        }
                                    } else {
                                        // A length difference on any item alters the whole
                                        // component field, so several differing items can call
                                        // changeColumn more than once.
                                        if (arrayItems.get(j).getMax_length() != column.getMax_length()) {
                                            database.changeColumn(gotTableField);
                                        }
                                    }
                                }
                            } else {
                                TableField column = databaseTable.getTableFieldByName(gotTableField.getDBFieldName(), database.isIdentifierCS());
                                if (column == null) {
                                    // A new plain column goes after the previous GOT field, or has
                                    // no predecessor when it is the first field.
                                    database.createColumn(gotTableField, i == 0 ? null : tableFieldList.get(i - 1));
                                } else {
                                    // A type difference is not altered but stops the run with an
                                    // exception, the same condition the first pass reports.
                                    if (gotTableField.getDataType() != column.getDataType()) {
                                        // 错误：字段类型不一致
                                        throw new ERPException(ERPExceptionType.ERROR, String.format("表【%s】字段【%s】GOT与数据库的类型不一致", gotTable.getGOTTableName(), gotTableField.getGOTFieldName()));
                                    }
                                    // Length, scale or nullability differences are applied with
                                    // changeColumn, which the first pass has already checked
                                    // against the stored data.
                                    if (gotTableField.getDataType() == GOTDataType.String && gotTableField.getMax_length() != column.getMax_length()) {
                                        database.changeColumn(gotTableField);
                                    } else if (gotTableField.getDataType() == GOTDataType.Decimal && gotTableField.getScale() != column.getScale()) {
                                        database.changeColumn(gotTableField);
                                    } else if ((gotTableField.getDataType() == GOTDataType.Date || gotTableField.getDataType() == GOTDataType.Time || gotTableField.getDataType() == GOTDataType.DateTime)
                                            && gotTableField.isAllowNull() != column.isAllowNull()) {
                                        database.changeColumn(gotTableField);
                                    }
                                }
                            }
                        }

                        // The reverse check reports database columns that have no GOT field, as
                        // warnings only; no column is dropped.
                        List<TableField> databaseTableFields = databaseTable.getTableFields();
                        for (TableField databaseField : databaseTableFields) {
                            TableField gotField = gotTable.getTableFieldByName(databaseField.getGOTFieldName(), database.isIdentifierCS());
                            if (gotField == null) {
                                // A name with an underscore is split at its last underscore and
                                // tried as a component field and item, so "AMT_CUR" is looked up
                                // as field "AMT" with item "CUR". It is reported when either part
                                // is missing.
                                if (databaseField.getFieldName().contains("_")) {
                                    int index = databaseField.getFieldName().lastIndexOf("_");
                                    gotField = gotTable.getTableFieldByName(databaseField.getGOTFieldName().substring(0, index));
                                    if (gotField != null) {
                                        TableField.ArrayItem datadictionaryArrayItem = gotField.getArrayItemByName(
                                                databaseField.getFieldName().substring(index + 1, databaseField.getGOTFieldName().length()), database.isIdentifierCS());
                                        if (datadictionaryArrayItem == null) {
                                            messageBuilder.append(String.format("数据库表【%s】字段【%s】在GOT模型不存在", databaseTable.getGOTTableName(), databaseField.getFieldName()))
                                                    .append(System.lineSeparator());
                                        }
                                    } else {
                                        messageBuilder.append(String.format("数据库表【%s】字段【%s】在GOT模型不存在", databaseTable.getGOTTableName(), databaseField.getGOTFieldName()))
                                                .append(System.lineSeparator());
                                    }
                                } else {
                                    messageBuilder.append(String.format("数据库表【%s】字段【%s】在GOT模型不存在", databaseTable.getGOTTableName(), databaseField.getFieldName()))
                                            .append(System.lineSeparator());
                                }
                            }
                        }

                        List<TableIndex> tableIndexs = gotTable.getTableIndexs();
                        for (int i = 0; i < tableIndexs.size(); i++) {
                            TableIndex gotTableIndex = tableIndexs.get(i);
                            TableIndex databaseTableIndex = databaseTable.getTableIndexByName(gotTableIndex.getDBIndexName());
                            if (databaseTableIndex == null) {
                                database.createIndex(gotTableIndex);
                            } else {
                                boolean sameIndex = true;
                                // Indexes match only when column count, uniqueness and every
                                // column name in order are equal, with name case following
                                // isIdentifierCS. GOT columns (A, B) against database columns (B,
                                // A) count as different.
                                if (gotTableIndex.getDBIndexFields().size() == databaseTableIndex.getDBIndexFields().size() && gotTableIndex.isUnique() == databaseTableIndex.isUnique()) {
                                    for (int j = 0; j < gotTableIndex.getDBIndexFields().size(); j++) {
                                        if ((database.isIdentifierCS() && !gotTableIndex.getDBIndexFields().get(j).equals(databaseTableIndex.getDBIndexFields().get(j)))
                                                || (!database.isIdentifierCS() && !gotTableIndex.getDBIndexFields().get(j).equalsIgnoreCase(databaseTableIndex.getDBIndexFields().get(j)))) {
                                            sameIndex = false;
                                            break;
                                        }
                                    }
                                } else {
                                    sameIndex = false;
                                }
                                // An index that differs is dropped and created again from the GOT
                                // definition, not altered in place.
                                if (!sameIndex) {
                                    // 删除索引
                                    database.dropIndex(gotTable.getDBTableName(), gotTableIndex.getDBIndexName());
                                    // 创建索引
                                    database.createIndex(gotTableIndex);
                                }
                            }
                        }

                        // Database indexes missing from the GOT model are reported as warnings and
                        // left in place.
                        List<TableIndex> databaseIndexs = databaseTable.getTableIndexs();
                        for (TableIndex databaseIndex : databaseIndexs) {
                            TableIndex datadictionaryIndex = gotTable.getTableIndexByName(databaseIndex.getGOTIndexName());
                            if (datadictionaryIndex == null) {
                                messageBuilder.append(String.format("数据库表【%s】索引【%s】在GOT模型不存在", databaseTable.getGOTTableName(), databaseIndex.getIndexName())).append(System.lineSeparator());
                            }
                        }
                    }
                }
                // Warnings from the second pass are logged and do not stop the build.
                if (messageBuilder.length() > 0) {
                    log.warn(messageBuilder.toString().trim());
                }
            } finally {
                try {
                    if (database != null) {
                        database.close();
                    }
                } catch (Exception ex) {
                    // 忽略关闭异常
                }
            }
        } else {
            // An unknown strategy aborts before any database connection is opened.
            throw new ERPException(String.format("无效的got2ddl策略：%s", got2ddl));
        }
    }
}
