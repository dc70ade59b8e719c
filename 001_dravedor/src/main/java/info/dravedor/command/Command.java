/*
 * Carries one command: a CommandType plus named arguments kept in a map, which the getters read
 * under the fixed keys "layerName", "entityType" and "entityName". Null values are rejected when
 * added. A getter therefore meets null only when its key was never added, and its toString() call
 * then throws NullPointerException. getEntityFile asks the GOTLocator held by ObjectContainer for
 * the file, using the entity type and name arguments.
 */
package info.dravedor.command;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Command {
	private CommandType commandType;
	private Map<String, Object> commandArgs = new HashMap<>();

	public Command(CommandType commandType) {
		this.commandType = commandType;
	}

	public void addCommandArg(String name, Object value) {
		if (value == null) {
			throw new IllegalArgumentException("无效的CommandArg值");
		}
		commandArgs.put(name, value);
	}

	public CommandType getCommandType() {
		return commandType;
	}

	public String getLayerName() {
		return commandArgs.get("layerName").toString();
	}

	public EntityType getEntityType() {
		String entityType = commandArgs.get("entityType").toString();
		// The stored text must match an EntityType constant name exactly, or valueOf throws
		// IllegalArgumentException.
		return EntityType.valueOf(entityType);
	}

	public String getEntityName() {
		return commandArgs.get("entityName").toString();
	}

	public File getEntityFile() {
		LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		definationManager.getCurrentLayer();
		File entityFile = null;
		GOTLocator locator = ObjectContainer.getInstance(GOTLocator.class);
		entityFile = locator.getEntityFile(getEntityType(), getEntityName());
		return entityFile;
	}

	public Object getArgValue(String argName) {
		return commandArgs.get(argName);
	}

	@Override
	public String toString() {
		return new StringBuilder("Command：[").append(commandType).append(" : ").append(commandArgs).append("]").toString();
	}
}
