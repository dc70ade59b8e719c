/*
 * Holds one static helper that gathers its seven arguments into a map keyed by parameter name and
 * then returns an empty string.
 */
package dravedor.gdt.util;

import com.ximpleware.VTDException;

import java.util.HashMap;
import java.util.Map;

public abstract class GOTUtils {
	public static String createFormDataSourceField(String name, String id, String layerName, String type, String refEntityId, String refInnerId,
				String fieldName)throws VTDException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", name);
		params.put("id", id);
		params.put("layerName", layerName);
		params.put("type", type);
		params.put("refEntityId", refEntityId);
		params.put("refInnerId", refInnerId);
		params.put("fieldName", fieldName);
		// Dots become slashes, which gives /dravedor/gdt/util/GOTUtils.
		String resoucefile = "/" + GOTUtils.class.getName().replace('.', '/');
		return "";
	}
	
}
