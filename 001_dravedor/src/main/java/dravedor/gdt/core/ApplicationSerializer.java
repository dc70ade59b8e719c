/*
 * Packs an application, given a solution-layer packer, id and version, into one file.
 */
package dravedor.gdt.core;

import dravedor.gdt.ant.PackSolutionLayer;

import java.io.File;

public interface ApplicationSerializer {

	
	File packApplication(PackSolutionLayer packAPP, String appId, String appVersion) throws Exception;
}
