package nl.zalrerio.gl.tex.loader;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * A format handler registered under a fixed list of lower-case file types.
 */
public abstract class AbstractTextureFormatHandler implements TextureFormatHandler {

	private final Collection<String> fileTypes;
	
	public AbstractTextureFormatHandler(String... fileTypes) {
		// The list is fixed at construction and cannot be changed through the getter.
		this.fileTypes = Collections.unmodifiableList(Arrays.asList(fileTypes));
	}
	
	//Getters
	@Override
	public Collection<String> getSupportedFileTypes() {
		return fileTypes;
	}
	
	@Override
	public boolean isSupportedFileType(String fileType) {
		// Exact, case-sensitive match, so callers must pass lower-case types.
		return fileTypes.contains(fileType);
	}
	
}
