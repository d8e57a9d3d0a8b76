/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.VolumeCandidateRequest with only the members the project calls.
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class VolumeCandidateRequest {

    SecurityType securityType;
    CandidateSelectionTypeData candidateSelectionType;
    PhysicalDriveType phyDriveType;
    DriveMediaType driveMediaType;
    boolean onlyProtectionInformationCapable;
    boolean dssPreallocEnabled;
    VolumeCandidateRequestData volumeCandidateRequestData = new VolumeCandidateRequestData();
    SYMbolEnum raidLevel = new SYMbolEnum(0);

    public VolumeCandidateRequestData getVolumeCandidateRequestData() {
        return volumeCandidateRequestData;
    }

    public SYMbolEnum getRaidLevel() {
        return raidLevel;
    }

    public void setSecurityType(SecurityType securityType) {
        this.securityType = securityType;
    }

    public void setCandidateSelectionType(CandidateSelectionTypeData candidateSelectionType) {
        this.candidateSelectionType = candidateSelectionType;
    }

    public void setPhyDriveType(PhysicalDriveType phyDriveType) {
        this.phyDriveType = phyDriveType;
    }

    public void setDriveMediaType(DriveMediaType driveMediaType) {
        this.driveMediaType = driveMediaType;
    }

    public void setOnlyProtectionInformationCapable(boolean onlyProtectionInformationCapable) {
        this.onlyProtectionInformationCapable = onlyProtectionInformationCapable;
    }

    public void setDssPreallocEnabled(boolean dssPreallocEnabled) {
        this.dssPreallocEnabled = dssPreallocEnabled;
    }
}
