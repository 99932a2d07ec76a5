/*
 * Mutable holder for a favourites header: the testata, issue and edizione identifiers, their
 * descriptions, and the rows of favourite articles under them. Every field starts null and is only
 * set through its setter; none of the setters converts or checks its value.
 */
package it.taldalor.models;

import java.util.Vector;

public class PreferitoHeader 
{
	private String testata;
	private String issue;
	private String edizione;
	private String descrizione_testata;
	private String descrizione_issue;
	private String descrizione_edizione;
	
	/**
	 * Stays null until setPreferitiRow is called; the setter stores the vector it is given, so
	 * later changes the caller makes to that vector show through getPreferitiRow.
	 */
	private Vector<PreferitoRow> preferitiRow;

	public void setPreferitiRow(Vector<PreferitoRow> preferitiRow) 
	{
		this.preferitiRow = preferitiRow;
	}

	public Vector<PreferitoRow> getPreferitiRow() 
	{
		return preferitiRow;
	}

	public String getTestata() 
	{
		return testata;
	}

	public void setTestata(String testata) 
	{
		this.testata = testata;
	}

	public String getIssue() 
	{
		return issue;
	}

	public void setIssue(String issue) 
	{
		this.issue = issue;
	}

	public String getEdizione() 
	{
		return edizione;
	}

	public void setEdizione(String edizione)
	{
		this.edizione = edizione;
	}

	public String getDescrizione_testata() 
	{
		return descrizione_testata;
	}

	public void setDescrizione_testata(String descrizione_testata) 
	{
		this.descrizione_testata = descrizione_testata;
	}

	public String getDescrizione_issue() 
	{
		return descrizione_issue;
	}

	public void setDescrizione_issue(String descrizione_issue) 
	{
		this.descrizione_issue = descrizione_issue;
	}

	public String getDescrizione_edizione() 
	{
		return descrizione_edizione;
	}

	public void setDescrizione_edizione(String descrizione_edizione) 
	{
		this.descrizione_edizione = descrizione_edizione;
	}
}
