/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.StorageArray with only the members the project calls (the array part of the object graph).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class StorageArray {

    FeatureState[] featureState = new FeatureState[0];
    VolumeUsageHint[] usageHints = new VolumeUsageHint[0];

    public FeatureState[] getFeatureState() {
        return featureState;
    }

    public VolumeUsageHint[] getUsageHints() {
        return usageHints;
    }
}
