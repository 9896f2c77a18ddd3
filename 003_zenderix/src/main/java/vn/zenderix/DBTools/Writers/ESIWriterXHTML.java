/*
 * Writes result sets as an XHTML page by reusing the XML writer and adding HTML structure around
 * its output. writerBegin lets the parent open the root, then writes a head with a title,
 * stylesheet links and script links, and opens body; writerEnd closes body before the parent
 * closes the root, so the two calls must be paired. Result and array output can be wrapped in an
 * element named by the descriptor, opened before the parent's output and closed after it. Every
 * setting is read from writerConfig cast to ESIWriterXHTMLDescriptor.
 */
package vn.zenderix.DBTools.Writers;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIResultSetColumn;
import vn.zenderix.DBTools.ESIValueOutput;

public class ESIWriterXHTML extends ESIWriterXML
{

    /**
     * Takes the XHTML descriptor so that its newWriter can build this writer; the casts of
     * writerConfig in the other methods depend on it being this type.
     */
    protected ESIWriterXHTML(ESIWriterXHTMLDescriptor xhtmlDescriptor, OutputStream output) throws XMLStreamException, ESIException
    {
        super(xhtmlDescriptor, output);
    }
    
    public ESIWriterXHTML(OutputStream output) throws XMLStreamException, ESIException
    {
        // The default descriptor's constructor calls setWriteAsXHTML(false), so this writer uses
        // the XHTML 1.0 doctype and wraps arrays in a div.
        this(new ESIWriterXHTMLDescriptor(), output);
    }
    
    @Override
    public void writerBegin(String docName,String root) throws ESIException
    {
        // docName is not passed to the parent; it becomes the text of the title element instead.
        super.writerBegin(null, root);
        try
        {
            xmlWriter.writeStartElement("head");
            xmlWriter.writeStartElement("title");
            xmlWriter.writeCharacters(docName);
            // End title
            xmlWriter.writeEndElement();
            // A null list writes no link elements, and an empty array writes none either.
            if (((ESIWriterXHTMLDescriptor)writerConfig).cssLink!=null)
            {
                for (String link: ((ESIWriterXHTMLDescriptor)writerConfig).cssLink)
                {
                    // Empty element: no end call needed
                    xmlWriter.writeEmptyElement("link");
                    xmlWriter.writeAttribute("href",link);
                    xmlWriter.writeAttribute("rel","stylesheet");
                    xmlWriter.writeAttribute("type","text/css");
                }
            }
            if (((ESIWriterXHTMLDescriptor)writerConfig).jsLink!=null)
            {
                for (String link: ((ESIWriterXHTMLDescriptor)writerConfig).jsLink)
                {
                    // Unlike link, script is written as a start and end pair rather than as an
                    // empty element.
                    xmlWriter.writeStartElement("script");
                    xmlWriter.writeAttribute("src",link);
                    xmlWriter.writeAttribute("type","text/javascript");
                    // End script element
                    xmlWriter.writeEndElement();
                }
            }
            // End head
            xmlWriter.writeEndElement();
            // Begin body
            xmlWriter.writeStartElement("body");
        }
        catch (XMLStreamException e)
        {
            // Only the message of the stream exception is kept; the cause is not attached to the
            // ESIException.
            throw new ESIException("XMLStreamException: "+e.getMessage());
        }
    }

    @Override
    public void writerEnd(String root) throws ESIException
    {
        // Body must be closed here, before the parent closes the root, because each end call
        // closes the innermost open element.
        try
        {
            // End body
            xmlWriter.writeEndElement();
        }
        catch (XMLStreamException e)
        {
            throw new ESIException("XMLStreamException: "+e.getMessage());
        }
        super.writerEnd(root);
    }

    @Override
    protected void writeException(String errorBlockName, int code, String name, String message, Throwable cause) {
        // Whatever block name the caller gives is replaced with "li", so each error entry is
        // written as a list item.
        super.writeException("li", code, name, message, cause);
    }

