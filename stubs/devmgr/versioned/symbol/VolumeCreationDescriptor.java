/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.VolumeCreationDescriptor with only the members the project calls.
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class VolumeCreationDescriptor {

    VolumeCandidate candidate;
    long capacity;
    UserAssignedLabel label;
    UserAssignedLabel volumeGroupLabel;
    ControllerRef manager;
    int segmentSize;
    int readAhead;
    boolean writeZeros;
    boolean noMapping;
    ProtectionType protectionType;

    public void setCandidate(VolumeCandidate candidate) {
        this.candidate = candidate;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    public void setLabel(UserAssignedLabel label) {
        this.label = label;
    }

    public void setVolumeGroupLabel(UserAssignedLabel volumeGroupLabel) {
        this.volumeGroupLabel = volumeGroupLabel;
    }

    public void setManager(ControllerRef manager) {
        this.manager = manager;
    }

    public void setSegmentSize(int segmentSize) {
        this.segmentSize = segmentSize;
    }

    public void setReadAhead(int readAhead) {
        this.readAhead = readAhead;
    }

    public void setWriteZeros(boolean writeZeros) {
        this.writeZeros = writeZeros;
    }

    public void setNoMapping(boolean noMapping) {
        this.noMapping = noMapping;
    }

    public void setProtectionType(ProtectionType protectionType) {
        this.protectionType = protectionType;
    }
}
