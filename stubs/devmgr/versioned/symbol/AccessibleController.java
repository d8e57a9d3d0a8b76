/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.AccessibleController with only the members the project calls (a controller found by discovery).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class AccessibleController {

    ControllerRef thisController;
    SAIdentifier saId;

    public ControllerRef getThisController() {
        return thisController;
    }

    public SAIdentifier getSaId() {
        return saId;
    }
}
