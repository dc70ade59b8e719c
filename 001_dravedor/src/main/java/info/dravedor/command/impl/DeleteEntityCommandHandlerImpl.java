/*
 * Handles DeleteEntity by calling aggregateLayers and reporting success.
 */
package info.dravedor.command.impl;

import info.dravedor.command.Command;

public class DeleteEntityCommandHandlerImpl extends AbstractCommandHandler {

	@Override
	public boolean handleInternal(Command command) throws Exception {
		aggregateLayers();
		return true;
	}
}
