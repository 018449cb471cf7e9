package com.bradetec.mx.config;

import java.io.File;

/**
 * Asked what to do when an export would overwrite an existing file.
 */
public interface IFileExistHandler
{
	public static final int CANCEL = 0;

	public static final int SKIP = 1;

	public static final int OVERWRITE = 2;

	public static final int OVERWRITE_ALL = 3;

	/**
	 * @param file the file that exists
	 * @param multiple true when the export covers more than one element
	 * @return one of CANCEL, SKIP, OVERWRITE, OVERWRITE_ALL
	 */
	public int fileExists( File file, boolean multiple );
}
