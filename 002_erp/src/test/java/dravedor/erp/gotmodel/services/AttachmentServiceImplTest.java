/*
 * Runs AttachmentServiceImpl against a Resource folder inside a temporary directory, creating,
 * listing, renaming, zipping and deleting files under attachments/Customer/7. The FileUtils temp
 * directory is swapped for a folder of this test, where batchDownload's zip is then found. It is
 * put back in finally, so the global setting is restored even if an assertion fails.
 */
package dravedor.erp.gotmodel.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.MultiDataAreaDravedorServerEnvironmentImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.resource.ResourceManager;
import dravedor.erp.framework.resource.ResourceManagerImpl;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 附件在资源库attachments目录下创建、列出、改名、批量打包下载及删除
 */
class AttachmentServiceImplTest {

	@TempDir
	Path dir;

	@Test
	void attachmentsAreCreatedListedRenamedZippedAndDeleted() throws Exception {
		File tmp = dir.resolve("tmp").toFile();
		File systemTmp = FileUtils.getTempDirectory();
		FileUtils.setTempDirectory(tmp);
		try {
			run(tmp);
		} finally {
			FileUtils.setTempDirectory(systemTmp);
		}
	}

	private void run(File tmp) throws Exception {
		ObjectContainer.registerInstance(DravedorEnvironment.class, new MultiDataAreaDravedorServerEnvironmentImpl(dir.toFile()));
		ObjectContainer.registerInstance(ResourceManager.class, new ResourceManagerImpl(dir.resolve("Resource").toFile()));
		AttachmentService service = new AttachmentServiceImpl();

		// Create, rename and delete take paths that include the attachments prefix, while
		// listAttachments and sizeOfAttachments take the path below it.
		assertTrue(service.createFile("attachments/Customer/7/a.txt", "甲".getBytes(StandardCharsets.UTF_8)));
		assertTrue(service.createFile("attachments/Customer/7/b.txt", "乙".getBytes(StandardCharsets.UTF_8)));
		assertEquals(Arrays.asList("a.txt", "b.txt"), service.listAttachments("Customer/7"));
		assertTrue(service.listAttachments("Customer/8").isEmpty());

		assertTrue(service.renameFile("attachments/Customer/7/b.txt", "c.txt"));
		// Renaming a file that does not exist returns false instead of throwing.
		assertFalse(service.renameFile("attachments/Customer/7/none.txt", "d.txt"));
		assertEquals(Arrays.asList("a.txt", "c.txt"), service.listAttachments("Customer/7"));
		assertEquals(2, service.sizeOfAttachments("Customer/7"));

		// gone.txt does not exist and is left out of the zip; the returned path starts with @tmp/
		// and is relative to the temp directory.
		String zip = service.batchDownload("attachments/Customer/7", Arrays.asList("a.txt", "c.txt", "gone.txt"));
		assertTrue(zip.startsWith("@tmp/") && zip.endsWith(".zip"));
		try (ZipFile zipFile = new ZipFile(new File(tmp, zip.substring("@tmp/".length())))) {
			List<String> names = new ArrayList<>();
			zipFile.stream().map(ZipEntry::getName).sorted().forEach(names::add);
			assertEquals(Arrays.asList("a.txt", "c.txt"), names);
			byte[] bytes = new byte[3];
			// c.txt is the renamed b.txt, so it holds 乙, which is three bytes in UTF-8.
			zipFile.getInputStream(zipFile.getEntry("c.txt")).read(bytes);
			assertArrayEquals("乙".getBytes(StandardCharsets.UTF_8), bytes);
		}

		assertTrue(service.deleteFile("attachments/Customer/7/a.txt"));
		assertEquals(Arrays.asList("c.txt"), service.listAttachments("Customer/7"));
	}
}
