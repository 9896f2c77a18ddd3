/*
 * Configures ESIWriterSimple: it holds the output charset, defaulting to UTF-8, and gives fixed
 * answers to every configuration query. newWriter binds a writer to a stream. newFragmentWriter
 * opens a fragment on a parent writer and refuses to nest one inside another. Writers keep a
 * reference to this descriptor and read its encoding on each write.
 */
package vn.zenderix.DBTools.Writers;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.Charset;

import vn.zenderix.DBTools.ESIException;

public class ESIWriterSimpleDescriptor implements ESIWriterDescriptor {
	private static final long serialVersionUID = 8765343105748086799L;
	/**
	 * setEncoding replaces this charset, and writers already created pick up the change. The wrap
	 * rule in ESIWriterSimple.write keeps UTF-8 continuation bytes on the same line.
	 */
	private Charset writerCharset = Charset.forName("utf8");

	@Override
	public ESIWriter newWriter(OutputStream output) throws ESIException {
		return new ESIWriterSimple(this, output);
	}

	@Override
	public ESIWriter newFragmentWriter(ESIWriter parent, String name)
			throws ESIException {
		assert parent != null : "Must call with parent.";
		// A writer marked as a fragment, including one this method returns, cannot be the parent
		// of another fragment.
		if (parent.isFragment()) {
			throw new ESIException(
					"Can not nested a fragment inside another fragment.");
		}

		// The parent writes the fragment header and hands back a writer over its own stream;
		// marking it as a fragment blocks nesting.
		ESIWriter writer = parent.beginFragmentWriter(name, this);
		writer.setWorkAsFragment();
		return writer;
	}

	@Override
	public Charset getEncoding() {
		return writerCharset;
	}

	@Override
	public void setEncoding(Charset c) {
		this.writerCharset = c;
	}

	@Override
	public String getContentType() {
		return "text/plain";
	}

	@Override
	public String getDescriptorType() {
		return "Simple";
	}

	@Override
	public String[] getAvailableConfigKey() {
		return DEFAULT_CONFIG_KEY;
	}

	@Override
	public void setConfigParam(final String key, Object value)
			throws ESIException {
		// Every key, known or not, is accepted and ignored, so configuration cannot change this
		// writer.
		switch (key) {
		case "rootName":
		case "resultName":
		case "infoName":
		case "dataName":
		case "colName":
		case "rowName":
		case "metainfo":
		case "metaDetail":
		case "nullWrite":
		case "arrayAsString":
		default:
			return;
		}
	}

	@Override
	public Object getConfigParam(final String key) {
		// Fixed values: the name keys give null, metainfo gives true, and the other flags give
		// false.
		switch (key) {
		case "rootName":
		case "resultName":
		case "infoName":
		case "dataName":
		case "colName":
		case "rowName":
			return null;
		case "metainfo":
			return true;
		case "metaDetail":
			return false;
		case "nullWrite":
			return Boolean.FALSE;
		case "arrayAsString":
			return false;
		default:
			return null;
		}
	}

	@Override
	public boolean isWriteMetaInfo() {
		return true;
	}

	@Override
	public void setWriteMetaInfo(boolean newVal) {
	}

	@Override
	public boolean isRootIsArray() {
		return false;
	}

	@Override
	public boolean isNameToLower() {
		return false;
	}

	@Override
	public void setBaseDirectory(File dir) {

	}
}
