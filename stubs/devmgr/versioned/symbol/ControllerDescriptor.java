/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.ControllerDescriptor with only the members the project calls.
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class ControllerDescriptor {

    SAIdentifier saId;
    ControllerRef controllerRef;

    public SAIdentifier getSaId() {
        return saId;
    }

    public void setSaId(SAIdentifier saId) {
        this.saId = saId;
    }

    public void setControllerRef(ControllerRef controllerRef) {
        this.controllerRef = controllerRef;
    }
}
