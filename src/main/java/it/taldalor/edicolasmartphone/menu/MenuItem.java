/*
 * A plain holder for one menu row: an action string, display text, a drawable resource id and an
 * optional shelf item. ExpandableListMenu uses the shelf item to choose the row layout and the
 * action to decide whether a click moves the selection.
 */
package it.taldalor.edicolasmartphone.menu;

import it.taldalor.models.ItemScaffale;

public class MenuItem {
    /**
     * MenuBuilder sets ISSUE, REFRESH, WEBCHILD:web, WEBINFO, ARCHIVIO, ARRETRATI, PREFERITI or
     * PROFILO. A null or REFRESH action leaves the selection unchanged on click.
     */
    private String action;
    private String descrizione;
    /**
     * A drawable resource id; it is 0 when never set or when parseIcona's lookup finds nothing.
     */
    private int icona;
    private ItemScaffale itemScaffale;

    public String getDescrizione() {
        return descrizione;
    }

    public ItemScaffale getItemScaffale() {
        return itemScaffale;
    }

    public String getAction() {
        return action;
    }

    public int getIcona() {
        return icona;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setItemScaffale(ItemScaffale itemScaffale) {
        this.itemScaffale = itemScaffale;
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    public void setIcona(int icona) {
        this.icona = icona;
    }
}
