/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.ProtectionType with only the members the project calls (a protection type code).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class ProtectionType extends SYMbolEnum {

    public ProtectionType(int value) {
        super(value);
    }
}
