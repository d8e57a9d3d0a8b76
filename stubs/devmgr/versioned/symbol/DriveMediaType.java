/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.DriveMediaType with only the members the project calls (a drive media type code).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class DriveMediaType extends SYMbolEnum {

    public DriveMediaType(int value) {
        super(value);
    }
}
