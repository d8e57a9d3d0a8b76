/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.SAData with only the members the project calls (the array data).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class SAData {

    SAIdentifier saId;

    public SAIdentifier getSaId() {
        return saId;
    }
}
