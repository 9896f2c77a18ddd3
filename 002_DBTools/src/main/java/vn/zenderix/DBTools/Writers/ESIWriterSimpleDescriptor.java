/*
 * A fixed-behaviour descriptor for ESIWriterSimple: setConfigParam ignores every key, meta info is
 * always reported as on, and only the encoding can be changed.
 */
package vn.zenderix.DBTools.Writers;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.Charset;

import vn.zenderix.DBTools.ESIException;

/**
 * Do nothing, no config
 *
 */
public class ESIWriterSimpleDescriptor implements ESIWriterDescriptor {

	private static final long serialVersionUID = 8765343105748086799L;
	/**
	 * "utf8" is an accepted alias that resolves to the UTF-8 charset.
	 */
	private Charset writerCharset = Charset.forName("utf8");

	@Override
	public ESIWriter newWriter(OutputStream output) throws ESIException
	{
		return new ESIWriterSimple( this, output );
	}

	@Override
	public ESIWriter newFragmentWriter(ESIWriter parent, String name) throws ESIException
	{
		// Same fragment rule as the other descriptors: the parent creates the child, and nesting
		// deeper throws ESIException.
		assert (parent != null) : "Must call with parent.";
		if ( parent.isFragment() )
			throw new ESIException("Can not nested a fragment inside another fragment.");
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
		writerCharset = c;
	}

	@Override
	public String getContentType() {
		return "text/plain";
	}

	@Override
	public String getDescriptorType()
	{
		return "Simple";
	}

	@Override
	public String[] getAvailableConfigKey() {
		return DEFAULT_CONFIG_KEY;
	}

	@Override
	public void setConfigParam(String key, Object value) throws ESIException
	{
	}

	@Override
	public Object getConfigParam(String key)
	{
		// Returns constants that match the fixed behaviour. For example, "metainfo" gives true to
		// agree with isWriteMetaInfo, while layout names and unknown keys give null.
		switch (key) {
		case "rootName":
		case "resultName":
		case "infoName":
		case "dataName":
		case "colName":
		case "rowName":
			break;
		case "metainfo":
			return true;
		case "metaDetail":
			return false;
		case "nullWrite":
			return new Boolean(false);
		case "arrayAsString":
			return false;
		default:
			break;
		}
		return null;
	}

	@Override
	public boolean isWriteMetaInfo() {
		return true;
	}

	/**
	 * Ignores newVal, so isWriteMetaInfo keeps returning true.
	 */
	@Override
	public void setWriteMetaInfo(boolean newVal){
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
		// nothing
	}

}
