/*
 * Backs a two-level list where each group is a header and each child is one of that header's
 * editions, and it tracks one selected group/child pair. The selection setters redraw the list
 * when the pair changes and then call refreshGriglia. refreshGriglia takes the issues of the
 * selected header, or of its selected edition, installs a new AdapterGridView on the grid and
 * calls setVisibility(false) on the owning Arretrati.
 */
package it.taldalor.edicolasmartphone.arretrati;

import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import it.taldalor.models.AvailIssuesArretrati;
import it.taldalor.models.AvailIssuesArretrati.Edition;
import it.taldalor.models.AvailIssuesArretrati.Header;
import it.taldalor.models.AvailIssuesArretrati.Issues;
import it.taldalor.telnomex.R;

public class AdapterArretrati extends BaseExpandableListAdapter {

	private AvailIssuesArretrati availIssuesArretrati;
	
	/**
	 * Selection indexes, both starting at 0, so the first refreshGriglia shows the first header's
	 * content before any click.
	 */
	private int				selectedChild 		= 0;
	private int				selectedGroup 		= 0;
	private boolean			archivio			= false;
	private GridView		gridView;
	private Arretrati		arretrati;
	
	public AdapterArretrati(AvailIssuesArretrati availIssuesArretrati, boolean archivio,GridView gridView,Arretrati arretrati) {
		super();
		this.availIssuesArretrati = availIssuesArretrati;
		this.archivio				= archivio;
		this.gridView				= gridView;
		this.arretrati				= arretrati;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Resolves through getGroup, so an out-of-range group index fails in the header list
		// before the edition list is reached.
		Header header = (Header) this.getGroup(groupPosition);		
		return header.getEditions().get(childPosition);
	}

	/**
	 * Ids are always 0, which matches hasStableIds returning false.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}
	
	public Arretrati getArretrati() {
		return arretrati;
	}	

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		
		// A new row is inflated on every call and convertView is not used.
		View v = inflater.inflate(R.layout.activity_arretrati_issue_item, null);
		
		final Edition edizione = (Edition) this.getChild(groupPosition, childPosition);
			
		TextView itemTitolo = ((TextView)v.findViewById(R.id.itemEdizioni_titolo));
		itemTitolo.setText(Html.fromHtml(edizione.getDescription()));
		// Only a group's last child shows the bottom border; with 3 editions, only childPosition 2
		// shows it.
		if(childPosition == this.getChildrenCount(groupPosition)-1) {
			v.findViewById(R.id.itemEdizioni_bordo).setVisibility(View.VISIBLE);
		}
		// The selected pair is drawn in gray; because a group change resets selectedChild to 0,
		// the new group's first edition turns gray.
		if(childPosition == selectedChild && groupPosition == selectedGroup) {
			itemTitolo.setTextColor(Color.GRAY);
		}
		return v;
	}
	
	public void refreshGriglia() {
		
		try {
			Header header = availIssuesArretrati.getHeadersArretrati().get(selectedGroup);
			Issues issues  = null;
			// A show_edizioni of 1 takes the issues from the selected edition; any other value
			// takes them straight from the header.
			if(header.getShow_edizioni() == 1) {
				Edition edizione = header.getEditions().get(selectedChild);
				issues = edizione.getIssues();
			} else {
				issues = header.getIssues();
			}
			// When issues are null, the grid keeps its previous adapter and the menu is not
			// touched.
			if(issues != null) {
				AdapterGridView adapterGridView = new AdapterGridView(issues,archivio,this);
				gridView.setAdapter(adapterGridView);
				arretrati.setVisibility(false);
			}
		} catch(ArrayIndexOutOfBoundsException e) {}
	}	

	@Override
	public int getChildrenCount(int groupPosition) {
		Header header = availIssuesArretrati.getHeadersArretrati().get(groupPosition);
		return header.getEditions().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return availIssuesArretrati.getHeadersArretrati().get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return availIssuesArretrati.getHeadersArretrati().size();		
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
				
		Header header = (Header)this.getGroup(groupPosition);
		
    	LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    	
    	View v = inflater.inflate(R.layout.activity_arretrati_edizioni_item, null);
    			
		TextView itemTitolo = ((TextView)v.findViewById(R.id.itemEdizioni_titolo));
					
		itemTitolo.setText(header.getDescription());
    	
		// The parent is cast to ExpandableListView and the group is expanded each time its row is
		// drawn, so drawn groups stay open.
		ExpandableListView eLV = (ExpandableListView) parent;
		
		eLV.expandGroup(groupPosition);
		
		// The selected group's row hides its border and gets a black overlay at alpha 66 of 255.
		if(selectedGroup == groupPosition) {
			v.findViewById(R.id.itemEdizioni_bordo).setVisibility(View.INVISIBLE);
			v.setBackgroundColor(Color.argb(66, 0, 0, 0));
		}						
		return v;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Acts when either index differs; from (0,0), a call with child 1 and group 0 redraws,
	 * refreshes and returns true, while the same pair returns false and does nothing.
	 */
	public boolean setSelectedChild(int selectedChild,int selectedGroup) {
        boolean changed    = false;
        if((this.selectedChild == selectedChild && this.selectedGroup == selectedGroup)==false) {
            this.selectedChild    = selectedChild;
            this.selectedGroup    = selectedGroup;
            changed                = true;
            notifyDataSetChanged();
            refreshGriglia();
        }
        return changed;
	}

	/**
	 * Resets the child to 0 so that refreshGriglia reads the new group's first edition; picking
	 * the current group again changes nothing, even if a later child is selected.
	 */
	public boolean setSelectedGroup(int selectedGroup) {
		boolean changed = false;
		if(this.selectedGroup != selectedGroup) {
			changed = true;
			this.selectedChild	= 0;
			this.selectedGroup	= selectedGroup;
			notifyDataSetChanged();
			refreshGriglia();
		}
		return changed;
	}	
}
