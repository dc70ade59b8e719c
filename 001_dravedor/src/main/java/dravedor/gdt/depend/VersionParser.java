/*
 * Splits a version string on dots and gives the first three parts, with an empty string for any
 * missing part.
 */
package dravedor.gdt.depend;

import org.apache.commons.lang.StringUtils;

/**
 * 版本号（主版本.次版本.修订版本）的解析，缺少的部分为空
 */
public class VersionParser {

	private final String[] parts;

	public VersionParser(String version) {
		// Null becomes empty before trimming; " 1.2 " gives major 1, minor 2 and an empty patch.
		parts = StringUtils.defaultString(version).trim().split("\\.");
	}

	public String getMajor() {
		return getPart(0);
	}

	public String getMinor() {
		return getPart(1);
	}

	public String getPatch() {
		return getPart(2);
	}

	private String getPart(int index) {
		return index < parts.length ? parts[index] : "";
	}
}
