/*
 * Reads one texture format: readTextureData decodes the stream in TextureLoadEnv, and the loader
 * registers a handler under each type from getSupportedFileTypes.
 */
package nl.zalrerio.gl.tex.loader;

import java.util.Collection;

import nl.zalrerio.game.resmgr.DataLoadException;
import nl.zalrerio.gl.tex.ITextureData;

public interface TextureFormatHandler {

	public ITextureData readTextureData(TextureLoadEnv env, TextureLoadParam param) throws DataLoadException;
	
	public Collection<String> getSupportedFileTypes();
	
	public boolean isSupportedFileType(String fileType);
	
}
