/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.SYMbolEnum with only the members the project calls (the base of its int-valued codes).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class SYMbolEnum {

    int value;

    public SYMbolEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
