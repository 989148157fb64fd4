/*
 * Uploads a file from disk and bytes from a stream, then reads both back through download and
 * through the url in the reply, and deletes them. The TemporaryFolder rule gives the test a fresh
 * directory that JUnit removes afterwards.
 */
package cn.sellelia.baas.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import cn.sellelia.baas.sdk.model.KWFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Files against the stand-in server.
 */
public class FileJobTest extends StubTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void uploadDownloadDelete() throws Exception {
		File source = folder.newFile("notes.txt");
		byte[] text = "作业 homework".getBytes("UTF-8");
		Files.write(source.toPath(), text);
		// Zero, CR LF, two dashes and 255 are bytes that look like the start of a multipart
		// delimiter or are not text, so the round trip checks that content is carried byte for
		// byte.
		byte[] data = {0, 13, 10, 45, 45, (byte) 255};
		KWFile fromFile = new KWFile(source, "notes.txt").save();
		KWFile fromStream = await(new KWFile(new ByteArrayInputStream(data), "data.bin").asyncSave());

		File copy = fromFile.download();
		// The downloaded copy is expected to keep the uploaded name.
		assertEquals("notes.txt", copy.getName());
		assertArrayEquals(text, Files.readAllBytes(copy.toPath()));
		assertArrayEquals(data, Files.readAllBytes(fromStream.download().toPath()));
		File viaUrl = new File(folder.getRoot(), "viaUrl");
		try (InputStream in = new URL(fromStream.getUrl()).openStream()) {
			Files.copy(in, viaUrl.toPath());
		}
		assertArrayEquals(data, Files.readAllBytes(viaUrl.toPath()));
		assertEquals(1, fromFile.delete());
		// A second delete of the same id finds nothing to remove and gives a count of 0.
		assertEquals(0, fromFile.delete());
		assertEquals(1, fromStream.delete());
		// A file with no id is expected to be refused before any download.
		assertThrows(IllegalArgumentException.class, () -> new KWFile().download());
	}
}
