/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.VolumeCounterGroup with only the members the project calls (cumulative volume counters).
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

public class VolumeCounterGroup {

    long readOps;
    long readBytes;
    long readTimeTotal;
    long writeOps;
    long writeBytes;
    long writeTimeTotal;
    long flashCacheReadHitOps;
    long flashCacheReadHitBytes;
    long flashCacheReadHitTimeTotal;

    public long getReadOps() {
        return readOps;
    }

    public long getReadBytes() {
        return readBytes;
    }

    public long getReadTimeTotal() {
        return readTimeTotal;
    }

    public long getWriteOps() {
        return writeOps;
    }

    public long getWriteBytes() {
        return writeBytes;
    }

    public long getWriteTimeTotal() {
        return writeTimeTotal;
    }

    public long getFlashCacheReadHitOps() {
        return flashCacheReadHitOps;
    }

    public long getFlashCacheReadHitBytes() {
        return flashCacheReadHitBytes;
    }

    public long getFlashCacheReadHitTimeTotal() {
        return flashCacheReadHitTimeTotal;
    }
}
