package com.velvelin.netapp;

import java.util.HashMap;
import java.util.List;

import netapp.manage.NaElement;
import netapp.manage.NaServer;

/**
 * 7-Mode collector: reads the filer's performance counters (system, volume, ifnet, aggregate, vfiler) at the first
 * aggregation boundary as the baseline, then at each later one; each puts the change since the last reading, with the
 * volume details and the SnapMirror status, into Global's maps and archives. Runs as cmodeCollector does.
 */
class mode7Collector extends cmodeCollector {

    public mode7Collector(String filer, String user, String password, double sampleRate, int aggInterval, String serverId, int port, boolean https) {
        super(filer, user, password, sampleRate, aggInterval, serverId, port, https);
    }

    @Override
    void properties(NaServer s) throws Exception {
        NaElement info = s.invokeElem(new NaElement("system-get-info")).getChildByName("system-info");
        Global.filerProps.put("system_model", info.getChildContent("system-model"));
        Global.filerProps.put("number-of-processors", info.getChildContent("number-of-processors"));
    }

    // one reading of every object; with archive the changes since the last reading go to the archiver's maps
    @Override
    void sample(NaServer s, boolean archive) throws Exception {
        for (NaElement i : perf(s, "system", systemCounters)) {
            put(i.getChildContent("name"), longs(values(i, systemCounters), 0), Global.lastSystemStats, archive ? Global.systemStats : null, null);
        }

        HashMap<String, NaElement> vols = new HashMap<String, NaElement>();
        for (NaElement v : (List<NaElement>) s.invokeElem(new NaElement("volume-list-info")).getChildByName("volumes").getChildren()) {
            vols.put(v.getChildContent("name"), v);
        }
        for (NaElement i : perf(s, "volume", Global.volCounters)) {
            NaElement v = vols.get(i.getChildContent("name"));
            volume(i.getChildContent("name"), values(i, Global.volCounters), archive, v == null ? new String[0] : new String[]{
                    v.getChildContent("owning-vfiler"), v.getChildContent("files-used"), v.getChildContent("size-used"), v.getChildContent("percentage-used")});
        }

        for (NaElement i : perf(s, "ifnet", Global.ifnetCounters)) {
            put(i.getChildContent("name"), longs(values(i, Global.ifnetCounters), 0), Global.lastInterfaceStats, archive ? Global.interfaceStats : null, null);
        }
        for (NaElement i : perf(s, "vfiler", Global.vfilerCounters)) {
            put(i.getChildContent("name"), longs(values(i, Global.vfilerCounters), 0), Global.lastVfilerStats, archive ? Global.vfilerStats : null, null);
        }
        for (NaElement i : perf(s, "aggregate", Global.aggrCounters)) {
            put(i.getChildContent("name"), longs(values(i, Global.aggrCounters), 1), Global.lastAggrStats, archive ? Global.aggrStats : null, null);
        }

        // SnapMirror: timestamp (seconds), source, destination, size, duration, type, from, base snapshot
        if (archive) {
            for (NaElement m : (List<NaElement>) s.invokeElem(new NaElement("snapmirror-get-status")).getChildByName("snapmirror-status").getChildren()) {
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
