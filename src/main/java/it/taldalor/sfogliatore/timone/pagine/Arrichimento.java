/*
 * Models the photo, video and link hotspots placed on magazine pages, read from an XML file into a
 * table keyed by page number that the viewer keeps in Sfogliatore.timone.arrichimenti. Positions
 * arrive as page-relative fractions; ridimensionaArricchimenti turns them into pixels for one page
 * size, disegnaArrichimenti then places and draws each icon and stores its rectangle in selezione,
 * and the tap helpers test only that rectangle. Icons must therefore be drawn before taps can
 * match them. A recognised tap opens the gallery, video or web activity for that hotspot.
 */
package it.taldalor.sfogliatore.timone.pagine;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import it.taldalor.edicola.WebChild;
import it.taldalor.sfogliatore.ArricchimentoListino;
import it.taldalor.sfogliatore.Sfogliatore;
import it.taldalor.sfogliatore.Timone;
import it.taldalor.sfogliatore.arricchimenti.Arr_Gallery;
import it.taldalor.sfogliatore.arricchimenti.Arr_Video;
import it.taldalor.sfogliatore.flipper.ZoomLayout;
import it.taldalor.telnomex.R;
import it.taldalor.utility.UtilAppFlyer;
import it.taldalor.utility.UtilGoogleAnalytics;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Arrichimento implements Serializable {

    private static final long serialVersionUID = 1018438150396911400L;

    /**
     * The XML element the hotspot was built from.
     */
    public Element elemento;
    public String codiceIcona;
    public String tipo;
    public Rect selezione = null;
    public String titolo;
    public String descrizione;
    public String url;
    public String urlIcona;
    /**
     * Stays -1 only for instances made by the empty constructor until a caller sets it; the XML
     * constructor copies the page number it is given.
     */
    public int npagina = -1;
    public String folderMulti = "";

    /**
     * Fractions of the page, multiplied by the page's pixel width or height in
     * ridimensionaArricchimenti.
     */
    public double width;
    public double height;
    public double top;
    public double left;
    /**
     * Pixel position and size on the current page, written by ridimensionaArricchimenti as whole
     * numbers held in doubles.
     */
    public double x, y, w, h;
    /**
     * True when the title, trimmed, equals CUSTOM_HTML ignoring case; such a link opens a local
     * index page instead of its url.
     */
    private boolean listino = false;
    
    public static final String LINK = "LNK";
    public static final String VIDEO = "VID";
    public static final String FOTO = "GLL";
    public static final String LISTINO = "CUSTOM_HTML";
    

    
    
    public void setListino(boolean listino) {
        this.listino = listino;
    }


    public Arrichimento() {
        descrizione = "";
        titolo = "";
        
    }
    
    
    
    
    
    

    public Arrichimento(Context context,Element arricchimento, int pagina) {
        super();
        titolo = "";
        descrizione = "";
        // getAttribute returns an empty string for a missing attribute, so a missing or
        // non-numeric value makes parseDouble throw NumberFormatException, which propagates out of
        // caricaArrichimenti too.
        width = Double.parseDouble(arricchimento.getAttribute("width"));
        height = Double.parseDouble(arricchimento.getAttribute("height"));
        top = Double.parseDouble(arricchimento.getAttribute("top"));
        left = Double.parseDouble(arricchimento.getAttribute("left"));

        // getElementsByTagName searches all descendants, so the first title anywhere inside the
        // element is taken; without one the title stays empty.
        if (arricchimento.getElementsByTagName("title").getLength() > 0) {
            titolo = arricchimento.getElementsByTagName("title").item(0).getTextContent();
        }
        if (arricchimento.getElementsByTagName("descrizione").getLength() > 0) {
            descrizione = arricchimento.getElementsByTagName("descrizione").item(0).getTextContent();
        }

        listino = titolo.trim().equalsIgnoreCase(LISTINO);

        npagina = pagina;
        this.elemento = arricchimento;
        this.tipo = arricchimento.getAttribute("tipo");
        // Unlike title and descrizione, url is read without a check, so every element needs a url
        // child.
        url = arricchimento.getElementsByTagName("url").item(0).getTextContent();
        if(listino){
        	ArricchimentoListino.salvaArricchimento(context, this);
        }
    }

    /**
     * Decodes a new bitmap from resources on each call, picked by tipo; any other tipo returns
     * null.
     */
    public Bitmap getBitmap() {
        Bitmap b = null;

        if (tipo.equals(FOTO)) {
            b = BitmapFactory.decodeResource(Sfogliatore.sfogliatore.getResources(), R.drawable.arricchimenti_foto);
        } else if (tipo.equals(VIDEO)) {
            b = BitmapFactory.decodeResource(Sfogliatore.sfogliatore.getResources(), R.drawable.arricchimenti_video);
        } else if (tipo.equals(LINK)) {
            b = BitmapFactory.decodeResource(Sfogliatore.sfogliatore.getResources(), R.drawable.arricchimenti_link);
        }

        return b;

    }

    @SuppressWarnings("deprecation")
    public static Hashtable<Integer, ArrayList<Arrichimento>> caricaArrichimenti(Context contesto) {
        Arrichimento arrListino = ArricchimentoListino.caricaArricchimento(contesto);
        Hashtable<Integer, ArrayList<Arrichimento>> arrichimenti = new Hashtable<Integer, ArrayList<Arrichimento>>();
        if (new File(Timone.pathArrichimenti).exists()) {
            DocumentBuilder docBuilder;
            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();

            try {
                docBuilder = dbfac.newDocumentBuilder();
                Document doc = docBuilder.parse(new File(Timone.pathArrichimenti));
                NodeList listArricchimenti = doc.getElementsByTagName("arricchimento_pagina");
                // Placeholder only: being empty, it is replaced by the first element's page list.
                ArrayList<Arrichimento> listaArrichimenti = new ArrayList<Arrichimento>();
                for (int n = 0; n < listArricchimenti.getLength(); n++) {
                    Element eleArricchimento = (Element) listArricchimenti.item(n);
                    int pagina = Integer.parseInt(eleArricchimento.getAttribute("pagina"));
                    
                    // The list changes whenever the page differs from the previous element's; a page
                    // met again keeps its list, so with pages 3,3,5,3 key 3 holds all three of its own.
                    if (listaArrichimenti.size() == 0 || listaArrichimenti.size()> 0 && listaArrichimenti.get(listaArrichimenti.size() - 1).npagina != pagina) {
						if (!arrichimenti.containsKey(pagina))
							arrichimenti.put(pagina, new ArrayList<Arrichimento>());
						listaArrichimenti = arrichimenti.get(pagina);
					} 
                        // Built after the list is chosen, so it always joins the list of its own
                        // page.
                        Arrichimento arr = new Arrichimento(contesto,eleArricchimento, pagina);
                        listaArrichimenti.add(arr);

                }

            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (arrListino != null) {
        	ArrayList<Arrichimento> listaArrichimenti = new ArrayList<Arrichimento>();
        	listaArrichimenti.add(arrListino);
        	// Keyed by the page number stored with the listino.
        	arrichimenti.put(arrListino.npagina, listaArrichimenti);
        }
        return arrichimenti;
    }

    public boolean isListino() {
        return listino;
    }


    /**
     * Example: with a page 800 pixels wide, left 0.25 and width 0.1 give x 200 and w 80; left 1/3
     * gives 266.67, truncated to 266.
     */
    public static void ridimensionaArricchimenti(int nPagina, int larghezzaPagina, int altezzaPagina) {
        if (Sfogliatore.timone.arrichimenti != null && Sfogliatore.timone.arrichimenti.get(nPagina) != null) {
            ArrayList<Arrichimento> arrichimenti = Sfogliatore.timone.arrichimenti.get(nPagina);
            if (arrichimenti != null) {
                for (Arrichimento arr : arrichimenti) {
                     arr.x = (int) (arr.left * larghezzaPagina);
                     arr.y = (int) (arr.top * altezzaPagina);
                     arr.w = (int) (arr.width * larghezzaPagina);
                     arr.h = (int) (arr.height * altezzaPagina);
                }
            }

        }

    }

    public static void disegnaArrichimenti(Point origine, int nPagina, Canvas canvas,Resources res) {
        if (Sfogliatore.timone.arrichimenti != null) {
            if (Sfogliatore.timone.arrichimenti.get(nPagina) != null) {
                for (Arrichimento arr : Sfogliatore.timone.arrichimenti.get(nPagina)) {

                    // Icon side in pixels from a dimension resource, with a separate value in
                    // landscape.
                    int width = (int) Sfogliatore.sfogliatore.getResources().getDimension(R.dimen.arricchimenti_sfogliatore_port);

                    if (Sfogliatore.adapter.isLandScape()) {
                        width = (int) Sfogliatore.sfogliatore.getResources().getDimension(R.dimen.arricchimenti_sfogliatore_landscape);
                    }

                    // Centres a square icon in the hotspot area: x 200, w 80, icon 48 and
                    // origine.x 10 give left 200 + 10 + 16 = 226 and right 274; an area smaller
                    // than the icon lets it overhang equally on both sides.
                    arr.selezione = new Rect((int) (arr.x + origine.x + (arr.w - width) / 2), (int) (arr.y + origine.y + (arr.h - width) / 2), (int) (arr.x + width
                            + origine.x + (arr.w - width) / 2), (int) (arr.y + width + origine.y + (arr.h - width) / 2));

                    // Debug mode also paints the whole hotspot area in translucent red beneath the
                    // icon.
                    if (ZoomLayout.GDEBUG) {
                        Paint p = new Paint();
                        Rect rect = new Rect((int) arr.x + origine.x, (int) arr.y + origine.y, (int) (arr.x + origine.x + arr.w), (int) (arr.y + origine.y + arr.h));
                        p.setColor(Color.argb(150, 255, 0, 0));

                        canvas.drawRect(rect, p);
                    }
                    
                    // The icon is scaled into selezione with bitmap filtering.
                    canvas.drawBitmap(arr.getBitmap(), null, arr.selezione, new Paint(Paint.FILTER_BITMAP_FLAG));

                }
            }
        }

    }

    /**
     * Hit-tests the icon rectangles, not the whole hotspot area, and returns the first match in
     * list order; the table is read at nPagina + 1, so callers pass a page number one lower than
     * the table key.
     */
    public static Arrichimento cercaArricchimento(float x, float y, int nPagina) {
        if (Sfogliatore.timone != null) {
            if (Sfogliatore.timone.arrichimenti != null) {
                List<Arrichimento> listaArrichimenti = Sfogliatore.timone.arrichimenti.get(nPagina + 1);
                if (listaArrichimenti != null) {
                    for (Arrichimento arrichimento : listaArrichimenti) {
                        if (arrichimento != null && arrichimento.selezione != null )
                            if (arrichimento.selezione.contains((int) x, (int) y)) {

                                return arrichimento;
                            } 
                    }
                }
                return null;
            } else {
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * Returns the first non-null hotspot of a page; unlike the tap lookup, nPagina is used as the
     * key unchanged.
     */
    public static Arrichimento cercaArricchimento(int nPagina) {
        if (Sfogliatore.timone != null) {
            if (Sfogliatore.timone.arrichimenti != null) {
                List<Arrichimento> listaArrichimenti = Sfogliatore.timone.arrichimenti.get(nPagina);
                if (listaArrichimenti == null) {
                    return null;
                }
                for (Arrichimento arrichimento : listaArrichimenti) {

                    if (arrichimento != null) return arrichimento;

                }
                return null;
            } else {
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * In two-page view a tap left of the centre belongs to zoom.position and one at or right of it
     * to position + 1; the lookup then adds one more, so position 4 tapped on the right reads key
     * 6. The result is true for any hit, even a tipo that matches none of the three branches.
     */
    public static boolean checkClick(float x, float y, ZoomLayout zoom) {
        boolean paginaS = true;
        if (zoom.isSinglePage == false){
        	paginaS = x < zoom.centro.x ;
        }
        Arrichimento arr = cercaArricchimento(x, y,  paginaS ? zoom.position : zoom.position + 1);
        if (arr != null) {
            if (arr.tipo.equals(Arrichimento.FOTO)) {
                // Resets the zoom before leaving, so the page shows unzoomed on return.
                refreshZoom(zoom);
                Intent i = new Intent(zoom.activity, Arr_Gallery.class);
                Arr_Gallery.arr = arr;
                zoom.activity.startActivity(i);
                UtilGoogleAnalytics.aperturaArricchimento(zoom.activity, "UA-00000000-0", "ARRICHIMENTO_PHOTOGALLERY", Timone.testata, Timone.issue,
                        Timone.edizione);
                UtilAppFlyer.aperturaArricchimento(zoom.activity, "ARRICHIMENTO_PHOTOGALLERY", Timone.testata, Timone.issue, Timone.edizione);
                zoom.activity.overridePendingTransition(R.animator.translate_in, R.animator.translate_in);
            }

            else if (arr.tipo.equals(Arrichimento.LINK)) {
                refreshZoom(zoom);
                String url = arr.url;
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                Intent intentArr = new Intent(zoom.activity, WebChild.class);
                // A listino opens the local index file instead; the prefixed url is discarded and
                // the unprefixed url is passed as baseURL.
                if(arr.listino){
                	url = "file:///" + ArricchimentoListino.getIndex();
                	intentArr.putExtra("baseURL", arr.url);
                }
                intentArr.putExtra("url", url);
                intentArr.putExtra("chiudi", true);
                zoom.activity.startActivity(intentArr);
                zoom.activity.overridePendingTransition(R.animator.translate_in, R.animator.translate_in);
                UtilGoogleAnalytics.aperturaArricchimento(zoom.activity, "UA-00000000-0", "ARRICCHIMENTO_LINK", Timone.testata, Timone.issue, Timone.edizione);
                UtilAppFlyer.aperturaArricchimento(zoom.activity, "ARRICHIMENTO_LINK", Timone.testata, Timone.issue, Timone.edizione);
            }
            else if (arr.tipo.equals(Arrichimento.VIDEO)) {
                refreshZoom(zoom);
                Intent i = new Intent(zoom.activity, Arr_Video.class);
                Arr_Video.arr = arr;
                zoom.activity.startActivity(i);
                UtilGoogleAnalytics.aperturaArricchimento(zoom.activity, "UA-00000000-0", "ARRICCHIMENTO_VIDEO", Timone.testata, Timone.issue, Timone.edizione);
                UtilAppFlyer.aperturaArricchimento(zoom.activity, "ARRICHIMENTO_VIDEO", Timone.testata, Timone.issue, Timone.edizione);
            }
            return true;
        } else {
            return false;
        }

    }

    /**
     * Recycles both zoomed patch bitmaps, re-enables zooming, resets the scale to 1 and refreshes
     * the layout.
     */
    public static void refreshZoom(ZoomLayout zoom) {
        if (ZoomLayout.patch != null) {
            ZoomLayout.patch.recycle();
        }
        if (ZoomLayout.patch2 != null) {
            ZoomLayout.patch2.recycle();
        }
        ZoomLayout.enable(true);
        zoom.mScaleFactor = 1;
        zoom.refresh();
    }
}
