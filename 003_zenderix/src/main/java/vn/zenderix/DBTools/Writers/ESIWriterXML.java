/*
 * Writes database result sets, objects, arrays, error reports and warnings as XML through a StAX
 * XMLStreamWriter, as the XML form of the tree writer base class. The base class drives the begin,
 * row, element and end callbacks. Each begin opens an element that its matching end closes, so
 * calls must nest and balance: writerBegin, then results, rows, objects or arrays, then writerEnd.
 * Tag and attribute names come from the ESIWriterXMLDescriptor held in writerConfig, so most
 * methods cast it and use fallbacks where a field is null.
 */
package vn.zenderix.DBTools.Writers;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIResultSetColumn;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;
import vn.zenderix.DBTools.ESIValueOutput;

public class ESIWriterXML extends ImplTreeBaseWriter
{
	/**
	 * Every method writes through this one writer. In the two-argument-descriptor constructor it
	 * is created over the same output passed to the base class, and close() closes it before the
	 * base.
	 */
	protected final XMLStreamWriter    xmlWriter;
	/**
	 * When non-null, writerBegin emits an xml-stylesheet processing instruction that points at its
	 * XSLT reference before the root element.
	 */
	protected final XMLStylesheet      stylesheet;

	// create writer without a stylesheet
	protected ESIWriterXML(ESIWriterXMLDescriptor xmlDescriptor, OutputStream output) throws XMLStreamException, ESIException
	{
		// A null stylesheet makes writerBegin skip the processing instruction.
		this(xmlDescriptor, null, output);
	}

	protected ESIWriterXML(ESIWriterXMLDescriptor xmlDescriptor, XMLStylesheet xslURI, OutputStream output) throws XMLStreamException, ESIException
	{
		super(xmlDescriptor, output);
		stylesheet = xslURI;
		XMLOutputFactory xmlOutputFactory = xmlDescriptor.getFactory();
		// writerConfig is only usable after the super call has stored the descriptor, so this must
		// follow it.
		xmlWriter = xmlOutputFactory.createXMLStreamWriter(output, writerConfig.getEncoding().displayName());
	}

	protected ESIWriterXML(ESIWriterXMLDescriptor xmlDescriptor, XMLStylesheet xslURI, XMLStreamWriter xmlWriter, OutputStream output) throws XMLStreamException, ESIException
	{
		super(xmlDescriptor, output);
		stylesheet = xslURI;
		// Assertions are off unless the JVM enables them, so this check does not run in every
		// deployment.
		assert (xmlWriter != null) : "Must define xmlWriter.";
		this.xmlWriter = xmlWriter;
	}

	@Override
	public void close() throws ESIException
	{
		try
		{
			// The StAX writer is closed first, and StAX close does not close the underlying
			// stream. If it throws, the exception is wrapped and super.close() is not reached.
			xmlWriter.close();
		}
		catch (XMLStreamException e)
		{
			throw new ESIException(e);
		}
		super.close();
	}

	@Override
	public void flush() throws IOException
	{
		if (this.xmlWriter != null)
		{
			try
			{
				this.xmlWriter.flush();
			}
			catch (XMLStreamException e)
			{
				// XMLStreamException is wrapped so callers see the IOException that flush
				// declares.
				throw new IOException(e);
			}
		}
	}

	@Override
	public String getWriterType()
	{
		return "XML";
	}

	@Override
	protected String buildName(String label)
	{
		if (label != null)
		{
			// Removes every run of characters other than letters, digits, underscore, hyphen and
			// colon, so "Order Total (€)" becomes "OrderTotal". A label made only of such
			// characters ends up empty and takes the fallback below.
			label = label.replaceAll("[^a-zA-Z0-9_\\-:]+", "");
		}
		if ((label == null) || (label.isEmpty()))
		{
			// Falls back to the descriptor's objectContainer, which may itself be null.
			return ((ESIWriterXMLDescriptor) writerConfig).objectContainer;
		}
		return label;
	}

	@Override
	protected String buildColName(String label, int colIndex)
	{
		if (label != null)
		{
			label = label.replaceAll("[^a-zA-Z0-9_\\-:]+", "");
		}
		if ((label == null) || (label.isEmpty()))
		{
			// The fallback appends the one-based index, so colName "col" with colIndex 3 gives
			// "col3".
			return ((ESIWriterXMLDescriptor) writerConfig).colName + colIndex;
		}
		return label;
	}

