package dravedor.erp.framework.spring;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServletContextManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletRequestListener;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebListener;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpSessionListener;
import javax.websocket.server.ServerEndpoint;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Keeps no state besides the logger; every collaborator (servlet context, layers, class loaders,
 * configuration) is looked up from ObjectContainer at the moment it is needed.
 */
public class WebManagerImpl implements WebManager {

    /** Spring的DispatcherServlet的名字 */
    public static final String DISPATCHER_SERVLET_NAME = "mvc";

    private Logger log = Logger.getLogger(WebManagerImpl.class);

    /**
     * Every add call below goes to the live ServletContext, so this must run while the container
     * still accepts dynamic registration of servlets, filters and listeners.
     */
    @Override
    public synchronized void initialize() {
        // The Spring context is only created and given its configuration class here, not
        // refreshed; DispatcherServlet configures and refreshes a context that is not yet active
        // during its own init.
        AnnotationConfigWebApplicationContext servletAppContext = new AnnotationConfigWebApplicationContext();
        servletAppContext.register(new Class<?>[]{WebMvcConfiguration.class});
        DispatcherServlet servlet = new DispatcherServlet(servletAppContext);
        // 向ServletContext中注册Servlet
        ServletContext servletContext = ObjectContainer.getInstance(ServletContextManager.class).getServletContext();
        // The dispatcher is registered before the annotation scan, so scanned filters can target
        // it through servletNames and its name is already taken when duplicates are checked.
        ServletRegistration.Dynamic registration = servletContext.addServlet(DISPATCHER_SERVLET_NAME, servlet);
        //设置在启动的时候立即加载
        registration.setLoadOnStartup(1);
        // Spring MVC only sees requests under /web; other paths go to the servlets registered by
        // the scan below.
        registration.addMapping("/web/*");
        registration.setAsyncSupported(true);
        // Turns on multipart handling for the dispatcher so that Spring can read multipart request
        // parts.
        registration.setMultipartConfig(new MultipartConfigElement(""));
        // web Socket相关
        String websocketProxy = ObjectContainer.getInstance(DravedorEnvironment.class)
                .getConfiguration().getSection("general-configuration")
                .getProperty("dravedor.framework.web.websocket.proxy");
        try {
            // Boolean.parseBoolean yields true only for "true" in any letter case; a missing
            // property (null) or any other text disables the WebSocket proxy.
            processWebAnnotations(Boolean.parseBoolean(websocketProxy));
        } catch (IOException e) {
            // Scanning failures surface as an ERPException out of initialize, so startup does not
            // go on with a partly registered web layer.
            throw new ERPException(ERPExceptionType.WARN, "解析Web注解错误", e);
        }
    }

