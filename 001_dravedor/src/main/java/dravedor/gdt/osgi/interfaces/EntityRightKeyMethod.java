/*
 * Declares save and delete actions on an entity, plus promote and revert actions that take two
 * path arguments.
 */
package dravedor.gdt.osgi.interfaces;

public interface EntityRightKeyMethod {

	void saveEntity();
	void deleteEntity();
	
	void promoteEntity(String fileBasePath,String sourceProjectPath);
	void reverEntity(String fileBasePath,String sourceProjectPath);
	
}
