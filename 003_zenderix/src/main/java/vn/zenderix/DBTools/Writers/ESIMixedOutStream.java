/*
 * Wraps another stream, writing an optional prefix lazily just before the first data and an
 * optional suffix on close. The wrapped stream stays open on close unless setTrueClose was called,
 * so several wrappers can write to one underlying stream in turn.
 */
package vn.zenderix.DBTools.Writers;

import java.io.IOException;
import java.io.OutputStream;

public class ESIMixedOutStream extends OutputStream
{
	private final OutputStream out;
	private final byte[] append;
	/**
	 * Pending prefix; it is set to null once written, which marks it as consumed.
	 */
	private byte[] prepend;
	private boolean realClose = false;
	
	public ESIMixedOutStream(OutputStream out, byte[] prepend, byte[] append)
		throws IOException
	{
		this.out = out;
		this.prepend = prepend;
		this.append = append;
	}

	public ESIMixedOutStream(OutputStream out)
	{
		this.out = out;
		this.append = null;
		this.prepend = null;		
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException 
	{
		throw new CloneNotSupportedException();
	}

	@Override
	public void write(int b) throws IOException
	{
		if (this.prepend != null)
		{
			out.write(prepend);
			// Clearing the prefix after writing it makes sure it is emitted exactly once,
			// whichever write overload comes first.
			prepend = null;
		}
		out.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		if (this.prepend != null)
		{
			out.write(prepend);
			prepend = null;
		}
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		if (this.prepend != null)
		{
			out.write(prepend);
			prepend = null;
		}
		out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException
	{
		// Flushing does not emit a pending prefix, so a stream that is never written to never
		// outputs it.
		out.flush();
	}

	@Override
	public void close() throws IOException
	{
		// The suffix is written even if nothing was written before, but the prefix is then never
		// written.
		if (append != null)
		{
			out.write(append);
		}
		if (this.realClose)
			out.close();
	}

	public void setTrueClose()
	{
		realClose = true;
	}
	
	/**
	 * Only replaces a prefix that is still pending; it throws once the prefix has been written, or
	 * when the stream was built with no prefix.
	 */
	public void setPrepend(byte[] prepend)
	{
		if (this.prepend == null)
		{
			throw new IllegalStateException("Can not set prepend if not default or already written");
		}
		this.prepend = prepend;
	}
}
