/*
 * Answers the designer's questions about what may be edited, and passes layer creation on to the
 * LayerFactory. Whether something is editable depends on source deployment. An ordinary layer
 * counts by its own deployment mode. The app, plg and ext layers count by whether any application,
 * plugin or extension of that kind is deployed as source. getCanEditLayerList walks the layer
 * chain upward from the root and calls the other list methods for these three layers, so their
 * results decide those entries.
 */
package dravedor.designer.services.impl;

import dravedor.designer.core.LayerFactory;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class LayerServiceImpl implements LayerService {

	@Override
	public void createLayer(String namespace, String layerName, String layerLabel, boolean enableSpec) {
		ObjectContainer.getInstance(LayerFactory.class).createLayer(namespace, layerName, layerLabel, enableSpec);
	}

	@Override
	public List<String> getCanEditLayerList() {
		List<String> layerNames = new ArrayList<>();
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = layerDefinationManager.getRootLayer();
		while (layer != null) {
			boolean canEdit;
			// For example, with one source-deployed application and no source plugins or
			// extensions, app is listed while plg and ext are left out, whatever the deployment
			// mode of those layers themselves.
			switch (layer.getLayerName()) {
			case "app":
				canEdit = !getCanEditSolutionList().isEmpty();
				break;
			case "plg":
				canEdit = !getSolutionListForSourcePlugin().isEmpty();
				break;
			case "ext":
				canEdit = !getCanEditExtensionList().isEmpty();
				break;
			default:
				canEdit = layer.getDeploymentMode() == LayerDeploymentMode.Source;
			}
			if (canEdit) {
				layerNames.add(layer.getLayerName());
			}

			// Unlike the walk in DesignerFiles, this one goes on past app, plg and ext to the top
			// of the chain.
			if ("Dravedor_ERP_No_More_Layer".equals(layer.getUpperLayer())) {
				break;
			}
			layer = layerDefinationManager.getLayer(layer.getUpperLayer());
		}
		return layerNames;
	}

	@Override
	public List<String> getCanEditSolutionList() {
		return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions().stream()
				.filter(solution -> solution.getDeploymentMode() == SolutionDeploymentMode.Source)
				.map(SolutionDefinition::getSolutionName).collect(Collectors.toList());
	}

	@Override
	public List<String> getCanEditExtensionList() {
		return ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions().stream()
				.filter(extension -> extension.getDeploymentMode() == SolutionExtensionDeploymentMode.Source)
				.map(SolutionExtensionDefinition::getSolutionName).collect(Collectors.toList());
	}

	@Override
	public List<String> getSolutionListForSourcePlugin() {
		// distinct keeps one entry per application even when that application has several source
		// plugins, in the order first seen.
		return getSourceSolutionPlugins().stream().map(SolutionPluginDefinition::getSolutionName).distinct().collect(Collectors.toList());
	}

	@Override
	public List<String> getCanEditSolutionPluginList(String solutionName) {
		// Only source-deployed plugins whose application name equals the argument are listed; a
		// null argument matches no plugin.
		return getSourceSolutionPlugins().stream().filter(solutionPlugin -> solutionPlugin.getSolutionName().equals(solutionName))
				.map(SolutionPluginDefinition::getName).collect(Collectors.toList());
	}

	private List<SolutionPluginDefinition> getSourceSolutionPlugins() {
		// This source-mode filter is shared by both plugin lists.
		return ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins().stream()
				.filter(solutionPlugin -> solutionPlugin.getDeploymentMode() == SolutionPluginDeploymentMode.Source).collect(Collectors.toList());
	}
}