	protected String valueToString(ESIValue data, ESIValueOutput output)
	{
		// A null result is treated as nothing to write by writeText, writeCData and
		// writeValueSetAsAttribute.
		if (data == null)
		{
			return null;
		}
		if (output != null)
		{
			return output.valueOutput(data);
		}
		return data.toString();
	}

	@Override
	public void writerBegin(String docName, String root) throws ESIException
	{
		assert (root != null) : "XML require root must not be null";
		try
		{
			// The XML declaration must be the first event written, ahead of the DTD, the
			// stylesheet instruction and the root.
			xmlWriter.writeStartDocument(writerConfig.getEncoding().toString(), "1.0");
			// The DTD is written only when non-empty, and it precedes the root element as XML
			// requires.
			if ((((ESIWriterXMLDescriptor) writerConfig).DTDString != null) && (!((ESIWriterXMLDescriptor) writerConfig).DTDString.isEmpty()))
			{
				xmlWriter.writeDTD(((ESIWriterXMLDescriptor) writerConfig).DTDString);
			}
			if (stylesheet != null)
			{
				xmlWriter.writeProcessingInstruction("xml-stylesheet", "type=\"text/xsl\" href=\"" +
						stylesheet.getXsltStylesheet() +
						"\"");
			}
			xmlWriter.writeStartElement(root);
			if (((ESIWriterXMLDescriptor) writerConfig).NSString != null)
			{
				// The default namespace is declared on the root start tag, so it applies to every
				// element written later.
				xmlWriter.writeDefaultNamespace(((ESIWriterXMLDescriptor) writerConfig).NSString);
			}
			if (docName != null)
			{
				xmlWriter.writeAttribute("name", docName);
			}
		}
		catch (XMLStreamException e)
		{
			throw new ESIException("writerBegin exception", e);
		}
	}

	@Override
	public void writerEnd(String root) throws ESIException
	{
		try
		{
			// Closes the root element. writeEndDocument then closes any start tags that are still
			// open.
			xmlWriter.writeEndElement();
			xmlWriter.writeEndDocument();
		}
		catch (XMLStreamException e)
		{
			throw new ESIException("XMLStream Exception", e);
		}
	}

	@Override
	public void resultBegin(boolean anonymous, String resultContainer, String resultName) throws ESIException
	{
		try
		{
			// Two layouts are possible. Container "result" with attribute "name" and resultName
			// "orders" gives <result name="orders">, while a null container gives <orders>.
			// resultEnd closes whichever element was opened.
			if (resultContainer != null)
			{
				xmlWriter.writeStartElement(resultContainer);
				if (((ESIWriterXMLDescriptor) writerConfig).resultNameAttribute != null)
				{
					xmlWriter.writeAttribute(((ESIWriterXMLDescriptor) writerConfig).resultNameAttribute, resultName);
				}
			}
			else
			{
				xmlWriter.writeStartElement(resultName);
			}
		}
		catch (XMLStreamException e)
		{
			throw new ESIException(resultName, "Begin of result failed", e);
		}
	}

