/*
 * STAND-IN, not the NetApp Manageability SDK: the exception NaServer.invokeElem throws when the filer answers an API
 * call with status="failed" (or, here, has no answer file for it). With the SDK, use its jar instead.
 */
package netapp.manage;

public class NaAPIFailedException extends Exception {

    public NaAPIFailedException(String reason) {
        super(reason);
    }
}
