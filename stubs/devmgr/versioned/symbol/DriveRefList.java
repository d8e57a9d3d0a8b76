/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.DriveRefList with only the members the project calls.
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class DriveRefList {

    DriveRef[] driveRef;

    public DriveRef[] getDriveRef() {
        return driveRef;
    }

    public void setDriveRef(DriveRef[] driveRef) {
        this.driveRef = driveRef;
    }
}
