/*
 * Holds one search result row: a page number plus text, title and section strings; the constructor
 * takes titolo before sezione.
 */
package it.taldalor.sfogliatore.flipper.funzioni;

class RigaRicerca{
	private int pagina; 
	private String testo;
	private String sezione;
	private String titolo;

	public String getTitolo() {
		return titolo;
	}

	public String getSezione() {
		return sezione;
	}

	public int getPagina() {
		return pagina;
	}

	public String getTesto() {
		return testo;
	}

	public RigaRicerca(int pagina, String testo, String titolo, String sezione){
		this.pagina = pagina; this.testo = testo; this.sezione = sezione; this.titolo = titolo;
	}
}
