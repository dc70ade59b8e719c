/*
 * Wires the designer's services into the shared ObjectContainer so later code can look each one up
 * by its interface type. registerObjects first points the g3.dir system property at the project
 * base path and lets FrameworkManager register its own objects. It then binds one eagerly built
 * instance per interface, in four groups: layer core, solutions, solution plugins and solution
 * extensions, ending with the Eclipse-backed IDE project manager. The class holds no state of its
 * own; everything it sets up lives in ObjectContainer and the system properties.
 */
package dravedor.gdt.core;

import dravedor.designer.core.LayerAuthorizationManager;
import dravedor.designer.core.LayerFactory;
import dravedor.designer.core.LayerFactoryImpl;
import dravedor.designer.core.LayerLevelManager;
import dravedor.designer.core.LayerLevelManagerImpl;
import dravedor.designer.core.LayerSerializer;
import dravedor.designer.core.LayerSerializerImpl;
import dravedor.designer.core.LayerSourcePacker;
import dravedor.designer.core.LayerSourcePackerImpl;
import dravedor.designer.core.LayeredEntityManager;
import dravedor.designer.core.LayeredEntityManagerImpl;
import dravedor.designer.core.SourceBasedLayerAuthorizationManagerImpl;
import dravedor.designer.core.extension.SolutionExtensionAuthorizationManager;
import dravedor.designer.core.extension.SolutionExtensionDefiner;
import dravedor.designer.core.extension.SolutionExtensionDefinerV1Impl;
import dravedor.designer.core.extension.SolutionExtensionFactory;
import dravedor.designer.core.extension.SolutionExtensionFactoryImpl;
import dravedor.designer.core.extension.SolutionExtensionGOTIdGenerator;
import dravedor.designer.core.extension.SolutionExtensionGOTIdGeneratorImpl;
import dravedor.designer.core.extension.SolutionExtensionSerializer;
import dravedor.designer.core.extension.SolutionExtensionSerializerImpl;
import dravedor.designer.core.extension.SolutionExtensionSourcePacker;
import dravedor.designer.core.extension.SolutionExtensionSourcePackerImpl;
import dravedor.designer.core.extension.SourceBasedSolutionExtensionAuthorizationManagerImpl;
import dravedor.designer.core.plugin.SolutionPluginAuthorizationManager;
import dravedor.designer.core.plugin.SolutionPluginDefiner;
import dravedor.designer.core.plugin.SolutionPluginDefinerImpl;
import dravedor.designer.core.plugin.SolutionPluginFactory;
import dravedor.designer.core.plugin.SolutionPluginFactoryImpl;
import dravedor.designer.core.plugin.SolutionPluginGOTIdGenerator;
import dravedor.designer.core.plugin.SolutionPluginGOTIdGeneratorImpl;
import dravedor.designer.core.plugin.SolutionPluginSignature;
import dravedor.designer.core.plugin.SolutionPluginSignatureImpl;
import dravedor.designer.core.plugin.SourceBasedSolutionPluginAuthorizationManagerImpl;
import dravedor.designer.core.solution.SolutionAuthorizationManager;
import dravedor.designer.core.solution.SolutionDefiner;
import dravedor.designer.core.solution.SolutionDefinerV1Impl;
import dravedor.designer.core.solution.SolutionFactory;
import dravedor.designer.core.solution.SolutionFactoryImpl;
import dravedor.designer.core.solution.SolutionGOTIdGenerator;
import dravedor.designer.core.solution.SolutionGOTIdGeneratorImpl;
import dravedor.designer.core.solution.SolutionSignature;
import dravedor.designer.core.solution.SolutionSignatureImpl;
import dravedor.designer.core.solution.SourceBasedSolutionAuthorizationManagerImpl;
import dravedor.designer.services.LayerService;
import dravedor.designer.services.SolutionService;
import dravedor.designer.services.impl.LayerServiceImpl;
import dravedor.designer.services.impl.SolutionServiceImpl;
import dravedor.erp.framework.core.FrameworkManager;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.MultiDataAreaDravedorServerEnvironmentImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManagerForSolutionsImpl;
import dravedor.erp.gotmodel.core.LayeredGOTLocatorImpl;
import dravedor.gdt.ProjectConstants;

/**
 * 对象管理容器
 */
