/*
 * Parses a newsstand catalogue with one item of each kind: a type 3 magazine with issues, a promo
 * and a shelf block, type 2 specials with editions, and a type 5 web link. It checks the item
 * order, the fields each type fills, and the defaults for missing parts: 0 for numbers, null for
 * strings, empty lists. A second test shows that malformed XML leaves an empty item list instead
 * of throwing.
 */
package it.taldalor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AvailIssuesScaffaleTest {

    @Test
    public void parsesItemsOfEachTypeInOrder() {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><edicola date=\"2015-06-01\">"
                + "<item><main type=\"3\" promo=\"1\"><testata id=\"CEM\">Rivista</testata>"
                + "<issue id=\"201506\" edizione=\"NAZ\" versione=\"1\" cover_width=\"768\" cover_height=\"1024\" position=\"1\">"
                + "<issue_descrizione>Giugno</issue_descrizione></issue>"
                + "<issue id=\"201505\" edizione=\"NAZ\" versione=\"1\" cover_width=\"768\" cover_height=\"1024\" position=\"2\"/>"
                + "<promo><url>http://edicola.example/promo.html</url></promo></main>"
                + "<scaffale><descrizione>Rivista</descrizione><thumb>http://covers.example/c.jpg</thumb><icona>a.png</icona></scaffale></item>"
                + "<item><main type=\"2\" show_edizioni=\"1\" abilita_filtro=\"1\"><testata id=\"CEM\">Speciali</testata>"
                + "<edizione id=\"SPE\" versione=\"1\" cover_width=\"768\" cover_height=\"1024\"><descrizione>Estate</descrizione>"
                + "<testata id=\"CEX\">Altra</testata><issue id=\"201505S\">Speciale Estate</issue></edizione>"
                + "<edizione id=\"SPI\" versione=\"1\"><testata id=\"CEX\"/><issue id=\"201412S\">Inverno</issue></edizione></main></item>"
                + "<item><main type=\"5\"/><weblink_link>http://edicola.example/app</weblink_link>"
                + "<weblink_cover>http://covers.example/app.jpg</weblink_cover><weblink_descrizione>Scarica</weblink_descrizione></item>"
                + "</edicola>";

        AvailIssuesScaffale catalogo = new AvailIssuesScaffale(xml);

        // The root's date attribute is kept as a string, not parsed.
        assertEquals("2015-06-01", catalogo.getDate());
        assertEquals(3, catalogo.getItemsScaffale().size());

        ItemScaffale rivista = catalogo.getItemsScaffale().get(0);
        assertEquals(3, rivista.getType());
        assertEquals("CEM", rivista.getTestata_id());
        // Both issue elements count, including the self-closed one with no description.
        assertEquals(2, rivista.getIssues().size());
        assertEquals("201505", rivista.getIssues().get(1).getId());
        assertEquals("http://edicola.example/promo.html", rivista.getPromo_url());
        // This main has no show_edizioni attribute, so it reads as 0.
        assertEquals(0, rivista.getShow_edizioni());
        // The scaffale block is what sets isCheckScaffale; the specials item below has none and
        // reads false.
        assertTrue(rivista.isCheckScaffale());

        // Type 2 without the optional scaffale block: the edition's own testata and issue are read.
        ItemScaffale speciali = catalogo.getItemsScaffale().get(1);
        assertEquals(2, speciali.getType());
        // The item's testata comes from main's own testata element, not from the editions' CEX.
        assertEquals("CEM", speciali.getTestata_id());
        assertEquals(1, speciali.getAbilita_filtro());
        Edizione estate = speciali.getEdizioni().get(0);
        assertEquals("CEX", estate.getTestata());
        assertEquals("201505S", estate.getIssue());
        // The issue element's text becomes the edition's issue description.
        assertEquals("Speciale Estate", estate.getDescrizione_issue());
        // An edition without cover sizes still parses, and its nested issue is not one of the item's.
        assertEquals(0.0, speciali.getEdizioni().get(1).getCover_width(), 0);
        assertEquals(0, speciali.getIssues().size());
        assertFalse(speciali.isCheckScaffale());
        assertNull(speciali.getScaffale_descrizione());

        ItemScaffale weblink = catalogo.getItemsScaffale().get(2);
        assertEquals(5, weblink.getType());
        assertEquals("http://edicola.example/app", weblink.getWeblink_link());
        assertEquals(0, weblink.getIssues().size());
        // The web link has no testata element, so its id stays null.
        assertNull(weblink.getTestata_id());
    }

    @Test
    public void brokenXmlGivesAnEmptyNewsstand() {
        // A truncated document whose elements are never closed.
        AvailIssuesScaffale catalogo = new AvailIssuesScaffale("<edicola><item>");

        // The list exists and is empty, not null.
        assertEquals(0, catalogo.getItemsScaffale().size());
    }
}
