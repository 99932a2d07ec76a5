/*
 * Holds one photo, filled through its setters; getPath and getDescrizione give back the stored
 * values unchanged.
 */
package it.taldalor.sfogliatore.articolo;

/**
 * A photo of an article, a row of the foto table: path is the image's path under the issue's
 * deploy folder, descrizione its caption (HTML).
 */
public class Foto {

	private String id;
	private String path;
	private String descrizione;

	public void setId(String id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}
}