    @Override
    public void resultMeta(boolean anonymous,
                           String resultMetaName, String resultName, ESIResultSetColumn[] output, boolean[] prints,
                           String[] names, String[] labels, ESIValueOutput... formatter)
            throws ESIException {
        // The parent's meta output, a tr row by the descriptor's settings, is placed inside thead;
        // if the parent throws, the thead is left open.
        try
        {
            // Start table header
            xmlWriter.writeStartElement("thead");
            // Same function for XML VS XHTML
            super.resultMeta(anonymous, resultMetaName, resultName, output, prints, names, labels, formatter);
            // End table header
            xmlWriter.writeEndElement();
        }
        catch (XMLStreamException e)
        {
            throw new ESIException("XMLStreamException: "+e.getMessage());
        }
    }

    @Override
    public void resultBegin(boolean anonymous,String resultContainer, String resultName) throws ESIException
    {
        // Begin table wrapper
        if(((ESIWriterXHTMLDescriptor)writerConfig).tableWrapElm != null)
        {
            // The wrapper is opened before the parent opens the table, so the table is nested
            // inside it. The class attribute has to follow the start element directly, before any
            // content.
            try {
                xmlWriter.writeStartElement(((ESIWriterXHTMLDescriptor) writerConfig).tableWrapElm);
                if(((ESIWriterXHTMLDescriptor)writerConfig).tableWrapClass!=null)
                    xmlWriter.writeAttribute("class",((ESIWriterXHTMLDescriptor)writerConfig).tableWrapClass);
            } catch (XMLStreamException e) {
                throw new ESIException("XMLStreamException: "+e.getMessage());
            }
        }
        super.resultBegin(anonymous, resultContainer, resultName);
    }

    @Override
    protected void resultEnd(boolean anonymous, String resultContainer, String resultName) throws ESIException
    {
        // Mirrors resultBegin: the table closes first, then the wrapper. Both methods test
        // tableWrapElm, so changing it between them would leave the elements unbalanced.
        super.resultEnd(anonymous, resultContainer, resultName);
        if(((ESIWriterXHTMLDescriptor)writerConfig).tableWrapElm != null)
        {
            try
            {
                // End table wrapper
                xmlWriter.writeEndElement();
            }
            catch (XMLStreamException e)
            {
                throw new ESIException("XMLStreamException: " + e.getMessage());
            }
        }
    }

    @Override
    protected void arrayBegin(boolean anonymous, String name) throws ESIException {
        // Begin array wrapper
        if(((ESIWriterXHTMLDescriptor)writerConfig).arrayWrapElm != null)
        {
            try {
                // Same scheme as the table wrapper, but for arrays; with the default descriptor,
                // arrayWrapElm is div.
                xmlWriter.writeStartElement(((ESIWriterXHTMLDescriptor) writerConfig).arrayWrapElm);
                if(((ESIWriterXHTMLDescriptor)writerConfig).arrayWrapClass!=null)
                    xmlWriter.writeAttribute("class",((ESIWriterXHTMLDescriptor)writerConfig).arrayWrapClass);
            } catch (XMLStreamException e) {
                throw new ESIException("XMLStreamException: "+e.getMessage());
            }
        }
        // Begin array in super
        super.arrayBegin(anonymous, name);
    }

    @Override
    protected void arrayEnd(boolean anonymous, String name) throws ESIException {
        // The parent's array closes before the wrapper, the reverse of arrayBegin.
        super.arrayEnd(anonymous, name);
        if(((ESIWriterXHTMLDescriptor)writerConfig).arrayWrapElm != null)
        {
            try
            {
                // End array wrapper
                xmlWriter.writeEndElement();
            }
            catch (XMLStreamException e)
            {
                throw new ESIException("XMLStreamException: " + e.getMessage());
            }
        }
    }

    @Override
    protected void fragmentWriteAString(boolean anonymous, String name, String value) throws ESIException {
        try {
            // A string fragment becomes a script element of type text/plain whose id is the name,
            // with the value written as CDATA so its markup characters are not escaped.
            xmlWriter.writeStartElement("script");
            xmlWriter.writeAttribute("id",name);
            xmlWriter.writeAttribute("type","text/plain");
            xmlWriter.writeCData(value);
            xmlWriter.writeEndElement();
        } catch (XMLStreamException e) {
            throw new ESIException("XMLStreamException: "+e.getMessage());
        }
    }
}
