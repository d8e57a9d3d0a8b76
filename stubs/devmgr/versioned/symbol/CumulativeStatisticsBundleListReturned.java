/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.CumulativeStatisticsBundleListReturned with only the members the project calls.
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class CumulativeStatisticsBundleListReturned {

    CumulativeStatisticsBundle[] statBundle;

    public CumulativeStatisticsBundle[] getStatBundle() {
        return statBundle;
    }
}
