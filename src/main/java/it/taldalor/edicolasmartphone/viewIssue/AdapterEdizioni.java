/*
 * Serves a shelf item's editions to a Spinner and also acts as that Spinner's selection listener.
 * On a selection it records the position, writes the edition's description into the label, and
 * fades out the current cover. It then asks ViewIssue to open the chosen edition and calls
 * notifyDataSetChanged, so getView redraws the rows and highlights the new selection.
 */
package it.taldalor.edicolasmartphone.viewIssue;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import it.taldalor.models.Edizione;
import it.taldalor.models.ItemScaffale;
import it.taldalor.telnomex.R;
import it.taldalor.utility.AnimationUtility;

public class AdapterEdizioni extends BaseAdapter implements SpinnerAdapter, AdapterView.OnItemSelectedListener{

    private ItemScaffale itemScaffale;
    /**
     * Starts at 0 to match ViewIssue, which opens edition 0 first.
     */
    private int selectedPosition=0;
    private TextView textView;
    private ViewIssue viewIssue;
    private ImageView realImageCover;

    public AdapterEdizioni(ItemScaffale itemScaffale, ImageView realImageCover, TextView textView, ViewIssue viewIssue) {
        this.itemScaffale = itemScaffale;
        this.textView = textView;
        this.viewIssue = viewIssue;
        this.realImageCover = realImageCover;
    }

    @Override
    public int getCount() {
        return itemScaffale.getEdizioni().size();
    }

    @Override
    public Object getItem(int position) {
        return itemScaffale.getEdizioni().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids do not follow editions if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; only a missing row is inflated.
        if (convertView==null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.activity_arretrati_edizioni_item, null);
        }
        Edizione edizione= (Edizione) getItem(position);
        TextView itemTitolo= (TextView) convertView.findViewById(R.id.itemEdizioni_titolo);
        itemTitolo.setText(edizione.getDescrizione());
        // The selected row hides its border and gets a translucent black background. Every other
        // row is reset, which matters because recycled views keep their old state.
        if(selectedPosition==position)
        {
            convertView.findViewById(R.id.itemEdizioni_bordo).setVisibility(View.INVISIBLE);
            // An alpha of 66 out of 255 gives about 26% opaque black.
            convertView.setBackgroundColor(Color.argb(66, 0, 0, 0));
        }
        else
        {
            convertView.setBackgroundColor(Color.TRANSPARENT);
            convertView.findViewById(R.id.itemEdizioni_bordo).setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Does not trigger a redraw; the caller must call notifyDataSetChanged for the highlight to
     * move.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
        selectedPosition=pos;
        Edizione edizione= (Edizione) getItem(pos);
        textView.setText(edizione.getDescrizione());
        // Fades out the old cover. The new image fades in once loadImage delivers it.
        realImageCover.startAnimation(AnimationUtility.getFadeOutAnimation());
        // With no ViewIssue the adapter only updates the label and the highlight.
        if(viewIssue!=null)
        {
            viewIssue.apriEdizione(edizione);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
