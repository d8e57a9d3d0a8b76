/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.CandidateSelectionTypeData with only the members the project calls.
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class CandidateSelectionTypeData {

    CandidateSelectionType candidateSelectionType;
    DriveRefList driveRefList;

    public void setCandidateSelectionType(CandidateSelectionType candidateSelectionType) {
        this.candidateSelectionType = candidateSelectionType;
    }

    public void setDriveRefList(DriveRefList driveRefList) {
        this.driveRefList = driveRefList;
    }
}
