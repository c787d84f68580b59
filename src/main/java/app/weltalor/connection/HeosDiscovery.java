/*
 * Turns UPnP devices of aiosDeviceType into HeosSink entries and decides for each device whether
 * it stands for a zone, a group or only itself. onDeviceAdded first calls GetCurrentState on the
 * zone-control service and reads the reply through parseXml and getValueByTag. When the device
 * reports no zone, it asks the group-control service the same way. registerSink then files the
 * sink under the zone UUID, the group UUID or the UDN. The parsed state stays in zoneCache and
 * groupCache, keyed by UDN, and onDeviceRemoved reads it to rebuild the same sink id; if the
 * caches are cleared between add and remove, removal falls back to the UDN.
 */
package app.weltalor.connection;

import android.text.TextUtils;

import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManager;
import app.weltalor.util.CommonUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jupnp.model.VariableValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.header.DeviceTypeHeader;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDAServiceType;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import org.jupnp.controlpoint.ActionCallback;
import heos.HeosSink;

/**
 * Discovers devices of aiosDeviceType that also offer RenderingControl version 1. It registers one
 * sink per zone leader, per group leader, or per device that is in neither a zone nor a group.
 * Zone and group state read from a device is cached by UDN until clearCaches().
 */
public final class HeosDiscovery extends UpnpDiscovery
{
    /**
     * RenderingControl version 1. A device must list it, as well as having aiosDeviceType, before
     * isMatchingDevice accepts the device.
     */
    public static final UDAServiceType renderingControlType;
    public static final DeviceType aiosDeviceType;
    public static final ServiceType zoneControlType;
    public static final ServiceType groupControlType;
    /**
     * Zone state per UDN from the last successful GetCurrentState parse: a map of
     * ZoneFriendlyName, ZoneStatus and ZoneUUID, where a value is null if its tag was missing.
     * Entries stay until clearCaches(), so a change in zone membership is not seen before then.
     */
    public final HashMap zoneCache = new HashMap(5);
    /**
     * Group state with the same layout (GroupFriendlyName, GroupStatus, GroupUUID). It is filled
     * only when the zone lookup found no usable zone.
     */
    public final HashMap groupCache = new HashMap(5);

    @Override
    public final void clearCaches()
    {
        // The caches are cleared before super.clearCaches(), so the next discovery pass queries
        // every device's zone and group state again.
        zoneCache.clear();
        groupCache.clear();
        super.clearCaches();
    }

    /**
     * The sink id is the zone UUID if there is one, otherwise the group UUID, otherwise the UDN.
     * For example, registerSink(d, "Kitchen", null, "g7") files the sink as g7, and with both
     * UUIDs null it uses the UDN. The setters run again on the sink that addSink returns, so the
     * device, name and UUIDs land on whichever instance SinkManager keeps.
     */
    public static void registerSink(Device device, String name, String zoneUUID, String groupUUID)
    {
        String udn = device.getIdentity().getUdn().getIdentifierString();
        String sinkId = zoneUUID;
        if (zoneUUID == null)
        {
            sinkId = groupUUID;
            if (groupUUID == null)
            {
                sinkId = udn;
            }
        }
        AudioSink newSink = new HeosSink(sinkId, device);
        newSink.setName(name);
        HeosSink sink = (HeosSink)SinkManager.addSink(newSink);
        sink.setDevice(device);
        sink.setName(name);
        sink.setZoneUUID(zoneUUID);
        sink.setGroupUUID(groupUUID);
    }

    @Override
    public final String getProtocolName()
    {
        return "Heos";
    }

    @Override
    public final Class getSinkType()
    {
        return HeosSink.class;
    }