    /**
     * 解析各图层及外部扩展中的Web注解
     * @param websocketProxy 是否启用WebSocket代理
     * @throws IOException
     */
    private void processWebAnnotations(boolean websocketProxy) throws IOException {
        // The walk starts at the root layer and follows each layer's upper-layer name, so lower
        // layers are scanned and registered first.
        LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getRootLayer();
        // A do-while loop ensures the root layer is always scanned; the loop ends only when a
        // layer's upper-layer name equals the sentinel, so the chain of layers must end with it.
        do {
            LayerClassLoader layerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
                .getLayerClassLoader(layerDefination.getLayerName());
            // Layers named app, plg and ext get no package scan here; their web classes can only
            // come in through the META-INF extension files below.
            if (!"app".equals(layerDefination.getLayerName())
                    && !"plg".equals(layerDefination.getLayerName())
                    && !"ext".equals(layerDefination.getLayerName())) {
                // For a layer named "base" the scanned package is "dravedor.erp.layers.base.web".
                String webPackage = new StringBuilder("dravedor.erp.layers").append('.')
                        .append(layerDefination.getLayerName()).append('.').append("web").toString();
                // Each layer's package is resolved through that layer's own class loader, so only
                // classes visible to that layer are found and loaded.
                processWebAnnotations(webPackage, layerClassLoader, websocketProxy);
            }
            if ("Dravedor_ERP_No_More_Layer".equals(layerDefination.getUpperLayer())) {
                break;
            } else {
                layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
                    .getLayer(layerDefination.getUpperLayer());
            }
        } while (true);
        // 查询==WebServlet==外部扩展类
        try {
            // Extension files are looked up through the current layer class loader; getResources
            // returns every matching file, so each jar on its path can add its own list.
            LayerClassLoader classLoader = ClassUtils.getCurrentLayerClassLoader();
            // The resource name is META-INF/dravedor/javax.servlet.annotation.WebServlet; each
            // line of it names a package to scan for servlets.
            Enumeration<java.net.URL> resourceUrls = classLoader.getResources(String.format("META-INF/%s/%s", "dravedor", WebServlet.class.getName()));
            while (resourceUrls.hasMoreElements()) {
                java.net.URL resourceUrl = resourceUrls.nextElement();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(resourceUrl.openStream(), "UTF-8"))) {
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // Blank lines and lines whose trimmed text starts with # are skipped; any
                        // other line is used as a package name.
                        if (StringUtils.isBlank(line) || line.trim().startsWith("#")) {
                            continue;
                        }
                        String packageSearchPath = new StringBuilder("classpath*:")
                                .append(org.springframework.util.ClassUtils.convertClassNameToResourcePath(line))
                                .append("/**/*.class").toString();
                        // A new resolver is built for each listed package and bound to the layer
                        // class loader, so the classpath*: search covers that loader's resources.
                        PathMatchingResourcePatternResolver patternResolver = new PathMatchingResourcePatternResolver(classLoader);
                        Resource[] resources = patternResolver.getResources(packageSearchPath);
                        // The metadata reader parses class bytes without loading the class, so
                        // only classes that actually carry the annotation are loaded below.
                        SimpleMetadataReaderFactory metadataReaderFactory = new SimpleMetadataReaderFactory(patternResolver);
                        for (Resource resource : resources) {
                            if (resource.isReadable()) {
                                MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
                                AnnotationMetadata annotationMetadata = metadataReader.getAnnotationMetadata();
                                Set<String> annotationTypes = annotationMetadata.getAnnotationTypes();
                                for (String annotationType : annotationTypes) {
                                    //查找==WebServlet==注解
                                    if (WebServlet.class.getName().equals(annotationType)) {
                                        try {
                                            Map<String, Object> webServletAttributes = annotationMetadata.getAnnotationAttributes(annotationType);
                                            Class<?> clazz = classLoader.loadClass(annotationMetadata.getClassName());
                                            if (Servlet.class.isAssignableFrom(clazz)) {
                                                //类加载器为可用图层，处理此注解
                                                if (LayerClassLoader.class.isAssignableFrom(clazz.getClassLoader().getClass())) {
                                                    // Needs an accessible no-arg constructor; a failure
                                                    // here goes to the catch below, is logged, and the
                                                    // scan goes on with the next annotation.
                                                    Servlet servletInstance = (Servlet)clazz.newInstance();
                                                    processAnnotationWebServlet(servletInstance, webServletAttributes);
                                                }
                                            } else {
                                                // A @WebServlet class that is not a Servlet is
                                                // logged and skipped instead of stopping startup.
                                                log.warn(String.format("@WebServlet注解修饰Servlet无效，%s类不是%s实现类", clazz.getName(), Servlet.class.getName()));
                                                continue;
                                            }
                                        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                                            // Ignore exception
                                            log.warn(String.format("构造web对象实例%s错误", annotationMetadata.getClassName()), e);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (IOException e) {
            // An IOException from reading the list files or scanning the packages ends the scan;
            // an ERPException from a duplicate registration is not caught here and also propagates
            // out.
            throw new ERPException(ERPExceptionType.WARN, "解析外部ComponentScan配置异常", e);
        }
        // 查询==WebFilter==外部扩展
        try {
            LayerClassLoader classLoader = ClassUtils.getCurrentLayerClassLoader();
            // The filter pass mirrors the servlet pass above but reads
            // META-INF/dravedor/javax.servlet.annotation.WebFilter and registers only @WebFilter
            // classes.
            Enumeration<java.net.URL> resourceUrls = classLoader.getResources(String.format("META-INF/%s/%s", "dravedor", WebFilter.class.getName()));
            while (resourceUrls.hasMoreElements()) {
                java.net.URL resourceUrl = resourceUrls.nextElement();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(resourceUrl.openStream(), "UTF-8"))) {
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        if (StringUtils.isBlank(line) || line.trim().startsWith("#")) {
                            continue;
                        }
                        String packageSearchPath = new StringBuilder("classpath*:")
                                .append(org.springframework.util.ClassUtils.convertClassNameToResourcePath(line))
                                .append("/**/*.class").toString();
                        PathMatchingResourcePatternResolver patternResolver = new PathMatchingResourcePatternResolver(classLoader);
                        Resource[] resources = patternResolver.getResources(packageSearchPath);
                        SimpleMetadataReaderFactory metadataReaderFactory = new SimpleMetadataReaderFactory(patternResolver);
                        for (Resource resource : resources) {
                            if (resource.isReadable()) {
                                MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
                                AnnotationMetadata annotationMetadata = metadataReader.getAnnotationMetadata();
                                Set<String> annotationTypes = annotationMetadata.getAnnotationTypes();
                                for (String annotationType : annotationTypes) {
                                    //查找==WebFilter==注解
                                    if (WebFilter.class.getName().equals(annotationType)) {
                                        try {
                                            Map<String, Object> webFilterAttributes = annotationMetadata.getAnnotationAttributes(annotationType);
                                            Class<?> clazz = classLoader.loadClass(annotationMetadata.getClassName());
                                            if (Filter.class.isAssignableFrom(clazz)) {
                                                //类加载器为可用图层，处理此注解
                                                if (LayerClassLoader.class.isAssignableFrom(clazz.getClassLoader().getClass())) {
                                                    Filter filterInstance = (Filter)clazz.newInstance();
                                                    // A duplicate filter name throws from here and
                                                    // escapes both catch blocks, aborting the scan.
                                                    processAnnotationWebFilter(filterInstance, webFilterAttributes);
                                                }
                                            } else {
                                                log.warn(String.format("@WebFilter注解修饰Filter无效，%s类不是%s实现类", clazz.getName(), Filter.class.getName()));
                                                continue;
                                            }
                                        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                                            // Ignore exception
                                            log.warn(String.format("构造web对象实例%s错误", annotationMetadata.getClassName()), e);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (IOException e) {
            // Wraps I/O failures from the filter lists in the same way as the servlet pass.
            throw new ERPException(ERPExceptionType.WARN, "解析外部ComponentScan配置异常", e);
        }

    }

    /**
     * One pass over the package handles four annotation types: servlets, filters, listeners and
     * WebSocket endpoints. Unlike the extension passes, it does not check which loader defined the
     * class.
     */
    private void processWebAnnotations(String packageName, ClassLoader classLoader, boolean websocketProxy) throws IOException {
        String packageSearchPath = new StringBuilder("classpath*:")
                .append(org.springframework.util.ClassUtils.convertClassNameToResourcePath(packageName))
                .append("/**/*.class").toString();
        PathMatchingResourcePatternResolver patternResolver = new PathMatchingResourcePatternResolver(classLoader);
        Resource[] resources = patternResolver.getResources(packageSearchPath);
        SimpleMetadataReaderFactory metadataReaderFactory = new SimpleMetadataReaderFactory(patternResolver);
        for (Resource resource : resources) {
            if (resource.isReadable()) {
                MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
                AnnotationMetadata annotationMetadata = metadataReader.getAnnotationMetadata();
                Set<String> annotationTypes = annotationMetadata.getAnnotationTypes();
                // Each annotation on a class is handled on its own; the try sits inside the loop,
                // so a failure on one annotation does not skip the class's other annotations or
                // later classes.
                for (String annotationType : annotationTypes) {
                    try {
                        //查找==WebServlet==注解
                        if (WebServlet.class.getName().equals(annotationType)) {
                            Map<String, Object> webServletAttributes = annotationMetadata.getAnnotationAttributes(annotationType);
                            Class<?> clazz = classLoader.loadClass(annotationMetadata.getClassName());
                            if (Servlet.class.isAssignableFrom(clazz)) {
                                // The instance is created here and handed over already built, so
                                // the container does not construct it.
                                Servlet servletInstance = (Servlet)clazz.newInstance();
                                processAnnotationWebServlet(servletInstance, webServletAttributes);
                            } else {
                                log.warn(String.format("@WebServlet注解修饰Servlet无效，%s类不是%s实现类", clazz.getName(), Servlet.class.getName()));
                                continue;
                            }
                        } else if (WebFilter.class.getName().equals(annotationType)) {
                            Map<String, Object> webFilterAttributes = annotationMetadata.getAnnotationAttributes(annotationType);
                            Class<?> clazz = classLoader.loadClass(annotationMetadata.getClassName());
                            if (Filter.class.isAssignableFrom(clazz)) {
                                Filter filterInstance = (Filter)clazz.newInstance();
                                processAnnotationWebFilter(filterInstance, webFilterAttributes);
                            } else {
                                log.warn(String.format("@WebFilter注解修饰Filter无效，%s类不是%s实现类", clazz.getName(), Filter.class.getName()));
                                continue;
                            }
                        } else if (WebListener.class.getName().equals(annotationType)) {
                            // Only request and session listeners are handled; a @WebListener class
                            // implementing neither, such as a context listener, is skipped without
                            // a warning.
                            Class<?> clazz = classLoader.loadClass(annotationMetadata.getClassName());
                            if (ServletRequestListener.class.isAssignableFrom(clazz)) {
                                // 实例化请求监听器
                                ServletRequestListener servletRequestListener = (ServletRequestListener)clazz.newInstance();
                                ServletContext servletContext = ObjectContainer.getInstance(ServletContextManager.class).getServletContext();
                                // The listener instance is added to the context directly, so the
                                // same object receives every request event.
                                servletContext.addListener(servletRequestListener);
                            } else if (HttpSessionListener.class.isAssignableFrom(clazz)) {
                                // 实例化Session监听器
                                HttpSessionListener httpSessionListener = (HttpSessionListener)clazz.newInstance();
                                ServletContext servletContext = ObjectContainer.getInstance(ServletContextManager.class).getServletContext();
                                servletContext.addListener(httpSessionListener);
                            }
                        } else if (ServerEndpoint.class.getName().equals(annotationType)) {
                            // 解析WebSocket相关注解
                            Class<?> clazz = classLoader.loadClass(annotationMetadata.getClassName());
                            // The endpoint class is passed on unconstructed together with the
                            // proxy flag; how it is deployed is left to ServletContextManager.
                            ObjectContainer.getInstance(ServletContextManager.class)
                                .addServerEndpoint(clazz, websocketProxy);
                        }
                    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                        // Ignore exception
                        log.warn(String.format("构造web对象实例%s错误", annotationMetadata.getClassName()), e);
                    }
                }
            }
        }
    }

    /**
     * Does nothing; servlets, filters and listeners stay registered until the container itself
     * shuts down.
     */
    @Override
    public void destroy() {

    }

    /**
     * 处理Servlet注解
     * @param servlet 已实例化的Servlet对象
     * @param annotationAttributes Servlet对应的注解类属性
     */
    private void processAnnotationWebServlet(Servlet servlet, Map<String, Object> annotationAttributes) {
        ServletContext servletContext = ObjectContainer.getInstance(ServletContextManager.class).getServletContext();
        // WebServlet's name defaults to an empty string, so an unnamed servlet class
        // com.example.FooServlet is registered as "com.example.FooServlet".
        String servletName = (String) annotationAttributes.get("name");
        if (StringUtils.isBlank(servletName)) {
            servletName = servlet.getClass().getName();
        }
        // The check covers the dispatcher and all earlier scans, so the same class found twice
        // (for example through two listed packages) also fails here.
        if (servletContext.getServletRegistration(servletName) != null) {
            // 相同名称的Servlet已注册过，不覆盖
            throw new ERPException(ERPExceptionType.WARN, String.format("Servlet重复：%s，%s", servletName, servlet.getClass().getName()));
        }
        // The registration handle is used below to apply the remaining annotation attributes
        // before the context starts.
        ServletRegistration.Dynamic servletDynamic = servletContext.addServlet(servletName, servlet);
        //处理初始化参数
        Map<String, String> initParameters = new HashMap<>();
        // The cast expects the nested @WebInitParam values as AnnotationAttributes; the annotation
        // default is an empty array, which leaves the map empty.
        AnnotationAttributes[] initParamAnnotations = (AnnotationAttributes[]) annotationAttributes.get("initParams");
        for (AnnotationAttributes webInitParam : initParamAnnotations) {
            // If two init params share a name, the later one in the array wins.
            initParameters.put(webInitParam.getString("name"), webInitParam.getString("value"));
        }
        if (!initParameters.isEmpty()) {
            servletDynamic.setInitParameters(initParameters);
        }
        // 是否支持异步
        servletDynamic.setAsyncSupported((Boolean) annotationAttributes.get("asyncSupported"));
        // urlPatterns takes precedence over value: for @WebServlet("/report") urlPatterns is
        // empty, so the mapping comes from value as ["/report"].
        String[] urlPatterns = (String[]) annotationAttributes.get("urlPatterns");
        if (urlPatterns == null || urlPatterns.length == 0) {
            urlPatterns = (String[]) annotationAttributes.get("value");
        }
        // With neither attribute set, the servlet is registered but gets no URL mapping.
        if (urlPatterns != null && urlPatterns.length > 0) {
            servletDynamic.addMapping(urlPatterns);
        }
        // The annotation default is -1; a negative value leaves the load time to the container
        // instead of forcing startup loading.
        int loadOnStartup = (Integer) annotationAttributes.get("loadOnStartup");
        servletDynamic.setLoadOnStartup(loadOnStartup);
    }

    /**
     * 处理Filter注解
     * @param filter 已实例化的Filter对象
     * @param annotationAttributes Filter对应的注解类属性
     */
    private void processAnnotationWebFilter(Filter filter, Map<String, Object> annotationAttributes) {
        ServletContext servletContext = ObjectContainer.getInstance(ServletContextManager.class).getServletContext();
        // Same naming rule as servlets: a blank filterName falls back to the filter's class name.
        String filterName = (String) annotationAttributes.get("filterName");
        if (StringUtils.isBlank(filterName)) {
            filterName = filter.getClass().getName();
        }
        // A name clash throws instead of replacing the filter that is already registered.
        if (servletContext.getFilterRegistration(filterName) != null) {
            // 相同名称的Filter已注册过，不覆盖
            throw new ERPException(ERPExceptionType.WARN, String.format("Filter重复：%s，%s", filterName, filter.getClass().getName()));
        }
        FilterRegistration.Dynamic filterDynamic = servletContext.addFilter(filterName, filter);
        //处理初始化参数
        Map<String, String> initParameters = new HashMap<>();
        // An empty initParams array leaves the map empty, so no init parameters are set.
        AnnotationAttributes[] initParamAnnotations = (AnnotationAttributes[]) annotationAttributes.get("initParams");
        for (AnnotationAttributes webInitParam : initParamAnnotations) {
            initParameters.put(webInitParam.getString("name"), webInitParam.getString("value"));
        }
        if (initParameters.size() > 0) {
            filterDynamic.setInitParameters(initParameters);
        }
        // 是否支持异步
        filterDynamic.setAsyncSupported((Boolean) annotationAttributes.get("asyncSupported"));

        String[] urlPatterns = (String[]) annotationAttributes.get("urlPatterns");
        if (urlPatterns == null || urlPatterns.length == 0) {
            // As with servlets, value is used only when urlPatterns is empty.
            urlPatterns = (String[]) annotationAttributes.get("value");
        }
        if (urlPatterns != null && urlPatterns.length > 0) {
            // URL mappings apply only to REQUEST dispatches, not to forwards, includes or errors;
            // true places the filter after filters declared in the deployment descriptor.
            filterDynamic.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true, urlPatterns);
        }
        // 如果urlPatterns中包含/*或以/web开头的路径，则设置支持异步
        if (urlPatterns != null) {
            boolean asyncSupported = Arrays.stream(urlPatterns).anyMatch(urlPattern ->
                urlPattern.equals("/*") || urlPattern.equals("/web") || urlPattern.startsWith("/web"));
            if (asyncSupported) {
                filterDynamic.setAsyncSupported(true);
            }
        }

        // Servlet-name mappings are added on top of any URL mappings, so a filter can target the
        // dispatcher by listing "mvc".
        String[] servletNames = (String[]) annotationAttributes.get("servletNames");
        if (servletNames != null && servletNames.length > 0) {
            filterDynamic.addMappingForServletNames(EnumSet.of(DispatcherType.REQUEST), true, servletNames);
        }

    }

}
