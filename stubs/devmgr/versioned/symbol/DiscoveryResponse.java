/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.DiscoveryResponse with only the members the project calls (the answer of discoverControllers).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class DiscoveryResponse {

    AccessibleController[] controllers;

    public AccessibleController[] getControllers() {
        return controllers;
    }
}
