/*
 * Parses a small back-issues XML and checks the resulting tree. A header whose issues block is
 * empty and has no edition is dropped. Editions keep their document order, and cover sizes come
 * from the issues element's attributes, 0 when absent. An issue's description joins
 * issue_descrizione and sub_descrizione with a br tag.
 */
package it.taldalor.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AvailIssuesArretratiTest {

    @Test
    public void parsesEditionsAndDropsEmptyHeaders() {
        String xml = "<arretrati>"
                + "<header id=\"7\" show_edizioni=\"1\"><description>Cucina</description>"
                + "<edition id=\"1\"><description>Nord</description><issues cover_height=\"300\" cover_width=\"200\">"
                + "<issue id=\"11\" edizione=\"1\" testata=\"7\" versione=\"2\"><issue_descrizione>Gennaio</issue_descrizione><sub_descrizione>2026</sub_descrizione></issue>"
                + "<issue id=\"12\" edizione=\"1\" testata=\"7\" versione=\"1\"><issue_descrizione>Febbraio</issue_descrizione><sub_descrizione>2026</sub_descrizione></issue>"
                + "</issues></edition>"
                + "<edition id=\"2\"><description>Sud</description><issues>"
                + "<issue id=\"21\" edizione=\"2\" testata=\"7\" versione=\"1\"><issue_descrizione>Marzo</issue_descrizione><sub_descrizione>2026</sub_descrizione></issue>"
                + "</issues></edition></header>"
                + "<header id=\"8\" show_edizioni=\"0\"><description>Vuoto</description><issues/></header>"
                + "</arretrati>";

        // The constructor parses the string directly; no network or Android context is needed.
        AvailIssuesArretrati parsed = new AvailIssuesArretrati(xml);

        // Only header 7 remains; header 8 has an empty issues block and no edition.
        assertEquals(1, parsed.getHeadersArretrati().size());
        AvailIssuesArretrati.Header header = parsed.getHeadersArretrati().get(0);
        assertEquals("Cucina", header.getDescription());
        assertEquals(2, header.getEditions().size());
        AvailIssuesArretrati.Issues nord = header.getEditions().get(0).getIssues();
        assertEquals(300.0, nord.getCover_height(), 0);
        // The second Nord issue reads "Febbraio" + "<br>" + "2026".
        assertEquals("Febbraio<br>2026", nord.getIssues().get(1).getDescrizione());
        AvailIssuesArretrati.Issues sud = header.getEditions().get(1).getIssues();
        assertEquals("Sud", header.getEditions().get(1).getDescription());
        // Sud's issues element has no cover attributes, so the height is 0.
        assertEquals(0.0, sud.getCover_height(), 0);
        assertEquals("21", sud.getIssues().get(0).getId());
    }
}
