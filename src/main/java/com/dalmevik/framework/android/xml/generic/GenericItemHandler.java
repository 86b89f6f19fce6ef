/*
 * SAX callbacks that turn an XML response into GenericItem records and hand each finished one to
 * the loader that created the handler. Records are read only inside an output element. There, a
 * list element's attributes and properties become defaults, and each item starts as a copy of
 * those defaults plus its own attributes. Text is buffered only while a property, error or debug
 * message element is open. An error element reaches the loader as an exception, and debug messages
 * go to the logger.
 */
package com.dalmevik.framework.android.xml.generic;

import java.io.StringReader;
import java.util.HashMap;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GenericItemHandler extends DefaultHandler {

    /**
     * Receives each completed item and any error the document reports.
     */
    private GenericItemLoader loader;

    private Logger logger = Logger.getLogger(getClass().getName());

    private GenericItem item;

    /**
     * Name of the property whose text is being buffered; set by a property start tag and cleared
     * at its end.
     */
    private String pName;

    /**
     * Buffer for the open property, error or debug message; it is null otherwise, so text anywhere
     * else is dropped.
     */
    private StringBuilder sb;

    private String errorCode;

    private boolean outputEnabled;

    private boolean debugEnabled;

    /**
     * Values from the enclosing list element that every new item starts with; null outside a list.
     */
    private GenericItem defaults;

    public GenericItemHandler(GenericItemLoader loader) {
        this.loader = loader;
    }

    /*
     * Never load external entities referenced by the document.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // An empty source makes every external entity expand to no text.
        return new InputSource(new StringReader(""));
    }

    /*
     * (non-Javadoc)
     * @see
     * org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        if (sb != null)
            sb.append(ch, start, length);
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startDocument()
     */
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

        // Reset for each document so state left from an earlier parse with this handler does not
        // carry over.
        this.debugEnabled = false;
        this.outputEnabled = false;
        this.sb = null;
        this.item = null;
    }

    /*
     * (non-Javadoc)
     * @see
     * org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
     * java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);

        // Branches are tested in order, so error and debug elements are recognised inside or
        // outside output, while list, item and property count only inside output.
        if ("output".equals(localName)) {
            outputEnabled = true;

        } else if (outputEnabled && "list".equals(localName)) {
            defaults = createAttributeMap(null, attributes);

        } else if (outputEnabled && "item".equals(localName)) {
            // For example, list attributes type=a plus item attributes id=7 give {type=a, id=7};
            // an item attribute with the same name overrides the default.
            item = createAttributeMap(defaults, attributes);

        } else if (outputEnabled && "property".equals(localName)) {
            pName = attributes.getValue("name");
            sb = new StringBuilder();

        } else if ("error".equals(localName)) {
            errorCode = attributes.getValue("code");
            sb = new StringBuilder();

        } else if ("debug".equals(localName)) {
            debugEnabled = true;

        } else if (debugEnabled && "message".equals(localName)) {
            sb = new StringBuilder();
        }

    }

    /*
     * (non-Javadoc)
     * @see
     * org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
     * java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);

        if ("output".equals(localName)) {
            outputEnabled = false;

        } else if (outputEnabled && "list".equals(localName)) {
            defaults = null;

        } else if (outputEnabled && "item".equals(localName)) {
            // The loader counts the item and publishes it to its listener.
            loader.fireItemReady(this.item);
            item = null;

        } else if (outputEnabled && "property".equals(localName)) {
            // A property inside an item goes to that item; one directly inside a list goes to the
            // defaults, so only items started after it inherit it.
            if (item != null)
                item.put(pName, sb.toString());

            else if (defaults != null)
                defaults.put(pName, sb.toString());

            pName = null;
            sb = null;

        } else if ("error".equals(localName)) {
            // The message is the code attribute, a dash, then the element text, e.g. code E1 with
            // text Missing gives "E1 - Missing".
            Exception ex = new Exception(errorCode + " - " + sb.toString());
            loader.setError(ex);
            sb = null;

        } else if ("debug".equals(localName)) {
            debugEnabled = false;

        } else if (debugEnabled && "message".equals(localName)) {
            // Debug text is logged only at FINE level.
            logger.fine(sb.toString());
            sb = null;
        }
    }

    /**
     * Builds an item from the element's attributes, starting from the given
     * defaults.
     */
    private GenericItem createAttributeMap(HashMap<String, String> defaults, Attributes attributes) {
        GenericItem results;

        // Copying the defaults first lets the element's own attributes overwrite them in the loop
        // below.
        if (defaults != null)
            results = new GenericItem(defaults);
        else
            results = new GenericItem();

        int len = attributes.getLength();
        for (int i = 0; i < len; i++) {
            // Keys are local names, so a prefixed attribute is stored without its prefix.
            String k = attributes.getLocalName(i);
            String v = attributes.getValue(i);
            results.put(k, v);
        }
        return results;
    }
}
