/*
 * Turns an XML text into the shelf's item list and date. The string is encoded as UTF-8 bytes,
 * parsed by the platform DOM builder, and every "item" element becomes an ItemScaffale. Parse
 * failures are printed and swallowed, so the object is still built.
 */
package it.taldalor.models;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The newsstand catalogue: one ItemScaffale for each "item" element, in document order, and the
 * "date" attribute of the root element.
 */
public class AvailIssuesScaffale {

    private Vector<ItemScaffale> itemsScaffale;
    private String date;

    public Vector<ItemScaffale> getItemsScaffale() {
        return itemsScaffale;
    }

    public String getDate() {
        return date;
    }

    public AvailIssuesScaffale(String xmlString) {

        // Created before parsing, so the getter never returns null, even when parsing fails.
        itemsScaffale = new Vector<ItemScaffale>();

        try {
            InputStream is = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));

            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder;
            docBuilder = dbfac.newDocumentBuilder();
            Document doc = docBuilder.parse(is);

            // getAttribute gives "" when the root has no date, while a failed parse never reaches
            // this line and leaves date null.
            date = doc.getDocumentElement().getAttribute("date");

            // getElementsByTagName matches "item" at any depth, in document order, so nested items
            // are collected too.
            NodeList nodeListItem = doc.getElementsByTagName("item");

            for (int i = 0; i < nodeListItem.getLength(); i++) {
                Element eleItem = (Element) nodeListItem.item(i);

                if (eleItem != null) {
                    itemsScaffale.add(new ItemScaffale(eleItem));
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }
}
