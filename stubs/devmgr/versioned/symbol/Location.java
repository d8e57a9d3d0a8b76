/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.Location with only the members the project calls (where a component sits).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class Location {

    int slot;
    int locationPosition;
    LocationParent locationParent;

    public int getSlot() {
        return slot;
    }

    public int getLocationPosition() {
        return locationPosition;
    }

    public LocationParent getLocationParent() {
        return locationParent;
    }
}
