/*
 * Turns each entry under the extension root into a SolutionExtensionDefinition. A regular file is
 * extracted first and a directory is used in place; then the model directory is located,
 * Extension.xml is read, and missing values are given defaults. Any IOException becomes an
 * ERPException that names the entry's path.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.LayerFiles;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 应用扩展解析器：应用扩展的根目录（层的根目录下的ext目录）下，扩展目录ext/&lt;应用名称&gt;或二进制包ext/&lt;应用名称&gt;.ext，
 * 其中的Extension.xml形如：
 * 
 * <pre>
 * &lt;extension&gt;
 *   &lt;solutionName/&gt;&lt;version/&gt;&lt;frameworkVersion/&gt;&lt;solutionExtensionClass/&gt;
 * &lt;/extension&gt;
 * </pre>
 */
public class SolutionExtensionResolver {

	/**
	 * 应用扩展的根目录下是否存在扩展
	 */
	public boolean haveSolutionExtensions(File solutionExtensionsRootDir) {
		// Uses the same listing as resolveSolutionExtensions but parses nothing.
		return !listSolutionExtensionFiles(solutionExtensionsRootDir).isEmpty();
	}

	/**
	 * 解析应用扩展的根目录下的全部扩展，同一扩展存在目录、二进制包两种形态时以二进制包为准
	 */
	public List<SolutionExtensionDefinition> resolveSolutionExtensions(File solutionExtensionsRootDir) {
		List<SolutionExtensionDefinition> solutionExtensions = new ArrayList<>();
		// One failing entry throws out of the loop, so no partial list is returned.
		for (File solutionExtensionFile : listSolutionExtensionFiles(solutionExtensionsRootDir)) {
			solutionExtensions.add(resolveSolutionExtension(solutionExtensionFile));
		}
		return solutionExtensions;
	}

	/**
	 * 解析应用扩展目录或应用扩展二进制包
	 */
	public SolutionExtensionDefinition resolveSolutionExtension(File solutionExtensionFile) {
		try {
			// A regular file is treated as a package, and anything else as a source directory.
			boolean packaged = solutionExtensionFile.isFile();
			// The extracted directory then serves as the extension directory for every path set
			// below.
			File extensionDir = packaged ? LayerFiles.extractPackage(solutionExtensionFile, "extensions") : solutionExtensionFile;
			File modelDir = LayerFiles.resolveModelDir(extensionDir, packaged);
			Element root = LayerFiles.readDefinitionFile(extensionDir, modelDir, "Extension.xml");

			SolutionExtensionDefinition solutionExtension = new SolutionExtensionDefinition();
			String solutionName = root.elementTextTrim("solutionName");
			// A blank solutionName falls back to the entry's name without its extension, so either
			// sales.ext or a directory named sales gives sales.
			solutionExtension.setSolutionName(StringUtils.isBlank(solutionName) ? FilenameUtils.getBaseName(solutionExtensionFile.getName()) : solutionName);
			// A missing element gives null from elementTextTrim, and defaultIfEmpty turns null or
			// empty into 1.0.
			solutionExtension.setExtensionVersion(StringUtils.defaultIfEmpty(root.elementTextTrim("version"), "1.0"));
			solutionExtension.setFrameworkVersion(root.elementTextTrim("frameworkVersion"));
			// Stored as read, possibly null; the definition's getter supplies the default class
			// name.
			solutionExtension.setSolutionExtensionClass(root.elementTextTrim("solutionExtensionClass"));
			solutionExtension.setDeploymentMode(packaged ? SolutionExtensionDeploymentMode.Package : SolutionExtensionDeploymentMode.Source);
			solutionExtension.setSolutionExtensionDir(extensionDir.getAbsolutePath());
			solutionExtension.setExtensionModelDir(modelDir.getAbsolutePath());
			// The binary directory is always the binary folder under the extension directory,
			// whether or not that folder exists.
			solutionExtension.setExtensionBinaryDir(new File(extensionDir, "binary").getAbsolutePath());
			return solutionExtension;
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("解析应用扩展错误：%s", solutionExtensionFile.getAbsolutePath()), e);
		}
	}

	private List<File> listSolutionExtensionFiles(File solutionExtensionsRootDir) {
		return LayerFiles.listDefinitionFiles(solutionExtensionsRootDir, ".ext", "应用扩展");
	}
}
