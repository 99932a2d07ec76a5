/*
 * A single gallery photo: its 1-based number, image URL and descrizione.
 */
package it.taldalor.sfogliatore.arricchimenti;

public class Foto {
	public int nFoto = 0;
	public String url;
	public String descrizione;
}
