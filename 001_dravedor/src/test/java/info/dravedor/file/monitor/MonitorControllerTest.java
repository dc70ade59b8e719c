package info.dravedor.file.monitor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.core.JDTUIManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command pipeline's start: MonitorController observes the commands folder (monitorPath, under the Dravedor
 * folder) and hands each file dropped there to CommandsListener, which runs its commands through CommandDispatcher.
 * Outside Eclipse the handlers that change the workspace cannot run; promoteEntity is the command that needs none.
 */
class MonitorControllerTest {

	@TempDir
	Path dravedorDir;

	@AfterEach
	void stop() {
		MonitorController.stopMf();
		MonitorController.monitorPath = null;
		System.clearProperty("dravedor.dir");
	}

	@Test
	void commandsFileDroppedInTheFolderRunsEachCommandAndRefusesAnUnknownType() throws Exception {
		System.setProperty("dravedor.dir", dravedorDir.toString());
		FileUtils.setTempDirectory(Files.createDirectories(dravedorDir.resolve("tmp")).toFile());
		JDTUIManager.registerObjects();
		Path folder = Files.createDirectories(dravedorDir.resolve("Commands"));
		List<String> errors = new ArrayList<>();
		Logger.getLogger(CommandsListener.class).addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				errors.add(event.getMessage() + ": " + event.getThrowableInformation().getThrowable().getMessage());
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		});
		MonitorController.monitorPath = "Commands";
		assertTrue(MonitorController.startMf());

		Path run = drop(folder, "run.xml", "<Commands><Command type=\"promoteEntity\"><CommandArg name=\"entityType\">Table</CommandArg>"
				+ "<CommandArg name=\"entityName\">CustTable</CommandArg></Command><Command type=\"promoteEntity\">"
				+ "<CommandArg name=\"entityType\">Form</CommandArg><CommandArg name=\"entityName\">CustForm</CommandArg></Command></Commands>");
		Path unknown = drop(folder, "unknown.xml", "<Commands><Command type=\"renameEntity\"/></Commands>");
		for (int i = 0; i < 100 && (errors.isEmpty() || new String(Files.readAllBytes(run), StandardCharsets.UTF_8).contains("<Command ")); i++) {
			Thread.sleep(100);
		}
		assertTrue(new String(Files.readAllBytes(run), StandardCharsets.UTF_8).contains("<Commands"));
		assertEquals(false, new String(Files.readAllBytes(run), StandardCharsets.UTF_8).contains("<Command "));
		assertEquals("Command处理异常: 无效的CommandType:renameEntity", errors.get(0));
		assertTrue(new String(Files.readAllBytes(unknown), StandardCharsets.UTF_8).contains("<Command type=\"renameEntity\""));

		// neither file is read again: the refused one is left as it is, the one whose commands ran is written back once
		long[] modified = { Files.getLastModifiedTime(run).toMillis(), Files.getLastModifiedTime(unknown).toMillis() };
		Thread.sleep(4500);
		assertEquals(1, errors.size());
		assertArrayEquals(modified, new long[] { Files.getLastModifiedTime(run).toMillis(), Files.getLastModifiedTime(unknown).toMillis() });
	}

	private static Path drop(Path folder, String name, String commands) throws Exception {
		Path file = Files.writeString(folder.resolveSibling(name), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + commands);
		return Files.move(file, folder.resolve(name), StandardCopyOption.ATOMIC_MOVE);
	}
}
