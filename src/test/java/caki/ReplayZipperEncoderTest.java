/*
 * Round-trips ReplayZipperEncoder.process. It writes a two-line replay in a JUnit temporary
 * directory and Base64-decodes the returned text. It then checks that the zip's first entry is
 * named after the file and holds the same bytes.
 */
package caki;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReplayZipperEncoderTest{
	@Test
	void decodesAndUnzipsBackToTheReplay(@TempDir Path dir) throws IOException{
		Path replay = Files.writeString(dir.resolve("replay.rpl"), "ACTION_UP\nACTION_USE\n");
		byte[] zipped = Base64.getDecoder().decode(ReplayZipperEncoder.process(replay.toString()));
		try ( ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipped)) ){
			assertEquals("replay.rpl", zip.getNextEntry().getName());
			assertArrayEquals(Files.readAllBytes(replay), zip.readAllBytes());
		}
	}
}
