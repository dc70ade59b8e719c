/*
 * Checks that ZipUtils packs a layer folder under its own name and can unpack just one sub-path of
 * it. It also checks that an entry pointing outside the target folder is refused before anything
 * is written.
 */
package dravedor.gdt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilsTest {

	@TempDir
	Path dir;

	/**
	 * The pack stores paths starting with the folder name, so unpacking with the prefix
	 * "layer_sys/model/" strips it. For example, layer_sys/model/got/T.xml lands at out/got/T.xml.
	 * Layer.xml lies outside the prefix and is skipped.
	 */
	@Test
	void packedLayerUnpacksByRelativePath() throws Exception {
		File layer = dir.resolve("layer_sys").toFile();
		Files.createDirectories(layer.toPath().resolve("model/got"));
		Files.write(layer.toPath().resolve("Layer.xml"), "<Layer/>".getBytes(StandardCharsets.UTF_8));
		Files.write(layer.toPath().resolve("model/got/T.xml"), "<Table/>".getBytes(StandardCharsets.UTF_8));
		File pack = dir.resolve("layer_sys.lyr").toFile();
		ZipUtils.zipFiles(pack, Arrays.asList(layer));

		File out = dir.resolve("out").toFile();
		ZipUtils.unZipFiles(pack, "layer_sys/model/", out);
		assertEquals("<Table/>", Files.readString(out.toPath().resolve("got/T.xml")));
		assertFalse(new File(out, "Layer.xml").exists());
	}

	/**
	 * "../escaped.txt" would resolve to dir/escaped.txt, a sibling of the out folder. The call
	 * must throw and leave no such file behind.
	 */
	@Test
	void entryOutsideTargetIsRefused() throws Exception {
		File pack = dir.resolve("evil.zip").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack))) {
			zip.putNextEntry(new ZipEntry("../escaped.txt"));
			zip.write(1);
			zip.closeEntry();
		}
		assertThrows(RuntimeException.class, () -> ZipUtils.unZipFiles(pack, dir.resolve("out").toFile()));
		assertFalse(dir.resolve("escaped.txt").toFile().exists());
	}
}
