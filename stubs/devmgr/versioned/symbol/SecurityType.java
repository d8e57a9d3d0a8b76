/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.SecurityType with only the members the project calls (a security type code).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class SecurityType extends SYMbolEnum {

    public SecurityType(int value) {
        super(value);
    }
}