	@Override
	public void resultMeta(boolean anonymous, String resultMetaName, String resultName, ESIResultSetColumn[] output, boolean[] prints, String[] names, String[] labels, ESIValueOutput... formatter) throws ESIException
	{
		try
		{
			assert (resultMetaName != null) : "Meta name must not be null";
			// Opens one meta element tagged for the result, with one child element per printed
			// column.
			xmlWriter.writeStartElement(resultMetaName);
			xmlWriter.writeAttribute("for", resultName);
			for (int i = 0; i < output.length; i++)
			{
				// A null prints array means every column is printed. Otherwise prints must be at
				// least as long as output.
				if ((prints == null) || (prints[i]))
				{
					final int colnum = i + 1;
					// The child tag is infoElmName if set, else resultColumnPrefix plus the
					// one-based number, e.g. prefix "c" for the third column gives "c3".
					xmlWriter.writeStartElement((((ESIWriterXMLDescriptor) writerConfig).infoElmName != null) ? (((ESIWriterXMLDescriptor) writerConfig).infoElmName) : (writerConfig.resultColumnPrefix + colnum));
					xmlWriter.writeAttribute(((ESIWriterXMLDescriptor) writerConfig).infoType, output[i].getType());
					// formatter is varargs and may be shorter than output, so each index is
					// bounds-checked.
					if ((i < formatter.length) && (formatter[i] != null) && (formatter[i].getOutputFormat() != null))
					{
						xmlWriter.writeAttribute(((ESIWriterXMLDescriptor) writerConfig).infoDataFormat, formatter[i].getOutputFormat());
					}
					if (((ESIWriterXMLDescriptor) writerConfig).infoColElmName != null)
					{
						// colName takes priority over names: with colName "col", column 2 gets
						// "col2" even when names are supplied.
						if (((ESIWriterXMLDescriptor) writerConfig).colName != null)
						{
							xmlWriter.writeAttribute(((ESIWriterXMLDescriptor) writerConfig).infoColElmName, ((ESIWriterXMLDescriptor) writerConfig).colName + colnum);
						}
						else if ((names != null) && (i < names.length) && (names[i] != null))
						{
							xmlWriter.writeAttribute(((ESIWriterXMLDescriptor) writerConfig).infoColElmName, names[i]);
						}
					}
					// Index access is checked first, so at most one of the index and field
					// attributes is written.
					if ((((ESIWriterXMLDescriptor) writerConfig).colIdxName != null) && (output[i].accessByIndex()))
					{
						xmlWriter.writeAttribute(((ESIWriterXMLDescriptor) writerConfig).colIdxName, String.valueOf(output[i].getColumn()));
					}
					else if ((((ESIWriterXMLDescriptor) writerConfig).colFieldName != null) && (output[i].accessByName()))
					{
						xmlWriter.writeAttribute(((ESIWriterXMLDescriptor) writerConfig).colFieldName, output[i].getColName());
					}
					if ((labels != null) && (i < labels.length) && (labels[i] != null))
					{
						// The column label becomes the text content of the column's meta element.
						xmlWriter.writeCharacters(labels[i]);
					}
					xmlWriter.writeEndElement();
				}
			}
			xmlWriter.writeEndElement();
		}
		catch (XMLStreamException e)
		{
			throw new ESIException(resultMetaName, "Begin of result meta failed", e);
		}
	}

	@Override
	protected void resultEnd(boolean anonymous, String resultContainer, String resultName) throws ESIException
	{
		try
		{
			xmlWriter.writeEndElement();
		}
		catch (XMLStreamException e)
		{
			throw new ESIException("result end: " + e.getMessage());
		}
	}

	@Override
	protected void resultRowBegin(String resultContainer, String resultName, String resultDataName) throws ESIException
	{
		try
		{
			// A null resultDataName means rows sit directly in the result element. resultRowEnd
			// checks the same value, so the begin and end pair stays balanced.
			if (resultDataName != null)
			{
				xmlWriter.writeStartElement(resultDataName);
				// In single-root mode, the data wrapper repeats the result name so rows of
				// different results stay distinguishable.
				if (writerConfig.singleRootResult)
				{
					xmlWriter.writeAttribute("name", resultName);
				}
			}
		}
		catch (XMLStreamException e)
		{
			throw new ESIException(resultName, "result rows begin: " + e.getMessage());
		}
	}

	@Override
	protected void resultRowEnd(String resultContainer, String resultName, String resultDataName, int count) throws ESIException
	{
		try
		{
			if (resultDataName != null)
			{
				xmlWriter.writeEndElement();
			}
		}
		catch (XMLStreamException e)
		{
			throw new ESIException(resultName, "result rows end: " + e.getMessage());
		}
	}

