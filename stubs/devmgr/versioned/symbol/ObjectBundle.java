/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.ObjectBundle with only the members the project calls (the object graph).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class ObjectBundle {

    Controller[] controller = new Controller[0];
    Volume[] volume = new Volume[0];
    Drive[] drive = new Drive[0];
    Tray[] tray = new Tray[0];
    StorageArray sa = new StorageArray();

    public Controller[] getController() {
        return controller;
    }

    public Volume[] getVolume() {
        return volume;
    }

    public Drive[] getDrive() {
        return drive;
    }

    public Tray[] getTray() {
        return tray;
    }

    public StorageArray getSa() {
        return sa;
    }
}
