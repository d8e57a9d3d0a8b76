/*
 * STAND-IN, not the SANtricity SYMbol API: devmgr.versioned.symbol.SYMbolAPIClientV1 with only the members the project
 * calls. It contacts no array: it answers from the description of one in the properties file that the system property
 * eseries.standin names (references are lower-case hex tokens):
 *   wwn=HEX                                  the array's world wide name
 *   controllers=REF,REF                      its controllers, each with controller.REF.slot (1 is A, 2 is B) and the
 *                                            strings controller.REF.manufacturer, .product, .version and .model
 *   volumes=REF,...                          its volumes, each with volume.REF.label and volume.REF.controller (owner)
 *   reading.N.time=SECONDS                   observation time of reading N = 1, 2, ...
 *   reading.N.REF=readOps,readBytes,readTimeTotal,writeOps,writeBytes,writeTimeTotal[,flash cache hit ops,bytes,time]
 *                                            a volume's cumulative counters at reading N (times in microseconds)
 *   reading.N.fail=MESSAGE                   instead of reading N, the Nth call fails with IOException(MESSAGE)
 *   generation=N                             configuration generation (getChangeState), 0 when left out
 * The Nth call of getCumulativeStatisticsBundles in this JVM answers reading N, every later call the last reading. No
 * file fails the connection (IOException); a volume without counters in the reading throws RPCError.
 * With the SDK, put its jar on the class path instead of the stand-in devmgr.versioned package.
 */
package devmgr.versioned.symbol;

import devmgr.versioned.jrpc.RPCError;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;

public class SYMbolAPIClientV1 {

    private static final Map<String, Integer> calls = new HashMap<>();
    private final String file = System.getProperty("eseries.standin", "eseries.properties");
    private final Properties array = new Properties();
    private int timeout;
    private SYMbolAuthGenerator authGenerator;

    public SYMbolAPIClientV1(InetAddress address, int port, boolean persistent) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            array.load(in);
        }
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setAuthGenerator(SYMbolAuthGenerator authGenerator) {
        this.authGenerator = authGenerator;
    }

    public void close() {
    }

    public InetAddress getLocalAddress() {
        return InetAddress.getLoopbackAddress();
    }

    public SAData getSAData() {
        SAData d = new SAData();
        d.saId = saId();
        return d;
    }

    public ChangeState getChangeState(ChangeQueryDescriptor query) {
        ChangeState s = new ChangeState();
        s.configGeneration = Long.parseLong(array.getProperty("generation", "0"));
        return s;
    }

    public DiscoveryResponse discoverControllers() {
        String[] refs = array.getProperty("controllers").split(",");
        DiscoveryResponse r = new DiscoveryResponse();
        r.controllers = new AccessibleController[refs.length];
        for (int i = 0; i < refs.length; i++) {
            r.controllers[i] = new AccessibleController();
            r.controllers[i].thisController = new ControllerRef(hex(refs[i]));
            r.controllers[i].saId = saId();
        }
        return r;
    }

    public ObjectBundle getObjectGraph() {
        ObjectBundle b = new ObjectBundle();
        String[] refs = array.getProperty("controllers").split(",");
        b.controller = new Controller[refs.length];
        for (int i = 0; i < refs.length; i++) {
            String c = "controller." + refs[i] + ".";
            Controller ctl = b.controller[i] = new Controller();
            ctl.controllerRef = new ControllerRef(hex(refs[i]));
            ctl.physicalLocation = new Location();
            ctl.physicalLocation.slot = Integer.parseInt(array.getProperty(c + "slot"));
            ctl.manufacturer = array.getProperty(c + "manufacturer");
            ctl.productID = array.getProperty(c + "product");
            ctl.appVersion = array.getProperty(c + "version");
            ctl.modelName = array.getProperty(c + "model");
        }
        refs = array.getProperty("volumes").split(",");
        b.volume = new Volume[refs.length];
        for (int i = 0; i < refs.length; i++) {
            Volume v = b.volume[i] = new Volume();
            v.volumeRef = new SYMbolRef(hex(refs[i]));
            v.currentManager = new ControllerRef(hex(array.getProperty("volume." + refs[i] + ".controller")));
            v.label = new UserAssignedLabel();
            v.label.setValue(UnicodeTranslator.getBytes(array.getProperty("volume." + refs[i] + ".label")));
        }
        return b;
    }

    public CumulativeStatisticsBundleListReturned getCumulativeStatisticsBundles(CumulativeStatisticsListDescriptor request) throws IOException, RPCError {
        int n;
        synchronized (calls) {
            n = calls.merge(file, 1, Integer::sum);
        }
        if (array.getProperty("reading." + n + ".fail") != null) {
            throw new IOException(array.getProperty("reading." + n + ".fail"));
        }
        while (n > 1 && array.getProperty("reading." + n + ".time") == null) {
            n--;
        }
        CumulativeStatisticsBundleListReturned r = new CumulativeStatisticsBundleListReturned();
        r.statBundle = new CumulativeStatisticsBundle[request.objectRef.length];
        for (int i = 0; i < r.statBundle.length; i++) {
            String ref = HexFormat.of().formatHex(request.objectRef[i].symbolRef.refToken);
            String counters = array.getProperty("reading." + n + "." + ref);
            if (counters == null) {
                throw new RPCError("No counters for volume " + ref + " in reading " + n);
            }
            long[] c = new long[9];
            String[] v = counters.split(",");
            for (int k = 0; k < v.length; k++) {
                c[k] = Long.parseLong(v[k].trim());
            }
            VolumeCounterGroup g = new VolumeCounterGroup();
            g.readOps = c[0];
            g.readBytes = c[1];
            g.readTimeTotal = c[2];
            g.writeOps = c[3];
            g.writeBytes = c[4];
            g.writeTimeTotal = c[5];
            g.flashCacheReadHitOps = c[6];
            g.flashCacheReadHitBytes = c[7];
            g.flashCacheReadHitTimeTotal = c[8];
            CounterGroup group = new CounterGroup();
            group.volCounterGroup = g;
            CumulativeStatisticsBundle bundle = r.statBundle[i] = new CumulativeStatisticsBundle();
            bundle.objectRef = request.objectRef[i];
            bundle.observationTime = Long.parseLong(array.getProperty("reading." + n + ".time"));
            bundle.counterGroup = new CounterGroup[]{group};
        }
        return r;
    }

    private SAIdentifier saId() {
        SAIdentifier id = new SAIdentifier();
        id.worldWideName = hex(array.getProperty("wwn"));
        return id;
    }

    private static byte[] hex(String text) {
        return HexFormat.of().parseHex(text.trim());
    }
}
