/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.jrpc.RPCError with only the members the project calls (a failed remote procedure call).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.jrpc;

public class RPCError extends Exception {

    public RPCError(String message) {
        super(message);
    }
}
