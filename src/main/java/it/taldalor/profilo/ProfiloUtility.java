/*
 * Keeps the device's profile state in the app's private SharedPreferences file, named after the
 * package: whether the favourites filter is on, the logged-in username and the subscription flag.
 * ProfiloSSO writes these after login and unbind. mergePreferiti uses the filter flag and an
 * authorization result to prune a shelf list down to the favourite testate and editions. Every
 * setter uses commit, so the value is saved before the setter returns.
 */
package it.taldalor.profilo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import it.taldalor.models.AvailIssuesScaffale;
import it.taldalor.models.Edizione;
import it.taldalor.models.ItemScaffale;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfiloUtility
{	
	private static final String FILTRO = "PREFERRED_ENABLED";
	/**
	 * The filter counts as enabled until a value is saved.
	 */
	private static final boolean DEFAULT_FILTRO = true;
	private static final String USERNAME="USERNAME";
	private static final String SUBSCRIBED="SUBSCRIBED";
	
	/**
	 * Makes two passes over the same shelf list: the first marks matches, the second removes
	 * entries, so nothing is removed while preferred entries are still being matched. Each
	 * preferred entry has the form testata_edizione, and an edizione of "*" matches every edition.
	 * Example: with "ABC_01", an item whose testata_id is ABC is marked, and its edition 01 is
	 * marked if that edition's own testata is null or ABC.
	 */
	public static void mergePreferiti(Activity activity, AvailIssuesScaffale availIssueScaffale, 	Object[] resultSSO)
	{
		if(!isFiltroEnabled(activity))
			return;
		
		/* Utilizzo la variabile result, che contiene il risultato dell'autorizzazione alla richiesta sul preferiti a webservices */
		if(resultSSO!=null && resultSSO[0].equals("OK"))
		{
			/*  Ricavo l'oggetto Json dal result */
			JSONObject object = (JSONObject)resultSSO[2];
			
			/* Faccio il merge solo se preferredi è maggiore di 0 */
			try
			{
				// A reply without result.data.preferred throws JSONException before any removal,
				// so the list keeps all its entries.
				JSONArray preferred =  object.getJSONObject("result").getJSONObject("data").getJSONArray("preferred");
				
				/* Ciclo preferredi */
				if(preferred.length()>0)
				{
					/* Per ogni preferred */
					for(int i=0; i<preferred.length();i++)
					{
						String[] arrayPre = ((String)preferred.get(i)).split("_");
						
						/* Ciclo l'oggetto availissue */
						for(ItemScaffale itemS : availIssueScaffale.getItemsScaffale())
						{
							// A testata match alone marks the item, even when it has no editions.
							if(itemS!=null && itemS.getTestata_id()!=null && itemS.getTestata_id().equals(arrayPre[0]))
							{
								itemS.setFound(true);
							}
							
							/* Prima controllo le edizioni dell'testata di primo livello */
							if(itemS.getEdizioni()!=null && itemS.getEdizioni().size()>0)
							{
								/* Ciclo tutte le edizioni disponibili dell'issue */
								for(Edizione edizione:itemS.getEdizioni())
								{
									/* Se edizione null */
									if(edizione.getTestata()==null)
									{
										/* Controllo che l'id testata sia uguale testata_id del primo livello */
										if(itemS.getTestata_id().equals(arrayPre[0]))
										{
											/* E' lo stesso id dell'edizione */
											if(edizione.getId().equals(arrayPre[1]) || arrayPre[1].equals("*"))
											{
												itemS.setFound(true);
												edizione.setFound(true);
											}
										}
									}
									else
									{
										/* Controllo che l'id testata sia uguale testata_id dell'edizione */
										if(edizione.getTestata().equals(arrayPre[0]))
										{
											/* E' lo stesso id dell'edizione */
											if(edizione.getId().equals(arrayPre[1]) || arrayPre[1].equals("*"))
											{
												itemS.setFound(true);
												edizione.setFound(true);
											}
										}
									}
								}
							}
						}
					}
					
					/* Ciclo di nuovo l'oggetto availissue e rimuovo le issue o edizioni filtrabili che non sono state trovate */
					for(Iterator<ItemScaffale> it = availIssueScaffale.getItemsScaffale().iterator(); it.hasNext();)
					{
						// Prendo l'item dell'iteratore
						ItemScaffale itemS = it.next();	
						
						// An item survives if it was matched or is not filterable (abilita_filtro
						// other than 1), and only filterable items lose their unmatched editions.
						// Example: abilita_filtro 1 with editions 01 and 02, where only 01
						// matched, removes 02 and keeps the item.
						if(itemS.isFound() || itemS.getAbilita_filtro()!=1)
						{
							// Ciclo edizioni
							for(Iterator<Edizione> it1 = itemS.getEdizioni().iterator(); it1.hasNext();)
							{
								Edizione edizione = it1.next();
								if(!edizione.isFound() && itemS.getAbilita_filtro()==1)
								{
									it1.remove();
								}
							}
							
							// Any kept item left with no editions is removed too, including a
							// non-filterable item that had none to start with.
							if(itemS.getEdizioni().size()==0)
								it.remove();
						}
						else
							it.remove();
					}
				}
			}
			catch (JSONException e) {
				/* Nulla da fare */
			}
		}
	}
	
	public static void enableFiltro(Activity activity, boolean status)
	{
		/* Salvo lo stato del filtro nelle preferenze del pacchetto */
		SharedPreferences mySPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		mySPrefs.edit().putBoolean(ProfiloUtility.FILTRO, status).commit();
	}
	
	public static boolean isFiltroEnabled(Activity activity)
	{
		SharedPreferences  mySPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		return mySPrefs.getBoolean(ProfiloUtility.FILTRO, ProfiloUtility.DEFAULT_FILTRO);
	}
	
	public static String getUsername(Activity activity)
	{
		SharedPreferences  mySPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		return mySPrefs.getString(ProfiloUtility.USERNAME, "");
	}
	
	public static void setUsername(Activity activity, String username)
	{
		SharedPreferences mySPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		mySPrefs.edit().putString(ProfiloUtility.USERNAME, username).commit();
	}
	
	public static boolean isLogged(Activity activity)
	{
		SharedPreferences  mySPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		// Logged in means the stored username is not empty; unbind clears it, and a login whose
		// username is "null" leaves it empty.
		return !mySPrefs.getString(ProfiloUtility.USERNAME,"").equals("");
	}
	
	public static void setSubscribed(Activity activity, boolean status)
	{
		SharedPreferences  mySPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		mySPrefs.edit().putBoolean(ProfiloUtility.SUBSCRIBED, status).commit();
	}
	
	public static boolean isSubscribed(Activity activity)
	{
		SharedPreferences  mySPrefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		// Returns true when login never stored a subscription value.
		return mySPrefs.getBoolean(ProfiloUtility.SUBSCRIBED, true);
	}
}
