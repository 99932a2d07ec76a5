/*
 * Talks to an SSO server for device bind, unbind, login and content authorization, and shows
 * simple progress and alert dialogs. Each action appends ctx=device, its own act name and the app
 * and device identifiers to endPoint, then calls getResult, which fetches the body through
 * Utility.getStringFromUrl and parses it as JSON. The actions turn the JSON status into an array
 * holding status, message and JSON. Login and unbind also update the username, subscription and
 * filter preferences through ProfiloUtility.
 */
package it.taldalor.profilo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import it.taldalor.utility.Utility;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfiloSSO 
{

	public String endPoint; //endpoint server SSO
	public String deviceType; //tipologia apparato
	public String appID; //identificativo app sul server di SSO
    public String appVer;// versione dell'app
	public String deviceID; //identificativo dell'apparato
	/**
	 * The dialog from the latest showProgress call; hideProgress dismisses it.
	 */
	private ProgressDialog progress;
	
	public ProfiloSSO(String endPoint, String deviceType, String appName, String appVersion, String deviceID)
	{
		super();
		this.endPoint = endPoint;
		this.deviceType = deviceType;
		this.appID = appName;
		this.appVer = appVersion;
		this.deviceID = deviceID;
	}

	/* RETURNVALUE[]
	 * 0=stato (OK KO ERR)
	 * 1=stringa messaggio
	 * 2=oggetto json
	 */
	public Object[] bind(Activity activity, String username, String password)
	{
		// Whitespace is trimmed from both credentials before they are sent.
		String trimmedUsername = username.trim();
		String trimmedPassword = password.trim();
		/* Le credenziali vanno nel corpo della POST, non nella query string */
		HashMap<String, String> credenziali = new HashMap<String, String>();
		credenziali.put("username", trimmedUsername);
		credenziali.put("password", trimmedPassword);
		Object[] returnValue = new Object[3];
		// Query values are joined without encoding, so the identifiers must already be valid in a
		// URL.
		String urlConnection = endPoint+"?ctx=device&act=bind&appid="+ appID+"&appv="+appVer+"&deviceid="+ deviceID+"&type="+deviceType;
		Object[] result = getResult(urlConnection, credenziali);
		// The JSON reply is inspected only when getResult reports OK; otherwise the else branch
		// hands back getResult's own array.
		if(result[0].equals("OK"))
		{
			JSONObject jsonResult = (JSONObject)result[1];
			try
			{
				// A status other than OK or KO leaves every slot null. A missing status, result or
				// msg key gives ERR with the exception text.
				if(jsonResult.getString("status").equals("OK"))
				{
					returnValue[0]= "OK";
					
					returnValue[2]= jsonResult;
					returnValue[1]= jsonResult.getJSONObject("result").getString("msg");
				}
				else if(jsonResult.getString("status").equals("KO"))
				{
					returnValue[0]= "KO";
					returnValue[1]= jsonResult.getJSONObject("result").getString("msg");  
				}
			}
			catch (JSONException e)
			{
				returnValue[0]= "ERR";
				returnValue[1]= e.toString();
			}
		}
		else
		{
			// This array from getResult has two slots, so callers must read index 2 only when
			// index 0 is OK.
			returnValue=result;
		}
		return returnValue;
	}
	
	public Object[] unbind(Activity activity)
	{
		Object[] returnValue = new Object[3];
		String urlConnection = endPoint+"?ctx=device&act=unbind&appid="+ appID+"&appv="+appVer+"&deviceid="+deviceID+"&type="+deviceType;
		Object[] result = getResult(urlConnection);
		if(result[0].equals("OK"))
		{
			JSONObject jsonResult = (JSONObject)result[1];
			try
			{
				// On success the favourites filter is switched back on, so the next mergePreferiti
				// call prunes the shelf again.
				if(jsonResult.getString("status").equals("OK"))
				{
					/* Abilita filtro dei preferiti + utenza vuota */
					ProfiloUtility.enableFiltro(activity, true);
					ProfiloUtility.setUsername(activity, "");
					returnValue[0]= "OK";
					returnValue[1]= jsonResult.getJSONObject("result").getString("msg");
				}
				else
				{
					// Unlike bind, any status other than OK is reported here as KO.
					returnValue[0]= "KO";
					returnValue[1]= jsonResult.getJSONObject("result").getString("msg"); 
				}
			}
			catch (JSONException e)
			{
				returnValue[0]= "ERR";
				returnValue[1]= e.toString();
			}
			
			/* Svuoto comunque il nome utente nelle preferenze */
			ProfiloUtility.setUsername(activity, "");
		}
		else
		{
			returnValue=result;
		}
		return returnValue;
	}
	
	public Object[] authorization(String testata, String edizione, String issue, String avail_start_dttm, String position)
	{
		Object[] returnValue = new Object[3];
		// The testata, edizione, issue, availability start and position values go into the query
		// as n, e, i, pd and x.
		String urlConnection = endPoint+"?ctx=device&act=auth&appid="+ appID+"&appv="+appVer+"&deviceid="+ deviceID+"&type="+deviceType+"&n="+testata+"&e="+edizione+"&i="+issue+"&pd="+avail_start_dttm+"&x="+position;
		Object[] result = getResult(urlConnection);
		if(result[0].equals("OK"))
		{
			JSONObject jsonResult = (JSONObject) result[1];
			try
			{
				if(jsonResult.getString("status").equals("OK"))
				{
					returnValue[0]= "OK";
					returnValue[1]= jsonResult.getJSONObject("result").getString("msg");
					// ProfiloUtility.mergePreferiti reads result.data.preferred from the full JSON
					// kept in this slot.
					returnValue[2]= jsonResult;
				}
				else if(jsonResult.getString("status").equals("KO"))
				{
					returnValue[0]= "KO";
					returnValue[1]= jsonResult.getJSONObject("result").getString("msg");  
				}
			}
			catch (JSONException e)
			{
				returnValue[0]= "ERR";
				returnValue[1]= e.toString();
			}
		}
		else
		{
			returnValue=result;
		}
		return returnValue;
	}
	
	public Object[] login(Activity activity)
	{
		Object[] returnValue = new Object[3];
		String urlConnection = endPoint+"?ctx=device&act=login&appid="+ appID+"&appv="+appVer+"&deviceid="+ deviceID+"&type="+deviceType;
		Object[] result = getResult(urlConnection);
		
		if(result[0].equals("OK"))
		{
			JSONObject jsonResult = (JSONObject) result[1];
			try
			{
				if(jsonResult.getString("status").equals("OK"))
				{
					returnValue[0]= "OK";
					returnValue[2]= jsonResult;
					returnValue[1]= jsonResult.getJSONObject("result").getString("msg");
					
					// The data object is required: without it the JSONException branch replaces
					// the OK status already set with ERR, while index 2 still holds the JSON.
					JSONObject jsonData = jsonResult.getJSONObject("result").getJSONObject("data");
					
					/* Estraggo l'username */
					if(jsonData.has("username"))
					{
						String username = jsonData.getString("username");
						// A literal "null" string is stored as empty, so isLogged then reports the
						// device as not logged in.
						if(username.equals("null"))
							username="";
						
						ProfiloUtility.setUsername(activity,username);
					}
					
					/* Estraggo subscription */
					if(jsonData.has("subscribed"))
					{
						boolean subscribed = jsonData.getBoolean("subscribed");
						// Stored for ProfiloUtility.isSubscribed, which returns true when login
						// never saved a value.
						ProfiloUtility.setSubscribed(activity, subscribed);
					}
					
				}
				else if(jsonResult.getString("status").equals("KO"))
				{
					returnValue[0]= "KO";
					returnValue[1]= jsonResult.getJSONObject("result").getString("msg");  
				}
			}
			catch (JSONException e)
			{
				returnValue[0]= "ERR";
				returnValue[1]= e.toString();
			}
		}
		else
		{
			returnValue=result;
		}
		return returnValue;
	}
	
	
	
	/* RETURNVALUE[]
	 * 0=stato (OK ERR)
	 * 1=oggetto json o messaggio di errore
	 */
	public Object[] getResult(String urlConnection)
	{
		// A null form means no parameters are sent in a POST body.
		return getResult(urlConnection, null);
	}
	
	/* form: se non null, parametri inviati nel corpo di una POST */
	public Object[] getResult(String urlConnection, HashMap<String, String> form)
	{
		Object[] returnValue = new Object[2];
		
		// Utility.getStringFromUrl gives the status at index 0 and the body at index 1; only an OK
		// body is parsed as JSON.
		String[] result = Utility.getStringFromUrl(urlConnection, form);
		if(result!=null && result[0].equals("OK"))
		{
			try 
			{
				JSONObject object = new JSONObject(result[1]);
				returnValue[0]= "OK";
				returnValue[1]= object;
			} 
			catch (JSONException e)
			{
				returnValue[0]= "ERR";
				returnValue[1]= e.toString();
			}
		}
		else
		{
			// A non-OK or null result from Utility is passed through unchanged.
			returnValue= result;
		}
		
		return returnValue;
	}
	
	public void showProgress(Context c, String titolo)
	{
		// Each call creates a new dialog and replaces the stored one, so hideProgress dismisses
		// only the latest; the user cannot cancel it.
		progress = new ProgressDialog(c);
		progress.setTitle(titolo);
		progress.setMessage("Richiesta in corso");
		progress.setCancelable(false);
		progress.show();
	}
	
	public void hideProgress()
	{
		// Does nothing if showProgress was never called.
		if(progress!=null)
		{
			progress.dismiss();
		}
	}
	
	/**
	 * Builds the alert but does not show it, so the caller must call show() on the returned
	 * dialog; the OK button only dismisses it.
	 */
	public AlertDialog showAlertDialog(Context c, String title, String message)
	{
		// Creo l'alert
		AlertDialog.Builder builder = new AlertDialog.Builder(c);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
        
        return builder.create();
	}
}
