package com.velvelin.netapp;

import java.util.Date;
import java.util.HashMap;

import netapp.manage.NaElement;
import netapp.manage.NaServer;

/**
 * 7-Mode collector: reads the filer's performance counters (system, volume, ifnet, aggregate, vfiler) once as the
 * baseline, then at each aggregation boundary; each boundary puts the change since the last reading, with the
 * volume details and the SnapMirror status, into Global's maps and archives. Shares cmodeCollector's helpers.
 */
class mode7Collector extends Thread {

    private String filer;
    private String user;
    private String password;
    private double sampleRate;
    private int aggInterval;
    private String serverId;
    private int port;
    private boolean https;

    public mode7Collector(String filer, String user, String password, double sampleRate, int aggInterval, String serverId, int port, boolean https) {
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
            NaServer s = new NaServer(filer, 1, 3);
            s.setStyle(1);
            s.setAdminUser(user, password);
            s.setPort(port);
            s.setServerType(1);
            if (https) {
                s.setTransportType(2);
            }
            Global.filerProps.put("ontap_version", s.invokeElem(new NaElement("system-get-version")).getChildContent("version"));
            NaElement info = s.invokeElem(new NaElement("system-get-info")).getChildElem("system-info");
            Global.filerProps.put("system_model", info.getChildContent("system-model"));
            Global.filerProps.put("number-of-processors", info.getChildContent("number-of-processors"));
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
            System.out.println("Exception thrown from mode7Collector. [ " + ex.toString() + " ]");
            ex.printStackTrace();
            System.out.println("Stopping VelveLin/NetApp Collector");
            System.exit(1);
        }
    }

    // one reading of every object; with archive the changes since the last reading go to the archiver's maps
    private void sample(NaServer s, boolean archive) throws Exception {
        for (NaElement i : cmodeCollector.perf(s, "system", cmodeCollector.systemCounters)) {
            cmodeCollector.put(i.getChildContent("name"), cmodeCollector.longs(cmodeCollector.values(i, cmodeCollector.systemCounters), 0), Global.lastSystemStats, archive ? Global.systemStats : null, null);
        }

        HashMap<String, NaElement> vols = new HashMap<String, NaElement>();
        for (NaElement v : s.invokeElem(new NaElement("volume-list-info")).getChildElem("volumes").getChildren()) {
            vols.put(v.getChildContent("name"), v);
        }
        for (NaElement i : cmodeCollector.perf(s, "volume", Global.volCounters)) {
            NaElement v = vols.get(i.getChildContent("name"));
            cmodeCollector.volume(i.getChildContent("name"), cmodeCollector.values(i, Global.volCounters), archive, v == null ? new String[0] : new String[]{
                    v.getChildContent("owning-vfiler"), v.getChildContent("files-used"), v.getChildContent("size-used"), v.getChildContent("percentage-used")});
        }

        for (NaElement i : cmodeCollector.perf(s, "ifnet", Global.ifnetCounters)) {
            cmodeCollector.put(i.getChildContent("name"), cmodeCollector.longs(cmodeCollector.values(i, Global.ifnetCounters), 0), Global.lastInterfaceStats, archive ? Global.interfaceStats : null, null);
        }
        for (NaElement i : cmodeCollector.perf(s, "vfiler", Global.vfilerCounters)) {
            cmodeCollector.put(i.getChildContent("name"), cmodeCollector.longs(cmodeCollector.values(i, Global.vfilerCounters), 0), Global.lastVfilerStats, archive ? Global.vfilerStats : null, null);
        }
        for (NaElement i : cmodeCollector.perf(s, "aggregate", Global.aggrCounters)) {
            cmodeCollector.put(i.getChildContent("name"), cmodeCollector.longs(cmodeCollector.values(i, Global.aggrCounters), 1), Global.lastAggrStats, archive ? Global.aggrStats : null, null);
        }

        // SnapMirror: timestamp (seconds), source, destination, size, duration, type, from, base snapshot
        if (archive) {
            for (NaElement m : s.invokeElem(new NaElement("snapmirror-get-status")).getChildElem("snapmirror-status").getChildren()) {
                String[] f = new String[8];
                String[] names = {"mirror-timestamp", "source-location", "destination-location", "last-transfer-size", "last-transfer-duration", "last-transfer-type", "last-transfer-from", "base-snapshot"};
                for (int k = 0; k < f.length; k++) {
                    f[k] = m.getChildContent(names[k]);
                }
                Global.snapMirror.add(f);
            }
        }
    }
}
