/*
 * An output stream that silently discards every byte written to it.
 */
package vn.zenderix.DBTools.Writers;

import java.io.IOException;
import java.io.OutputStream;

public class DummyStreamOut extends OutputStream
{
	@Override
	public void write(int b) throws IOException
	{
	}
}
