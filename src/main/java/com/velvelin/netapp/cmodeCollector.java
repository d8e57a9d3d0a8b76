package com.velvelin.netapp;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import netapp.manage.NaElement;
import netapp.manage.NaServer;

/**
 * Cluster-Mode collector: reads the cluster's performance counters per node (system, wafl), volume, port (ifnet),
 * aggregate, vserver (vfiler) and disk at the first aggregation boundary as the baseline, then at each later one; each puts
 * the change since the last reading, with the volume, aggregate and port details, into Global's maps and archives.
 * Node-wide objects name their node in the instance uuid before the first ':' (a port: node:...:port).
 */
class cmodeCollector extends Thread {

    // system counters in the archiver's order: cpu, write and read latency, protocol ops, data, read and write ops
    static final NaElement systemCounters = new NaElement("counters");

    static {
        for (String c : "cpu_busy cpu_elapsed_time sys_write_latency sys_read_latency nfs_ops cifs_ops fcp_ops iscsi_ops disk_data_read disk_data_written net_data_recv net_data_sent read_ops write_ops".split(" ")) {
            systemCounters.addNewChild("counter", c);
        }
    }

    String filer;
    String user;
    String password;
    double sampleRate;
    int aggInterval;
    String serverId;
    int port;
    boolean https;

    public cmodeCollector(String filer, String user, String password, double sampleRate, int aggInterval, String serverId, int port, boolean https) {
        this.filer = filer;
        this.user = user;
        this.password = password;
        this.sampleRate = sampleRate;
        this.aggInterval = aggInterval;
        this.serverId = serverId;
        this.port = port;
        this.https = https;
        Global.aggIntervalSecs = aggInterval * 60;
    }

