/*
 * Builds the local UPnP MediaServer device this app announces, under a UUID kept across runs in
 * the app preferences. createDevice assembles two sets of device details, chosen per request by
 * User-Agent, and three services: a connection manager listing one HTTP-GET protocol info per
 * StreamFormat, a content directory and a media receiver registrar. Each service gets a manager
 * that decides how its instance is created. WeltaLorApplication.preferences must be ready before
 * this class loads, since the static block reads it.
 */
package app.upnp;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import app.weltalor.WeltaLorApplication;
import app.weltalor.discovery.server.MediaReceiverRegistrar;
import app.weltalor.pro.R;
import app.weltalor.sinks.StreamFormat;
import app.weltalor.util.CommonUtils;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;

import java.util.HashMap;
import java.util.UUID;

import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.profile.HeaderDeviceDetailsProvider;
import org.jupnp.model.types.DLNACaps;
import org.jupnp.model.types.DLNADoc;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.meta.UDAVersion;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.model.Protocol;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.ProtocolInfos;

public abstract class WeltaLorDevice extends LocalDevice 
{
    /**
     * createDevice does not use this constructor; it builds a plain LocalDevice.
     */
    protected WeltaLorDevice() throws ValidationException {
        super(null);
    }

    public static final UDN DEVICE_UDN;
    static 
    {
        // The device UUID is created once and kept in the preferences.
        if(!WeltaLorApplication.preferences.contains("uuid"))
        {
            SharedPreferences.Editor se = WeltaLorApplication.preferences.edit();
            se.putString("uuid", UUID.randomUUID().toString());
            // commit writes synchronously, so the value is stored before it is read back below.
            se.commit();
        }
        
        // The null default cannot apply because the key was just ensured; a stored value that does
        // not parse as a UUID makes class loading fail.
        UUID udnValue = UUID.fromString(WeltaLorApplication.preferences.getString("uuid", null));
        DEVICE_UDN = new UDN(udnValue);
    }

    public static LocalDevice createDevice() throws ValidationException 
    {
        ManufacturerDetails manufacturerDetails = new ManufacturerDetails("Example Audio Labs", "http://www.audiolabs.example");

        String appVersion;
        try 
        {
            appVersion = WeltaLorApplication.getAppContext().getPackageManager().getPackageInfo(WeltaLorApplication.getAppContext().getPackageName(), 0).versionName;
        } 
        catch(PackageManager.NameNotFoundException ex) 
        {
            CommonUtils.logException(ex);
            // When the package lookup fails, the model number falls back to v1.
            appVersion = "v1";
        }

        // Details announced to clients matched by their User-Agent header
        String compatName = WeltaLorApplication.getAppContext().getString(R.string.app_name) + ": " + CommonUtils.getDeviceName();
        // Model name, description and number here are fixed strings, unlike defaultDetails below.
        DeviceDetails compatDetails = new DeviceDetails(compatName,
            manufacturerDetails,
            new ModelDetails("Windows Media Player Sharing", "Windows Media Player Sharing", "12.0"),
            "000da201238c",
            "100000000001",
            "http://www.audiolabs.example",
            new DLNADoc[] {
                new DLNADoc("DMS", DLNADoc.Version.V1_5)
            },
            new DLNACaps(new String[]{"av-upload","image-upload","audio-upload"})
        );

        // Details announced to all other clients
        String deviceName = WeltaLorApplication.getAppContext().getString(R.string.app_name) + ": " + CommonUtils.getDeviceName();
        DeviceDetails defaultDetails = new DeviceDetails(deviceName,
            manufacturerDetails,
            new ModelDetails(WeltaLorApplication.getAppContext().getString(R.string.app_name),
                WeltaLorApplication.getAppContext().getString(R.string.default_streaming_title),
                appVersion
            ),
            "000da201238c",
            "100000000001",
            "http://www.audiolabs.example",
            new DLNADoc[] {
                new DLNADoc("DMS", DLNADoc.Version.V1_5)
            },
            new DLNACaps(new String[] {
                "av-upload", "image-upload", "audio-upload"
            })
        );

        HashMap<HeaderDeviceDetailsProvider.Key, DeviceDetails> headerDetails = new HashMap<>();
        headerDetails.put(new HeaderDeviceDetailsProvider.Key("User-Agent", "FDSSDP"), compatDetails);
        headerDetails.put(new HeaderDeviceDetailsProvider.Key("User-Agent", "Xbox.*"), compatDetails);
        // The provider returns compatDetails when a request's User-Agent matches either key
        // pattern, and defaultDetails otherwise.
        HeaderDeviceDetailsProvider detailsProvider = new HeaderDeviceDetailsProvider(defaultDetails, headerDetails);

        DeviceIdentity identity = new DeviceIdentity(DEVICE_UDN);
        UDADeviceType deviceType = new UDADeviceType("MediaServer", 1);

        // Services
        LocalService[] services = new LocalService[3];

        LocalService connectionManager = new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
        ProtocolInfos protocolInfos = new ProtocolInfos(new ProtocolInfo[0]);
        // Each constant yields an entry of the form http-get:*:<mimeType>:DLNA.ORG_PN=<name>;...,
        // so the profile name is the enum constant's name.
        for(StreamFormat streamFormat : StreamFormat.values())
            protocolInfos.add(new ProtocolInfo(
                Protocol.HTTP_GET,
                "*",
                streamFormat.mimeType,
                "DLNA.ORG_PN=" + streamFormat.name() + ";DLNA.ORG_OP=00;DLNA.ORG_FLAGS=01700000000000000000000000000000"
            ));
        connectionManager.setManager(new ConnectionManagerServiceManager(connectionManager, protocolInfos));
        services[0] = connectionManager;

        // The binder reads the abstract class's annotations for the service description, while
        // kind 0 makes the manager create a ContentDirectoryService instance.
        LocalService contentDirectory = new AnnotationLocalServiceBinder().read(AbstractContentDirectoryService.class);
        contentDirectory.setManager(new ContentServiceManager(contentDirectory, null, 0));
        services[1] = contentDirectory;

        LocalService registrar = new AnnotationLocalServiceBinder().read(MediaReceiverRegistrar.class);
        // Kind 1 leaves creation to the base manager, which instantiates MediaReceiverRegistrar.
        registrar.setManager(new ContentServiceManager(registrar, MediaReceiverRegistrar.class, 1));
        services[2] = registrar;

        // The device has no icons and no embedded devices.
        LocalDevice wireless = new LocalDevice(identity, new UDAVersion(), deviceType, detailsProvider, (Icon[]) null, services, null);
        
        return wireless;
    }
}
