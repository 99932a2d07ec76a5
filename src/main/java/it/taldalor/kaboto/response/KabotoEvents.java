/*
 * Callback pair through which a request reports either a parsed reply or a failure.
 */
package it.taldalor.kaboto.response;

public interface KabotoEvents<C> {

    void responseOK(C kbtResponse);

    void responseKO();

}
