/*
 * Collects the class names that Spring should import as web components by scanning one package per
 * layer. It starts at the root layer and follows each layer's upper-layer name until the sentinel
 * Dravedor_ERP_No_More_Layer is reached. The app, ext and plg layers get one package per solution,
 * extension or plugin, each scanned through that entry's own class loader, while every other layer
 * gets a single package scanned through the layer class loader. After the layer walk it also scans
 * each package listed in META-INF/dravedor resource files. The Environment given through
 * setEnvironment feeds the scanner, so it must be set before selectImports runs.
 */
package dravedor.erp.framework.spring;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.env.Environment;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.type.AnnotationMetadata;

public class WebMvcImportSelector implements ImportSelector, EnvironmentAware {
	private static final Logger log = Logger.getLogger(WebMvcImportSelector.class);
	/**
	 * Null until setEnvironment is called; handed to the scanner created in selectImports.
	 */
	private Environment environment;

	@Override
	public String[] selectImports(AnnotationMetadata importingClassMetadata) {
		log.debug("开始扫描web接口信息...");
		// A set, so a class found by more than one scan is returned once; the order of the
		// returned array is not defined.
		Set<String> beanClasses = new HashSet<String>();
		LayerDefinationManager layerDefinationManager = ObjectContainer
				.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = layerDefinationManager.getRootLayer();
		ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);

