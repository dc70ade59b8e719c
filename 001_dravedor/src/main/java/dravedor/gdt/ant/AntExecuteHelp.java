/*
 * Runs Ant build files through a bundled Windows `ant.bat` and installs that Ant distribution the
 * first time it is needed. `executeFile` looks for the batch file under the project base path. If
 * it is missing, `installAnt` copies the `ant.zip` classpath resource into a temp directory,
 * unzips it, and inserts a `JAVA_HOME` line pointing at the project's JDK. The build then runs as
 * a child process. Its stdout and stderr are drained on two pool threads. Only a non-zero exit
 * makes the combined text get inspected, and a `BUILD FAILED` marker in it becomes an
 * `AntBuildFailException` carrying the caller's label.
 */
package dravedor.gdt.ant;

import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.ProjectConstants;
import dravedor.gdt.util.ZipUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;

/**
 * Ant执行帮助类
 */
public class AntExecuteHelp {

	/**
	 * Install directory of Ant. The archive is unzipped into this directory's parent, so it must
	 * contain a top-level `ant` folder holding `bin/ant.bat` for the existence check in
	 * `executeFile` to pass afterwards.
	 */
	private final static File antFile = new File(ProjectConstants.getBasePath(), "/Eclipse/ant");

	private static final String BUILD_FAILED = "BUILD FAILED";

	private static void installAnt() {
		File tempRoot = null;
		File zipFile = null;
		try {
			try (InputStream antInputStream = AntExecuteHelp.class.getClassLoader()
					.getResourceAsStream("/resource/ant.zip");) {
				tempRoot = FileUtils.mkTempDir();
				zipFile = new File(tempRoot, "ant.zip");
				zipFile.mkdirs();
				Files.copy(antInputStream, zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				// Extracts into the `Eclipse` directory, next to where `antFile` points.
				ZipUtils.unZipFiles(zipFile, antFile.getParentFile());

				// 处理ant.bat
				File bat = new File(antFile, "/bin/ant.bat");
				// 注入JAVA——HOME
				String javapath = ProjectConstants.getBasePath() + "/Java/jdk";
				List<String> batLines = FileUtils.readLines(bat, "UTF-8");
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < batLines.size(); i++) {
					String line = batLines.get(i);
					sb.append(line).append(System.getProperty("line.separator"));
					// The `JAVA_HOME` line goes right after the first line, so for lines L0, L1,
					// L2 the result is L0, `set JAVA_HOME=<base>/Java/jdk`, L1, L2. All lines are
					// rejoined with the platform line separator.
					if (i == 0) {
						sb.append("set JAVA_HOME=" + javapath).append(System.getProperty("line.separator"));
					}
				}
				FileUtils.write(bat, sb.toString(), "UTF-8");

			} catch (Exception e) {
				// Any failure (missing resource, copy, unzip, rewrite) is wrapped unchecked, and
				// the `finally` block still removes the temp directory.
				throw new RuntimeException("ant安装失败", e);
			}
		} finally {
			if (tempRoot != null) {
				FileUtils.deleteQuietly(tempRoot);
			}
		}
	}

	/**
	 * Without a target, Ant runs the build file's default target.
	 */
	public static void executeFile(String layerInfo, File buildFile) throws Exception{
		executeFile(layerInfo, buildFile, null);
	}
	/**
	 * 
	 * 
	 * @param layerInfo 构建指令的显示
	 * @param buildFile 构建文件
	 * @param buildTarget 构建任务
	 * @throws Exception
	 */
	public static void executeFile(String layerInfo, File buildFile, String buildTarget) throws Exception {
		File bat = new File(antFile, "/bin/ant.bat");
		if (!bat.exists()) {
			// Installation happens only when the batch file is absent, so an existing `ant.bat` is
			// reused as is.
			installAnt();
		}
		List<String> command = new ArrayList<>();
		command.add(bat.getAbsolutePath());
		command.add("-f");
		command.add(buildFile.getAbsolutePath());
		if(StringUtils.isNotBlank(buildTarget)){
			// `StringUtils.split` breaks on whitespace, so `"clean jar"` becomes two separate
			// target arguments.
			for (String target : StringUtils.split(buildTarget)) {
				command.add(target);
			}
		}
		String input = "";
		try {
			Process process = Runtime.getRuntime().exec(command.toArray(new String[0]));
			// 捕获错误执行
			StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream());

			// 捕获标准输出
			StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream());

			// Both pipes are read concurrently while `waitFor` blocks, so the child is not stalled
			// by a full output buffer.
			ExecutorService executor = Executors.newFixedThreadPool(2);
			Future<String> outputFuture = executor.submit(outputGobbler);
			Future<String> errorFuture = executor.submit(errorGobbler);

			process.waitFor();

			// 执行失败
			if (process.exitValue() != 0) {
				// Each `get` blocks until its gobbler finishes; stdout comes before stderr. On
				// exit code 0, `input` stays empty.
				input = outputFuture.get() + errorFuture.get();
			}
			executor.shutdownNow();

		} catch (Exception e) {
			throw e;
		}
		// A failure is thrown only when the exit code was non-zero and the output contains the
		// marker; a non-zero exit without it returns normally.
		if (input.contains(BUILD_FAILED)) {
			throw new AntBuildFailException(layerInfo, input);
		}
	}
}
