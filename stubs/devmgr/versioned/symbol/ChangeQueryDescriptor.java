/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.ChangeQueryDescriptor with only the members the project calls.
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class ChangeQueryDescriptor {

    ChangeState lastKnown = new ChangeState();
    int maxWait;

    public ChangeState getLastKnown() {
        return lastKnown;
    }

    public void setMaxWait(int maxWait) {
        this.maxWait = maxWait;
    }
}
