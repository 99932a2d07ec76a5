/*
 * Holds one edition entry read from an XML element. When its type is 2 it also holds a testata and
 * issue reference. A found flag is set by callers after construction.
 */
package it.taldalor.models;

import java.io.Serializable;

import org.w3c.dom.Element;

public class Edizione implements Serializable {


	private static final long serialVersionUID = -2539573142267699713L;

	private int type;
		private String testata;
		private String issue;
		private String descrizione_issue;	

		private String id;
		private String versione;
		private String descrizione;
		private String avail_start_dttm;
		private String position;
		private double cover_width;
		private double cover_height;
		
		/**
		 * The constructor never sets this, so it starts false until setFound is called.
		 */
		private boolean found;
		

		public Edizione(int type, Element eleEdizione){			
			this.type = type;
			
			id = eleEdizione.getAttribute("id");
			versione = eleEdizione.getAttribute("versione");
			avail_start_dttm = eleEdizione.getAttribute("avail_start_dttm");
			
			// A missing position attribute is stored as the text "0" rather than null.
			if(eleEdizione.hasAttribute("position")){
				position = eleEdizione.getAttribute("position");
			}else{
				position = "0";
			}
			
			// Prefers the first "descrizione" descendant. Without one, the element's whole text
			// content is used, which includes the text of all its children.
			if(eleEdizione.getElementsByTagName("descrizione")!=null && eleEdizione.getElementsByTagName("descrizione").item(0)!=null){
				descrizione = eleEdizione.getElementsByTagName("descrizione").item(0).getTextContent();
			}else{
				descrizione = eleEdizione.getTextContent();
			}
			
			// Type 2 requires "testata" and "issue" descendants: if either is missing, item(0) is
			// null and the cast-and-read throws NullPointerException. Other types leave these
			// three fields null.
			if(this.type==2){
				testata = ((Element)eleEdizione.getElementsByTagName("testata").item(0)).getAttribute("id");
				issue = ((Element)eleEdizione.getElementsByTagName("issue").item(0)).getAttribute("id");
				descrizione_issue = eleEdizione.getElementsByTagName("issue").item(0).getTextContent();
			}
			
			// Cover sizes stay 0.0 when the attribute is absent. A present but non-numeric value
			// throws NumberFormatException out of the constructor.
			if(eleEdizione.hasAttribute("cover_width"))
				cover_width = Double.parseDouble(eleEdizione.getAttribute("cover_width"));
			if(eleEdizione.hasAttribute("cover_height"))
				cover_height = Double.parseDouble(eleEdizione.getAttribute("cover_height"));
		}

		
		public int getType() {
			return type;
		}


		public String getTestata() {
			return testata;
		}


		public String getIssue() {
			return issue;
		}


		public String getDescrizione_issue() {
			return descrizione_issue;
		}


		public String getId() {
			return id;
		}


		public String getVersione() {
			return versione;
		}


		public String getDescrizione() {
			return descrizione;
		}


		public String getAvail_start_dttm() {
			return avail_start_dttm;
		}


		public String getPosition() {
			return position;
		}


		public double getCover_width() {
			return cover_width;
		}


		public double getCover_height() {
			return cover_height;
		}


		public boolean isFound() {
			return found;
		}


		public void setFound(boolean found) {
			this.found = found;
		}
		
		

}
