/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.LocationParent with only the members the project calls (the component holding a location).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class LocationParent {

    ObjectReference typedReference;

    public ObjectReference getTypedReference() {
        return typedReference;
    }
}
