/*
 * Part of the stand-in for the framework, which cannot be had (an implementation class the
 * framework hides behind its interfaces). Written from the callers in this project.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IBlob;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Blob held in memory; each getBlobStream call gives a new stream over the bytes.
 */
public class Blob implements IBlob, java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	private final byte[] m_bytes;

	public Blob(byte[] bytes)
	{
		m_bytes = bytes;
	}

	public InputStream getBlobStream()
	{
		return new ByteArrayInputStream(m_bytes);
	}
}