	@Override
	public void resultRowWrite(int row, String[] names, ESIValueOutput[] formatter, boolean[] prints, ESIValue... data) throws ESIException
	{
		try
		{
			// The row element name defaults to "row" when the descriptor gives none.
			if (((ESIWriterXMLDescriptor) writerConfig).rowName != null)
			{
				xmlWriter.writeStartElement(((ESIWriterXMLDescriptor) writerConfig).rowName);
			}
			else
			{
				xmlWriter.writeStartElement("row");
			}
			if (((ESIWriterXMLDescriptor) writerConfig).rowIdxName != null)
			{
				xmlWriter.writeAttribute(((ESIWriterXMLDescriptor) writerConfig).rowIdxName, String.valueOf(row));
				if ((((ESIWriterXMLDescriptor) writerConfig).rowPartitionSize > 0) && (((ESIWriterXMLDescriptor) writerConfig).rowPartitionIdxName != null))
				{
					// The partition number is one-based. With rowPartitionSize 100, rows 1 to 100
					// give 1 and row 101 gives (101-1)/100+1 = 2. It is written only alongside the
					// row index.
					xmlWriter.writeAttribute(((ESIWriterXMLDescriptor) writerConfig).rowPartitionIdxName, String.valueOf(1 + (row - 1) / ((ESIWriterXMLDescriptor) writerConfig).rowPartitionSize));
				}
			}
			for (int i = 0; i < data.length; i++)
			{
				// The same prints rule applies as in resultMeta. names is read only when colName
				// is null, so it must then cover every printed column.
				if ((prints == null) || (prints[i]))
				{
					final String cn;
					// With colName set, every column element in the row shares that exact tag,
					// without an index suffix.
					if (((ESIWriterXMLDescriptor) writerConfig).colName != null)
					{
						cn = ((ESIWriterXMLDescriptor) writerConfig).colName;
					}
					else
					{
						cn = buildColName(names[i], i + 1);
					}
					String itemTag = ((ESIWriterXMLDescriptor) writerConfig).arrayValueTag;
					if (data[i].isNull())
					{
						// A null value still produces an empty element, so the column stays
						// present in the row.
						xmlWriter.writeEmptyElement(cn);
					}
					else if (data[i].isArray())
					{
						// If the value cannot be read as an array, an empty column element is
						// written instead.
						final ESIValueArray arr = ESIValueArray.fromValue(data[i]);
						if (arr != null)
						{
							// with an item tag the items are wrapped in a column element
							final boolean wrapped = (itemTag != null);
							if (wrapped)
							{
								xmlWriter.writeStartElement(cn);
							}
							else
							{
								// Without an item tag, each item repeats the column tag directly
								// in the row. [1,2] under "tags" gives
								// <tags>1</tags><tags>2</tags>, while item tag "v" gives
								// <tags><v>1</v><v>2</v></tags>.
								itemTag = cn;
							}
							for (int j = 0; j < arr.size(); j++)
							{
								final ESIValue v = arr.getItem(j);
								if ((v == null) || (v.isNull()))
								{
									xmlWriter.writeEmptyElement(itemTag);
								}
								else
								{
									xmlWriter.writeStartElement(itemTag);
									// The column's formatter is applied to each array item, just
									// as it is to scalar values.
									if ((formatter != null) && (i < formatter.length) && (formatter[i] != null))
									{
										xmlWriter.writeCharacters(formatter[i].valueOutput(v));
									}
									else
									{
										xmlWriter.writeCharacters(v.toString());
									}
									xmlWriter.writeEndElement();
								}
							}
							if (wrapped)
							{
								xmlWriter.writeEndElement();
							}
						}
						else
						{
							xmlWriter.writeEmptyElement(cn);
						}
					}
					else
					{
						xmlWriter.writeStartElement(cn);
						if ((formatter != null) && (i < formatter.length) && (formatter[i] != null))
						{
							xmlWriter.writeCharacters(formatter[i].valueOutput(data[i]));
						}
						else
						{
							xmlWriter.writeCharacters(data[i].toString());
						}
						xmlWriter.writeEndElement();
					}
				}
			}
			// Closes the row element opened at the top of this method.
			xmlWriter.writeEndElement();
		}
		catch (XMLStreamException e)
		{
			throw new ESIException("XML exception while writing rows", e);
		}
	}

	@Override
	protected void objectBegin(boolean anonymous, String name) throws ESIException
	{
		try
		{
			// The layout mirrors resultBegin: with a container the name becomes an attribute, and
			// without one the name itself is the tag.
			if (((ESIWriterXMLDescriptor) writerConfig).objectContainer != null)
			{
				xmlWriter.writeStartElement(((ESIWriterXMLDescriptor) writerConfig).objectContainer);
				if (((ESIWriterXMLDescriptor) writerConfig).objectNameAttribute != null)
				{
					xmlWriter.writeAttribute(((ESIWriterXMLDescriptor) writerConfig).objectNameAttribute, name);
				}
			}
			else
			{
				if (name == null)
				{
					// IllegalArgumentException is unchecked, so it passes through the
					// XMLStreamException handler to the caller.
					throw new IllegalArgumentException("XML Object must have a name");
				}
				xmlWriter.writeStartElement(name);
			}
		}
		catch (XMLStreamException e)
		{
			throw new ESIException(e.getMessage());
		}
	}

