/*
 * Holds one shared FrameworkLicense instance, reachable only through getFrameworkLicense, and its
 * validate call throws a FATAL ERPException every time it is called, so any code that validates
 * stops at that point.
 */
package dravedor.erp.framework.license;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

/**
 * 许可管理：框架许可检查
 */
public final class LicenseManager {

	private static final FrameworkLicense frameworkLicense = new FrameworkLicense();

	private LicenseManager() {
	}

	public static FrameworkLicense getFrameworkLicense() {
		return frameworkLicense;
	}

	/**
	 * 框架许可：本项目未颁发任何许可，验证总是拒绝
	 */
	public static final class FrameworkLicense {

		private FrameworkLicense() {
		}

		public void validate() {
			throw new ERPException(ERPExceptionType.FATAL, "未颁发Dravedor框架许可，拒绝运行");
		}
	}
}
