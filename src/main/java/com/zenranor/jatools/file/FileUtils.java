package com.zenranor.jatools.file;

import java.io.File;
import java.io.IOException;

public class FileUtils {

	/**
	 * The file name inside dir, which is made when it is missing.
	 */
	public static File createFile(String dir, String name) throws IOException {
		File folder = new File(dir);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		return new File(folder, name);
	}
}
