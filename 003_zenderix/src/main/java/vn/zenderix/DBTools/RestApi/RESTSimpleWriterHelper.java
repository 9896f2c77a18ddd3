/*
 * Chooses a writer descriptor by trying each key against the acceptable MIME types in array order.
 * It falls back to the instance's default descriptor, and adds Accept to the caller's Vary set
 * whenever a MIME type made the match.
 */
package vn.zenderix.DBTools.RestApi;

import java.util.Set;

import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

public class RESTSimpleWriterHelper implements RESTWriterHelper {

	final RESTInstance restInstance;
	final String[] mimes;

	public RESTSimpleWriterHelper(RESTInstance restInstance, String[] mimes) {
		this.restInstance = restInstance;
		this.mimes = mimes;
	}

	private static ESIWriterDescriptor lookupByMime(RESTInstance restInstance, String prefix, String mime) {
		ESIWriterDescriptor desc = null;
		int pos = mime.indexOf('*');
		if (pos > 0) {
			if (prefix == null || prefix.isEmpty()) {
				desc = restInstance.getWriterDescriptor(mime.substring(0, pos));
			} else {
				desc = restInstance.getWriterDescriptor(prefix + MIME_PART_DELIMITER + mime.substring(0, pos));
			}
		} else if (pos < 0) {
			if (prefix == null || prefix.isEmpty()) {
				desc = restInstance.getWriterDescriptor(mime);
			} else {
				desc = restInstance.getWriterDescriptor(prefix + MIME_PART_DELIMITER + mime);
			}
		}
		return desc;
	}

	@Override
	public ESIWriterDescriptor findWriterDescriptor(Set<String> outVaryHeaders, String... keys) {
		// find desc in builders - first match
		for (String key : keys) {
			// Default writer keys try bare MIME types only; if none matches, the loop stops and
			// any later keys are skipped.
			if (DEFAULT_ERROR_WRITER.equals(key) || DEFAULT_DATA_WRITER.equals(key)) {
				for (String m : mimes) {
					ESIWriterDescriptor desc = lookupByMime(restInstance, null, m);
					if (desc != null) {
						outVaryHeaders.add(VARY_BYMIME_HEADER);
						return desc;
					}
				}
				break;
			} else {
				// find by mime
				for (String m : mimes) {
					ESIWriterDescriptor desc = lookupByMime(restInstance, key, m);
					if (desc != null) {
						outVaryHeaders.add(VARY_BYMIME_HEADER);
						return desc;
					}
				}

				// find by key
				ESIWriterDescriptor desc = restInstance.getWriterDescriptor(key);
				if (desc != null) {
					return desc;
				}
			}
		}

		// find default writer in restInstance
		return restInstance.getDefaultDescriptor();
	}

}
