/*
 * Mutable holder for one favourite article row: id, title, author line, subtitle, kicker, text,
 * section description and page number. Every setter stores its value as given, except the author
 * line and the text, where the literal string "null" is stored as empty.
 */
package it.taldalor.models;

public class PreferitoRow 
{
	private String artID; 
	private String titolo;
	private String firma;
	private String sottotitolo;
	private String occhiello;
	private String testo;
	private String sezione_descr;
	private String nPagina;
	
	public String getArtID() {
		return artID;
	}
	public void setArtID(String artID) {
		this.artID = artID;
	}
	public String getTitolo() {
		return titolo;
	}
	public void setTitolo(String titolo) {
		this.titolo = titolo;
	}
	public String getFirma() {
		return firma;
	}
	public void setFirma(String firma) {
		// A literal "null" string becomes empty, so setFirma("null") makes getFirma return ""
		// rather than the word; any other value, including "", is kept as is.
		if(!firma.equals("null"))
			this.firma = firma;
		else
			this.firma = "";
	}
	public String getSottotitolo() {
		return sottotitolo;
	}
	public void setSottotitolo(String sottotitolo) {
		this.sottotitolo = sottotitolo;
	}
	public String getOcchiello() {
		return occhiello;
	}
	public void setOcchiello(String occhiello) {
		this.occhiello = occhiello;
	}
	public String getTesto() {
		return testo;
	}
	public void setTesto(String testo) {
		// Same rule as setFirma: "null" is stored as "", and every other value is stored
		// unchanged.
		if(!testo.equals("null"))
			this.testo = testo;
		else
			this.testo = "";
	}
	public String getSezione_descr() {
		return sezione_descr;
	}
	public void setSezione_descr(String sezione_descr) {
		this.sezione_descr = sezione_descr;
	}
	public String getnPagina() {
		return nPagina;
	}
	public void setnPagina(String nPagina) {
		this.nPagina = nPagina;
	}	
}
