// Stand-in UPnP devices for tests, on this machine only: a DLNA MediaRenderer (AVTransport,
// RenderingControl, ConnectionManager), its Sonos (ZonePlayer: ZoneGroupTopology,
// GroupRenderingControl) and HEOS (AiosDevice: ZoneControl) variants and a Roku player (DIAL type,
// ECP on the description port). Own small code: it answers SSDP M-SEARCH, repeats its ssdp:alive,
// serves its description and SCPDs over HTTP on 127.0.0.1, answers SOAP actions and GENA
// subscriptions (pushing LastChange volume events), fetches the stream URL it is handed and
// records the calls, volume, mute and audio.
package standin.upnp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.sinks.MediaPull;

public final class UpnpStandIn implements Closeable {
    public static final InetSocketAddress SSDP_GROUP = new InetSocketAddress("239.255.255.250", 1900);
    public static final int MAX_VOLUME = 60;
    private static final String AV = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String CM = "urn:schemas-upnp-org:service:ConnectionManager:1";

    public final String udn = "uuid:" + UUID.randomUUID();
    public final String deviceType;
    /** Service type -> action name -> argument names; an argument starting with '-' is an output. */
    private final Map<String, Map<String, String[]>> services = new LinkedHashMap<>();
    /** Output values the device answers with, by argument name. */
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    /** "Action" per SOAP call or "POST /path" per ECP call, in order. */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** The last value of every input argument received. */
    public final Map<String, String> inputs = new ConcurrentHashMap<>();
    public volatile int volume = 20;
    public volatile boolean muted;
    public volatile String streamUrl;
    /** The stream the device pulls, once it was handed one. */
    public volatile MediaPull media;

    private final HttpServer http;
    private final ExecutorService httpThreads = Executors.newCachedThreadPool();
    private final MulticastSocket ssdp;
    private volatile String eventCallback;
    private int eventSeq;

