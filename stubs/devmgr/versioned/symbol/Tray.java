/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.Tray with only the members the project calls.
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class Tray {

    SYMbolRef trayRef;
    SYMbolEnum type;
    int trayId;
    PhysicalDriveType[] driveTechnologies;

    public SYMbolRef getTrayRef() {
        return trayRef;
    }

    public SYMbolEnum getType() {
        return type;
    }

    public int getTrayId() {
        return trayId;
    }

    public PhysicalDriveType[] getDriveTechnologies() {
        return driveTechnologies;
    }
}
