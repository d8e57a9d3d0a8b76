/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.VolumeCandidateRequestData with only the members the project calls.
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class VolumeCandidateRequestData {

    SYMbolEnum type = new SYMbolEnum(0);
    DiskPoolVolumeCandidateRequestData diskPoolVolumeCandidateRequestData = new DiskPoolVolumeCandidateRequestData();

    public SYMbolEnum getType() {
        return type;
    }

    public DiskPoolVolumeCandidateRequestData getDiskPoolVolumeCandidateRequestData() {
        return diskPoolVolumeCandidateRequestData;
    }
}
