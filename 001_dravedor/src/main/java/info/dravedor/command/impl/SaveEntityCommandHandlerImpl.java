/*
 * Accepts the save command without doing any work and keeps a private helper that finds an entity
 * file by its id.
 */
package info.dravedor.command.impl;

import core.util.Dom4jUtil;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;

import info.dravedor.command.Command;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class SaveEntityCommandHandlerImpl extends AbstractCommandHandler {

	@Override
	public boolean handleInternal(Command command) throws Exception {
		return true;
	}
	
	/**
	 * Walks every entity file the GOTLocator holds for the entity type. Each file is loaded as
	 * XML, and the first whose root id attribute equals id is returned; null is returned when none
	 * match.
	 */
	private File getAggregatePoolEntity(EntityType entityType, String id)  {
		GOTLocator gotLocator = ObjectContainer.getInstance(GOTLocator.class);
		List<File> entityFiles = new ArrayList<File>(gotLocator.getEntityFiles(entityType).values());
		if(entityFiles != null && entityFiles.size() > 0) {
			try {
				for (File entityFile : entityFiles) {
					Element root = Dom4jUtil.loadDocument(entityFile).getRootElement();
					if(id.equals(root.attributeValue("id"))) {
						return entityFile;
					}
				}
			} catch (Exception e) {
				// One failing load ends the whole scan, so later files are never checked and null
				// is returned.
				log.error("聚合池获取实体异常", e);
			}
		}
		return null;
	}

}
