/*
 * Turns each solution directory or .app package under the solutions root into a SolutionDefinition
 * by reading its Application.xml. LayerFiles does the listing, extraction and file reading. This
 * class only maps XML elements to definition fields and fills in defaults.
 */
package dravedor.erp.framework.core.solution;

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
 * 应用（方案）解析器：应用的根目录（层的根目录下的app目录）下，应用目录app/&lt;应用名称&gt;或二进制包app/&lt;应用名称&gt;.app，
 * 其中的Application.xml形如：
 * 
 * <pre>
 * &lt;application&gt;
 *   &lt;id/&gt;&lt;name/&gt;&lt;label/&gt;&lt;version/&gt;&lt;solutionClass/&gt;
 *   &lt;layerDependencies&gt;&lt;layerDependency&gt;&lt;namespace/&gt;&lt;layer/&gt;&lt;version/&gt;&lt;/layerDependency&gt;&lt;/layerDependencies&gt;
 *   &lt;dependencies&gt;...&lt;/dependencies&gt;
 * &lt;/application&gt;
 * </pre>
 */
public class SolutionResolver {

	/**
	 * 应用的根目录下是否存在应用
	 */
	public boolean haveSolutions(File solutionsRootDir) {
		// True as soon as LayerFiles lists at least one solution entry. Nothing is parsed.
		return !listSolutionFiles(solutionsRootDir).isEmpty();
	}

	/**
	 * 解析应用的根目录下的全部应用，同一应用存在目录、二进制包两种形态时以二进制包为准
	 */
	public List<SolutionDefinition> resolveSolutions(File solutionsRootDir) {
		List<SolutionDefinition> solutions = new ArrayList<>();
		// Resolves the entries in the order LayerFiles lists them. The first entry that fails
		// throws, and no partial list is returned.
		for (File solutionFile : listSolutionFiles(solutionsRootDir)) {
			solutions.add(resolveSolution(solutionFile));
		}
		return solutions;
	}

	/**
	 * 解析应用目录或应用二进制包
	 */
	public SolutionDefinition resolveSolution(File solutionFile) {
		try {
			// A plain file is treated as a package and a directory as source. This flag picks both
			// the extraction step and the deployment mode.
			boolean packaged = solutionFile.isFile();
			// A package is extracted by LayerFiles into its "solutions" area, and the extracted
			// directory is used from here on. A source directory is used as it is.
			File solutionDir = packaged ? LayerFiles.extractPackage(solutionFile, "solutions") : solutionFile;
			File modelDir = LayerFiles.resolveModelDir(solutionDir, packaged);
			Element root = LayerFiles.readDefinitionFile(solutionDir, modelDir, "Application.xml");

			SolutionDefinition solution = new SolutionDefinition();
			solution.setSolutionId(root.elementTextTrim("id"));
			String solutionName = root.elementTextTrim("name");
			// A blank <name> falls back to the file's base name. For example, "crm.app" gives
			// "crm" and a directory "crm" gives "crm".
			solution.setSolutionName(StringUtils.isBlank(solutionName) ? FilenameUtils.getBaseName(solutionFile.getName()) : solutionName);
			// A missing <label> becomes "", not null.
			solution.setSolutionLabel(StringUtils.defaultString(root.elementTextTrim("label")));
			// An empty or missing <version> defaults to "1.0".
			solution.setSolutionVersion(StringUtils.defaultIfEmpty(root.elementTextTrim("version"), "1.0"));
			solution.setSolutionClass(root.elementTextTrim("solutionClass"));
			solution.setDeploymentMode(packaged ? SolutionDeploymentMode.Package : SolutionDeploymentMode.Source);
			solution.setSolutionDir(solutionDir.getAbsolutePath());
			solution.setSolutionModelDir(modelDir.getAbsolutePath());
			// The binary directory is always <solutionDir>/binary, whether or not it exists.
			solution.setSolutionBinaryDir(new File(solutionDir, "binary").getAbsolutePath());
			return solution;
		} catch (IOException e) {
			// An IOException is wrapped in an unchecked ERPException carrying the absolute path of
			// the entry that failed.
			throw new ERPException(ERPExceptionType.ERROR, String.format("解析应用错误：%s", solutionFile.getAbsolutePath()), e);
		}
	}

	private List<File> listSolutionFiles(File solutionsRootDir) {
		return LayerFiles.listDefinitionFiles(solutionsRootDir, ".app", "应用");
	}
}
