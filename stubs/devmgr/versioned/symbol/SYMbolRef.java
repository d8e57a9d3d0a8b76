/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.SYMbolRef with only the members the project calls (an object reference token).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class SYMbolRef {

    byte[] refToken;

    public SYMbolRef(byte[] refToken) {
        this.refToken = refToken;
    }

    public byte[] getRefToken() {
        return refToken;
    }
}
