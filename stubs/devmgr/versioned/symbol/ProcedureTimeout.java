/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.ProcedureTimeout with only the members the project
 * calls (the time a client waits for a remote procedure). The stand-in answers without a network, so every procedure
 * gets the same 60 seconds. With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class ProcedureTimeout {

    public int getProcTimeout(int procedure) {
        return 60000;
    }
}