    @Override
    public final void onDeviceAdded(Device device)
    {
        HeosSink heossink;
        // A sink already known under this device's UDN is re-added as it is, and the zone and
        // group queries are skipped.
        heossink = (HeosSink)SinkManager.findSink(new HeosSink(device.getIdentity().getUdn().getIdentifierString()));
        if (heossink != null) {
            SinkManager.addSink(heossink);
        }
        else {
            String friendlyName = device.getDetails().getFriendlyName();
            String udn = device.getIdentity().getUdn().getIdentifierString();
            // Zone state comes from zoneCache when an entry exists, otherwise from a live call on
            // the zone-control service. A missing service, action or output, or a reply that
            // cannot be parsed, leaves zoneInfo null and caches nothing, so the next add asks
            // again.
            HashMap zoneInfo = (HashMap)zoneCache.get(udn);
            if (zoneInfo == null) {
                //Zone data is not in the cache, we need to get it from the device
                Service zoneService = device.findService(zoneControlType);
                if (zoneService != null) {
                    Action getCurrentStateAction = zoneService.getAction("GetCurrentState");
                    if (getCurrentStateAction != null) {
                        ActionInvocation currentStateInvocation = new ActionInvocation(getCurrentStateAction);
                        (new ActionCallback.Default(currentStateInvocation, upnpService.getControlPoint())).run();
                        VariableValue currentState = currentStateInvocation.getOutput("CurrentState");
                        if (currentState != null) {
                            // CurrentState holds an XML document whose elements carry their value
                            // in a val attribute.
                            Document dom = parseXml((String)currentState.getValue());
                            if (dom != null) {
                                String ZoneStatus = getValueByTag(dom, "ZoneStatus");
                                HashMap<String, String> newZoneInfo = new HashMap<String, String>();
                                newZoneInfo.put("ZoneFriendlyName", getValueByTag(dom, "ZoneFriendlyName"));
                                newZoneInfo.put("ZoneStatus", ZoneStatus);
                                String ZoneUUID = getValueByTag(dom, "ZoneUUID");
                                newZoneInfo.put("ZoneUUID", ZoneUUID);
                                zoneCache.put(udn, newZoneInfo);
                                zoneInfo = newZoneInfo;
                            }
                        }
                    }
                }
            } else {
                //we found zone data in the cache
                CommonUtils.log(3, "Used zone-cache for " + device, null);
            }
            // Group state is consulted only when the zone state is absent, has an empty
            // ZoneStatus, or reads NO_ZONE. Any other ZoneStatus goes to the zone branch below,
            // where only ZONE_LEAD registers a sink.
            if (zoneInfo == null || TextUtils.isEmpty((CharSequence)zoneInfo.get("ZoneStatus")) || "NO_ZONE".equals(zoneInfo.get("ZoneStatus"))) {
                //if we could not find zone data for this device, try to get group data
                String id = device.getIdentity().getUdn().getIdentifierString();
                HashMap groupInfo = (HashMap)groupCache.get(id);
                if (groupInfo == null) {
                    //no group data in cache, get it from device
                    Service groupService = device.findService(groupControlType);
                    if (groupService != null) {
                        Action getCurrentStateAction = groupService.getAction("GetCurrentState");
                        if (getCurrentStateAction != null) {
                            ActionInvocation currentStateInvocation = new ActionInvocation(getCurrentStateAction);
                            (new ActionCallback.Default(currentStateInvocation, upnpService.getControlPoint())).run();
                            VariableValue currentState = currentStateInvocation.getOutput("CurrentState");
                            if (currentState != null) {
                                Document dom = parseXml((String)currentState.getValue());
                                if (dom != null) {
                                    String GroupStatus = getValueByTag(dom, "GroupStatus");
                                    HashMap newGroupInfo = new HashMap();
                                    newGroupInfo.put("GroupFriendlyName", getValueByTag(dom, "GroupFriendlyName"));
                                    newGroupInfo.put("GroupStatus", GroupStatus);
                                    newGroupInfo.put("GroupUUID", getValueByTag(dom, "GroupUUID"));
                                    groupCache.put(id, newGroupInfo);
                                    groupInfo = newGroupInfo;
                                }
                            }
                        }
                    }
                } else {
                    //Group data in cache
                    CommonUtils.log(3, "Used group-cache for " + device, null);
                }
                // A device counts as grouped when GroupStatus is non-empty and not NO_GROUP. Of
                // grouped devices, only GROUP_LEAD registers, under the group's UUID and name, so
                // group members get no sink of their own. A leader missing either value is logged
                // at level 6 and skipped.
                if (groupInfo != null && !TextUtils.isEmpty((CharSequence)groupInfo.get("GroupStatus")) && !"NO_GROUP".equals(groupInfo.get("GroupStatus"))) {
                    //Only the group leader is registered
                    if ("GROUP_LEAD".equals(groupInfo.get("GroupStatus"))) {
                        String groupUUID = (String)groupInfo.get("GroupUUID");
                        String groupFriendlyName = (String)groupInfo.get("GroupFriendlyName");
                        if (!TextUtils.isEmpty(groupUUID) && !TextUtils.isEmpty(groupFriendlyName)) {
                            registerSink(device, groupFriendlyName, null, groupUUID);
                        } else {
                            CommonUtils.log(6, String.format("GroupUUID '%s' or GroupFriendlyName '%s' of '%s' is not valid, skipping!", groupUUID, groupFriendlyName, friendlyName), null);
                        }
                    }
                } else {
                    // With no zone and no usable group state, the device stands alone and is filed
                    // under its UDN with its own friendly name. This also happens when the group
                    // service or its action is missing.
                    registerSink(device, device.getDetails().getFriendlyName(), null, null);
                }
            } else {
                //Zone Leader
                if ("ZONE_LEAD".equals(zoneInfo.get("ZoneStatus"))) {
                    // Reached only for ZONE_LEAD. For example, ZoneUUID z1 with ZoneFriendlyName
                    // Living calls registerSink(device, "Living", "z1", null), which gives sink id
                    // z1. A zone member with any other status registers nothing.
                    String zoneUUID = (String)zoneInfo.get("ZoneUUID");
                    String zoneFriendlyName = (String)zoneInfo.get("ZoneFriendlyName");
                    if (!TextUtils.isEmpty(zoneUUID) && !TextUtils.isEmpty(zoneFriendlyName)) {
                        registerSink(device, zoneFriendlyName, zoneUUID, null);
                    } else {
                        CommonUtils.log(6, String.format("ZoneUUID '%s' or ZoneFriendlyName '%s' of '%s' is not valid, skipping!", zoneUUID, zoneFriendlyName, friendlyName), null);
                    }
                }
            }
        }
    }

