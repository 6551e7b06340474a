package nl.zalrerio.filesystem;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens files by path. The caller of a loader hands one in.
 */
public interface IFileSystem {

	/**
	 * It has a single abstract method, so a lambda such as path -> new FileInputStream(path) can
	 * stand in for it.
	 */
	public InputStream newInputStream(String path) throws IOException;
	
}
