package info.dravedor.command;

/**
 * Processes one Command and reports success as a boolean.
 */
public interface CommandHandler {
	public boolean handle(Command command);
}
