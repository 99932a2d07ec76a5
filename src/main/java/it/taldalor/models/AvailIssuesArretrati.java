/*
 * Parses an XML catalogue of back issues into a list of Header objects, each holding either a list
 * of editions with their issues or a single issue list. The constructor walks every "header"
 * element and builds a Header. Its show_edizioni value decides whether editions (1) or issues (0)
 * get filled, and a header is kept only if that content is non-empty. Edition, Issues and Issue
 * are inner classes built the same way from their own elements, so the object tree mirrors the
 * XML. The inner classes are non-static, so each instance needs an enclosing AvailIssuesArretrati.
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

public class AvailIssuesArretrati {

    private Vector<Header> headersArretrati;

    /**
     * Creates the list on first call, so an instance made with the no-argument constructor never
     * returns null.
     */
    public Vector<Header> getHeadersArretrati() {
        if (headersArretrati == null) {
            headersArretrati = new Vector<Header>();
        }
        return headersArretrati;
    }

    /**
     * Errors of the caught kinds are printed and leave the list holding the headers added so far.
     * A header missing its description, or with a non-numeric show_edizioni, throws out of the
     * constructor instead, because those exceptions are not caught.
     */
    public AvailIssuesArretrati(String xmlString) {

        headersArretrati = new Vector<Header>();

        try {
            InputStream is = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));

            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            try {
                // Disabling external entities is best effort: a parser that rejects these features
                // keeps its defaults, and parsing continues.
                dbfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // parser does not support these features; keep its defaults
            }
            DocumentBuilder docBuilder;
            docBuilder = dbfac.newDocumentBuilder();
            Document doc = docBuilder.parse(is);

            // getElementsByTagName searches all descendants, so a "header" nested inside another
            // element is visited as well.
            NodeList nodeListItem = doc.getElementsByTagName("header");

            for (int i = 0; i < nodeListItem.getLength(); i++) {
                Element eleHeader = (Element) nodeListItem.item(i);

                if (eleHeader != null) {

                    Header headerArretrati = new Header(eleHeader);

                    // Any show_edizioni other than 0 or 1 fills neither branch, so the checks
                    // below drop that header.
                    if (headerArretrati.getShow_edizioni() == 1) {
                        // All "edition" descendants of this header are taken, in document order.
                        NodeList listEdition = eleHeader.getElementsByTagName("edition");
                        if (listEdition != null) {
                            for (int e = 0; e < listEdition.getLength(); e++) {
                                Element eleEdition = (Element) listEdition.item(e);
                                Edition edition = new Edition(eleEdition);

                                headerArretrati.editions.add(edition);
                            }
                        }
                    } else if (headerArretrati.getShow_edizioni() == 0) {
                        // Only the first "issues" descendant is used, and that may sit inside a
                        // nested element rather than directly under the header.
                        Element eleIssues = (Element) eleHeader.getElementsByTagName("issues").item(0);
                        if (eleIssues != null) {
                            Issues issues = new Issues(eleIssues);
                            headerArretrati.setIssues(issues);
                        }
                    }

                    // editions starts as an empty vector and is never null here, while issues
                    // stays null unless the branch above set it. So a header with show_edizioni 1
                    // can pass only the first check and one with 0 only the second, and each
                    // header is added at most once.
                    if (headerArretrati.getEditions() != null && headerArretrati.getEditions().size() > 0) {
                        headersArretrati.add(headerArretrati);
                    }

                    if (headerArretrati.getIssues() != null && headerArretrati.getIssues().getIssues().size() > 0) {
                        headersArretrati.add(headerArretrati);
                    }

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

    public AvailIssuesArretrati() {
    }

    /**
     * One header entry: its id and show_edizioni come from attributes, and its description comes
     * from the first "description" descendant.
     */
    public class Header {
        private String id;
        private int show_edizioni;
        private String description;

        private Vector<Edition> editions = new Vector<AvailIssuesArretrati.Edition>();
        private Issues issues;

        public Header(String id, int show_edizioni, String description) {
            this.id = id;
            this.show_edizioni = show_edizioni;
            this.description = description;
        }

        /**
         * Integer.parseInt throws NumberFormatException if show_edizioni is absent or not an
         * integer. A missing description element makes item(0) null and throws
         * NullPointerException.
         */
        public Header(Element eleArretrati) {
            id = eleArretrati.getAttribute("id");
            show_edizioni = Integer.parseInt(eleArretrati.getAttribute("show_edizioni"));
            description = eleArretrati.getElementsByTagName("description").item(0).getTextContent();
        }

        public String getId() {
            return id;
        }

        public int getShow_edizioni() {
            return show_edizioni;
        }

        public String getDescription() {
            return description;
        }

        public Issues getIssues() {
            return issues;
        }

        public Vector<Edition> getEditions() {
            return editions;
        }

        public void setEditions(Vector<Edition> editions) {
            this.editions = editions;
        }

        public void setIssues(Issues issues) {
            this.issues = issues;
        }
    }

    public class Edition {
        private String id;
        private String description;

        private Issues issues;


        public String getDescription() {
            return description;
        }

        public String getId() {
            return id;
        }

        public Issues getIssues() {
            return issues;
        }

        public void setIssues(Issues issues) {
            this.issues = issues;
        }

        /**
         * An edition without an "issues" element gets an empty Issues, so getIssues never returns
         * null for editions built from XML.
         */
        public Edition(Element eleEdition) {
            id = eleEdition.getAttribute("id");
            description = eleEdition.getElementsByTagName("description").item(0).getTextContent();

            Element eleIssues = (Element) eleEdition.getElementsByTagName("issues").item(0);
            issues = eleIssues != null ? new Issues(eleIssues) : new Issues();
        }

        /**
         * With this constructor, issues stays null until setIssues is called.
         */
        public Edition(String id, String description) {
            this.id = id;
            this.description = description;
        }
    }

    /**
     * Cover sizes are stored as the raw attribute text and converted only when read.
     */
    public class Issues {
        private String cover_height;
        private String cover_width;
        private Vector<Issue> issues = new Vector<AvailIssuesArretrati.Issue>();

        public Issues() {
        }

        public Issues(Element eleIssues) {
            setCover_height(eleIssues.getAttribute("cover_height"));
            setCover_width(eleIssues.getAttribute("cover_width"));

            // Every "issue" descendant becomes an Issue, in document order; with no "issue"
            // elements the vector stays empty.
            NodeList listIssue = eleIssues.getElementsByTagName("issue");
            for (int i = 0; i < listIssue.getLength(); i++) {
                Element eleIssue = (Element) listIssue.item(i);
                issues.add(new Issue(eleIssue));
            }
        }

        /**
         * Text that does not parse as a double, including an absent attribute or a null value,
         * gives 0.0. For example, "240.5" gives 240.5 and "abc" gives 0.0.
         */
        public Double getCover_height() {
            Double cover_height;
            try {
                cover_height = Double.parseDouble(this.cover_height);
            } catch (Exception e) {
                cover_height = 0.00;
            }
            return cover_height;
        }

        /**
         * Uses the same fallback as getCover_height: unparsable or null text yields 0.0.
         */
        public Double getCover_width() {
            Double cover_width;
            try {
                cover_width = Double.parseDouble(this.cover_width);
            } catch (Exception e) {
                cover_width = 0.00;
            }
            return cover_width;
        }

        public Vector<Issue> getIssues() {
            return issues;
        }

        public void setCover_height(String cover_height) {
            this.cover_height = cover_height;
        }

        public void setCover_width(String cover_width) {
            this.cover_width = cover_width;
        }


    }

    public class Issue {
        private String id;
        private String avail_start_dttm;
        private String position;

        private String edizione;
        private String testata;
        private String versione;
        private String descrizione;

        public String getId() {
            return id;
        }

        public String getDescrizione() {
            return descrizione;
        }

        public String getEdizione() {
            return edizione;
        }

        public String getTestata() {
            return testata;
        }

        public String getVersione() {
            return versione;
        }

        public String getPosition() {
            return position;
        }

        public String getAvail_start_dttm() {
            return avail_start_dttm;
        }

        /**
         * avail_start_dttm and position stay null with this constructor.
         */
        public Issue(String id, String edizione, String testata, String versione, String descrizione) {
            this.id = id;
            this.edizione = edizione;
            this.testata = testata;
            this.versione = versione;
            this.descrizione = descrizione;
        }

        public Issue(Element eleIssue) {
            id = eleIssue.getAttribute("id");
            avail_start_dttm = eleIssue.getAttribute("avail_start_dttm");
            position = eleIssue.getAttribute("position");
            edizione = eleIssue.getAttribute("edizione");
            testata = eleIssue.getAttribute("testata");
            versione = eleIssue.getAttribute("versione");
            // Joins the texts of the first "issue_descrizione" and first "sub_descrizione" with an
            // HTML line break, so "Cover" and "Extra" give "Cover<br>Extra". If either element is
            // missing, item(0) is null and the line throws NullPointerException.
            descrizione = eleIssue.getElementsByTagName("issue_descrizione").item(0).getTextContent() + "<br>" +
                    eleIssue.getElementsByTagName("sub_descrizione").item(0).getTextContent();
        }
    }


}
