/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.DriveRef with only the members the project calls (a reference token).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class DriveRef extends SYMbolRef {

    public DriveRef(byte[] refToken) {
        super(refToken);
    }
}
