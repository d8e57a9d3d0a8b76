/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.PhysicalDriveType with only the members the project calls (a physical drive type code).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class PhysicalDriveType extends SYMbolEnum {

    public PhysicalDriveType(int value) {
        super(value);
    }
}
