/*
 * Supplies a ViewPager with two pages. Page 0 lists back issues fetched from the server on a
 * background thread, and page 1 lists the archive read from the local database. Each page pairs an
 * ExpandableListView with a GridView through one AdapterArretrati, and group and child clicks pass
 * the selection to that adapter. The archive page's view is kept so refreshArchivio can rebuild
 * it, which works only after position 1 has been instantiated.
 */
package it.taldalor.edicola.arretratiarchivio;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;

import it.taldalor.db.DBArchivio;
import it.taldalor.edicola.arretratiarchivio.arretrati.AdapterArretrati;
import it.taldalor.models.AvailIssuesArretrati;
import it.taldalor.telnomex.R;
import it.taldalor.utility.Utility;

public class AdapterArretratiArchivio extends PagerAdapter {

	private View vArchivio = null;
	
	@Override
  	public int getCount() {
  		// Fixed at two; instantiateItem inflates only positions 0 and 1.
  		return 2;
  	}
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page object is the View that instantiateItem returns, so identity comparison is
		// enough.
		return view == object;
	}
    @Override
  	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = LayoutInflater.from(container.getContext());
		View view = null;
		if(position == 0) {
			// Inflated with no parent and then attached by hand through container.addView below.
			view = inflater.inflate(R.layout.activity_arretrati, null);
			initArretrati(view);
		}
		else if(position == 1) {
			view = inflater.inflate(R.layout.activity_archivio, null);
			initArchivio(view);
		}
    	container.addView(view);
    	return view;
    }
    public void initArchivio(View vArchivio) {
    	this.vArchivio = vArchivio;
    	// Loads the archive synchronously on the calling thread, using the fixed keys "CEM" and
    	// the app name. The view's context is cast to Activity.
    	AvailIssuesArretrati arretrati = DBArchivio.caricaArchivio((Activity) vArchivio.getContext(), "CEM", "com.example.edicolaapp"); 
		final ExpandableListView listView = (ExpandableListView)vArchivio.findViewById(R.id.itempager_listedizioni);
		final GridView gridView = (GridView)vArchivio.findViewById(R.id.itempager_gridissue);
		// The grid gets 3 columns in landscape and 2 in any other orientation.
		if(gridView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		gridView.setNumColumns(3);
    	}
		else {
    		gridView.setNumColumns(2);
    	}
    	// With no headers, the empty-archive text is shown and both the list and the grid are
    	// hidden.
    	if(arretrati.getHeadersArretrati().size() > 0) {
    		vArchivio.findViewById(R.id.archivio_txtVuoto).setVisibility(View.INVISIBLE);
    		gridView.setVisibility(View.VISIBLE);
    		listView.setVisibility(View.VISIBLE);
	    	final AdapterArretrati adapter = new AdapterArretrati(arretrati, gridView, true, this);
	    	listView.setAdapter(adapter);
	    	listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
						long id) {
					adapter.setSelectedChild(childPosition, groupPosition);
					// Returning false lets the ExpandableListView still apply its default click
					// handling after the selection is recorded.
					return false;
				}
			});
	    	listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					adapter.setSelectedGroup(groupPosition);
					return false;
				}
			});
    	}
    	else {
    		vArchivio.findViewById(R.id.archivio_txtVuoto).setVisibility(View.VISIBLE);
    		gridView.setVisibility(View.INVISIBLE);
    		listView.setVisibility(View.INVISIBLE);
    	}
    }
    /**
     * Rebuilds the stored archive view with fresh database data and a new adapter and listeners.
     */
    public void refreshArchivio() {
    	initArchivio(vArchivio);
    }
    public void initArretrati(final View vArretrati) {
		// The network request runs off the main thread, and only setAdapter is posted back to the
		// UI thread.
		new Thread() {
			@Override
			public void run() {
				Activity activity = (Activity)vArretrati.getContext();
				try{
					// The query sends the device type (Kindle or Android, from isKindle), the app
					// name, the installed versionName and the fixed flags retina=1 and
					// magazines=1.
					String urlString =  "http://edicola.example/get_avail_issues_arretrati.php?"
								 		+"devicetype=" + ((Utility.isKindle("Android")) ? "Kindle" : "Android")+"&"
								 		+"appname=" + "com.example.edicolaapp"+"&"
								 		+"appversion=" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName + "&retina=1&magazines=1";
					
					// Element 0 is a status and element 1 the body. Only status "OK" leads to XML
					// parsing; any other status leaves the page as inflated.
					String[] result = Utility.getStringFromUrl(urlString);
					if(result[0] != null && result[0].equals("OK")) {
						String xmlString = result[1];
						AvailIssuesArretrati availIssuesArretrati = new AvailIssuesArretrati(xmlString);
						GridView gridView = (GridView)vArretrati.findViewById(R.id.itempager_gridissue);
						if(gridView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				    		gridView.setNumColumns(3);
				    	}
						else {
				    		gridView.setNumColumns(2);
				    	}
				    	final AdapterArretrati adapterArretrati = new AdapterArretrati(availIssuesArretrati, gridView, false, AdapterArretratiArchivio.this);
				    	final ExpandableListView listView = (ExpandableListView)vArretrati.findViewById(R.id.itempager_listedizioni);
				    	((Activity)vArretrati.getContext()).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listView.setAdapter(adapterArretrati);
							}
						});
				    	listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
							@Override
							public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
									long id) {
								adapterArretrati.setSelectedChild(childPosition, groupPosition);
								return false;
							}
						});
				    	listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
							@Override
							public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
								adapterArretrati.setSelectedGroup(groupPosition);
								return false;
							}
						});
			    	}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			} 
		}.start();
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the discarded page from whatever parent currently holds it.
        View view = (View)object;
        ((ViewGroup)view.getParent()).removeView(view);
    }
}
