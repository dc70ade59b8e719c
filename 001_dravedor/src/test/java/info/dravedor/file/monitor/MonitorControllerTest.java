/*
 * Each test points dravedor.dir and the temp directory at a fresh folder and registers the JDT UI
 * objects. It then starts the monitor, drops files and polls until a listener has acted. errorsOf
 * captures the log4j errors of one listener class as "message: exception message" strings.
 * MonitorController keeps static state (monitorPath and the running monitor), which stop() resets
 * after each test so the next one starts clean.
 */
package info.dravedor.file.monitor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.core.JDTUIManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command pipeline's start: MonitorController observes the commands folder (monitorPath, under the Dravedor
 * folder) and hands each file dropped there to CommandsListener, which runs its commands through CommandDispatcher.
 * Outside Eclipse the handlers that change the workspace cannot run; promoteEntity is the command that needs none.
 * It also observes the layers root, where LayersAlterationListener re-resolves the layer chain when a file changes.
 */
class MonitorControllerTest {

	@TempDir
	Path dravedorDir;

	@BeforeEach
	void register() throws Exception {
		System.setProperty("dravedor.dir", dravedorDir.toString());
		FileUtils.setTempDirectory(Files.createDirectories(dravedorDir.resolve("tmp")).toFile());
		JDTUIManager.registerObjects();
	}

	/**
	 * Runs after every test, including failed ones, so a monitor thread or a monitorPath from one
	 * test never carries into the next.
	 */
	@AfterEach
	void stop() {
		MonitorController.stopMf();
		MonitorController.monitorPath = null;
		System.clearProperty("dravedor.dir");
	}

	@Test
	void commandsFileDroppedInTheFolderRunsEachCommandAndRefusesAnUnknownType() throws Exception {
		Path folder = Files.createDirectories(dravedorDir.resolve("Commands"));
		List<String> errors = errorsOf(CommandsListener.class);
		// The path is relative; it is set before startMf, which returns true once observing has
		// started.
		MonitorController.monitorPath = "Commands";
		assertTrue(MonitorController.startMf());

		Path run = drop(folder, "run.xml", "<Commands><Command type=\"promoteEntity\"><CommandArg name=\"entityType\">Table</CommandArg>"
				+ "<CommandArg name=\"entityName\">CustTable</CommandArg></Command><Command type=\"promoteEntity\">"
				+ "<CommandArg name=\"entityType\">Form</CommandArg><CommandArg name=\"entityName\">CustForm</CommandArg></Command></Commands>");
		Path unknown = drop(folder, "unknown.xml", "<Commands><Command type=\"renameEntity\"/></Commands>");
		// Polls for up to 100 × 100 ms, until an error is logged and run.xml no longer holds
		// "<Command ". The trailing space tells command elements apart from the "<Commands" root.
		for (int i = 0; i < 100 && (errors.isEmpty() || new String(Files.readAllBytes(run), StandardCharsets.UTF_8).contains("<Command ")); i++) {
			Thread.sleep(100);
		}
		// Once its commands have run, run.xml keeps its root element but loses every Command
		// child.
		assertTrue(new String(Files.readAllBytes(run), StandardCharsets.UTF_8).contains("<Commands"));
		assertEquals(false, new String(Files.readAllBytes(run), StandardCharsets.UTF_8).contains("<Command "));
		// The text is the logged message joined by ": " to the exception's own message, as
		// errorsOf builds it.
		assertEquals("Command处理异常: 无效的CommandType:renameEntity", errors.get(0));
		assertTrue(new String(Files.readAllBytes(unknown), StandardCharsets.UTF_8).contains("<Command type=\"renameEntity\""));

		// neither file is read again: the refused one is left as it is, the one whose commands ran is written back once
		long[] modified = { Files.getLastModifiedTime(run).toMillis(), Files.getLastModifiedTime(unknown).toMillis() };
		// During the 4.5 s wait no second error may appear and neither file's modified time may
		// change.
		Thread.sleep(4500);
		assertEquals(1, errors.size());
		assertArrayEquals(modified, new long[] { Files.getLastModifiedTime(run).toMillis(), Files.getLastModifiedTime(unknown).toMillis() });
	}

