/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.CounterGroupType with only the members the project calls (a statistics counter group type, 3 = volume code).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class CounterGroupType extends SYMbolEnum {

    public CounterGroupType(int value) {
        super(value);
    }
}
