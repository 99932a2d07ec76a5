/*
 * Tests Geometria.ParseGeometria on Geometria elements that the JDK's DOM parser reads from inline
 * XML. The tests cover the area's fields, the optional hermit flag and a missing coordinate. They
 * also check the scale factor computed from the area's real size and the space that is given.
 */
package it.taldalor.sfogliatore.timone.pagine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GeometriaTest {

    /**
     * Parses the string as UTF-8 and gives every Geometria element at any depth, in document
     * order.
     */
    private static NodeList geometrie(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getElementsByTagName("Geometria");
    }

    @Test
    public void parsesAreasOfAPage() throws Exception {
        NodeList list = geometrie("<pagina numero=\"2\">"
                + "<Geometria art_id=\"101\" x=\"0.05\" y=\"0.10\" w=\"0.90\" h=\"0.45\" hermit=\"0\"/>"
                + "<Geometria art_id=\"102\" x=\"0.25\" y=\"0.58\" w=\"0.5\" h=\"0.2\" hermit=\"1\"/>"
                + "<Geometria art_id=\"103\" x=\"0\" y=\"0\" w=\"1\" h=\"1\"/>"
                + "<Articolo id=\"101\"><Titolo>Pasta</Titolo></Articolo></pagina>");

        Geometria articolo = Geometria.ParseGeometria((Element) list.item(0));
        assertEquals(101, articolo.getArt_id());
        // A delta of 0 means that the parsed double must equal the literal's double exactly.
        assertEquals(0.05, articolo.getX(), 0);
        assertEquals(0.10, articolo.getY(), 0);
        assertEquals(0.90, articolo.getW(), 0);
        assertEquals(0.45, articolo.getH(), 0);
        assertFalse(articolo.isHermit());
        // hermit="1" gives true, while hermit="0" above gives false.
        assertTrue(Geometria.ParseGeometria((Element) list.item(1)).isHermit());
        // hermit is optional.
        assertFalse(Geometria.ParseGeometria((Element) list.item(2)).isHermit());
    }

    @Test(expected = NumberFormatException.class)
    public void areaWithoutPositionIsRejected() throws Exception {
        // The element has no x attribute, which DOM reports as an empty string, and the parse must
        // end in NumberFormatException.
        Geometria.ParseGeometria((Element) geometrie("<pagina><Geometria art_id=\"1\" y=\"0\" w=\"1\" h=\"1\"/></pagina>").item(0));
    }

    @Test
    public void scaleFactorFitsTheWholeArea() throws Exception {
        Geometria g = Geometria.ParseGeometria((Element) geometrie("<pagina><Geometria art_id=\"1\" x=\"0\" y=\"0\" w=\"1\" h=\"1\"/></pagina>").item(0));
        g.setRealW(400);
        g.setRealH(100);

        // 1000 / 400 = 2.5 is the width's limit; the height alone would allow 8.
        g.getScaleFactor(1000, 800);
        // getScaleFactor is read through the scaleFactor field that it sets, not through a
        // returned value.
        assertEquals(2.5f, g.scaleFactor, 0);
        g.setRealH(500);
        g.getScaleFactor(1000, 800);
        // With realH 500, the height allows 800 / 500 = 1.6, which is below the width's 2.5, so
        // the smaller ratio wins again.
        assertEquals(1.6f, g.scaleFactor, 0);
    }
}
