/*
 * A tap on the special shelf item opens Speciali, which lists the special's editions. Choosing an
 * edition and tapping its cover leads to Paywall for the paid winter one and to the reader for the
 * free summer one.
 */
package it.taldalor.edicola.speciali;

import static it.taldalor.edicola.NewsstandSteps.nextStarted;
import static it.taldalor.edicola.NewsstandSteps.openNewsstand;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import it.taldalor.Host;
import it.taldalor.edicola.Edicola;
import it.taldalor.edicola.paywall.Paywall;
import it.taldalor.sfogliatore.LoaderSfoglio;
import it.taldalor.telnomex.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class SpecialiTest {

	@Test
	public void specialShelfItemListsItsEditionsAndOpensTheChosenOne() {
		Host host = new Host();
		Edicola edicola = openNewsstand(host);
		// Finds the first catalogue item of type 2; if there is none, get throws. The same index
		// is then used on the shelf's views, so this relies on the shelf keeping catalogue order.
		int special = 0;
		while (Edicola.getAvailIssues().getItemsScaffale().get(special).getType() != 2)
			special++;
		ViewGroup shelf = (ViewGroup) ((ViewGroup) edicola.findViewById(R.id.edicola_horizontal_listview)).getChildAt(0);
		shelf.getChildAt(special).performClick();
		Speciali speciali = host.waitFor(Speciali.class, 5000);
		assertNotNull(speciali);

		ListView editions = speciali.findViewById(R.id.itempager_listedizioni);
		assertEquals(2, editions.getAdapter().getCount());
		// Row 1 is built fresh from the adapter, not taken from the laid-out list.
		View row = editions.getAdapter().getView(1, null, editions);
		assertEquals("Inverno", ((TextView) row.findViewById(R.id.itemEdizioni_titolo)).getText().toString());

		// The paid winter special leads to the paywall, the free summer one to the reader.
		editions.performItemClick(row, 1, 1);
		speciali.findViewById(R.id.itempager_img_cover_bg).performClick();
		Intent paywall = nextStarted(host, Paywall.class, 15000);
		// The paywall Intent names the magazine under "newspaper", not "testata" as the reader's
		// does.
		assertEquals("2014I", paywall.getStringExtra("issue"));
		assertEquals("SPE", paywall.getStringExtra("newspaper"));

		editions.performItemClick(editions.getAdapter().getView(0, null, editions), 0, 0);
		speciali.findViewById(R.id.itempager_img_cover_bg).performClick();
		Intent reader = nextStarted(host, LoaderSfoglio.class, 15000);
		assertEquals("SPE", reader.getStringExtra("testata"));
		assertEquals("EST", reader.getStringExtra("edizione"));
		assertEquals("2015E", reader.getStringExtra("issue"));
	}
}
