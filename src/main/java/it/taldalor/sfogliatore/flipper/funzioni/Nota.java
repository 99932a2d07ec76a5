/*
 * Holds one saved note: its database row id, the page it belongs to and its text, all fixed at
 * construction.
 */
package it.taldalor.sfogliatore.flipper.funzioni;

class Nota{
	private int id; 
	private int pagina; 
	private String testo;
	public int getId() {
		return id;
	}
	public int getPagina() {
		return pagina;
	}
	public String getTesto() {
		return testo;
	}
	public Nota(int id, int pagina, String testo){
		this.id = id; this.pagina = pagina; this.testo = testo;
	}
}