public final class JDTUIManager {
	/**
	 * Must run before any ObjectContainer lookup of the interfaces below. The plug-in activator
	 * calls it after logging and Configuration are set up, and right before it fetches the layer
	 * definition manager and starts the file watchers, which read GOTLocator from the container.
	 */
	public static void registerObjects() {
		// The property holds the absolute path of ProjectConstants.getBasePath(), the same
		// directory handed to the server environment below, so code reading g3.dir and code using
		// the environment agree on one root.
		System.setProperty("g3.dir", ProjectConstants.getBasePath().getAbsolutePath());
		// Runs before the designer bindings so the framework's own registrations already exist
		// when the objects below are constructed.
		FrameworkManager.registerObjects();

		// ------------------------------------------设计器核心
		// ----------------------------------------------
		ObjectContainer.registerInstance(DravedorEnvironment.class, new MultiDataAreaDravedorServerEnvironmentImpl(ProjectConstants.getBasePath()));
		// Each instance is constructed right here, in the order listed, so a constructor that
		// looks objects up in the container can only find those registered above it. GOTLocator is
		// bound to the layered locator, which LayeredMonitor later asks for entity documents and
		// entity files.
		ObjectContainer.registerInstance(GOTLocator.class, new LayeredGOTLocatorImpl());
		ObjectContainer.registerInstance(LayeredGOTEntityManager.class, new LayeredGOTEntityManagerForSolutionsImpl());
		ObjectContainer.registerInstance(LayerLevelManager.class, new LayerLevelManagerImpl());
		ObjectContainer.registerInstance(LayeredEntityManager.class, new LayeredEntityManagerImpl());
		ObjectContainer.registerInstance(LayeredGOTEntityManager.class, new LayeredGOTEntityManagerForSolutionsImpl());
		// Authorization for layers, and likewise for solutions, plugins and extensions below, is
		// bound to the source-based implementations.
		ObjectContainer.registerInstance(LayerAuthorizationManager.class, new SourceBasedLayerAuthorizationManagerImpl());
		ObjectContainer.registerInstance(LayerFactory.class, new LayerFactoryImpl());
		ObjectContainer.registerInstance(LayerSerializer.class, new LayerSerializerImpl());
		ObjectContainer.registerInstance(LayerSourcePacker.class, new LayerSourcePackerImpl());
		ObjectContainer.registerInstance(LayerService.class, new LayerServiceImpl());

		// ----------------------------------------解决方案组件-----------------------------------------------
		ObjectContainer.registerInstance(SolutionGOTIdGenerator.class, new SolutionGOTIdGeneratorImpl());
		// Solutions and extensions get the V1 definer implementations, while plugins get the
		// unversioned one.
		ObjectContainer.registerInstance(SolutionDefiner.class, new SolutionDefinerV1Impl());
		ObjectContainer.registerInstance(SolutionFactory.class, new SolutionFactoryImpl());
		ObjectContainer.registerInstance(SolutionAuthorizationManager.class, new SourceBasedSolutionAuthorizationManagerImpl());
		ObjectContainer.registerInstance(SolutionService.class, new SolutionServiceImpl());
		ObjectContainer.registerInstance(SolutionSignature.class, new SolutionSignatureImpl());

		// ------------------------------------------解决方案插件组件-----------------------------------------------
		ObjectContainer.registerInstance(SolutionPluginGOTIdGenerator.class, new SolutionPluginGOTIdGeneratorImpl());
		// Plugin components mirror the solution group: id generator, definer, factory,
		// authorization manager and signature, with no serializer or source packer registered for
		// plugins.
		ObjectContainer.registerInstance(SolutionPluginDefiner.class, new SolutionPluginDefinerImpl());
		ObjectContainer.registerInstance(SolutionPluginFactory.class, new SolutionPluginFactoryImpl());
		ObjectContainer.registerInstance(SolutionPluginAuthorizationManager.class, new SourceBasedSolutionPluginAuthorizationManagerImpl());
		ObjectContainer.registerInstance(SolutionPluginSignature.class, new SolutionPluginSignatureImpl());

		// ----------------------------------------解决方案扩展组件-----------------------------------------------
		ObjectContainer.registerInstance(SolutionExtensionGOTIdGenerator.class, new SolutionExtensionGOTIdGeneratorImpl());
		// Extensions, unlike plugins, also register a serializer and a source packer, matching the
		// layer group above.
		ObjectContainer.registerInstance(SolutionExtensionDefiner.class, new SolutionExtensionDefinerV1Impl());
		ObjectContainer.registerInstance(SolutionExtensionSerializer.class, new SolutionExtensionSerializerImpl());
		ObjectContainer.registerInstance(SolutionExtensionSourcePacker.class, new SolutionExtensionSourcePackerImpl());
		ObjectContainer.registerInstance(SolutionExtensionFactory.class, new SolutionExtensionFactoryImpl());
		ObjectContainer.registerInstance(SolutionExtensionAuthorizationManager.class, new SourceBasedSolutionExtensionAuthorizationManagerImpl());

		// ----------------------------------------GDT组件----------------------------------------------
		ObjectContainer.registerInstance(IDEProjectManager.class, new EclipseProjectManagerImpl());
	}
}