		String scanBasePackage = null;
		LayerClassLoader layerClassLoader = null;
		// Default filters pick classes annotated with @Component or a stereotype such as
		// @Controller; one scanner serves every scan, with only its resource loader swapped each
		// time.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(
				true, environment);
		while (layerDefination != null) {
			layerClassLoader = classLoaderManager
					.getLayerClassLoader(layerDefination.getLayerName());

			if ("app".equals(layerDefination.getLayerName())) {
				SolutionDefinitionManager solutionDefinitionManager = ObjectContainer
						.getInstance(SolutionDefinitionManager.class);
				List<SolutionDefinition> solutions = solutionDefinitionManager.getSolutions();

				DefaultResourceLoader resourceLoader = null;
				LayerAppClassLoader appClassLoader = null;
				for (SolutionDefinition solutionDefinition : solutions) {
					// For a solution named sales this gives the package sales.layers.app.web.
					scanBasePackage = String.format("%s.layers.%s.web",
							solutionDefinition.getSolutionName(), "app");

					// The per-solution loader is looked up by solution name from the app layer's
					// loader.
					appClassLoader = layerClassLoader.getAppClassLoader(solutionDefinition
							.getSolutionName());
					resourceLoader = new DefaultResourceLoader(appClassLoader);
					// Must come before findCandidateComponents, since the scanner resolves the
					// package through whichever loader was set last.
					scanner.setResourceLoader(resourceLoader);
					Set<BeanDefinition> candidateComponents = scanner
							.findCandidateComponents(scanBasePackage);
					for (BeanDefinition beanDefinition : candidateComponents) {
						beanClasses.add(beanDefinition.getBeanClassName());
					}
				}
			} else if ("ext".equals(layerDefination.getLayerName())) {
				SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer
						.getInstance(SolutionExtensionDefinitionManager.class);
				List<SolutionExtensionDefinition> solutionExtensions = solutionExtensionDefinitionManager
						.getSolutionExtensions();
				DefaultResourceLoader resourceLoader = null;
				LayerAppClassLoader appClassLoader = null;
				for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions) {
					scanBasePackage = String.format("%s.layers.%s.web",
							solutionExtensionDefinition.getSolutionDefinition().getSolutionName(),
							"ext");

					appClassLoader = layerClassLoader.getAppClassLoader(solutionExtensionDefinition
							.getSolutionDefinition().getSolutionName());
					resourceLoader = new DefaultResourceLoader(appClassLoader);
					scanner.setResourceLoader(resourceLoader);
					Set<BeanDefinition> candidateComponents = scanner
							.findCandidateComponents(scanBasePackage);
					for (BeanDefinition beanDefinition : candidateComponents) {
						beanClasses.add(beanDefinition.getBeanClassName());
					}
				}
			} else if ("plg".equals(layerDefination.getLayerName())) {
				SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer
						.getInstance(SolutionPluginDefinitionManager.class);
				List<SolutionPluginDefinition> solutionPlugins = solutionPluginDefinitionManager
						.getSolutionPlugins();
				DefaultResourceLoader resourceLoader = null;
				LayerAppClassLoader appPluginClassLoader = null;
				for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
					scanBasePackage = String.format("%s.layers.%s.web",
							solutionPluginDefinition.getName(), "plg");

					appPluginClassLoader = layerClassLoader.getAppClassLoader(solutionPluginDefinition.getName());
					resourceLoader = new DefaultResourceLoader(appPluginClassLoader);
					scanner.setResourceLoader(resourceLoader);
					Set<BeanDefinition> candidateComponents = scanner
							.findCandidateComponents(scanBasePackage);
					for (BeanDefinition beanDefinition : candidateComponents) {
						beanClasses.add(beanDefinition.getBeanClassName());
					}
				}
			} else {
				// Any other layer is scanned once through the layer loader itself, e.g. a layer
				// named x gives dravedor.erp.layers.x.web.
				scanBasePackage = String.format("%s%s.web", "dravedor.erp.layers.",
						layerDefination.getLayerName());
				DefaultResourceLoader resourceLoader = new DefaultResourceLoader(layerClassLoader);
				scanner.setResourceLoader(resourceLoader);
				Set<BeanDefinition> candidateComponents = scanner
						.findCandidateComponents(scanBasePackage);
				for (BeanDefinition beanDefinition : candidateComponents) {
					beanClasses.add(beanDefinition.getBeanClassName());
				}
			}
			String upperLayer = layerDefination.getUpperLayer();
			// Only this sentinel ends the walk; any other value is looked up as the next layer, so
			// each layer in the chain must be known to the manager.
			if (upperLayer.equals("Dravedor_ERP_No_More_Layer")) {
				break;
			} else {
				layerDefination = layerDefinationManager.getLayer(upperLayer);
			}
		}

		// 处理类路径中META-INF/gongqi下声明的ComponentScan包
		try {
			LayerClassLoader classLoader = ClassUtils.getCurrentLayerClassLoader();
			// Resolves to META-INF/dravedor/org.springframework.context.annotation.ComponentScan;
			// getResources returns every match visible to the current layer loader, so several
			// jars can each contribute a file.
			String resourcePath = "META-INF/" + "dravedor" + "/"
					+ ComponentScan.class.getName();
			Enumeration<URL> resources = classLoader.getResources(resourcePath);
			while (resources.hasMoreElements()) {
				URL url = resources.nextElement();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(
						url.openStream(), "UTF-8"))) {
					String line = null;
					while ((line = reader.readLine()) != null) {
						// Blank lines and lines starting with # are skipped; each other line,
						// trimmed, is scanned as one package name.
						if (StringUtils.isBlank(line) || line.trim().startsWith("#")) {
							continue;
						} else {
							// Unlike the layer scans, these packages are read through the current
							// layer class loader.
							DefaultResourceLoader resourceLoader = new DefaultResourceLoader(classLoader);
							scanner.setResourceLoader(resourceLoader);
							Set<BeanDefinition> candidateComponents = scanner
									.findCandidateComponents(line.trim());
							for (BeanDefinition beanDefinition : candidateComponents) {
								beanClasses.add(beanDefinition.getBeanClassName());
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// A failure to list or read any of these files aborts the whole selection as a
			// WARN-level ERPException.
			throw new ERPException(ERPExceptionType.WARN, "解析外部ComponentScan配置异常", e);
		}
		return beanClasses.toArray(new String[beanClasses.size()]);
	}

	@Override
	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}

}