	@Override
	protected void objectEnd(boolean anonymous, String name) throws ESIException
	{
		try
		{
			// Closes whichever element objectBegin opened.
			xmlWriter.writeEndElement();
		}
		catch (XMLStreamException e)
		{
			throw new ESIException(name, e.getMessage());
		}
	}

	@Override
	protected void objectNext(String name) throws ESIException
	{
	}

	@Override
	protected void objectElement(String name, String key, ESIValue val, boolean first) throws ESIException
	{
		try
		{
			String tag = key;
			String attr = null;
			// With key "city" and value "Hue", objectValueTag "entry" and key attribute "key" give
			// <entry key="city">Hue</entry>. With no objectValueTag the result is
			// <city>Hue</city>.
			if (((ESIWriterXMLDescriptor) writerConfig).objectValueTag != null)
			{
				tag = ((ESIWriterXMLDescriptor) writerConfig).objectValueTag;
				if (((ESIWriterXMLDescriptor) writerConfig).objectValueKeyAtttribute != null)
				{
					attr = ((ESIWriterXMLDescriptor) writerConfig).objectValueKeyAtttribute;
				}
			}
			xmlWriter.writeStartElement(tag);
			if (attr != null)
			{
				xmlWriter.writeAttribute(attr, key);
			}
			if (val == null || val.isNull())
			{
				// a null value leaves the element empty
			}
			else if (val.isArray())
			{
				final ESIValueArray arr = ESIValueArray.fromValue(val);
				if (arr != null)
				{
					for (int j = 0; j < arr.size(); j++)
					{
						// Array items are nested inside this entry's element through arrayItem,
						// with the key as their fallback tag.
						arrayItem(key, arr.getItem(j), (j == 0));
					}
				}
			}
			else
			{
				xmlWriter.writeCharacters(valueToString(val, null));
			}
			xmlWriter.writeEndElement();
		}
		catch (XMLStreamException e)
		{
			throw new ESIException(name, "object element write error.", e);
		}
	}

	public final void writeValueSetStartTag(String name) throws ESIException
	{
		assert name != null : "Attribute name must not be null";
		// The tag name is sanitised through buildName, so an unusable name falls back to
		// objectContainer.
		name = buildName(name);
		try
		{
			xmlWriter.writeStartElement(name);
		}
		catch (XMLStreamException e)
		{
			throw new ESIException(e.getMessage());
		}
		// Registers the open element with the base class as an object entry. writeValueSetEndTag
		// must be called to leave that state before the element is closed.
		enterBlock(name, ImplTreeBaseWriter.WRITER_STATE.ELM_OBJECT_ENTRY);
	}

	public final void writeValueSetEndTag() throws ESIException
	{
		leaveBlock(ImplTreeBaseWriter.WRITER_STATE.ELM_OBJECT_ENTRY);
		try
		{
			xmlWriter.writeEndElement();
		}
		catch (XMLStreamException e)
		{
			throw new ESIException(e.getMessage());
		}
	}

	public final void writeValueSetAsAttribute(String name, ESIValue val) throws ESIException
	{
		assert name != null : "Attribute name must not be null";
		// Null values are skipped silently. Under StAX, attributes attach only to the start tag
		// just written, so call this immediately after writeValueSetStartTag.
		if ((val == null) || (val.isNull()))
		{
			return;
		}
		writeValueSetAsAttribute(name, valueToString(val, null));
	}

	public final void writeValueSetAsAttribute(String name, String v) throws ESIException
	{
		assert name != null : "Attribute name must not be null";
		if (v == null)
		{
			return;
		}
		// Attribute names get the same sanitising and fallback as tag names.
		name = buildName(name);
		try
		{
			xmlWriter.writeAttribute(name, v);
		}
		catch (XMLStreamException e)
		{
			throw new ESIException(e.getMessage());
		}
	}

	public final void writeText(ESIValue val) throws ESIException
	{
		if (val == null)
		{
			return;
		}
		writeText(valueToString(val, null));
	}

	public final void writeText(String str) throws ESIException
	{
		if (str == null)
		{
			return;
		}
		try
		{
			// The StAX writer escapes markup characters in text, unlike writeCData, which writes
			// its content verbatim.
			xmlWriter.writeCharacters(str);
		}
		catch (XMLStreamException e)
		{
			throw new ESIException(e.getMessage());
		}
	}

