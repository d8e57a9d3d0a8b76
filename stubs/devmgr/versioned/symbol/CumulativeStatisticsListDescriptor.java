/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.CumulativeStatisticsListDescriptor with only the members the project calls (which counters to read).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class CumulativeStatisticsListDescriptor {

    CounterGroupType groupType;
    ObjectReference[] objectRef;

    public void setGroupType(CounterGroupType groupType) {
        this.groupType = groupType;
    }

    public void setObjectRef(ObjectReference[] objectRef) {
        this.objectRef = objectRef;
    }
}
