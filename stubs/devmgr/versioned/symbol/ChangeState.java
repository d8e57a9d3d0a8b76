/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.ChangeState with only the members the project calls (the array's change state).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class ChangeState {

    long configGeneration;
    long lastCriticalMelSeqNumber;

    public long getConfigGeneration() {
        return configGeneration;
    }

    public void setConfigGeneration(long configGeneration) {
        this.configGeneration = configGeneration;
    }

    public void setLastCriticalMelSeqNumber(long lastCriticalMelSeqNumber) {
        this.lastCriticalMelSeqNumber = lastCriticalMelSeqNumber;
    }
}