	public final void writeCData(String val) throws ESIException
	{
		if (val == null)
		{
			return;
		}
		try
		{
			xmlWriter.writeCData(val);
		}
		catch (XMLStreamException e)
		{
			throw new ESIException(e.getMessage());
		}
	}

	public final void writeCData(ESIValue val) throws ESIException
	{
		// A null value flows through valueToString as null and is then skipped by the String
		// overload.
		writeCData(valueToString(val, null));
	}

	@Override
	protected void arrayBegin(boolean anonymous, String name) throws ESIException
	{
		// Without arrayContainer an array adds no wrapper element, and arrayEnd likewise writes
		// nothing, keeping the tags balanced.
		if (((ESIWriterXMLDescriptor) writerConfig).arrayContainer != null)
		{
			try
			{
				xmlWriter.writeStartElement(((ESIWriterXMLDescriptor) writerConfig).arrayContainer);
				if (((ESIWriterXMLDescriptor) writerConfig).arrayNameAttribute != null)
				{
					xmlWriter.writeAttribute(((ESIWriterXMLDescriptor) writerConfig).arrayNameAttribute, name);
				}
			}
			catch (XMLStreamException e)
			{
				throw new ESIException(name, e);
			}
		}
	}

	@Override
	protected void arrayEnd(boolean anonymous, String name) throws ESIException
	{
		if (((ESIWriterXMLDescriptor) writerConfig).arrayContainer != null)
		{
			try
			{
				xmlWriter.writeEndElement();
			}
			catch (XMLStreamException e)
			{
				throw new ESIException(e);
			}
		}
	}

	@Override
	protected void arrayNext(String name) throws ESIException
	{
	}

	@Override
	protected void arrayItem(String name, ESIValue val, boolean first) throws ESIException
	{
		try
		{
			// Nested arrays are rejected because an item is written as a single text element.
			if (val.isArray())
			{
				throw new IllegalArgumentException("Do not support writing nested array in array");
			}
			// Tag priority is arrayValueTag, then arrayContainer, then the name, e.g. with neither
			// set and name "ids" the value 5 gives <ids>5</ids>.
			if (((ESIWriterXMLDescriptor) writerConfig).arrayValueTag != null)
			{
				xmlWriter.writeStartElement(((ESIWriterXMLDescriptor) writerConfig).arrayValueTag);
			}
			else if (((ESIWriterXMLDescriptor) writerConfig).arrayContainer != null)
			{
				xmlWriter.writeStartElement(((ESIWriterXMLDescriptor) writerConfig).arrayContainer);
			}
			else if (name != null)
			{
				xmlWriter.writeStartElement(name);
			}
			else
			{
				assert false : "array item of XML must have name";
			}
			xmlWriter.writeCharacters(valueToString(val, null));
			xmlWriter.writeEndElement();
		}
		catch (XMLStreamException e)
		{
			throw new ESIException(name, e);
		}
	}

	@Override
	protected void writeException(String errorBlockName, int code, String name, String message, Throwable cause)
	{
		// After close, the message goes to standard error because the stream writer can no longer
		// accept events.
		if (closed)
		{
			System.err.print("print exception to stderr because writer has been closed already!");
			System.err.println(message);
			return;
		}
		try
		{
			// The error element is written inside whatever element is open at that moment.
			xmlWriter.writeStartElement(writerConfig.errorContainer);
			Throwable lc = null;
			Throwable c = cause;
			if (writerConfig.errorAsSingleText)
			{
				// Name "q1", code 42 and message "boom" give "ERROR [q1]: Code 42, boom". Quotes
				// in the name are backslash-escaped.
				final StringBuilder sb = new StringBuilder("ERROR ");
				if (name != null)
				{
					sb.append("[").append(name.replace("\"", "\\\"")).append("]:");
				}
				if (code != 0)
				{
					sb.append(" Code " + code + ",");
				}
				sb.append(' ').append(message);
				// With errorDetail on, the cause chain is walked to its root, one line per cause.
				if ((writerConfig.errorDetail) && (c != null))
				{
					sb.append("\n caused:");
					while (c != null)
					{
						sb.append("\n\t* " + c.getMessage());
						lc = c;
						c = lc.getCause();
					}
				}
				xmlWriter.writeCData(sb.toString());
			}
			else
			{
				if (code != 0)
				{
					xmlWriter.writeStartElement("code");
					xmlWriter.writeCharacters(String.valueOf(code));
					xmlWriter.writeEndElement();
				}
				// The name element is present even without a name, holding "unknown".
				xmlWriter.writeStartElement("name");
				if (name != null)
				{
					xmlWriter.writeCharacters(name);
				}
				else
				{
					xmlWriter.writeCharacters("unknown");
				}
				xmlWriter.writeEndElement();
				xmlWriter.writeStartElement("message");
				xmlWriter.writeCharacters(message);
				xmlWriter.writeEndElement();
				if ((writerConfig.errorDetail) && (c != null))
				{
					// Each cause in the chain becomes its own caused element, carrying the
					// exception class as an attribute.
					while (c != null)
					{
						xmlWriter.writeStartElement("caused");
						xmlWriter.writeAttribute("class", c.getClass().getName());
						final String cmsg = c.getMessage();
						if (cmsg != null)
						{
							xmlWriter.writeCharacters(cmsg);
						}
						xmlWriter.writeEndElement();
						lc = c;
						c = lc.getCause();
					}
				}
			}
			xmlWriter.writeEndElement();
		}
		catch (XMLStreamException exml)
		{
			// XML failures while reporting are printed, not thrown, so writing an error cannot
			// raise a new exception.
			exml.printStackTrace();
		}
	}

