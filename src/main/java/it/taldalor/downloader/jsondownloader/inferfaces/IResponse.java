/*
 * Callback that reports a completed result object, or a failure with no details.
 */
package it.taldalor.downloader.jsondownloader.inferfaces;

public interface IResponse {


    public void completed(Object obj);
    public void error();
}
