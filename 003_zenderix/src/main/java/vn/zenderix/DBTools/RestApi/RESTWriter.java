/*
 * Contract for the last phase of a REST request. Its queries report status, encoding, session and
 * redirect needs. doExecuteAndWrite sends headers through headerSetter and trailers through
 * trailerSetter, and writes the body to the stream from getDataOutput.
 */
package vn.zenderix.DBTools.RestApi;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;

public interface RESTWriter {
	public static final String HEADER_VARY = "Vary";
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	/**
	 * Shared zero-length array for writers that send no trailer headers.
	 */
	public static final String[] EMPTY_TRAILER = new String[0];

	public int getStatus();

	public boolean needWritingOut();

	public String[] getTrailerHeaders();

	public Charset getEncoding();

	public Map<String, Object> getSessionData();

	public boolean needSessionData();

	public boolean invalidateSessionData();

	public boolean isRedirection();

	public String getRedirectLocation();

	public void doExecuteAndWrite(Connection jdbcConn, BiConsumer<String, ESIValue> headerSetter, BiConsumer<String, ESIValue> trailerSetter, Supplier<OutputStream> getDataOutput, int limit, int offset, List<ESIValue> freeResourceList, List<ESIVSet> dbgList) throws IOException;
}
