/*
 * Answers whether one layer lies below or above another by walking the chain of lower or upper
 * layer names from LayerDefinationManager, stopping at the Dravedor_ERP_No_More_Layer end marker.
 */
package dravedor.gdt.util;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;

public abstract class LayerUtils {

	/**
	 * 下层
	 * */
	public static boolean isLowerLayer(String sourceLayer,
			String targetLayer, boolean recursive,
			boolean containSourceLayer) {
		// Equal names count as a match only when containSourceLayer is set; otherwise the walk
		// starts from the next layer.
		if ((containSourceLayer) && (sourceLayer.equals(targetLayer))) {
			return true;
		}
		LayerDefinationManager datamanager = ObjectContainer
				.getInstance(LayerDefinationManager.class);

		String thelayer = datamanager.getLayer(sourceLayer).getLowerLayer();
		while (true) {

			// Example with chain A, B, C: source A and target C first yields B, which fails; with
			// recursive false that returns false, otherwise C is fetched and matches on the next
			// pass.
			if (thelayer.equals(targetLayer)) {
				return true;
			}
			if (!recursive) {
				return false;
			}
			if (thelayer.equals("Dravedor_ERP_No_More_Layer")) {
				return false;
			}
			thelayer = ObjectContainer
					.getInstance(LayerDefinationManager.class)
					.getLayer(thelayer).getLowerLayer();

			if (thelayer.equals("Dravedor_ERP_No_More_Layer"))
				return false;
		}
	}

	/**
	 * 上层
	 * */
	public static boolean isUpperLayer(String sourceLayer,
			String targetLayer, boolean recursive,
			boolean containSourceLayer) {
		if ((containSourceLayer) && (sourceLayer.equals(targetLayer))) {
			return true;
		}
		LayerDefinationManager datamanager = ObjectContainer
				.getInstance(LayerDefinationManager.class);

		String thelayer = datamanager.getLayer(sourceLayer).getUpperLayer();
		while (true) {
			
			// Mirrors the lower-layer walk, following getUpperLayer instead.
			if (thelayer.equals(targetLayer)) {
				return true;
			}
			if (!recursive) {
				return false;
			}
			if (thelayer.equals("Dravedor_ERP_No_More_Layer")) {
				return false;
			}
			thelayer = ObjectContainer
					.getInstance(LayerDefinationManager.class)
					.getLayer(thelayer).getUpperLayer();

			if (thelayer.equals("Dravedor_ERP_No_More_Layer"))
				return false;
		}
	}

}
