/*
 * Static helpers for the on-disk form of layers, applications, plugins and extensions. They list
 * source directories and zip packages, unzip packages and .got model archives into usable
 * directories, and find and rewrite XML definition files. They also load GOT entity XML from a
 * model directory. The entity readers chain together: getEntityFiles picks the files,
 * readEntityBytes loads them, and toEntityDocumentMap parses them by id.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 层、应用、应用插件、应用扩展的目录与二进制包的读取，及其定义文件（Layer.xml、Application.xml等）的读写：
 * 目录下为binary、model目录及定义文件，model目录下为got实体目录或一个.got模型包，二进制包为该目录的zip包
 */
public final class LayerFiles {

	private static Logger log = Logger.getLogger(LayerFiles.class);

	private LayerFiles() {
	}

	/**
	 * 根目录下的目录（含model目录）及二进制包（扩展名为packageSuffix），按名称排序；同名的目录与二进制包并存时以二进制包为准
	 * 
	 * @param kind 类别名称（如“应用”），用于日志
	 */
	public static List<File> listDefinitionFiles(File rootDir, String packageSuffix, String kind) {
		File[] files = rootDir.listFiles(file -> {
			if (file.isDirectory()) {
				// A directory loses to a same-named package beside it: with suffix .lyr, directory
				// layer_a is skipped when layer_a.lyr exists, and only the package is listed.
				if (new File(rootDir, file.getName() + packageSuffix).isFile()) {
					log.warn(String.format("%s【%s】存在目录、二进制包两种形态，二进制包为准：%s", kind, file.getName(), file.getAbsolutePath()));
					return false;
				}
				// Directories without a model subdirectory are not treated as definitions and are
				// skipped without a warning.
				return new File(file, "model").isDirectory();
			}
			return file.getName().endsWith(packageSuffix);
		});
		if (files == null) {
			// listFiles returns null when rootDir is missing or is not a directory, which gives an
			// empty list here.
			return new ArrayList<>();
		}
		Arrays.sort(files);
		// Files are sorted by path; the returned list is fixed-size and backed by the array.
		return Arrays.asList(files);
	}

	/**
	 * 二进制包解压至临时目录
	 * 
	 * @param kind 包的类别，作为临时目录名称的一部分
	 * @return 解压后的目录
	 */
	public static File extractPackage(File packageFile, String kind) throws IOException {
		File tempDir = new File(FileUtils.getTempDirectory(), String.format("extract_%s/%s@%s", kind,
				FilenameUtils.getBaseName(packageFile.getName()), System.nanoTime()));
		ZipUtil.unZipFiles(packageFile.getAbsolutePath(), tempDir.getAbsolutePath());
		return tempDir;
	}

