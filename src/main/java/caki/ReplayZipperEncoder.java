package caki;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/*
	zip a replay file and encode it as text, to be sent with the score
 */
public class ReplayZipperEncoder{
	public static String process(String path) throws IOException{
		File file = new File(path);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try ( ZipOutputStream zip = new ZipOutputStream(bytes) ){
			zip.putNextEntry(new ZipEntry(file.getName()));
			zip.write(Files.readAllBytes(file.toPath()));
			zip.closeEntry();
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}
}
