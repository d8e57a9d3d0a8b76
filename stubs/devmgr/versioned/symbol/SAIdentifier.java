/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.SAIdentifier with only the members the project calls (the array identity).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class SAIdentifier {

    byte[] worldWideName;

    public byte[] getWorldWideName() {
        return worldWideName;
    }
}