    @Override
    public void run() {
        try {
            NaServer s = server(filer, user, password, port, https);
            Global.filerProps.put("ontap_version", s.invokeElem(new NaElement("system-get-version")).getChildContent("version"));
            properties(s);
            // the first reading at the first boundary, so that each archived change spans one interval
            while (!timer.isAggInterval(aggInterval, 1)) {
                sleep((long) sampleRate);
            }
            sample(s, false);
            while (true) {
                sleep((long) sampleRate);
                if (timer.isAggInterval(aggInterval, 1)) {
                    try {
                        sample(s, true);
                        System.out.println("Agg Interval: " + new Date());
                        Global.theArchiver.archive(serverId);
                    } catch (Exception e) {
                        System.out.println("Error reading " + filer + ". [" + e + "]");
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Exception thrown from " + getClass().getSimpleName() + ". [ " + ex.toString() + " ]");
            ex.printStackTrace();
            System.out.println("Stopping VelveLin/NetApp Collector");
            System.exit(1);
        }
    }

    // a session with the filer, as netapp_Collector opens it to ask the version
    static NaServer server(String filer, String user, String password, int port, boolean https) throws UnknownHostException {
        NaServer s = new NaServer(filer, 1, 3);
        s.setStyle(1);
        s.setAdminUser(user, password);
        s.setPort(port);
        s.setServerType(1);
        if (https) {
            s.setTransportType(2);
        }
        return s;
    }

    // the model and processors of the first node, and the role of each port
    void properties(NaServer s) throws Exception {
        NaElement node = iter(s, "system-get-node-info-iter").get(0);
        Global.filerProps.put("system_model", node.getChildContent("system-model"));
        Global.filerProps.put("number-of-processors", node.getChildContent("number-of-processors"));
        for (NaElement p : iter(s, "net-port-get-iter")) {
            Global.ifnetRole.put(p.getChildContent("node") + ":" + p.getChildContent("port"), p.getChildContent("role"));
        }
    }

    // one reading of every object; with archive the changes since the last reading go to the archiver's maps
    void sample(NaServer s, boolean archive) throws Exception {
        for (NaElement i : perf(s, "system", systemCounters)) {
            put(i.getChildContent("uuid").split(":")[0], longs(values(i, systemCounters), 0), Global.lastSystemStats, archive ? Global.systemStats : null, null);
        }
        for (NaElement i : perf(s, "wafl", Global.waflCounters)) {
            String node = i.getChildContent("uuid").split(":")[0];
            Long[] now = {num(values(i, Global.waflCounters)[0])}; // total_cp_msecs; cp_phase_times is an array
            Long[] last = Global.lastCpStats.put(node, now);
            if (archive && last != null) {
                Global.cpStat.put(node, (double) (now[0] - last[0]));
            }
        }

        HashMap<String, NaElement> vols = new HashMap<String, NaElement>();
        for (NaElement v : iter(s, "volume-get-iter")) {
            NaElement id = v.getChildByName("volume-id-attributes");
            vols.put(id.getChildContent("name") + ":" + id.getChildContent("containing-aggregate-name"), v);
        }
        for (NaElement i : perf(s, "volume", Global.volCounters)) {
            String[] now = values(i, Global.volCounters);
            String key = i.getChildContent("name") + ":" + now[1];
            NaElement v = vols.get(key);
            volume(key, now, archive, v == null ? new String[0] : new String[]{
                    v.getChildByName("volume-id-attributes").getChildContent("owning-vserver-name"),
                    v.getChildByName("volume-inode-attributes").getChildContent("files-used"),
                    v.getChildByName("volume-space-attributes").getChildContent("size-used"),
                    v.getChildByName("volume-space-attributes").getChildContent("percentage-size-used")});
        }

        for (NaElement i : perf(s, "ifnet", Global.ifnetCounters)) {
            put(i.getChildContent("uuid"), longs(values(i, Global.ifnetCounters), 0), Global.lastInterfaceStats, archive ? Global.interfaceStats : null, null);
        }
        for (NaElement i : perf(s, "vfiler", Global.vfilerCounters)) {
            put(i.getChildContent("name"), longs(values(i, Global.vfilerCounters), 0), Global.lastVfilerStats, archive ? Global.vfilerStats : null, null);
        }

        // aggregates: transfer counters, then free space in percent, available, used and total bytes
        HashMap<String, Long[]> space = new HashMap<String, Long[]>();
        for (NaElement a : iter(s, "aggr-get-iter")) {
            NaElement sp = a.getChildByName("aggr-space-attributes");
            space.put(a.getChildContent("aggregate-name"), new Long[]{100 - num(sp.getChildContent("percent-used-capacity")),
                    num(sp.getChildContent("size-available")), num(sp.getChildContent("size-used")), num(sp.getChildContent("size-total"))});
        }
        for (NaElement i : perf(s, "aggregate", Global.aggrCounters)) {
            String aggr = i.getChildContent("name");
            put(aggr, longs(values(i, Global.aggrCounters), 1), Global.lastAggrStats, archive ? Global.aggrStats : null, space.getOrDefault(aggr, new Long[]{0L, 0L, 0L, 0L}));
        }

        // disk busy of an aggregate: the mean over its data disks (raid_name /aggr/plex/rg)
        HashMap<String, double[]> busy = new HashMap<String, double[]>();
        for (NaElement i : perf(s, "disk", Global.diskCounters)) {
            String[] v = values(i, Global.diskCounters);
            Double[] now = {(double) num(v[2]), (double) num(v[3])};
            Double[] last = Global.lastDiskStats.put(i.getChildContent("name"), now);
            if (last != null && "data".equals(v[1]) && now[1] > last[1]) {
                double[] b = busy.computeIfAbsent(v[0].split("/")[1], k -> new double[2]);
                b[0] += (now[0] - last[0]) / (now[1] - last[1]) * 100d;
                b[1]++;
            }
        }
        if (archive) {
            for (String aggr : Global.lastAggrStats.keySet()) {
                Global.diskBusyStat.put(aggr, busy.containsKey(aggr) ? busy.get(aggr)[0] / busy.get(aggr)[1] : 0d);
            }
        }
    }

    // keeps a volume's reading; with archive puts its row in the archiver's layout: parent_aggr, the details
    // (vserver, files used, bytes used, percent used; none without the volume's record), then the changes of
    // avg_latency .. iscsi_write_latency at 5..28 and of the ops counters at 31..40 (29 and 30 unused)
    static void volume(String key, String[] now, boolean archive, String[] details) {
        String[] last = Global.lastVolumeStats.put(key, now);
        if (archive && last != null) {
            String[] a = new String[41];
            a[0] = now[1];
            System.arraycopy(details, 0, a, 1, details.length);
            for (int c = 2; c < now.length; c++) {
                a[c < 26 ? c + 3 : c + 5] = String.valueOf(num(now[c]) - num(last[c]));
            }
            Global.volumeStats.put(key, a);
        }
    }

    // keeps the reading as the last one; with out given, puts there its change since the last reading, then extra
    static void put(String key, Long[] now, HashMap<String, Long[]> last, HashMap<String, Long[]> out, Long[] extra) {
        Long[] l = last.put(key, now);
        if (out != null && l != null) {
            Long[] d = Arrays.copyOf(now, now.length + (extra == null ? 0 : extra.length));
            for (int i = 0; i < d.length; i++) {
                d[i] = i < now.length ? now[i] - l[i] : extra[i - now.length];
            }
            out.put(key, d);
        }
    }

    // every instance of a performance object with the counters asked for
    static List<NaElement> perf(NaServer s, String object, NaElement counters) throws Exception {
        NaElement in = new NaElement("perf-object-get-instances");
        in.addNewChild("objectname", object);
        in.addChildElem(counters);
        return s.invokeElem(in).getChildByName("instances").getChildren();
    }

    // the instance's values in the order of the counters asked for; null for one it did not give
    static String[] values(NaElement instance, NaElement counters) {
        List<NaElement> names = counters.getChildren();
        String[] v = new String[names.size()];
        for (NaElement c : (List<NaElement>) instance.getChildByName("counters").getChildren()) {
            for (int i = 0; i < v.length; i++) {
                if (names.get(i).getContent().equals(c.getChildContent("name"))) {
                    v[i] = c.getChildContent("value");
                }
            }
        }
        return v;
    }

    static Long[] longs(String[] v, int from) {
        Long[] l = new Long[v.length - from];
        for (int i = from; i < v.length; i++) {
            l[i - from] = num(v[i]);
        }
        return l;
    }

    static long num(String v) {
        return v == null ? 0 : Long.parseLong(v);
    }

    // the records of an -iter call, page by page
    private static List<NaElement> iter(NaServer s, String api) throws Exception {
        List<NaElement> records = new ArrayList<NaElement>();
        String tag = null;
        do {
            NaElement in = new NaElement(api);
            if (tag != null) {
                in.addNewChild("tag", tag);
            }
            NaElement out = s.invokeElem(in);
            if (out.getChildByName("attributes-list") != null) {
                records.addAll(out.getChildByName("attributes-list").getChildren());
            }
            tag = out.getChildContent("next-tag");
        } while (tag != null);
        return records;
    }
}
