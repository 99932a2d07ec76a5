/*
 * Serializable snapshot of an Arrichimento: the constructor copies its size, position, title,
 * description, page number, type and URL into public fields so it can be written with Java object
 * serialization.
 */
package it.taldalor.sfogliatore;

import it.taldalor.sfogliatore.timone.pagine.Arrichimento;

import java.io.Serializable;

/**
 * Copia serializzabile di un arricchimento, salvata su file
 *
 */
public class ArrListino implements Serializable {
	private static final long serialVersionUID = 5432398037724089846L;
	public double width;
	public double height;
	public double top;
	public double left;
	public String title;
	public String descrizione;
	public int nPagina;
	public String tipo;
	public String url;
	public ArrListino(Arrichimento arr) {
		this.width=arr.width;
		this.height=arr.height;
		this.top=arr.top;
		this.left=arr.left;
		this.title=arr.titolo;
		this.descrizione=arr.descrizione;
		this.nPagina=arr.npagina;
		this.tipo=arr.tipo;
		this.url=arr.url;
	}
}
