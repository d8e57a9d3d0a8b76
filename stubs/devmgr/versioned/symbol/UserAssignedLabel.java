/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.UserAssignedLabel with only the members the project calls.
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class UserAssignedLabel {

    byte[] value;

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}
