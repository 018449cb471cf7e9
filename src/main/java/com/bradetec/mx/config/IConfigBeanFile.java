package com.bradetec.mx.config;

import java.io.InputStream;

/**
 * A bean for a file stored in the directory; its content is the BLOB.
 */
public interface IConfigBeanFile extends IConfigBean
{
	public InputStream getInputStream() throws ConfigServiceException;
}
