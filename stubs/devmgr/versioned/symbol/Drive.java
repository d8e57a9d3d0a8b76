/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.Drive with only the members the project calls.
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class Drive {

    VolumeGroupRef currentVolumeGroupRef;
    boolean available;
    PhysicalDriveType phyDriveType;
    DriveMediaType driveMediaType;
    Location physicalLocation;
    DriveRef driveRef;
    boolean fdeCapable;

    public VolumeGroupRef getCurrentVolumeGroupRef() {
        return currentVolumeGroupRef;
    }

    public boolean getAvailable() {
        return available;
    }

    public PhysicalDriveType getPhyDriveType() {
        return phyDriveType;
    }

    public DriveMediaType getDriveMediaType() {
        return driveMediaType;
    }

    public Location getPhysicalLocation() {
        return physicalLocation;
    }

    public DriveRef getDriveRef() {
        return driveRef;
    }

    public boolean getFdeCapable() {
        return fdeCapable;
    }
}
