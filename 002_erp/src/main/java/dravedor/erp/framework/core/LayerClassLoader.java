/*
 * Loads classes for a named layer from its own URLs and from a list of per-app child loaders. The
 * standard loadClass checks its cache, then the parent, or the framework loader from
 * ClassLoaderManager when there is no parent. After that it tries its own URLs and, last, each app
 * loader without parent delegation. loadClassOnSolution handles the layers named "app", "plg" and
 * "ext". It scopes the lookup to one solution or plugin and chains downward (ext to plg to app to
 * ent) before defining the class from the scoped app loader. Resource lookups search the app
 * loaders before the layer's own URLs.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class LayerClassLoader extends URLClassLoader {

    /**
     * Compared against "app", "plg" and "ext" to choose the delegation path, and also shown in
     * error messages.
     */
    private String layerName;
    /**
     * CopyOnWriteArrayList lets class and resource lookups iterate without locking, while add and
     * remove run under this loader's monitor.
     */
    private List<LayerAppClassLoader> appClassLoaders = new CopyOnWriteArrayList<>();
    private static final java.lang.reflect.Method GET_CLASSLOADING_LOCK_METHOD;

    static {
        // Tries to reach ClassLoader's protected registerAsParallelCapable and getClassLoadingLock
        // through reflection. Any failure is swallowed and leaves the lock method null, which
        // makes getClassLoadingLockInternal lock on the loader itself.
        Method getClassLoadingLockMethod = null;
        try {
            Method registerParallel = ClassLoader.class.getDeclaredMethod("registerAsParallelCapable");
            AccessController.doPrivileged(new PrivilegedAction<Void>() {
                @Override
                public Void run() {
                    registerParallel.setAccessible(true);
                    return null;
                }
            });
            registerParallel.invoke(null);
            getClassLoadingLockMethod = ClassLoader.class.getDeclaredMethod("getClassLoadingLock", String.class);
        } catch (Exception ignored) {
        }
        GET_CLASSLOADING_LOCK_METHOD = getClassLoadingLockMethod;
    }

    /**
     * Starts with no URLs; repositories are added afterwards through addRepository.
     */
    LayerClassLoader(String layerName, ClassLoader parent) {
        super(new URL[0], parent);
        this.layerName = layerName;
    }

    /**
     * Add a new repository to the set of places this ClassLoader can look for
     * classes to be loaded.
     *
     * @param repository Name of a source of classes to be loaded, such as a
     *                   directory pathname, a JAR file pathname, or a ZIP file pathname
     */
    public void addRepository(String repository) {
        // Add this repository to our underlying class loader
        try {
            // The text must parse as a URL with a protocol, such as a file: URL. A bare path such
            // as "/opt/lib/a.jar" fails here and is rethrown as IllegalArgumentException with the
            // parse error as its cause.
            URL url = new URL(repository);
            super.addURL(url);
            return;
        } catch (MalformedURLException e) {
            IllegalArgumentException iae = new IllegalArgumentException("Invalid repository: " + repository);
            iae.initCause(e);
            throw iae;
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Locks per class name when the reflective lock method is available, otherwise on the
        // whole loader, so two threads never define the same class twice in this loader.
        synchronized (getClassLoadingLockInternal(name)) {
            Class<?> clazz = findLoadedClass(name);

            // Not loaded yet, delegate to the parent loader
            if (clazz == null) {
                try {
                    ClassLoader parent = getParent();
                    if (parent != null) {
                        clazz = parent.loadClass(name);
                    } else {
                        // Without a parent, lookups go to the framework loader from
                        // ClassLoaderManager rather than to the bootstrap loader.
                        ClassLoader frameworkClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getFrameworkClassLoader();
                        clazz = frameworkClassLoader.loadClass(name);
                    }
                } catch (ClassNotFoundException ignore) {
                }
            }

            if (clazz == null) {
                try {
                    clazz = findClass(name);
                } catch (ClassNotFoundException ignore) {
                }
            }

            if (clazz != null) {
                if (resolve) {
                    resolveClass(clazz);
                }
                return clazz;
            }

            // App loaders are tried in registration order, and the first one that returns a class
            // wins. loadClassNonDelegateParent keeps them from sending the request back up the
            // chain, which is already known to have missed.
            for (LayerAppClassLoader classLoader : appClassLoaders) {
                try {
                    clazz = classLoader.loadClassNonDelegateParent(name, resolve);
                    if (clazz != null) {
                        return clazz;
                    }
                } catch (ClassNotFoundException e) {
                }
            }

            // The message carries the layer name, which shows which layer gave up.
            throw new ClassNotFoundException(String.format("%s层类加载器无法加载%s类", layerName, name));
        }
    }

    /**
     * Three phases, each entered only if the previous one found nothing: look in the cache of the
     * scoped loader, delegate to the next lower layer, then define the class from the scoped
     * loader. solutionName must be non-null on the plg path, where it is the receiver of equals.
     */
    Class<?> loadClassOnSolution(String solutionName, String solutionPluginName, String className, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(className)) {
            Class<?> clazz = null;

            // The app and ext layers pick their app loader by solutionName. plg picks its loader
            // by plugin name when one is given.
            if ("app".equals(layerName)) {
                LayerAppClassLoader solutionClassLoader = getAppClassLoader(solutionName);
                clazz = solutionClassLoader.findLoadedClass2(className);

            } else if ("plg".equals(layerName)) {
                // With no plugin name, every app loader whose solution name matches is checked in
                // list order, and the first cached hit is used.
                if (!StringUtils.isNotBlank(solutionPluginName)) {
                    List<LayerAppClassLoader> solutionPluginClassLoaders = appClassLoaders.stream().filter(appClsssLoader -> {
                        if (!solutionName.equals(appClsssLoader.getSolutionName())) {
                            return false;
                        }
                        return true;
                    }).collect(Collectors.toList());

                    for (LayerAppClassLoader solutionPluginClassLoader : solutionPluginClassLoaders) {
                        clazz = solutionPluginClassLoader.findLoadedClass2(className);
                        if (clazz != null) {
                            break;
                        }
                    }
                } else {
                    LayerAppClassLoader pluginClassLoader = getAppClassLoader(solutionPluginName);
                    clazz = pluginClassLoader.findLoadedClass2(className);
                }

            } else if ("ext".equals(layerName)) {
                LayerAppClassLoader extensionClassLoader = getAppClassLoader(solutionName);
                clazz = extensionClassLoader.findLoadedClass2(className);

            } else {
                // Any other layer, including ent, checks its own cache only.
                clazz = findLoadedClass(className);
            }

            // Example: an ext request for class X in solution S first misses S's ext cache. It
            // then calls plg.loadClassOnSolution, which checks S's plugin loaders and then
            // app.loadClassOnSolution, which checks S's app loader and then ent.loadClass. Only
            // when every lower layer misses does ext define X from S's ext loader. Delegated calls
            // pass resolve as false, and resolution happens once at the end.
            if (clazz == null) {
                try {
                    if ("app".equals(layerName)) {
                        // The ent layer is reached through the ordinary loadClass, so its own app
                        // loaders are also searched.
                        LayerClassLoader entClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("ent");
                        clazz = entClassLoader.loadClass(className, false);

                    } else if ("plg".equals(layerName)) {
                        LayerClassLoader solutionClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app");
                        clazz = solutionClassLoader.loadClassOnSolution(solutionName, solutionPluginName, className, false);

                    } else if ("ext".equals(layerName)) {
                        LayerClassLoader pluginClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("plg");
                        clazz = pluginClassLoader.loadClassOnSolution(solutionName, solutionPluginName, className, false);

                    } else {
                        // Layers outside the named three delegate the same way the ordinary
                        // loadClass does.
                        ClassLoader parent = getParent();
                        if (parent != null) {
                            clazz = parent.loadClass(className);
                        } else {
                            ClassLoader frameworkClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getFrameworkClassLoader();
                            clazz = frameworkClassLoader.loadClass(className);
                        }
                    }
                } catch (ClassNotFoundException ignore) {
                }
            }

            // The defining phase runs only after all lower layers have failed, so a class visible
            // lower down is never redefined in an upper layer's loader.
            if (clazz == null) {
                try {
                    if ("app".equals(layerName)) {
                        LayerAppClassLoader solutionClassLoader = getAppClassLoader(solutionName);
                        clazz = solutionClassLoader.findClass(className);

                    } else if ("plg".equals(layerName)) {
                        if (!StringUtils.isNotBlank(solutionPluginName)) {
                            List<LayerAppClassLoader> solutionPluginClassLoaders = appClassLoaders.stream().filter(appClsssLoader -> {
                                if (!solutionName.equals(appClsssLoader.getSolutionName())) {
                                    return false;
                                }
                                return true;
                            }).collect(Collectors.toList());

                            for (LayerAppClassLoader solutionPluginClassLoader : solutionPluginClassLoaders) {
                                // The try sits inside the loop so that one plugin loader's miss
                                // does not stop the remaining loaders from being tried.
                                try {
                                    clazz = solutionPluginClassLoader.findClass(className);
                                    if (clazz != null) {
                                        break;
                                    }
                                } catch (ClassNotFoundException ignore) {
                                }
                            }

                        } else {
                            LayerAppClassLoader pluginClassLoader = getAppClassLoader(solutionPluginName);
                            clazz = pluginClassLoader.findClass(className);
                        }

                    } else if ("ext".equals(layerName)) {
                        LayerAppClassLoader extensionClassLoader = getAppClassLoader(solutionName);
                        clazz = extensionClassLoader.findClass(className);

                    } else {
                        clazz = findClass(className);
                    }
                } catch (ClassNotFoundException ignore) {
                }
            }

            if (clazz != null) {
                if (resolve) {
                    resolveClass(clazz);
                }
                return clazz;
            }

            // Unlike loadClass, this message holds only the class name.
            throw new ClassNotFoundException(className);
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // Any non-ClassNotFoundException failure is wrapped as ClassNotFoundException, so callers
        // that catch only that type keep searching instead of failing.
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException cnfe) {
            throw cnfe;
        } catch (Exception e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    @Override
    public URL findResource(String name) {
        // App loaders are searched first, so an app's resource shadows one with the same name in
        // the layer's own URLs.
        for (LayerAppClassLoader classLoader : appClassLoaders) {
            URL resource = classLoader.findResource(name);
            if (resource != null) {
                return resource;
            }
        }
        return super.findResource(name);
    }

    @Override
    public Enumeration<URL> findResources(String name) throws IOException {
        // Results from the app loaders come first in registration order, followed by the layer's
        // own. Duplicates are not removed.
        List<URL> resourceUrlList = new ArrayList<>();
        for (LayerAppClassLoader classLoader : appClassLoaders) {
            Enumeration<URL> resources = classLoader.findResources(name);
            while (resources.hasMoreElements()) {
                URL nextElement = resources.nextElement();
                resourceUrlList.add(nextElement);
            }
        }
        Enumeration<URL> resources = super.findResources(name);
        while (resources.hasMoreElements()) {
            URL nextElement = resources.nextElement();
            resourceUrlList.add(nextElement);
        }
        return Collections.enumeration(resourceUrlList);
    }

    public synchronized void addAppClassLoader(LayerAppClassLoader appClassLoader) {
        // The check and the add run under one lock, so two concurrent adds with the same app name
        // cannot both succeed; the second one throws ERPException.
        if (getAppClassLoader(appClassLoader.getAppName()) != null) {
            throw new ERPException(String.format("层【%s】应用【%s】类加载器已存在，不允许重复创建", layerName, appClassLoader.getAppName()));
        }
        appClassLoaders.add(appClassLoader);
    }

    public LayerAppClassLoader getAppClassLoader(String appId) {
        // Matches by exact app name. This is not synchronized and reads the current copy-on-write
        // snapshot. Returns null when there is no match.
        Optional<LayerAppClassLoader> optional = appClassLoaders.stream().filter(classLoader -> classLoader.getAppName().equals(appId)).findFirst();
        return (optional.isPresent()) ? optional.get() : null;
    }

    public synchronized LayerAppClassLoader removeAppClassLoader(String appId) {
        // Removes and returns the first loader with that app name, or returns null if none exists.
        Optional<LayerAppClassLoader> optional = appClassLoaders.stream().filter(classLoader -> classLoader.getAppName().equals(appId)).findFirst();
        if (optional.isPresent()) {
            appClassLoaders.remove(optional.get());
            return optional.get();
        }
        return null;
    }

    private Object getClassLoadingLockInternal(String className) {
        // Falls back to the loader itself when the reflective method is missing or its invocation
        // throws.
        if (GET_CLASSLOADING_LOCK_METHOD != null) {
            try {
                return GET_CLASSLOADING_LOCK_METHOD.invoke(this, className);
            } catch (Exception ignore) {
                return this;
            }
        }
        return this;
    }

    public String getLayerName() {
        return layerName;
    }

    @Override
    public String toString() {
        // Ends with the identity hash in hex so that separate loaders with the same layer name can
        // be told apart in logs.
        return new StringBuilder().append("LayerClassLoader [layerName=").append(layerName)
                .append(", appClassLoaders=").append(appClassLoaders).append("]").append("@")
                .append(Integer.toHexString(hashCode())).toString();
    }

}
