package heos;

import app.weltalor.sinks.SinkManagerBase;
import app.weltalor.sinks.dlna.DlnaSink;
import app.weltalor.sinks.heos.HeosSinkManager;

import org.jupnp.model.meta.Device;

/**
 * A HEOS device streams like a DLNA renderer. HeosDiscovery registers only zone leaders, group
 * leaders and standalone devices, and records the zone or group the sink stands for.
 */
public class HeosSink extends DlnaSink {
    public static final String SINK_PREFIX = "Heos";
    private String zoneUUID;
    private String groupUUID;

    public HeosSink(String id) {
        super(id);
    }

    public HeosSink(String id, Device device) {
        this(id);
        setDevice(device);
    }

    public void setZoneUUID(String zoneUUID) {
        this.zoneUUID = zoneUUID;
    }

    public void setGroupUUID(String groupUUID) {
        this.groupUUID = groupUUID;
    }

    @Override
    public Class<? extends SinkManagerBase> getSinkManagerClass() {
        return HeosSinkManager.class;
    }

    @Override
    public String getSinkPrefix() {
        return SINK_PREFIX;
    }
}
