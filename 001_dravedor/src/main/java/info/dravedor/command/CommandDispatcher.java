/*
 * Routes a Command to the CommandHandler registered for its type. The handler table is built once
 * in the static initializer. A failure there is logged and rethrown, so the class fails to
 * initialize and no dispatch can happen. PromoteEntity is answered with true without any handler.
 * A type with no entry is logged and gives false. Otherwise the handler's result is returned.
 */
package info.dravedor.command;

import info.dravedor.command.impl.CreateLayerCommandHandlerImpl;
import info.dravedor.command.impl.DeleteEntityCommandHandlerImpl;
import info.dravedor.command.impl.DestroyLayerCommandHandlerImpl;
import info.dravedor.command.impl.OverrideMethodCommandHandlerImpl;
import info.dravedor.command.impl.ReverEntityCommandHandlerImpl;
import info.dravedor.command.impl.SaveEntityCommandHandlerImpl;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CommandDispatcher {
	private static Logger log = Logger.getLogger(CommandDispatcher.class);
	/**
	 * Keyed by CommandType.name() rather than by the enum itself, so getHandler must look up with
	 * name() as well.
	 */
	private static Map<String, CommandHandler> handlers;
	private static CommandDispatcher defaultCommand;
	static {
		try {
			registerHandler();
		} catch (Exception e) {
			log.error("注册CommandHandler异常", e);
			throw new RuntimeException("注册CommanHandler异常");
		}
	}

	public static CommandDispatcher getDefault() {
		if (defaultCommand == null) {
			defaultCommand = new CommandDispatcher();
		}
		return defaultCommand;
	}

	public boolean dispatcher(Command command) {
		log.debug(new StringBuilder("handler Command:").append(command.toString()).toString());
		// PromoteEntity has no entry in the table, so it is answered as success here before the
		// lookup would fail.
		if (command.getCommandType().equals(CommandType.PromoteEntity)) {
			return true;
		}
		CommandHandler handler = getHandler(command);
		if (handler == null) {
			log.error(new StringBuilder("未注册处理器：").append(command).toString());
			return false;
		}
		return handler.handle(command);
	}

	/**
	 * One handler instance per type is created here and shared by every later dispatch.
	 */
	private static void registerHandler() {
		handlers = new HashMap<>();
		handlers.put(CommandType.CreateLayer.name(), new CreateLayerCommandHandlerImpl());
		handlers.put(CommandType.DeleteEntity.name(), new DeleteEntityCommandHandlerImpl());
		handlers.put(CommandType.DestroyLayer.name(), new DestroyLayerCommandHandlerImpl());
		handlers.put(CommandType.ReverEntity.name(), new ReverEntityCommandHandlerImpl());
		handlers.put(CommandType.SaveEntity.name(), new SaveEntityCommandHandlerImpl());
		handlers.put(CommandType.OverrideMethod.name(), new OverrideMethodCommandHandlerImpl());
	}

	private CommandHandler getHandler(Command command) {
		return handlers.get(command.getCommandType().name());
	}
}
