/*
 * Holds a template text for a package description and a check for three-part version strings. Each
 * part must be an integer from 0 to 99 written without leading zeros.
 */
package dravedor.gdt.util;

/**
 * 安装包配置信息
 */
public class PackageConstant {
	
	/**
	 * 安装包的描述
	 */
    public static final String PackageDescription = "【新增】\r\n" 
            + "1、新增xxxx；\r\n" 
            + "2、新增xxxx；\r\n\r\n" 
            + "【调整】\r\n" 
            + "1、调整xxx;\r\n" 
            + "2、调整xxx;\r\n\r\n" 
            + "【删除】\r\n" 
            + "1、删除xxx;\r\n" 
            + "2、删除xxx;";
    
	/**
	 * 版本号验证
	 * @param version 版本号
	 * @return
	 */
	public static boolean versionCheck(String version) {
		
		// The regex guarantees exactly three dot-separated groups made only of digits, so only
		// overflow or range can still reject a part.
		if(version == null || !version.matches("\\d+\\.\\d+\\.\\d+")) {
			return false;
		}
		for(String part : version.split("\\.")) {
			int value;
			try {
				// A digit run too long for an int throws here and is treated as invalid.
				value = Integer.parseInt(part);
			}catch(NumberFormatException e) {
				return false;
			}
			// Example: "100.0.0" fails here, while "99.99.99" passes.
			if(value > 99) {
				return false;
			}
			
			// Rejects leading zeros: "02" parses to 2 and "2" does not equal "02", so "1.02.3" is
			// invalid, while "0.0.0" is valid.
			if (!part.equals(Integer.toString(value))) {
				return false;
			}
		}
		return true;
	}
}
