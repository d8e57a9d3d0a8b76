/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.Volume with only the members the project calls (a volume of the object graph).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class Volume {

    SYMbolRef volumeRef;
    ControllerRef currentManager;
    UserAssignedLabel label;

    public SYMbolRef getVolumeRef() {
        return volumeRef;
    }

    public ControllerRef getCurrentManager() {
        return currentManager;
    }

    public UserAssignedLabel getLabel() {
        return label;
    }
}
