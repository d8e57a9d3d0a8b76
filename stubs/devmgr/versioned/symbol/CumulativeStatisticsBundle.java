/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.CumulativeStatisticsBundle with only the members the project calls (the counters of one object at one time).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class CumulativeStatisticsBundle {

    ObjectReference objectRef;
    long observationTime;
    CounterGroup[] counterGroup;

    public ObjectReference getObjectRef() {
        return objectRef;
    }

    public long getObservationTime() {
        return observationTime;
    }

    public CounterGroup[] getCounterGroup() {
        return counterGroup;
    }
}
