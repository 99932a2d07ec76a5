/*
 * Serves an ExpandableListView whose groups are the headers of an AvailIssuesArretrati and whose
 * children are each header's editions, and keeps one selected group and child pair. Each time that
 * pair changes, the list is redrawn so the highlight moves, and the GridView gets a new
 * AdapterGridView built from the issues of the selection. getGroupView and getChildView read the
 * same two indices to mark the selection. The constructor fills the grid once for the initial pair
 * (0, 0).
 */
package it.taldalor.edicola.arretratiarchivio.arretrati;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import it.taldalor.edicola.arretratiarchivio.AdapterArretratiArchivio;
import it.taldalor.models.AvailIssuesArretrati;
import it.taldalor.telnomex.R;

public class AdapterArretrati extends BaseExpandableListAdapter{

	/**
	 * Source model, read again on every adapter callback, so changes to it show on the next
	 * redraw.
	 */
	private AvailIssuesArretrati availIssuesArretrati;
	private GridView gridView;
	/**
	 * Indices into the header list and into the selected header's editions.
	 */
	private int selectedChild = 0, selectedGroup = 0;
	/**
	 * Handed unchanged to every AdapterGridView this adapter builds.
	 */
	private boolean archivio = false;
	/**
	 * Stored only to be handed out, so a grid cell can ask it to refresh after a delete.
	 */
	private AdapterArretratiArchivio adapterArretratiArchivio;
	
	public AdapterArretrati(final AvailIssuesArretrati availIssuesArretrati,GridView gridView,boolean archivio,AdapterArretratiArchivio adapterArretratiArchivio){
		
		this.availIssuesArretrati=availIssuesArretrati;
		this.gridView = gridView;
		this.archivio = archivio;
		this.adapterArretratiArchivio = adapterArretratiArchivio;
		((Activity)gridView.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The grid's context must be an Activity or the cast throws ClassCastException; on
				// the UI thread runOnUiThread runs this at once, otherwise it is queued.
				refreshGriglia();
			}
		});
	}
	
	public AdapterArretratiArchivio getAdapterArretratiArchivio() {
		return adapterArretratiArchivio;
	}

	public AvailIssuesArretrati getAvailIssuesArretrati() {
		return availIssuesArretrati;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		
		AvailIssuesArretrati.Header header = (AvailIssuesArretrati.Header)getGroup(groupPosition);
		// Throws IndexOutOfBoundsException when childPosition is past the header's editions.
		return header.getEditions().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		
		// Every child has id 0; hasStableIds returns false, so the list does not rely on these
		// ids.
		return 0;
	}

	/**
	 * Returns true only when either index differs and then redraws the list and rebuilds the grid;
	 * from (0,0), calling (1,2) returns true, and calling (1,2) again returns false and redraws
	 * nothing.
	 */
	public boolean setSelectedChild(int selectedChild,int selectedGroup){
		
		boolean  changed=false;
		if(this.selectedChild!=selectedChild || this.selectedGroup!=selectedGroup){
			
			this.selectedChild=selectedChild;
			this.selectedGroup=selectedGroup;
			notifyDataSetChanged();	
			refreshGriglia();
			changed=true;
		}
		return changed;
	}
	
	/**
	 * Switching group resets the child to 0: from group 0 child 3, selecting group 1 gives (1,0);
	 * selecting group 1 again returns false and keeps the current child.
	 */
	public  boolean setSelectedGroup(int groupPosition){
		
		boolean changed=false;
		if(this.selectedGroup!=groupPosition){
		
			this.selectedGroup=groupPosition;
			selectedChild=0;
			notifyDataSetChanged();
			refreshGriglia();
			changed=true;
		}
		return changed;
	}
	
	private void refreshGriglia(){
		
		// Does nothing when selectedGroup is not a valid header index, for example when the header
		// list is empty.
		if(this.availIssuesArretrati.getHeadersArretrati().size() > selectedGroup){
			
			AvailIssuesArretrati.Issues issues ;
			AvailIssuesArretrati.Header header = this.availIssuesArretrati.getHeadersArretrati().get(selectedGroup);
			if (header.getShow_edizioni()==1){
				
				// With show_edizioni equal to 1 the grid shows the selected edition's issues; any
				// other value uses the header's own issues.
				issues = header.getEditions().get(selectedChild).getIssues();
			}else{
				
				issues = header.getIssues();
			}
			// When no issues are found, the grid keeps its previous adapter.
			if(issues!=null){
				AdapterGridView adapterGridView = new AdapterGridView(issues,archivio,this);
				gridView.setAdapter(adapterGridView);
			}
		}
	}
	
	public int getSelectedChild() {
		return selectedChild;
	}

	public int getSelectedGroup() {
		return selectedGroup;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View view, ViewGroup parent) {
		
		 LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		 // A new view is inflated on every call; the recycled view passed in is not reused.
		 view=inflater.inflate(R.layout.activity_arretrati_issue_item, null);
		 AvailIssuesArretrati.Edition e=(AvailIssuesArretrati.Edition)getChild(groupPosition, childPosition);
		 TextView txt_titolo=(TextView)view.findViewById(R.id.itemEdizioni_titolo);
		 txt_titolo.setText(e.getDescription());
		 // Only the last child shows the border: with 3 editions, only childPosition 2.
		 if(childPosition==getChildrenCount(groupPosition)-1){
			 
			 view.findViewById(R.id.itemEdizioni_bordo).setVisibility(View.VISIBLE);
		 }
		 // Both indices must match, so the same child position in another group stays unmarked.
		 if(childPosition==selectedChild && groupPosition==selectedGroup){
			 
			 txt_titolo.setTextColor(Color.GRAY);
		 }
		 return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		
		AvailIssuesArretrati.Header header = (AvailIssuesArretrati.Header)getGroup(groupPosition);
		return header.getEditions().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		
		// elementAt throws ArrayIndexOutOfBoundsException for a position outside the header list.
		return availIssuesArretrati.getHeadersArretrati().elementAt(groupPosition);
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
	public View getGroupView(int groupPosition, boolean isExpanded, View view,ViewGroup parent) {
		
		AvailIssuesArretrati.Header header=(AvailIssuesArretrati.Header)getGroup(groupPosition);
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		view=inflater.inflate(R.layout.activity_arretrati_edizioni_item, null);
		TextView textTitolo=(TextView)view.findViewById(R.id.itemEdizioni_titolo);
		textTitolo.setText(header.getDescription());
		ExpandableListView eLV = (ExpandableListView) parent;
		// The parent must be an ExpandableListView; expanding on every draw keeps each group open.
		eLV.expandGroup(groupPosition);
		if(selectedGroup==groupPosition){
			
			view.findViewById(R.id.itemEdizioni_bordo).setVisibility(View.INVISIBLE);
			// Alpha 66 of 255 gives a light translucent black behind the selected header.
			view.setBackgroundColor(Color.argb(66, 0, 0, 0));
		}
		return view;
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
