package vn.zenderix.DBTools.RestApi;

import java.util.Set;

import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

public interface RESTWriterHelper {

	// 'rest-error-writer' -> finds by mime
	// 'rest-data-writer' -> finds by mime
	// xxx -> finds writer, if not, next for
	public static final String DEFAULT_ERROR_WRITER = "rest-error-writer";
	public static final String DEFAULT_DATA_WRITER = "rest-data-writer";
	/**
	 * Added to the caller's vary set whenever a writer is chosen by mime.
	 */
	public static final String VARY_BYMIME_HEADER = "Accept";
	/**
	 * Joins a key and a mime into one lookup name, as "key|mime".
	 */
	public static final String MIME_PART_DELIMITER = "|";

	public ESIWriterDescriptor findWriterDescriptor(Set<String> outVaryHeaders, String... writerNameOrMimes);
}
