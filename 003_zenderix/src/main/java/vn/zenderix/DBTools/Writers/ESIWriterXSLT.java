/*
 * Buffers the XML result as a DOM tree and, at writerEnd, transforms that tree into the output
 * stream. The XMLStreamWriter passed to the constructor is meant to write into domResult, so
 * nothing reaches the output until the end. An XSLTTemplate stylesheet uses its compiled
 * Templates. Any other stylesheet gets a plain transformer from the shared factory. With no
 * stylesheet, a fixed message is written instead. Transform errors are written to the output as
 * text.
 */
package vn.zenderix.DBTools.Writers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import vn.zenderix.DBTools.ESIException;

public class ESIWriterXSLT extends ESIWriterXML {
    /**
     * Tree the stream writer fills; it is read only in writerEnd.
     */
    private final DOMResult domResult;

    protected ESIWriterXSLT(ESIWriterXSLTDescriptor xsltDescriptor, XMLStreamWriter xmlWriter, DOMResult domResult,
            XSLTTemplate template, OutputStream output)
            throws XMLStreamException, ParserConfigurationException, ESIException {
        super(xsltDescriptor, template, xmlWriter, output);
        this.domResult = domResult;
    }

    /**
     * Do nothing for flush (because finished in process the END)
     * 
     * @see vn.zenderix.DBTools.Writers.ESIWriterXML#flush()
     */
    @Override
    public void flush() throws IOException {
    }

    @Override
    public String getWriterType() {
        return "XSLT";
    }

    /**
     * Finish the buffered XML tree and transform it with the stylesheet into the
     * output stream.
     * 
     * @param name
     * @throws ESIException
     */
    @Override
    public void writerEnd(String name) throws ESIException {
        // Runs first so the buffered tree is complete before it is normalized and transformed.
        super.writerEnd(name);
        // finish the XML buffer, close root tag
        this.domResult.getNode().normalize();
        try {
            if (stylesheet != null) {
                if (stylesheet instanceof XSLTTemplate) {
                    final Templates t = (Templates) ((XSLTTemplate) stylesheet).getTemplate();
                    final Transformer transform = t.newTransformer();
                    transform.transform(new DOMSource(domResult.getNode()), new StreamResult(output));
                } else {
                    // JAXP newTransformer() without a stylesheet is an identity transform, so the
                    // buffered XML is copied unchanged.
                    final Transformer transform = ESIWriterXSLTDescriptor.getTransformerFactory().newTransformer();
                    transform.transform(new DOMSource(domResult.getNode()), new StreamResult(output));
                }
                output.flush();
            } else {
                final PrintWriter p = new PrintWriter(output);
                // The HTML wrapper is added only when the descriptor reports text/html, so the
                // plain message shows as preformatted text in a browser.
                if (getDescriptor().getContentType().equals("text/html"))
                    p.println("<html><body><pre>");
                p.println("No style sheet to write out!");
                if (getDescriptor().getContentType().equals("text/html"))
                    p.println("</pre></body></html>");
                p.flush();
                // Closing the PrintWriter also closes the wrapped output stream.
                p.close();
            }
        } catch (final TransformerException e) {
            xsltError(e);
        } catch (IOException e) {
            // output failed, ignored
        }
    }

    /**
     * Handle some possible errors occurred during XSL transformation
     * 
     * @param e
     */
    private void xsltError(TransformerException e) {
        try {
            // Flushes transform output already produced before appending the error text; if this
            // flush fails, nothing more is written.
            output.flush();
        } catch (IOException e1) {
            return; // failed on error, just return
        }
        final PrintWriter p = new PrintWriter(output);
        if (getDescriptor().getContentType().equals("text/html"))
            p.println("<html><body><pre>");
        p.println("XSLT Transform error: " + e.getMessage());
        p.println("XSLT Location: " + e.getLocationAsString());
        if (getDescriptor().getContentType().equals("text/html"))
            p.println("</pre></body></html>");
        p.flush();
        p.close();
        // Records that the output stream was closed just above.
        this.closed = true;
    }

}