    private UpnpStandIn(String deviceType) throws IOException {
        this.deviceType = deviceType;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(httpThreads);
        http.createContext("/", this::handle);
        ssdp = new MulticastSocket(SSDP_GROUP.getPort());
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (ni.isUp() && ni.supportsMulticast()) {
                try {
                    ssdp.joinGroup(SSDP_GROUP, ni);
                } catch (IOException ignored) {
                    // an interface without IPv4 multicast
                }
            }
        }
    }

    private UpnpStandIn service(String type, String... actions) {
        Map<String, String[]> map = new LinkedHashMap<>();
        for (String action : actions) {
            String[] parts = action.split("[(,)]");
            String[] args = new String[parts.length - 1];
            System.arraycopy(parts, 1, args, 0, args.length);
            map.put(parts[0], args);
        }
        services.put(type, map);
        return this;
    }

    private UpnpStandIn renderer() {
        return service(AV, "SetAVTransportURI(InstanceID,CurrentURI,CurrentURIMetaData)", "Play(InstanceID,Speed)", "Stop(InstanceID)")
                .service(RC, "SetVolume(InstanceID,Channel,DesiredVolume)", "SetMute(InstanceID,Channel,DesiredMute)")
                .service(CM, "GetProtocolInfo(-Source,-Sink)");
    }

    private UpnpStandIn start() {
        http.start();
        Thread listener = new Thread(this::listen, "ssdp-" + deviceType);
        listener.setDaemon(true);
        listener.start();
        Thread alive = new Thread(this::announce, "ssdp-alive-" + deviceType);
        alive.setDaemon(true);
        alive.start();
        return this;
    }

    public static UpnpStandIn dlna() throws IOException {
        return new UpnpStandIn("urn:schemas-upnp-org:device:MediaRenderer:1").renderer().start();
    }

    public static UpnpStandIn sonos(String zoneGroupName) throws IOException {
        return sonos(zoneGroupName, true);
    }

    /** A Sonos player, with or without the RenderingControl service. */
    public static UpnpStandIn sonos(String zoneGroupName, boolean renderingControl) throws IOException {
        UpnpStandIn device = new UpnpStandIn("urn:schemas-upnp-org:device:ZonePlayer:1").renderer()
                .service("urn:schemas-upnp-org:service:ZoneGroupTopology:1", "GetZoneGroupAttributes(-CurrentZoneGroupName,-CurrentZoneGroupID)")
                .service("urn:schemas-upnp-org:service:GroupRenderingControl:1", "SnapshotGroupVolume(InstanceID)", "SetGroupVolume(InstanceID,DesiredVolume)");
        if (!renderingControl) {
            device.services.remove(RC);
        }
        device.answers.put("CurrentZoneGroupName", zoneGroupName);
        return device.start();
    }

    /** A HEOS speaker that leads the zone named zoneName. */
    public static UpnpStandIn heos(String zoneUuid, String zoneName) throws IOException {
        UpnpStandIn device = new UpnpStandIn("urn:schemas-denon-com:device:AiosDevice:1").renderer()
                .service("urn:schemas-denon-com:service:ZoneControl:2", "GetCurrentState(-CurrentState)");
        device.answers.put("CurrentState", "<Event><ZoneStatus val=\"ZONE_LEAD\"/><ZoneUUID val=\"" + zoneUuid + "\"/><ZoneFriendlyName val=\"" + zoneName + "\"/></Event>");
        return device.start();
    }

    /** A Roku player: its ECP commands go to the port of its description. */
    public static UpnpStandIn roku() throws IOException {
        return new UpnpStandIn("urn:roku-com:device:player:1").service("urn:dial-multiscreen-org:service:dial:1").start();
    }

    public String location() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/desc.xml";
    }

    private List<String> targets() {
        List<String> targets = new ArrayList<>(List.of("upnp:rootdevice", udn, deviceType));
        targets.addAll(services.keySet());
        return targets;
    }

    private void listen() {
        byte[] buffer = new byte[4096];
        try (DatagramSocket out = new DatagramSocket()) {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (!message.startsWith("M-SEARCH")) {
                    continue;
                }
                String st = header(message, "ST");
                for (String target : targets()) {
                    if (target.equals(st) || "ssdp:all".equals(st)) {
                        byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location()
                                + "\r\nSERVER: Linux/5 UPnP/1.0 StandIn/1\r\nST: " + target + "\r\nUSN: "
                                + (target.equals(udn) ? udn : udn + "::" + target) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                        out.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                }
            }
        } catch (IOException closed) {
            // closed
        }
    }

    /** Repeats ssdp:alive every second, as devices do: a control point that missed the answer finds it. */
    private void announce() {
        try (DatagramSocket out = new DatagramSocket()) {
            while (!ssdp.isClosed()) {
                for (String target : targets()) {
                    byte[] notify = ("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: " + location()
                            + "\r\nNT: " + target + "\r\nNTS: ssdp:alive\r\nSERVER: Linux/5 UPnP/1.0 StandIn/1\r\nUSN: "
                            + (target.equals(udn) ? udn : udn + "::" + target) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                    out.send(new DatagramPacket(notify, notify.length, SSDP_GROUP));
                }
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException closed) {
            // closed
        }
    }

    /** The value of a header in a message of header lines, or null. */
    public static String header(String message, String name) {
        Matcher m = Pattern.compile("(?im)^" + name + ":[ \t]*(.*?)\r?$").matcher(message);
        return m.find() ? m.group(1) : null;
    }

    private static String id(String type) {
        return type.split(":")[3];
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/desc.xml")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>")
                    .append(deviceType).append("</deviceType><friendlyName>Stand-in ").append(id(deviceType))
                    .append("</friendlyName><manufacturer>Stand-in</manufacturer><modelName>Stand-in</modelName><UDN>").append(udn).append("</UDN><serviceList>");
            for (String type : services.keySet()) {
                String id = id(type);
                xml.append("<service><serviceType>").append(type).append("</serviceType><serviceId>urn:")
                        .append(type.split(":")[1].replace("schemas-", "")).append(":serviceId:").append(id)
                        .append("</serviceId><SCPDURL>/scpd/").append(id).append("</SCPDURL><controlURL>/ctl/").append(id)
                        .append("</controlURL><eventSubURL>/evt/").append(id).append("</eventSubURL></service>");
            }
            reply(exchange, 200, xml.append("</serviceList></device></root>").toString());
        } else if (path.startsWith("/scpd/")) {
            reply(exchange, 200, scpd(services.get(typeOf(path))));
        } else if (path.startsWith("/ctl/")) {
            reply(exchange, 200, control(typeOf(path), exchange.getRequestHeaders().getFirst("SOAPACTION"), body));
        } else if (method.equals("SUBSCRIBE") || method.equals("UNSUBSCRIBE")) {
            // One subscriber per device; the initial event tells it the current volume.
            String callback = exchange.getRequestHeaders().getFirst("CALLBACK");
            String sid = udn + "-" + id(typeOf(path));
            exchange.getResponseHeaders().add("SID", sid);
            exchange.getResponseHeaders().add("TIMEOUT", "Second-1800");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            if (callback != null) {
                eventCallback = callback.replaceAll("[<>]", "");
                eventSeq = 0;
                new Thread(() -> sendVolumeEvent(sid)).start();
            }
        } else if (method.equals("POST")) {
            // Roku ECP: /input/<channel>?u=<stream URL>&... starts playback, /keypress/Home leaves it.
            calls.add("POST " + path);
            String query = exchange.getRequestURI().getRawQuery();
            if (path.startsWith("/input/") && query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    inputs.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
                }
                streamUrl = inputs.get("u");
                media = new MediaPull(streamUrl, false);
            } else if (path.equals("/keypress/Home")) {
                stopStream();
            }
            reply(exchange, 200, "");
        } else {
            reply(exchange, 404, "");
        }
    }

    private String typeOf(String path) {
        String id = path.substring(path.lastIndexOf('/') + 1);
        for (String type : services.keySet()) {
            if (id(type).equals(id)) {
                return type;
            }
        }
        return null;
    }

    private static String scpd(Map<String, String[]> actions) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        Map<String, String> variables = new LinkedHashMap<>();
        variables.put("LastChange", "string");
        for (Map.Entry<String, String[]> action : actions.entrySet()) {
            xml.append("<action><name>").append(action.getKey()).append("</name><argumentList>");
            for (String arg : action.getValue()) {
                String name = arg.replace("-", "");
                String variable = name.equals("DesiredVolume") ? "Volume" : name.equals("DesiredMute") ? "Mute" : "A_ARG_TYPE_" + name;
                variables.put(variable, name.equals("InstanceID") ? "ui4" : variable.equals("Volume") ? "ui2" : variable.equals("Mute") ? "boolean" : "string");
                xml.append("<argument><name>").append(name).append("</name><direction>").append(arg.startsWith("-") ? "out" : "in")
                        .append("</direction><relatedStateVariable>").append(variable).append("</relatedStateVariable></argument>");
            }
            xml.append("</argumentList></action>");
        }
        xml.append("</actionList><serviceStateTable>");
        for (Map.Entry<String, String> v : variables.entrySet()) {
            xml.append("<stateVariable sendEvents=\"").append(v.getKey().equals("LastChange") ? "yes" : "no").append("\"><name>").append(v.getKey())
                    .append("</name><dataType>").append(v.getValue()).append("</dataType>")
                    .append(v.getKey().equals("Volume") ? "<allowedValueRange><minimum>0</minimum><maximum>" + MAX_VOLUME + "</maximum><step>1</step></allowedValueRange>" : "")
                    .append("</stateVariable>");
        }
        return xml.append("</serviceStateTable></scpd>").toString();
    }

    private String control(String type, String soapAction, String body) {
        String action = soapAction.replaceAll("^.*#|\"$", "");
        calls.add(action);
        Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(body);
        while (m.find()) {
            inputs.put(m.group(1), unescape(m.group(2)));
        }
        switch (action) {
            case "SetAVTransportURI":
                streamUrl = inputs.get("CurrentURI");
                break;
            case "Play":
                media = new MediaPull(streamUrl.replace("x-rincon-mp3radio:", "http:"), true);
                break;
            case "Stop":
                stopStream();
                break;
            case "SetVolume":
            case "SetGroupVolume":
                volume = Integer.parseInt(inputs.get("DesiredVolume"));
                break;
            case "SetMute":
                muted = inputs.get("DesiredMute").matches("1|true");
                break;
            default:
        }
        StringBuilder out = new StringBuilder();
        for (String arg : services.get(type).get(action)) {
            if (arg.startsWith("-")) {
                String name = arg.substring(1);
                out.append('<').append(name).append('>').append(escape(answers.getOrDefault(name, ""))).append("</").append(name).append('>');
            }
        }
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:"
                + action + "Response xmlns:u=\"" + type + "\">" + out + "</u:" + action + "Response></s:Body></s:Envelope>";
    }

    /** The device's own volume changes (e.g. by its remote): subscribers get a LastChange event. */
    public void changeVolumeOnDevice(int newVolume) {
        volume = newVolume;
        sendVolumeEvent(udn + "-RenderingControl");
    }

    private synchronized void sendVolumeEvent(String sid) {
        if (eventCallback == null) {
            return;
        }
        String lastChange = "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/RCS/\"><InstanceID val=\"0\"><Volume channel=\"Master\" val=\"" + volume + "\"/></InstanceID></Event>";
        byte[] body = ("<?xml version=\"1.0\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\"><e:property><LastChange>" + escape(lastChange)
                + "</LastChange></e:property></e:propertyset>").getBytes(StandardCharsets.UTF_8);
        URI uri = URI.create(eventCallback);
        try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
            OutputStream out = socket.getOutputStream();
            out.write(("NOTIFY " + uri.getRawPath() + " HTTP/1.1\r\nHOST: " + uri.getHost() + ":" + uri.getPort() + "\r\nCONTENT-TYPE: text/xml; charset=\"utf-8\"\r\nNT: upnp:event\r\nNTS: upnp:propchange\r\nSID: "
                    + sid + "\r\nSEQ: " + eventSeq++ + "\r\nCONTENT-LENGTH: " + body.length + "\r\nCONNECTION: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            socket.getInputStream().read();
        } catch (IOException e) {
            // the subscriber went away
        }
    }

    public byte[] audioBytes() {
        MediaPull pull = media;
        return pull == null ? new byte[0] : pull.bytes();
    }

    public boolean isStreaming() {
        MediaPull pull = media;
        return pull != null && !pull.ended;
    }

    private void stopStream() {
        MediaPull pull = media;
        if (pull != null) {
            pull.stop();
        }
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    public static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /** Sends an SSDP M-SEARCH as a control point does and returns the first LOCATION answered. */
    public static String search(String st) throws IOException {
        try (MulticastSocket socket = new MulticastSocket(0)) {
            byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + st + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            socket.setSoTimeout(1000);
            byte[] buffer = new byte[4096];
            for (int tries = 0; tries < 10; tries++) {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (ni.isUp() && ni.supportsMulticast() && ni.inetAddresses().anyMatch(a -> a.getAddress().length == 4)) {
                        socket.setNetworkInterface(ni);
                        socket.send(new DatagramPacket(request, request.length, SSDP_GROUP));
                    }
                }
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        String answer = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                        if (st.equals(header(answer, "ST"))) {
                            return header(answer, "LOCATION");
                        }
                    }
                } catch (java.net.SocketTimeoutException again) {
                    // search again
                }
            }
            return null;
        }
    }

    @Override
    public void close() {
        stopStream();
        ssdp.close();
        http.stop(0);
        httpThreads.shutdownNow();
    }
}