	/**
	 * 模型目录：model目录下存在.got模型包时，解压后的目录（二进制包解压在其model目录下，源代码目录解压至临时目录）
	 */
	public static File resolveModelDir(File dir, boolean packaged) throws IOException {
		File modelDir = new File(dir, "model");
		File[] gotPackageFiles = modelDir.listFiles(file -> file.isFile() && file.getName().endsWith(".got"));
		if (gotPackageFiles == null || gotPackageFiles.length == 0) {
			// No .got archive, or no model directory at all, means the model directory is returned
			// as is, even if it does not exist.
			return modelDir;
		}
		if (gotPackageFiles.length != 1) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("目录结构错误，模型目录下存在多个%s文件：%s", ".got", dir.getAbsolutePath()));
		}

		// A packaged source is already an extracted temporary copy, so its archive is unzipped in
		// place. A source directory gets a fresh random temporary directory instead, which leaves
		// the source tree unchanged.
		File targetDir = packaged ? modelDir : new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString() + "/model");
		ZipUtil.unZipFiles(gotPackageFiles[0].getAbsolutePath(), targetDir.getAbsolutePath());
		return targetDir;
	}

	/**
	 * 读取定义文件（如Application.xml）：依次在目录根下、model目录、解压后的模型目录中查找
	 */
	public static Element readDefinitionFile(File dir, File modelDir, String fileName) {
		// Candidates are tried in order and the first existing file wins: the directory root, then
		// its model folder, then the resolved model directory.
		for (File file : new File[] { new File(dir, fileName), new File(dir, "model/" + fileName), new File(modelDir, fileName) }) {
			if (file.isFile()) {
				return FileUtils.readFileToDocument(file).getRootElement();
			}
		}
		throw new ERPException(ERPExceptionType.ERROR, String.format("目录结构错误，缺少定义文件%s：%s", fileName, dir.getAbsolutePath()));
	}

	/**
	 * 读取目录根下（或model目录下）的定义文件，不存在时返回新文档的根元素
	 */
	public static Element readDefinition(File dir, String fileName, String rootName) {
		for (File file : new File[] { new File(dir, fileName), new File(dir, "model/" + fileName) }) {
			if (file.isFile()) {
				return FileUtils.readFileToDocument(file).getRootElement();
			}
		}
		// The new root belongs to a fresh document, so writeDefinition can save it through
		// root.getDocument().
		return DocumentHelper.createDocument().addElement(rootName);
	}

	/**
	 * 定义文件写入目录根下；model目录下也有该定义文件时一并改写（如应用的model/Application.xml）
	 */
	public static void writeDefinition(File dir, String fileName, Element root) {
		FileUtils.writeDocumentToFile(new File(dir, fileName), root.getDocument());
		File modelDefinition = new File(dir, "model/" + fileName);
		// The model copy is rewritten only when it already exists; this method never creates it.
		if (modelDefinition.isFile()) {
			FileUtils.writeDocumentToFile(modelDefinition, root.getDocument());
		}
	}

	public static void setElementText(Element root, String name, String text) {
		// Only the first child with this name is updated, and null text is written as an empty
		// string.
		Element element = root.element(name);
		if (element == null) {
			element = root.addElement(name);
		}
		element.setText(StringUtils.defaultString(text));
	}

	/**
	 * 清空（重建）元素
	 */
	public static Element resetElement(Element root, String name) {
		Element element = root.element(name);
		if (element != null) {
			root.remove(element);
		}
		return root.addElement(name);
	}

	/**
	 * 模型目录下某类实体的Xml文件，键为文件名（不含.xml，即实体名称）
	 * 
	 * @param modelDir 模型目录
	 * @param entityType 实体类型
	 * @param namespace 不为空时只保留文件名形如"&lt;namespace&gt;.&lt;实体名&gt;.xml"的文件
	 */
	public static Map<String, File> getEntityFiles(String modelDir, EntityType entityType, String namespace) {
		File entityDir = new File(new File(modelDir, "got"), GOTDom4jUtils.getEntityTypeRelativePath(entityType));
		File[] xmlFiles = entityDir.listFiles(file -> file.isFile() && file.getName().endsWith(".xml"));
		if (xmlFiles == null) {
			return Collections.emptyMap();
		}

		// TreeMap keeps the entities sorted by name, which fixes the order of the bytes and
		// documents later read from this map.
		Map<String, File> entityFiles = new TreeMap<>();
		for (File xmlFile : xmlFiles) {
			String baseName = FilenameUtils.getBaseName(xmlFile.getName());
			// With namespace sales, sales.Order is kept, while Order (no dot) and a.sales.Order
			// (namespace a.sales) are skipped.
			if (namespace != null && (baseName.indexOf(".") == -1
					|| !baseName.substring(0, baseName.lastIndexOf(".")).equals(namespace))) {
				continue;
			}
			entityFiles.put(baseName, xmlFile);
		}
		return Collections.unmodifiableMap(entityFiles);
	}

	public static List<byte[]> readEntityBytes(Map<String, File> entityFiles) {
		// Bytes follow the map's iteration order; one unreadable file aborts the whole read with a
		// RuntimeException.
		return Collections.unmodifiableList(entityFiles.values().stream().map(entityFile -> {
			try {
				return Files.readAllBytes(entityFile.toPath());
			} catch (IOException e) {
				throw new RuntimeException(String.format("解析实体Xml文件错误：%s", entityFile.getAbsolutePath()), e);
			}
		}).collect(Collectors.toList()));
	}

	/**
	 * 实体Xml文档，键为实体ID（根元素的id属性）
	 */
	public static Map<String, String> toEntityDocumentMap(List<byte[]> entityBytes) {
		Map<String, String> documents = new LinkedHashMap<>();
		for (byte[] bytes : entityBytes) {
			try {
				Element root = new SAXReader().read(new ByteArrayInputStream(bytes)).getRootElement();
				// LinkedHashMap keeps input order. A repeated id replaces the earlier document but
				// keeps its position, and a root without an id attribute is stored under a null
				// key.
				documents.put(root.attributeValue("id"), root.asXML());
			} catch (DocumentException e) {
				throw new ERPException(ERPExceptionType.ERROR, "解析实体Xml错误", e);
			}
		}
		return documents;
	}
}
