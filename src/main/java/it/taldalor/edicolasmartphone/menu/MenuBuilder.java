/*
 * Builds the menu model from the available shelf issues, in a fixed order. When the shelf list has
 * at least one item, the menu starts with a headerless group holding one ISSUE entry per item,
 * followed by a Links group. A null availIssues adds a single REFRESH group instead. The
 * Impostazioni group always comes last. Example: a non-null but empty list gives only Impostazioni
 * with Archivio, Arretrati, Preferiti and Profilo. A null one gives the REFRESH group and then
 * Impostazioni with Archivio and Preferiti.
 */
package it.taldalor.edicolasmartphone.menu;

import android.app.Activity;

import it.taldalor.models.AvailIssuesScaffale;
import it.taldalor.models.ItemScaffale;
import it.taldalor.telnomex.R;

import java.util.Vector;

public class MenuBuilder {

    public static Vector<MenuGroup> getMenu(Activity activity, AvailIssuesScaffale availIssues) {
        Vector<MenuGroup> menu = new Vector<MenuGroup>();

        if(availIssues != null && availIssues.getItemsScaffale() != null && availIssues.getItemsScaffale().size() > 0) {
            MenuGroup menuGroup = new MenuGroup(false);
            menu.add(menuGroup);

            MenuItem menuItem;
            for(ItemScaffale itemScaffale : availIssues.getItemsScaffale()) {
                menuItem = new MenuItem();
                menuItem.setDescrizione(itemScaffale.getScaffale_descrizione());
                menuItem.setItemScaffale(itemScaffale);
                // The icon comes from the shelf item's icon file name through parseIcona.
                menuItem.setIcona(parseIcona(activity, itemScaffale.getScaffale_icona()));
                // Because an ItemScaffale is set, ExpandableListMenu draws these rows with the
                // issue layout.
                menuItem.setAction("ISSUE");
                menuGroup.getMenuItems().add(menuItem);
            }

            menu.add(initMenuLinks());
        }

        // The null check also feeds initImpostazioni, where true drops the Arretrati and Profilo
        // entries.
        if( availIssues == null )
            menu.add(MenuBuilder.modalitaOnline());

        menu.add(initImpostazioni(availIssues == null));

        return menu;
    }

    /**
     * The icon name is cut at its first dot and looked up as a drawable in the app's package, e.g.
     * "cover.png" becomes "drawable/cover". getIdentifier returns 0 for a name it cannot find, and
     * that 0 is returned as is. The info icon is used only when an exception is thrown, as with a
     * null name.
     */
    private static int parseIcona(Activity activity, String nome) {
        int icona;

        try {
            String[] nomi = nome.split("\\.");
            nome = "drawable/" + nomi[0];
            icona =  activity.getResources().getIdentifier(nome, null, activity.getPackageName());
        } catch(Exception ex) {
            icona = R.drawable.edicola_menu_info;
        }

        return icona;
    }

    /**
     * Returns one headerless group with a single REFRESH item. It has no ItemScaffale, so it uses
     * the plain row layout, and the adapter never makes it the selection.
     */
    public static MenuGroup modalitaOnline() {
        MenuGroup menuGroup = new MenuGroup(false);
        MenuItem menuItem = new MenuItem();
        menuItem.setDescrizione("Modalità online");
        menuItem.setIcona(R.drawable.edicola_menu_refresh);
        menuItem.setAction("REFRESH");
        menuGroup.getMenuItems().add(menuItem);

        return menuGroup;
    }

    /**
     * The Links group always holds Web and then Info, each with a fixed drawable and action
     * string.
     */
    private static MenuGroup initMenuLinks() {
        MenuGroup menuGroup = new MenuGroup(true);
        menuGroup.setDescrizione("Links");

        MenuItem menuItem;
        menuItem = new MenuItem();
        menuItem.setDescrizione("Web");
        menuItem.setIcona(R.drawable.edicola_menu_web);
        menuItem.setAction("WEBCHILD:web");

        menuGroup.getMenuItems().add(menuItem);

        menuItem = new MenuItem();
        menuItem.setDescrizione("Info");
        menuItem.setAction("WEBINFO");
        menuItem.setIcona(R.drawable.edicola_menu_info);
        menuGroup.getMenuItems().add(menuItem);

        return menuGroup;
    }

    /**
     * The order is Archivio, Arretrati, Preferiti, Profilo. A true onlineMode omits Arretrati and
     * Profilo. Arretrati reuses the archivio icon.
     */
    private static MenuGroup initImpostazioni(boolean onlineMode) {
        MenuGroup menuGroup = new MenuGroup(true);
        menuGroup.setDescrizione("Impostazioni");

        MenuItem menuItem;
        menuItem = new MenuItem();
        menuItem.setDescrizione("Archivio");
        menuItem.setAction("ARCHIVIO");
        menuItem.setIcona(R.drawable.edicola_menu_archivio);
        menuGroup.getMenuItems().add(menuItem);

        if( !onlineMode ) {
            menuItem = new MenuItem();
            menuItem.setDescrizione("Arretrati");
            menuItem.setAction("ARRETRATI");
            menuItem.setIcona(R.drawable.edicola_menu_archivio);
            menuGroup.getMenuItems().add(menuItem);
        }

        menuItem = new MenuItem();
        menuItem.setAction("PREFERITI");
        menuItem.setDescrizione("Preferiti");
        menuItem.setIcona(R.drawable.edicola_menu_preferiti);
        menuGroup.getMenuItems().add(menuItem);

        if( !onlineMode ) {
            menuItem = new MenuItem();
            menuItem.setAction("PROFILO");
            menuItem.setDescrizione("Profilo");
            menuItem.setIcona(R.drawable.edicola_menu_profilo);
            menuGroup.getMenuItems().add(menuItem);
        }

        return menuGroup;
    }
}
