package info.dravedor.file.monitor;

/**
 * 文件类定义
 *
 */
public class Operate {
	/**类文件*/
	public static final String TYPE_FILE = "file";
	
	/**文件夹*/
	public static final String TYPE_FOLDER = "floder";
	
	/**包*/
	public static final String TYPE_PACKAGE = "package";
	
	/**包文件*/
	public static final String TYPE_PACKAGE_FILE = "packagefile";
	
	/**文件夹文件*/
	public static final String TYPE_FOLDER_FILE = "floderfile";
	
	/**项目*/
	public static final String TYPE_PROJECT = "project";
	

}
