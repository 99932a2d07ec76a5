/*
 * Holds one menu section: optional header text, a flag for whether the adapter draws a header, and
 * the list of items. The list starts empty so builders can add to getMenuItems directly.
 */
package it.taldalor.edicolasmartphone.menu;

import java.util.Vector;

public class MenuGroup {
    private String descrizione;

    /**
     * Fixed at construction; false makes ExpandableListMenu draw an empty view instead of a
     * header.
     */
    private boolean showParent;

    private Vector<MenuItem> menuItems;

    public MenuGroup(boolean showParent) {
        this.showParent = showParent;
        menuItems = new Vector<MenuItem>();
    }

    public void setDescrizione(String descrizione) {
        this.descrizione = descrizione;
    }

    /**
     * Replaces the list; the adapter sees it the next time it asks for children.
     */
    public void setMenuItems(Vector<MenuItem> menuItems) {
        this.menuItems = menuItems;
    }

    public boolean isShowParent() {
        return showParent;
    }

    public String getDescrizione() {
        return descrizione;
    }

    public Vector<MenuItem> getMenuItems() {
        return menuItems;
    }
}
