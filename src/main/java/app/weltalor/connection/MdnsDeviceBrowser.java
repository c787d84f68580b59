/*
 * Browses DNS-SD for one kind of receiver chosen by kind: 0 is AirPlay, 1 is Chromecast, and any
 * other value is Fire TV. Each switch maps kind to the service type, protocol name and sink class
 * in the same way. A found service that already has a sink is re-added. Otherwise its full name is
 * stored in pendingServiceNames and the service is resolved with this object as listener.
 * serviceResolved then builds the sink at once from a cached host address, or queries the host's
 * address and passes the data to a HostAddressListener. The static add methods turn address, port
 * and TXT record into a registered sink.
 */
package app.weltalor.connection;

import android.text.TextUtils;
import android.util.Log;

import app.weltalor.chromecast.ChromecastSink;
import app.weltalor.sinks.AudioSink;
import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.airplay.AirPlaySession;
import app.weltalor.util.CommonUtils;

import app.crash.report.HostAddressListener;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.ResolveListener;
import com.apple.dnssd.TXTRecord;

import firetv.FireTvSink;

import java.net.InetAddress;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public final class MdnsDeviceBrowser extends MdnsDiscovery implements ResolveListener {
	/**
	 * Host addresses are keyed by the interface index concatenated with the host name as a string,
	 * e.g. index 3 and host "tv.local." give "3tv.local.". A hit lets a resolve skip the address
	 * query.
	 */
	public final HashMap<String, InetAddress> resolvedAddresses = new HashMap<>();
	/**
	 * Maps the full DNS-SD name (service, type, domain) to the short service name, because
	 * serviceResolved receives only the full name.
	 */
	public final HashMap<String, String> pendingServiceNames = new HashMap<>();
	/**
	 * Fixed at construction, so one browser instance serves a single protocol for its lifetime.
	 */
	public final int kind;
	
	public MdnsDeviceBrowser(int kind){
		this.kind = kind;
	}

	/** {@inheritDoc} */
	@Override
	public void serviceResolved(DNSSDService resolver, int flags, int ifIndex,
								String fullName, final String hostName, 
								final int port, final TXTRecord txtRecord) {
		switch(kind) {
			case 0: {
				try{				
					// A resolve that serviceFound did not start has no entry here. It is logged
					// and dropped, and the finally block still stops the resolver.
					String serviceName = pendingServiceNames.get(fullName);
					if (serviceName == null){
						CommonUtils.log(Log.ERROR, "Can't find serviceName for " + fullName + "!", null);
						return;
					}				
					InetAddress address = resolvedAddresses.get(ifIndex+hostName);
					// With a cached address the AirPlay sink is built immediately and no query is
					// made.
					if (address != null){
						CommonUtils.log(Log.DEBUG, "Resolved " + hostName + " by cache!", null);
						if(!addAirPlaySink(serviceName, address, port, txtRecord)){
							CommonUtils.log(Log.ERROR, "Failed to resolve sevice " + fullName, null);
						}			
						return;
					}	
					// The listener receives this browser, the short name, port, TXT record and
					// full name, so it holds everything the sink needs once the address arrives. A
					// query that fails to start is only logged.
					try {
						// query the host's A record (class IN)
						DNSSD.queryRecord(0, ifIndex, hostName, 1, 1, new HostAddressListener(this, hostName, serviceName, port, txtRecord, fullName, 2));
					} catch (Exception e) {
						CommonUtils.log(Log.ERROR, "Failed to query service " + fullName + " due to exception!", e);
					}			
				}finally{ 
					// Runs on every path, including the early returns, so each resolve operation
					// is stopped once its callback has been handled.
					try{
						resolver.stop();
					}catch(Exception e){
						CommonUtils.log(Log.ERROR, "Failed to stop resolver due to exception!", e);
					}
				}
			}break;
			case 1 : {
				try{				
					String serviceName = pendingServiceNames.get(fullName);
					if (serviceName == null){
						CommonUtils.log(Log.ERROR, "Can't find serviceName for " + fullName + "!", null);
						return;
					}				
					InetAddress address = resolvedAddresses.get(ifIndex+hostName);
					if (address != null){
						CommonUtils.log(Log.DEBUG, "Resolved " + hostName + " by cache!", null);
						// Chromecast sink creation returns no success flag, so nothing is logged
						// here on failure.
						addChromecastSink(serviceName, address, port, txtRecord);
						return;
					}	
					try {
						// query the host's A record (class IN)
						DNSSD.queryRecord(0, ifIndex, hostName, 1, 1, new HostAddressListener(this, hostName, serviceName, port, txtRecord, fullName, 3));
					} catch (Exception e) {
						CommonUtils.log(Log.ERROR, "Failed to query service " + fullName + " due to exception!", e);
					}			
				}finally{ 
					try{
						resolver.stop();
					}catch(Exception e){
						CommonUtils.log(Log.ERROR, "Failed to stop resolver due to exception!", e);
					}
				}
			}break;
            default: {
                try{
                    String serviceName = pendingServiceNames.get(fullName);
                    if (serviceName == null){
                        CommonUtils.log(Log.ERROR, "Can't find serviceName for " + fullName + "!", null);
                        return;
                    }
                    InetAddress address = resolvedAddresses.get(ifIndex+hostName);
                    if (address != null){
                        CommonUtils.log(Log.DEBUG, "Resolved " + hostName + " by cache!", null);
                        if (!addFireTvSink(serviceName, address, port, txtRecord)) {
                            CommonUtils.log(Log.ERROR, "Failed to resolve sevice " + fullName, null);
                        }
                        return;
                    }
                    try {
                        // query the host's A record (class IN)
                        DNSSD.queryRecord(0, ifIndex, hostName, 1, 1, new HostAddressListener(this, hostName, serviceName, port, txtRecord, fullName, 4));
                    } catch (Exception e) {
                        CommonUtils.log(Log.ERROR, "Failed to query service " + fullName + " due to exception!", e);
                    }
                }finally{
                    try{
                        resolver.stop();
                    }catch(Exception e){
                        CommonUtils.log(Log.ERROR, "Failed to stop resolver due to exception!", e);
                    }
                }
            }
        }
	}	

	/** {@inheritDoc}  */
	@Override
	public void operationFailed(DNSSDService service, int error) {
		// Every kind logs the same message with the DNS-SD error code, and no retry or state
		// change follows.
		switch(kind){
			case 0 : 
				CommonUtils.log(Log.ERROR, "Failed to browse for mdns-devices due to error: " + error, null);
				break;	
			case 1 : 
				CommonUtils.log(Log.ERROR, "Failed to browse for mdns-devices due to error: " + error, null);
				break;
			default:  
                CommonUtils.log(Log.ERROR, "Failed to browse for mdns-devices due to error: " + error, null);
                break;
		}
	}

	/** {@inheritDoc}  */
	@Override
	public void serviceFound(DNSSDService browser, int flags, int ifIndex, final String serviceName, String regType, final String domain) {
		switch(kind) {
			case 0: {
                // we already have this device
                AirPlaySession sessionTemplate = new AirPlaySession(serviceName);
                // A template holding only the service name is used to look up an existing sink. If
                // one exists it is re-added without a new resolve, so its stored address and
                // settings are kept.
                AirPlaySession existingSessionSink = (AirPlaySession) SinkManager.findSink(sessionTemplate);
                if(existingSessionSink != null){
                    SinkManager.addSink(existingSessionSink);
                }else {
                    try{
                        // The pending entry is stored before resolve starts because
                        // serviceResolved needs it to map the full name back. If resolve throws,
                        // the entry stays until clearCaches.
                        pendingServiceNames.put(DNSSD.constructFullName(serviceName, regType, domain), serviceName);
                        DNSSD.resolve(flags, ifIndex, serviceName, regType, domain, this);
                    }catch (Exception e) {
                        CommonUtils.log(Log.ERROR, "Failed to resolve service " + serviceName + " due to exception!", e);
                    }
                }
            }break;
			case 1 : {
                // we already have this device
                ChromecastSink sessionTemplate = new ChromecastSink(serviceName);
                ChromecastSink existingSessionSink = (ChromecastSink) SinkManager.findSink(sessionTemplate);
                if(existingSessionSink != null){
                    SinkManager.addSink(existingSessionSink);
                }else {
                    try{
                        pendingServiceNames.put(DNSSD.constructFullName(serviceName, regType, domain), serviceName);
                        DNSSD.resolve(flags, ifIndex, serviceName, regType, domain, this);
                    }catch (Exception e) {
                        CommonUtils.log(Log.ERROR, "Failed to resolve service " + serviceName + " due to exception!", e);
                    }
                }
            }break;
                default: {
                    // we already have this device
                    FireTvSink sessionTemplate = new FireTvSink(serviceName);
                    FireTvSink existingSessionSink = (FireTvSink) SinkManager.findSink(sessionTemplate);
                    if(existingSessionSink != null){
                        SinkManager.addSink(existingSessionSink);
                    }else {
                        try{
                            pendingServiceNames.put(DNSSD.constructFullName(serviceName, regType, domain), serviceName);
                            DNSSD.resolve(flags, ifIndex, serviceName, regType, domain, this);
                        }catch (Exception e) {
                            CommonUtils.log(Log.ERROR, "Failed to resolve service " + serviceName + " due to exception!", e);
                        }
                    }
                }
		
		}
	}

	/** {@inheritDoc}  */
	@Override
	public void serviceLost(DNSSDService browser, int flags, int ifIndex, final String serviceName, String regType, String domain) {
	}

	@Override
	public Class<?> getSinkType() {
		switch(kind){
			case 0 : 
				return AirPlaySession.class;
			case 1:
				return ChromecastSink.class;
            default:
                return FireTvSink.class;
		}
	}

	@Override
	public String getProtocolName() {
		switch(kind){
			case 0 : 
				return "AirPlay";
			case 1:
				return "Chromecast";
            default:
                return "FireTv";
		}
	}

	@Override
	public void clearCaches() {
		// Clears the superclass caches and both maps, so later resolves query host addresses
		// again.
		super.clearCaches();
        pendingServiceNames.clear();
		resolvedAddresses.clear();
	}

    @Override
	public String getServiceType() {
		switch(kind){
			case 0 : 
				return "_raop._tcp";
			case 1: 
				return "_googlecast._tcp";
            default:
                return "_amzn-wplay._tcp";
		}
	}

	/**
	 * The friendly name comes from TXT key "fn" and is set both before addSink and on the instance
	 * addSink returns. The address must be non-null, and this class calls the method only with a
	 * cached address.
	 */
	public static void addChromecastSink(String serviceName, InetAddress address, int port, TXTRecord txtRecord) {
		CommonUtils.log(Log.INFO, "Found new Chromecast-device: " + serviceName, null);
		CommonUtils.log(Log.INFO, txtRecord.toString(), null);	
		ChromecastSink sink = new ChromecastSink(serviceName, address.getHostAddress(), port);
		sink.setName(txtRecord.getValueAsString("fn"));	
		sink = (ChromecastSink) SinkManager.addSink(sink);
		sink.setName(txtRecord.getValueAsString("fn"));
	}
	
	public static boolean addAirPlaySink(String serviceName, InetAddress address, int port, TXTRecord txtRecord){
		String name = null;
		boolean foundMatching = false;
		// The part after the first "@" is the display name, e.g. "ABC@Living Room" gives "Living
		// Room". A name without "@" is rejected with false.
		String[] arr = serviceName.split("@", 2);
		if (arr.length == 2){
			name = arr[1];			
		}else{
			CommonUtils.log(Log.ERROR, "Name cannot be parsed: " + serviceName, null);
			return false;
		}
	
		if (address != null){
			// A saved virtual AirPlay sink with the same host address and port takes precedence.
			// True is still returned, so the caller logs no failure.
			for (AudioSink sink : SinkManager.loadVirtualSinks()){
				if (sink instanceof AirPlaySession && sink.getAddress().equals(address.getHostAddress()) 
						&& sink.getPort() == port){
					foundMatching = true;
					break;
				}
			}
			if (foundMatching){
				CommonUtils.log(Log.INFO, "Not adding found AirPLay-Sink because persistent sink with address+port exists", null);
				return true;
			}			
			AirPlaySession sink = new AirPlaySession(serviceName);
			sink.setName(name);
			sink = (AirPlaySession) SinkManager.addSink(sink);	
			// Boolean.valueOf gives true only for "true" in any case, so a missing "pw" key leaves
			// the sink unprotected.
			sink.setProtected(Boolean.valueOf(txtRecord.getValueAsString("pw")));
			// Pairing is required only when both "am" and "pk" are present and the model contains
			// "appletv" but neither "appletv2" nor "appletv3". For example, "AppleTV5,3" becomes
			// "appletv5,3" and needs pairing, while "AppleTV3,2" does not.
			if (txtRecord.contains("am") && txtRecord.contains("pk")){
				String am = txtRecord.getValueAsString("am").toLowerCase();
				if (am.contains("appletv") &&  !am.contains("appletv3") && !am.contains("appletv2")){
			        sink.setRequiresPairing(true);
				}
			}
			
			// The flags are matched by substring, e.g. et "0,1,3,4" turns on both encryption and
			// RTSP auth setup. A missing key turns both off.
			String et = txtRecord.getValueAsString("et");
	        sink.setShouldEncrypt(et != null && et.contains("1"));
	        sink.setRequiresRtspAuthSetup(et != null && et.contains("4"));
	        
	        // In md, "0" marks metadata and "1" marks artwork. Without md, neither setter runs and
	        // the sink keeps its current values.
	        String md = txtRecord.getValueAsString("md");
	        if (md!=null)
	        	sink.setSupportsMetaData(md.contains("0"));
	        
	        if (md!=null)
	        	sink.setSupportsArtwork(md.contains("1"));
	        
	        // Port, address and name are written to the instance addSink returned, so that sink
	        // carries the newly resolved endpoint.
	        sink.setPort(port);
			sink.setAddress(address.getHostAddress());
			sink.setName(name);

			return true;
		}else{
			CommonUtils.log(Log.ERROR, "Device doesn't have any address!", null);
			return false;
		}
	}
	
	public static boolean addFireTvSink(String serviceName, InetAddress address, int port, TXTRecord txtRecord) {
		// The Fire TV name comes from TXT key "n". A missing or empty name, or a null address,
		// rejects the device with false before any sink is created.
		String name = txtRecord.getValueAsString("n");

        if (TextUtils.isEmpty(name) || address==null) {
            CommonUtils.log(Log.ERROR, "Device doesn't have any address or no name!", null);
            return false;
        }

        FireTvSink sink = new FireTvSink(serviceName);
        sink.setName(name);
        sink = (FireTvSink) SinkManager.addSink(sink);
        sink.setPort(port);
        sink.setAddress(address.getHostAddress());
        sink.setName(name);

        return true;
	}
}