	/**
	 * Starts from a single source layer, sys, as the current layer. Dropping layer_obj.lyr must
	 * first log a resolve error while the file is incomplete. Once the file holds a whole layer
	 * that names sys as its lower layer, obj must become the top of the chain.
	 */
	@Test
	void layerPackDroppedIntoTheLayersRootIsResolvedOnceItIsComplete() throws Exception {
		Path layers = ObjectContainer.getInstance(LayerLocator.class).getLayersRoot().toPath();
		Files.createDirectories(layers.resolve("sys/binary"));
		Files.createDirectories(layers.resolve("sys/model/got"));
		Files.writeString(layers.resolve("sys/Layer.xml"), layerXml("sys", ""));
		LayerDefinationManager manager = ObjectContainer.getInstance(LayerDefinationManager.class);
		assertEquals("sys", manager.getCurrentLayer().getLayerName());
		List<String> errors = errorsOf(LayersAlterationListener.class);
		assertTrue(MonitorController.startMf());

		// a pack still being copied: the failure is logged and the monitor keeps observing
		Path pack = layers.resolve("layer_obj.lyr");
		// Only the four signature bytes of a zip entry header are written, so this is a truncated
		// pack that cannot be resolved yet.
		Files.write(pack, new byte[] { 'P', 'K', 3, 4 });
		for (int i = 0; i < 50 && errors.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(errors.get(0).startsWith("层解析异常"), errors.toString());
		assertEquals("sys", manager.getCurrentLayer().getLayerName());

		// Builds an in-memory zip holding just a "got/" directory entry, used below as the content
		// of model/obj.got.
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(got)) {
			zip.putNextEntry(new ZipEntry("got/"));
		}
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(pack))) {
			zip.putNextEntry(new ZipEntry("Layer.xml"));
			zip.write(layerXml("obj", "sys").getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("binary/"));
			zip.putNextEntry(new ZipEntry("model/obj.got"));
			zip.write(got.toByteArray());
		}
		// Polls for up to 50 × 100 ms until the resolved chain reports obj as the current layer.
		for (int i = 0; i < 50 && !"obj".equals(manager.getCurrentLayer().getLayerName()); i++) {
			Thread.sleep(100);
		}
		assertEquals(LayerDeploymentMode.Package, manager.getLayer("obj").getDeploymentMode());
		// Because obj names sys as its lower layer, sys now reports obj as its upper layer.
		assertEquals("obj", manager.getLayer("sys").getUpperLayer());
	}

	/**
	 * Pass an empty lowerLayer for the bottom layer, as sys does.
	 */
	private static String layerXml(String name, String lowerLayer) {
		return "<layer><name>" + name + "</name><label>" + name + "</label><version>1.0</version><frameworkVersion>1.0.0</frameworkVersion><lowerLayer>"
				+ lowerLayer + "</lowerLayer></layer>";
	}

	/**
	 * Adds an appender to the listener class's logger and returns the list it fills. It reads each
	 * event's throwable, so it fits listeners that log errors together with their exception.
	 */
	private static List<String> errorsOf(Class<?> listener) {
		List<String> errors = new ArrayList<>();
		Logger.getLogger(listener).addAppender(new AppenderSkeleton() {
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
		return errors;
	}

	/**
	 * Writes the file beside the folder and moves it in atomically, so the monitor never sees a
	 * partly written file. Both paths share one parent, so the move stays on one file system.
	 */
	private static Path drop(Path folder, String name, String commands) throws Exception {
		Path file = Files.writeString(folder.resolveSibling(name), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + commands);
		return Files.move(file, folder.resolve(name), StandardCopyOption.ATOMIC_MOVE);
	}
}
