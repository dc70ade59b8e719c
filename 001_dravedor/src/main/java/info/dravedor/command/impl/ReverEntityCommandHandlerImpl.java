/*
 * Handles the revert command by aggregating layers before correcting layer references, then
 * reports success.
 */
package info.dravedor.command.impl;

import info.dravedor.command.Command;

/**
 * 回模
 *
 */
public class ReverEntityCommandHandlerImpl extends AbstractCommandHandler {

	@Override
	public boolean handleInternal(Command command) throws Exception {
		aggregateLayers();
		
		correctLayerReference();
		return true;
	}

}
