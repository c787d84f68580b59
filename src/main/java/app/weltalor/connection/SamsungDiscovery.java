/*
 * Turns mDNS services of type _samsungmsf._tcp into SamsungSink entries. serviceFound re-adds a
 * sink already known under the service instance name; otherwise it asks DNSSD to resolve the
 * service, with this object as the listener. serviceResolved then turns the TXT record into a
 * ServiceInfo through buildService, adds the sink, and stops the resolver.
 */
package app.weltalor.connection;

import android.net.Uri;

import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManager;
import app.weltalor.util.CommonUtils;

import app.remote.ServiceInfo;
import app.remote.ServiceListener;
import app.remote.ServiceLostListener;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.ResolveListener;
import com.apple.dnssd.TXTRecord;

import com.samsung.multiscreen.util.JSONUtil;
import java.lang.reflect.Constructor;
import java.util.Map;

import samsung.SamsungSink;

/**
 * Registers sinks from the mDNS browse for getServiceType() resolved through DNSSD, keyed by the
 * service id. onServiceAdded and onServiceRemoved were the callbacks of the Samsung SDK registry
 * path, which is kept out of the build (see README); nothing calls them now.
 */
public final class SamsungDiscovery extends MdnsDiscovery
        implements ServiceLostListener, ServiceListener, ResolveListener
{
    /**
     * ServiceInfo is built through reflection on its declared six-argument constructor, which is
     * made accessible first. The TXT keys id, ve, fn, md, isSupport and se fill the arguments in
     * that order, with isSupport parsed as JSON and se as a Uri. Any failure to look up or call
     * the constructor is logged at level 6 and returns null, which serviceResolved skips.
     */
    public static ServiceInfo buildService(TXTRecord data)
    {
        Object newInstanceArgs[] = new Object[6];
        newInstanceArgs[0] = data.getValueAsString("id");
        newInstanceArgs[1] = data.getValueAsString("ve");
        newInstanceArgs[2] = data.getValueAsString("fn");
        newInstanceArgs[3] = data.getValueAsString("md");
        newInstanceArgs[4] = JSONUtil.parse(data.getValueAsString("isSupport"));
        newInstanceArgs[5] = Uri.parse(data.getValueAsString("se"));
        try
        {
            Constructor constructor = ServiceInfo.class.getDeclaredConstructor(new Class[] {
                String.class, String.class, String.class, String.class, Map.class, Uri.class
            });
            constructor.setAccessible(true);
            return (ServiceInfo)constructor.newInstance(newInstanceArgs);
        }
        catch (Exception e)
        {
            CommonUtils.log(6, "Failed to create instance of Service via Reflection, this must not happen!", null);
        }
        return null;
    }

    @Override
    public final String getProtocolName()
    {
        return "Samsung";
    }

    @Override
    public final String getServiceType()
    {
        return "_samsungmsf._tcp";
    }

    @Override
    public final Class getSinkType()
    {
        return SamsungSink.class;
    }

    @Override
    public final void onServiceRemoved(ServiceInfo svc)
    {
        // A null ServiceInfo is ignored; otherwise the sink is removed by the service id.
        if (svc != null)
            SinkManager.removeSink(new SamsungSink(svc.id));
    }

    @Override
    public final void onServiceAdded(ServiceInfo service)
    {
        AudioSink sink = new SamsungSink(service.id, service);
        String svcName = service.name;
        sink.setName(svcName);
        final SamsungSink s = (SamsungSink)SinkManager.addSink(sink);
        s.setService(service);
        s.setName(svcName);
    }

    @Override
    public final void operationFailed(DNSSDService service, int errorCode)
    {
        // The DNSSD error code is only logged at level 6; nothing here retries the browse or the
        // resolve.
        CommonUtils.log(6, (new StringBuilder("Failed to browse for mdns-devices due to error: ")).append(errorCode).toString(), null);
    }

    @Override
    public final void serviceFound(DNSSDService service, int flags, int ifIndex, String name, String regType, String domain)
    {
        // The lookup uses the mDNS instance name as the sink id. A hit is re-added without
        // resolving again.
        final SamsungSink existing = (SamsungSink)SinkManager.findSink(new SamsungSink(name));
        if (existing != null)
        {
            SinkManager.addSink(existing);
        } else
        {
            try
            {
                DNSSD.resolve(flags, ifIndex, name, regType, domain, this);
            }
            catch (Exception e)
            {
                CommonUtils.log(6, (new StringBuilder("Failed to resolve service ")).append(name).append(" due to exception!").toString(), e);
            }
        }
    }

    /**
     * A lost mDNS service removes no sink: removal was left to the registry path's
     * onServiceRemoved, which nothing calls now.
     */
    @Override
    public final void serviceLost(DNSSDService service, int flags, int ifIndex, String name, String regType, String domain)
    {
    }

    @Override
    public final void serviceResolved(DNSSDService service, int flags, int ifIndex, String fullName, String hostName, int port, TXTRecord data)
    {
        // The finally block stops the resolver whether or not buildService produced a ServiceInfo,
        // so each resolve started in serviceFound is stopped once it reports. A failure while
        // stopping is logged at level 6.
        try {
            ServiceInfo svc = buildService(data);
            if (svc != null)
            {
                final AudioSink newSink = new SamsungSink(svc.id, svc);
                String svcName = svc.name;
                newSink.setName(svcName);
                final SamsungSink sink = (SamsungSink)SinkManager.addSink(newSink);
                // Service and name are set again on the instance that addSink returns.
                sink.setService(svc);
                sink.setName(svcName);
            }
        }
        finally{
            try {
                service.stop();
            } catch (Exception e) {
                CommonUtils.log(6, "Failed to stop resolver due to exception!", e);
            }
        }
    }
}
