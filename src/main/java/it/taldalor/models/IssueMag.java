/*
 * Holds one issue entry read from an XML element. Identifiers and the availability text come
 * straight from attributes. Numeric cover sizes and position are parsed only when present, and the
 * three description texts are optional.
 */
package it.taldalor.models;

import java.io.Serializable;

import org.w3c.dom.Element;

public class IssueMag implements Serializable {

    private static final long serialVersionUID = -6490199452152725708L;

    private String id;
    private String edizione;
    private String versione;
    private String avail_start_dttm;
    private double cover_height;
    private double cover_width;
    private int position;

    public String getId() {
        return id;
    }

    public String getEdizione() {
        return edizione;
    }

    public String getVersione() {
        return versione;
    }

    public String getAvail_start_dttm() {
        return avail_start_dttm;
    }

    public double getCover_height() {
        return cover_height;
    }

    public double getCover_width() {
        return cover_width;
    }

    public int getPosition() {
        return position;
    }

    public String getEdizione_descrizione() {
        return edizione_descrizione;
    }

    public String getIssue_descrizione() {
        return issue_descrizione;
    }

    public String getSub_descrizione() {
        return sub_descrizione;
    }

    private String issue_descrizione;
    private String edizione_descrizione;
    private String sub_descrizione;

    /**
     * id, edizione, versione and avail_start_dttm are read without a presence check, so they hold
     * whatever getAttribute returns for an absent attribute.
     */
    public IssueMag(Element eleIssue) {
        this.id = eleIssue.getAttribute("id");
        this.edizione = eleIssue.getAttribute("edizione");
        this.versione = eleIssue.getAttribute("versione");
        this.avail_start_dttm = eleIssue.getAttribute("avail_start_dttm");
        // Absent cover attributes leave the sizes at 0.0. Present ones must parse as doubles, or
        // NumberFormatException escapes the constructor.
        if (eleIssue.hasAttribute("cover_width")) {
            this.cover_width = Double.parseDouble(eleIssue.getAttribute("cover_width"));
        }
        if (eleIssue.hasAttribute("cover_height")) {
            this.cover_height = Double.parseDouble(eleIssue.getAttribute("cover_height"));
        }

        // position must be a whole number when present: "3" gives 3, while "3.0" throws
        // NumberFormatException. When the attribute is absent, position stays 0.
        if (eleIssue.hasAttribute("position")) {
            this.position = Integer.parseInt(eleIssue.getAttribute("position"));
        }
        // Each description takes the text of the first matching descendant and stays null when no
        // such element exists, so the three description getters can return null.
        if (eleIssue.getElementsByTagName("issue_descrizione") != null && eleIssue.getElementsByTagName("issue_descrizione").item(0) != null) {
            issue_descrizione = eleIssue.getElementsByTagName("issue_descrizione").item(0).getTextContent();
        }
        if (eleIssue.getElementsByTagName("edizione_descrizione") != null && eleIssue.getElementsByTagName("edizione_descrizione").item(0) != null) {
            edizione_descrizione = eleIssue.getElementsByTagName("edizione_descrizione").item(0).getTextContent();
        }
        if (eleIssue.getElementsByTagName("sub_descrizione") != null && eleIssue.getElementsByTagName("sub_descrizione").item(0) != null) {
            sub_descrizione = eleIssue.getElementsByTagName("sub_descrizione").item(0).getTextContent();
        }
    }

}
