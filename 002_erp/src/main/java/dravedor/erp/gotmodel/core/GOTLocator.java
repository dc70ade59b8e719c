package dravedor.erp.gotmodel.core;

import java.io.File;
import java.util.Map;

/**
 * GOT实体XML文件的定位：层链中同一实体在上层的文件覆盖下层
 */
public interface GOTLocator {

	/**
	 * 某类实体的XML文件，键为实体名称
	 */
	Map<String, File> getEntityFiles(EntityType entityType);

	/**
	 * 实体的XML文件（所在的最上层），不存在时返回null
	 */
	File getEntityFile(EntityType entityType, String entityName);

	/**
	 * 某类实体的XML文档，键为实体标识
	 */
	Map<String, String> getEntityDocumentMap(EntityType entityType);
}
