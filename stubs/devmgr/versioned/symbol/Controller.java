/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.Controller with only the members the project calls (a controller of the object graph).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class Controller {

    ControllerRef controllerRef;
    Location physicalLocation;
    String manufacturer;
    String productID;
    String appVersion;
    String modelName;

    public ControllerRef getControllerRef() {
        return controllerRef;
    }

    public Location getPhysicalLocation() {
        return physicalLocation;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getProductID() {
        return productID;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getModelName() {
        return modelName;
    }
}