    @Override
    public final void onDeviceRemoved(Device device)
    {
        // A zone or group leader's sink is registered under the zone or group UUID that the cached
        // state of its UDN holds, as in onDeviceAdded; any other sink under the UDN.
        String udn = device.getIdentity().getUdn().getIdentifierString();
        HashMap zoneInfo = (HashMap)zoneCache.get(udn);
        HashMap groupInfo = (HashMap)groupCache.get(udn);
        String sinkId = udn;
        // Zone leadership is checked before group leadership, the same order onDeviceAdded uses.
        if (zoneInfo != null && "ZONE_LEAD".equals(zoneInfo.get("ZoneStatus"))) {
            sinkId = (String)zoneInfo.get("ZoneUUID");
        } else if (groupInfo != null && "GROUP_LEAD".equals(groupInfo.get("GroupStatus"))) {
            sinkId = (String)groupInfo.get("GroupUUID");
        }
        SinkManager.removeSink(new HeosSink(sinkId));
    }

    @Override
    public final UpnpHeader createHeader()
    {
        // The search header asks only for aiosDeviceType; isMatchingDevice checks for
        // RenderingControl afterwards.
        return new DeviceTypeHeader(aiosDeviceType);
    }

    @Override
    public final boolean isMatchingDevice(Device device)
    {
        DeviceType type = device.getType();
        if (aiosDeviceType.equals(type))
        {
            List<ServiceType> serviceTypes = Arrays.asList(device.findServiceTypes());
            if (serviceTypes.contains(renderingControlType))
            {
                return true;
            }
        }
        return false;
    }

    public static Document parseXml(String xml)
    {
        DocumentBuilderFactory documentbuilderfactory = DocumentBuilderFactory.newInstance();
        // Coalescing joins CDATA sections with the text next to them into single text nodes.
        documentbuilderfactory.setCoalescing(true);
        try
        {
            DocumentBuilder builder = documentbuilderfactory.newDocumentBuilder();
            // The XML comes from devices on the network, so external entities are never resolved
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            InputSource inputsource = new InputSource();
            inputsource.setCharacterStream(new StringReader(xml));
            return builder.parse(inputsource);
        }
        catch (ParserConfigurationException ignored) { }
        catch (SAXException ignored) { }
        catch (IOException ignored) { }
        // Configuration, parse and I/O errors all end here, and callers treat null as "no state
        // for this device".
        return null;
    }

    /**
     * Returns the val attribute of the first element named tagName anywhere in the document; for
     * example, <ZoneStatus val="ZONE_LEAD"/> gives ZONE_LEAD. A missing element, attribute map or
     * val attribute is logged at level 5 and gives null, which callers put into the cache as it
     * is.
     */
    public static String getValueByTag(Document document, String tagName)
    {
        NodeList nodelist = document.getElementsByTagName(tagName);
        if (nodelist.getLength() > 0)
        {
            NamedNodeMap attributes = nodelist.item(0).getAttributes();
            if (attributes != null)
            {
                Node valNode = attributes.getNamedItem("val");
                if (valNode != null)
                {
                    return valNode.getNodeValue();
                }
            }
        }
        CommonUtils.log(5, String.format("Didn't find node '%s' in DOM!", new Object[] {
            tagName
        }), null);
        return null;
    }

    static 
    {
        // Built once when the class loads and shared by every instance. createHeader,
        // isMatchingDevice and the service lookups compare against these.
        renderingControlType = new UDAServiceType("RenderingControl", 1);
        aiosDeviceType = DeviceType.valueOf("urn:schemas-denon-com:device:AiosDevice:1");
        zoneControlType = ServiceType.valueOf("urn:schemas-denon-com:service:ZoneControl:2");
        groupControlType = ServiceType.valueOf("urn:schemas-denon-com:service:GroupControl:1");
    }
}
