/*
 * Builds one shelf entry from an XML item element and then holds its values for reading; the found
 * flag is the only value that changes afterwards. The constructor reads everything once from the
 * item's main child: the type, the filter, edition-display and promo flags, the testata, the
 * issues directly under main, every edizione, the optional scaffale block and, for type 5, the
 * weblink fields. ProfiloUtility.mergePreferiti later marks entries with setFound and prunes the
 * shelf list by reading getAbilita_filtro, getTestata_id and getEdizioni.
 */
package it.taldalor.models;

import java.io.Serializable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ItemScaffale implements Serializable
{
	private static final long serialVersionUID = -492686965407301480L;
	
	private int type;
	private int abilita_filtro=0; /* 1 indica se applicare filtro su profilo*/
	/**
	 * The constructor always overwrites this initial value and sets 0 when the attribute is
	 * absent.
	 */
	private int show_edizioni=1;
	private boolean checkScaffale=false;

	private int promo; /* se = 1 legge l'url del tag promo */
	private String promo_url;

	private String scaffale_descrizione;
	private String scaffale_thumb;
	private String scaffale_icona;

	private String testata_id;
	private String testata_descrizione;
	private String issue_id;
	private String issue_descrizione;

	private String weblink_link;
	private String weblink_cover;
	private String weblink_descrizione;
	
	private double cover_height;
	private double cover_width;
	
	private Vector<IssueMag> issues = new Vector<IssueMag>();		// array di oggetti issue
	private Vector<Edizione> edizioni = new Vector<Edizione>();	// array di oggetti edizione

	/**
	 * Changed only through setFound and false after construction; mergePreferiti sets it when a
	 * preferred entry matches this item.
	 */
	private boolean found;
	
	public ItemScaffale(Element eleItem)
	{
		super();

		// The item must contain a main element, because every following attribute read goes
		// through it; only the first main descendant is used.
		Element main= ((Element)eleItem.getElementsByTagName("main").item(0));

		// The type is required and must be numeric: DOM getAttribute returns an empty string for a
		// missing attribute, and parseInt then throws NumberFormatException.
		this.type= Integer.parseInt(main.getAttribute("type"));
		
		if(main.getAttribute("abilita_filtro")!=null && !main.getAttribute("abilita_filtro").equals(""))
			abilita_filtro = Integer.parseInt(main.getAttribute("abilita_filtro"));
		
		if(main.hasAttribute("show_edizioni"))
			this.show_edizioni= Integer.parseInt(main.getAttribute("show_edizioni"));
		else
			this.show_edizioni= 0;

		if(main.getAttribute("promo")!=null && !main.getAttribute("promo").equals(""))
			this.promo=Integer.parseInt(main.getAttribute("promo"));
		else
			this.promo=0;
		
		// The testata is optional; without it testata_id stays null, and mergePreferiti checks for
		// that before its first match.
		Element eleTestata=((Element)main.getElementsByTagName("testata").item(0));
		if(eleTestata!=null)
		{
			this.testata_id = eleTestata.getAttribute("id");
			this.testata_descrizione=eleTestata.getTextContent();
		}
		
		/* Gestione issues: per ogni tag issue figlio di main (non quelli dentro le edizioni) creo un issue mag */
		NodeList nodeIssues = main.getElementsByTagName("issue");
		for (int i = 0; i < nodeIssues.getLength(); i++) 
		{
			Element eleIssue = ((Element) nodeIssues.item(i));
			if(eleIssue.getParentNode() == main)
				this.issues.add(new IssueMag(eleIssue));
		}

		// With promo set to 1, main must contain a promo element with a url child; only the text
		// of the first url is kept.
		if(this.promo == 1)
			this.promo_url = ((Element)main.getElementsByTagName("promo").item(0)).getElementsByTagName("url").item(0).getTextContent();
		
		/* Gestione edizioni */
		if(main.getElementsByTagName("edizione")!=null && main.getElementsByTagName("edizione").getLength()>0)
		{
			// Unlike issues, every edizione descendant is taken at any depth, and each one is
			// built with this item's type.
			NodeList nodeEdizioni = main.getElementsByTagName("edizione");
			if(nodeEdizioni!=null)
			{
				for (int i = 0; i < nodeEdizioni.getLength(); i++) 
				{
					Element eleEdizione = ((Element) nodeEdizioni.item(i));
					this.edizioni.add(new Edizione(this.type, eleEdizione));
				}
			}
		}
		
		/* Gestione tag scaffale */
		Element scaffale = ((Element)eleItem.getElementsByTagName("scaffale").item(0));
		// When present, scaffale needs descrizione, thumb and icona children; checkScaffale
		// records that the block was read.
		if(scaffale!=null)
		{
			this.scaffale_descrizione = scaffale.getElementsByTagName("descrizione").item(0).getTextContent();
			this.scaffale_thumb = scaffale.getElementsByTagName("thumb").item(0).getTextContent();
			this.scaffale_icona = scaffale.getElementsByTagName("icona").item(0).getTextContent();
			this.checkScaffale=true;
		}
		
		/* type 5 = weblink */
		if(this.type == 5)
		{
			// These tags are searched anywhere under the item, not only under main, and all three
			// must exist for type 5.
			this.weblink_link= eleItem.getElementsByTagName("weblink_link").item(0).getTextContent();
			this.weblink_cover= eleItem.getElementsByTagName("weblink_cover").item(0).getTextContent();
			this.weblink_descrizione= eleItem.getElementsByTagName("weblink_descrizione").item(0).getTextContent();
		}
	}

	public boolean isCheckScaffale() {
		return checkScaffale;
	}
	
	public String getWeblink_cover() {
		return weblink_cover;
	}

	public String getWeblink_descrizione() {
		return weblink_descrizione;
	}
	
	public String getWeblink_link() {
		return weblink_link;
	}

	public Vector<IssueMag> getIssues() {
		return issues;
	}
	
	public double getCover_height() {
		return cover_height;
	}

	public double getCover_width() {
		return cover_width;
	}
	
	public int getType() 
	{
		return type;
	}

	public int getPromo() 
	{
		return promo;
	}

	public String getTestata_id() 
	{
		return testata_id;
	}

	public String getTestata_descrizione() 
	{
		return testata_descrizione;
	}

	public String getIssue_id() 
	{
		return issue_id;
	}

	public String getIssue_descrizione() 
	{
		return issue_descrizione;
	}

	public String getPromo_url() 
	{
		return promo_url;
	}

	public Vector<Edizione> getEdizioni()
	{
		return edizioni;
	}

	public String getScaffale_descrizione() 
	{
		return scaffale_descrizione;
	}

	public String getScaffale_thumb() 
	{
		return scaffale_thumb;
	}

	public String getScaffale_icona() 
	{
		return scaffale_icona;
	}

	public int getShow_edizioni()
	{
		return show_edizioni;
	}
	
	public int getAbilita_filtro() {
		return abilita_filtro;
	}

	public boolean isFound() {
		return found;
	}

	public void setFound(boolean found) {
		this.found = found;
	}
}
