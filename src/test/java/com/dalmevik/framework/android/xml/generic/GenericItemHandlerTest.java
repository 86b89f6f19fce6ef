/*
 * Feeds XML straight to GenericItemHandler through a SAX parser. The handler works with a
 * GenericItemLoader subclass whose hooks record each ready item and any error instead of
 * delivering them. The tests check how list attributes and properties act as defaults for items,
 * and how an error element fails the load.
 */
package com.dalmevik.framework.android.xml.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenericItemHandlerTest {

    private final List<GenericItem> items = new ArrayList<GenericItem>();
    private Exception error;

    /**
     * The two overridden hooks are package-private, so this test must stay in the loader's
     * package.
     */
    private final GenericItemLoader loader = new GenericItemLoader() {
        @Override
        void fireItemReady(GenericItem item) {
            items.add(item);
        }

        @Override
        void setError(Exception ex) {
            error = ex;
        }
    };

    private void parse(String xml) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), new GenericItemHandler(loader));
    }

    @Test
    public void listAttributesAndPropertiesAreDefaultsForItsItems() throws Exception {
        // Items pick up their list's attributes and property children as defaults, and their own
        // attributes override those defaults. Items in the second list inherit nothing from the
        // first. The item outside output yields no item, which leaves three.
        parse("<response><output><list type=\"project\" contributor=\"Anonymous\"><property name=\"tags\">wood</property>"
            + "<item nid=\"7\"><property name=\"name\">Deck</property></item>"
            + "<item nid=\"8\" contributor=\"Kim\" tags=\"paint\"/></list>"
            + "<list><item type=\"category\" tid=\"1\"/></list></output><item nid=\"9\"/></response>");
        assertEquals(3, items.size());
        assertEquals("project", items.get(0).get("type"));
        assertEquals("Deck", items.get(0).get("name"));
        assertEquals("Anonymous", items.get(0).get("contributor"));
        assertEquals("wood", items.get(0).get("tags"));
        assertEquals("Kim", items.get(1).get("contributor"));
        assertEquals("paint", items.get(1).get("tags"));
        assertNull(items.get(2).get("contributor"));
        assertNull(error);
    }

    @Test
    public void errorElementFailsTheLoad() throws Exception {
        parse("<output><error code=\"404\">No project 99</error></output>");
        assertEquals(0, items.size());
        // The error message is built as the code, " - ", then the element's text.
        assertEquals("404 - No project 99", error.getMessage());
    }
}
