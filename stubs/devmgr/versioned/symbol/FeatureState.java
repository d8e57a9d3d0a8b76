/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.FeatureState with only the members the project calls (a premium feature).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class FeatureState {

    SYMbolEnum featureId;
    boolean isEnabled;

    public SYMbolEnum getFeatureId() {
        return featureId;
    }

    public boolean getIsEnabled() {
        return isEnabled;
    }
}
