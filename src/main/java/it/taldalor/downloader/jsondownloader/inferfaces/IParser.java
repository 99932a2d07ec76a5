/*
 * Callback that reports a parsed result object, or a parse failure flag.
 */
package it.taldalor.downloader.jsondownloader.inferfaces;

public interface IParser {

	public void parseCompleted(Object obj);
	public void parseError(boolean error);
}
