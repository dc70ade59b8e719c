/*
 * Lists the command kinds and maps lower camel case type strings to them. "revertEntity" yields
 * ReverEntity, and any unlisted string throws RuntimeException.
 */
package info.dravedor.command;

public enum CommandType {
	SaveEntity, DeleteEntity, PromoteEntity, ReverEntity, CreateLayer, DestroyLayer, OverrideMethod;
	public static CommandType getCommandType(String type) {
		switch (type) {
		case "saveEntity":
			return SaveEntity;
		case "deleteEntity":
			return DeleteEntity;
		case "revertEntity":
			return ReverEntity;
		case "promoteEntity":
			return PromoteEntity;
		case "createLayer":
			return CreateLayer;
		case "destroyLayer":
			return DestroyLayer;
		case "overrideMethod":
			return OverrideMethod;
		default:
			throw new RuntimeException("无效的CommandType:" + type);
		}
	}

}
