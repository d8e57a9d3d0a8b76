/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.VolumeCandidate with only the members the project calls.
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class VolumeCandidate {

    ProtectionInformationCapabilities protectionInformationCapabilities;
    CandidateSelectionType candidateSelectionType;
    long usableSize;
    SecurityType securityType;
    DriveRefList driveRefList;

    public ProtectionInformationCapabilities getProtectionInformationCapabilities() {
        return protectionInformationCapabilities;
    }

    public CandidateSelectionType getCandidateSelectionType() {
        return candidateSelectionType;
    }

    public long getUsableSize() {
        return usableSize;
    }

    public SecurityType getSecurityType() {
        return securityType;
    }

    public DriveRefList getDriveRefList() {
        return driveRefList;
    }
}