	@Override
	protected void writeWarning(int code, String name, Exception e)
	{
		try
		{
			xmlWriter.writeStartElement(((ESIWriterXMLDescriptor) writerConfig).warningName);
			Throwable lc = null;
			// The warning's own class and message go in the header or message element, so only its
			// causes are walked.
			Throwable c = e.getCause();
			if (writerConfig.errorAsSingleText)
			{
				// Code 7, name "q" and an IOException "x" give "WARNING Code 7, RefName \"q\",
				// [java.io.IOException]: x".
				final StringBuilder sb = new StringBuilder("WARNING ");
				if (code != 0)
				{
					sb.append("Code " + code + ", ");
				}
				if (name != null)
				{
					sb.append("RefName \"" + name.replace("\"", "\\\"") + "\", ");
				}
				sb.append("[" + e.getClass().getName() + "]: " + e.getMessage());
				if ((writerConfig.errorDetail) && (c != null))
				{
					sb.append("\n caused:");
					while (c != null)
					{
						sb.append("\n\t* " + c.getMessage());
						lc = c;
						c = lc.getCause();
					}
				}
				xmlWriter.writeCData(sb.toString());
			}
			else
			{
				xmlWriter.writeStartElement("type");
				xmlWriter.writeCharacters("warning");
				xmlWriter.writeEndElement();
				if (code != 0)
				{
					xmlWriter.writeStartElement("code");
					xmlWriter.writeCharacters(String.valueOf(code));
					xmlWriter.writeEndElement();
				}
				if (name != null)
				{
					xmlWriter.writeStartElement("name");
					xmlWriter.writeCharacters(name);
					xmlWriter.writeEndElement();
				}
				xmlWriter.writeStartElement("message");
				xmlWriter.writeCharacters(e.getMessage());
				xmlWriter.writeEndElement();
				if ((writerConfig.errorDetail) && (c != null))
				{
					while (c != null)
					{
						xmlWriter.writeStartElement("caused");
						xmlWriter.writeAttribute("class", c.getClass().getName());
						final String cmsg = c.getMessage();
						if (cmsg != null)
						{
							xmlWriter.writeCharacters(cmsg);
						}
						xmlWriter.writeEndElement();
						lc = c;
						c = lc.getCause();
					}
				}
			}
			xmlWriter.writeEndElement();
			if (isDebug())
			{
				// lc is set only when errorDetail walked the chain, so in debug mode the deepest
				// cause's stack trace is printed, else the warning's own.
				if (lc != null)
				{
					lc.printStackTrace();
				}
				else
				{
					e.printStackTrace();
				}
			}
		}
		catch (XMLStreamException exml)
		{
			exml.printStackTrace();
		}
	}

	@Override
	protected void fragmentWriteAString(boolean anonymous, String name, String value) throws ESIException
	{
		try
		{
			// Wraps the value as CDATA in an element named after the fragment, so its content is
			// not escaped.
			xmlWriter.writeStartElement(name);
			xmlWriter.writeCData(value);
			xmlWriter.writeEndElement();
		}
		catch (XMLStreamException e)
		{
			throw new ESIException(e);
		}
	}
}
