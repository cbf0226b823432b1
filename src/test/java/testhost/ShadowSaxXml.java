/*
 * Routes all three Xml.parse overloads through one JDK SAX reader. The reader is built fresh for
 * each call and feeds the caller's ContentHandler, so no parser state is shared between calls.
 */
package testhost;

import android.util.Xml;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import java.io.InputStream;
import java.io.Reader;
import javax.xml.parsers.SAXParserFactory;

/** The host part Robolectric lacks: android.util.Xml.parse on the JDK SAX parser (no native Expat). */
@Implements(Xml.class)
public class ShadowSaxXml {
    static XMLReader reader(ContentHandler h) throws Exception {
        SAXParserFactory f = SAXParserFactory.newInstance();
        // Namespace awareness gives startElement its uri and localName; without it the JDK parser
        // passes an empty localName.
        f.setNamespaceAware(true);
        XMLReader r = f.newSAXParser().getXMLReader();
        r.setContentHandler(h);
        return r;
    }
    @Implementation
    public static void parse(InputStream in, Xml.Encoding encoding, ContentHandler h) throws java.io.IOException, org.xml.sax.SAXException {
        // encoding is ignored, and the parser detects it from the bytes and the XML declaration.
        // SAX and I/O errors pass through; others, such as a parser that cannot be configured,
        // come out as SAXException.
        try { reader(h).parse(new InputSource(in)); } catch (org.xml.sax.SAXException | java.io.IOException e) { throw e; } catch (Exception e) { throw new org.xml.sax.SAXException(e); }
    }
    @Implementation
    public static void parse(String xml, ContentHandler h) throws org.xml.sax.SAXException {
        // Only SAXException is declared here, so any other error, IOException included, is wrapped
        // in one.
        try { reader(h).parse(new InputSource(new java.io.StringReader(xml))); } catch (org.xml.sax.SAXException e) { throw e; } catch (Exception e) { throw new org.xml.sax.SAXException(e); }
    }
    @Implementation
    public static void parse(Reader in, ContentHandler h) throws java.io.IOException, org.xml.sax.SAXException {
        try { reader(h).parse(new InputSource(in)); } catch (org.xml.sax.SAXException | java.io.IOException e) { throw e; } catch (Exception e) { throw new org.xml.sax.SAXException(e); }
    }
}
