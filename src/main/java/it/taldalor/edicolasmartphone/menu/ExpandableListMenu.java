/*
 * Presents a Vector of MenuGroup objects in an ExpandableListView, drawing each group as a header
 * or an empty placeholder and each item as a row, and tracks one selected item by group and child
 * index. Both view methods expand their group every time they are bound, so drawn groups stay
 * open. Clicking a row that is not the current selection, or a REFRESH row, highlights it. It
 * moves the selection when the item has a non-REFRESH action, then asks the hosting Edicola
 * activity to open that position and closes the menu through MenuHandler.
 */
package it.taldalor.edicolasmartphone.menu;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import it.taldalor.edicolasmartphone.Edicola;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;

import java.util.Vector;

public class ExpandableListMenu extends BaseExpandableListAdapter {

    /**
     * The outer index is the group position and the index into getMenuItems is the child position;
     * getChild, getGroup and both counts index straight into it, so an out-of-range position
     * throws.
     */
    private Vector<MenuGroup> menu;
    /**
     * The selection starts at group 0, child 0, so that row is drawn highlighted from the first
     * bind; the setters do not call notifyDataSetChanged, so a change shows only when rows are
     * next rebound.
     */
    private int selected_child = 0;
    private int selected_group = 0;
    private MenuHandler menuHandler;

    public ExpandableListMenu(Vector<MenuGroup> menu, MenuHandler menuHandler)
    {
        this.menu = menu;
        this.menuHandler = menuHandler;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return menu.get(groupPosition).getMenuItems().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child and group id is 0 and hasStableIds returns false, so the list cannot tell
        // rows apart by id.
        return 0;
    }

    public void setSelected_child(int selected_child) {
        this.selected_child = selected_child;
    }

    public void setSelected_group(int selected_group) {
        this.selected_group = selected_group;
    }

    public int getSelected_child() {
        return selected_child;
    }

    public int getSelected_group() {
        return selected_group;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        final MenuItem menuItem = (MenuItem) getChild(groupPosition, childPosition);
        ExpandableListView eLV = (ExpandableListView) parent;
        // Expanding here on every bind keeps each group open once its rows are drawn.
        eLV.expandGroup(groupPosition);

        // Items carrying an ItemScaffale use the issue layout and all others use the plain item
        // layout; a recycled view is kept only if its id equals that layout's resource id,
        // otherwise a new row is inflated with no parent.
        if(menuItem.getItemScaffale() == null) {
            if (convertView == null || convertView.getId() != R.layout.activity_edicola_menu_item) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.activity_edicola_menu_item, null);
            }
        } else {
            if (convertView == null || convertView.getId() != R.layout.activity_edicola_menu_issue) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.activity_edicola_menu_issue, null);
            }
        }

        ((TextView)convertView.findViewById(R.id.txtMenuItem)).setText(menuItem.getDescrizione());
        ((ImageView)convertView.findViewById(R.id.iconMenuItem)).setImageResource(menuItem.getIcona());

        // The selected row gets a 40%-alpha black background and no border; every other row gets a
        // transparent background with its border shown.
        if(selected_child == childPosition && selected_group == groupPosition) {
            convertView.setBackgroundColor(Color.parseColor("#66000000"));
            convertView.findViewById(R.id.viewBorder).setVisibility(View.INVISIBLE);
        } else {
            convertView.setBackgroundColor(Color.parseColor("#00000000"));
            convertView.findViewById(R.id.viewBorder).setVisibility(View.VISIBLE);
        }

        // The last child of a group always hides its border, overriding the choice made above.
        if(isLastChild) {
            convertView.findViewById(R.id.viewBorder).setVisibility(View.INVISIBLE);
        }

        // A new listener is set on each bind and captures this row's group and child positions.
        convertView.setOnClickListener( new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                //Al click, apro l'elemento selezionato e chiudo il menu.
                if(selected_child!=childPosition ||selected_group!=groupPosition || "REFRESH".equals(menuItem.getAction())) {
                    // Reached only when the row is not the current selection or its action is
                    // REFRESH, so tapping the selected item again does nothing while a REFRESH row
                    // can be tapped repeatedly.
                    AnimationUtility.highlight(v);

                    // The item is read again from the vector at click time, so it reflects
                    // whatever is stored at these positions when the click happens.
                    MenuItem menuItem = (MenuItem) getChild(groupPosition, childPosition);
                    // Only a non-null action other than REFRESH moves the selection;
                    // notifyDataSetChanged then redraws the rows so the highlight follows. REFRESH
                    // and null-action items open without changing the highlight.
                    if(menuItem.getAction()!=null && !menuItem.getAction().equals("REFRESH")) {
                        selected_child = childPosition;
                        selected_group = groupPosition;
                        notifyDataSetChanged();
                    }
                    ((Edicola) v.getContext()).apriItem(groupPosition, childPosition);

                    // The row's context must be an Edicola activity or the cast just above throws;
                    // hide does nothing if the menu is already closed.
                    menuHandler.hide();
                }
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return ((MenuGroup)getGroup(groupPosition)).getMenuItems().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return menu.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return menu.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        MenuGroup menuGroup = (MenuGroup) getGroup(groupPosition);
        ExpandableListView eLV = (ExpandableListView) parent;
        eLV.expandGroup(groupPosition);
        // A group with showParent false is drawn as a bare new View, so its items appear with no
        // header.
        if(menuGroup.isShowParent()) {
            // A recycled view is reused only if it contains the header text view; the bare
            // placeholder views never do, so they are replaced by a new header.
            if (convertView == null || convertView.findViewById(R.id.txtMenuGroup) == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.activity_edicola_menu_group, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.txtMenuGroup);
            textView.setText(menuGroup.getDescrizione());
        }
        else { // Non vogliamo il parent
            convertView = new View(parent.getContext());
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
