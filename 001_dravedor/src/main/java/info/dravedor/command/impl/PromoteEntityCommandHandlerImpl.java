/*
 * Handles the promote command by correcting layer references, then reports it handled.
 */
package info.dravedor.command.impl;

import info.dravedor.command.Command;

/**
 *  入模
 *
 */
public class PromoteEntityCommandHandlerImpl extends AbstractCommandHandler {

	@Override
	public boolean handleInternal(Command command) throws Exception {
		correctLayerReference();
	
		return true;
	}

}
