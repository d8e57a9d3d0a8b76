/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.VolumeUsageHint with only the members the project calls.
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class VolumeUsageHint {

    SYMbolEnum usageHint;
    int segmentSize;
    int readAhead;

    public SYMbolEnum getUsageHint() {
        return usageHint;
    }

    public int getSegmentSize() {
        return segmentSize;
    }

    public int getReadAhead() {
        return readAhead;
    }
}
