/*
 * Implements Eclipse's IStartup hook; its earlyStartup runs no code when the workbench calls it.
 */
package dravedor.gdt.core;

import dravedor.designer.rmi.CodeOperation;

import org.apache.log4j.Logger;
import org.eclipse.ui.IStartup;

public class StartupListener implements IStartup {

	private static Logger log = Logger.getLogger(StartupListener.class);
	@SuppressWarnings("unused")
	private static CodeOperation operation;
	
	@Override
	public void earlyStartup() {
	}

	@SuppressWarnings("unused")
	private void initializedRMI() throws Exception {
	}
}
