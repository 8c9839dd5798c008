// Stand-in for the carrier gateway (MAG) the app calls: SOAP over HTTP on loopback, answered from the data files beside it.
// Run from the project root: java stubs/gateway/GatewayServer.java <port> [data dir, default stubs/gateway]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serves SOAP requests on the loopback address and answers each from files in the data directory,
 * which are read again on every request. The operation is the first element inside the envelope's
 * Body, or the SOAPAction header when the Body holds none. getNsmInfo and getSimState find a row
 * of sims.csv by ICCID or by the CTN's digits. getWifiLocations returns rows of hotspots.csv
 * within the radius in km, nearest first, at most wifiCount of them. sendReporting appends one
 * line per received log to reports.log. An unknown operation or any parse or file error gets a 500
 * SOAP fault.
 */
public class GatewayServer {

    static Path dir;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        dir = Path.of(args.length > 1 ? args[1] : "stubs/gateway");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", GatewayServer::handle);
        server.start();
        System.out.println("Gateway stand-in on http://127.0.0.1:" + port + "/usagegateway/services/UsageService, data in " + dir.toAbsolutePath());
    }

    static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
            Element op = firstChild(first(root, "Body"));
            String name = op == null ? String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")) : op.getLocalName();
            System.out.println(Instant.now() + " " + name);
            switch (name) {
                case "getNsmInfo": body = nsmInfo(op); break;
                case "getSimState": body = simState(op); break;
                case "getWifiLocations": body = wifiLocations(op); break;
                case "sendReporting": body = reporting(op); break;
                default: throw new IllegalArgumentException("Unknown operation " + name);
            }
        } catch (Exception e) {
            status = 500;
            body = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + esc(String.valueOf(e.getMessage())) + "</faultstring></soapenv:Fault>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // sims.csv: iccid,subscriberNumber,simStatus,statusReturnCode,subscriberStatus,activeSession
    static String[] findSim(Element op) throws IOException {
        String iccid = text(op, "ICCID"), ctn = digits(text(op, "CTN"));
        for (String[] row : csv("sims.csv")) {
            if ((!iccid.isEmpty() && row[0].equals(iccid)) || (!ctn.isEmpty() && digits(row[1]).equals(ctn)))
                return row;
        }
        return null;
    }

    static String nsmInfo(Element op) throws IOException {
        String[] sim = findSim(op);
        if (sim == null)
            return "<getNsmInfoResponse><responseCode>1</responseCode><responseMessage>SIM not found</responseMessage><statusReturnCode>SIM_NOT_FOUND</statusReturnCode></getNsmInfoResponse>";
        return "<getNsmInfoResponse><responseCode>0</responseCode><responseMessage>Success</responseMessage><simStatus>" + esc(sim[2])
                + "</simStatus><statusReturnCode>" + esc(sim[3]) + "</statusReturnCode><subscriberNumber>" + esc(sim[1]) + "</subscriberNumber></getNsmInfoResponse>";
    }

    static String simState(Element op) throws IOException {
        String[] sim = findSim(op);
        if (sim == null || sim[1].isEmpty())
            return "<getSimStateResponse><responseCode>1</responseCode><responseMessage>Subscriber not found</responseMessage></getSimStateResponse>";
        return "<getSimStateResponse><responseCode>0</responseCode><responseMessage>Success</responseMessage><subscriberNumber>" + esc(sim[1])
                + "</subscriberNumber><subscriberStatus>" + esc(sim[4]) + "</subscriberStatus><activeSession>" + esc(sim[5]) + "</activeSession></getSimStateResponse>";
    }

    // hotspots.csv: name,latitude,longitude,street1,street2,city,zip,state; answers those within radius (km), nearest first
    static String wifiLocations(Element op) throws IOException {
        double lat = Double.parseDouble(text(op, "userLatitude")), lng = Double.parseDouble(text(op, "userLongitude"));
        double radius = Double.parseDouble(text(op, "radius"));
        int count = Integer.parseInt(text(op, "wifiCount"));
        List<String[]> found = new ArrayList<>();
        for (String[] row : csv("hotspots.csv")) {
            double d = distance(lat, lng, Double.parseDouble(row[1]), Double.parseDouble(row[2]));
            if (d <= radius)
                found.add(new String[] { String.valueOf(d), row[0], row[1], row[2], row[3], row[4], row[5], row[6], row[7] });
        }
        found.sort(Comparator.comparingDouble(r -> Double.parseDouble(r[0])));
        StringBuilder sb = new StringBuilder("\n<getWifiLocationsResponse>\n  <responseCode>0</responseCode>\n  <responseMessage>" + Math.min(count, found.size()) + " locations found</responseMessage>\n");
        for (String[] r : found.subList(0, Math.min(count, found.size()))) {
            sb.append("  <item>\n    <hotspotName>").append(esc(r[1])).append("</hotspotName>\n    <hotspotLatitude>").append(r[2])
                    .append("</hotspotLatitude>\n    <hotspotLongitude>").append(r[3]).append("</hotspotLongitude>\n    <hotspotAddress>\n      <StreetAddress1>")
                    .append(esc(r[4])).append("</StreetAddress1>\n      <StreetAddress2>").append(esc(r[5])).append("</StreetAddress2>\n      <City>")
                    .append(esc(r[6])).append("</City>\n      <Zip>").append(esc(r[7])).append("</Zip>\n      <State>").append(esc(r[8])).append("</State>\n    </hotspotAddress>\n  </item>\n");
        }
        return sb.append("</getWifiLocationsResponse>\n").toString();
    }

    // reports.log: time,CTN,type,name,value, one line per log received
    static String reporting(Element op) throws IOException {
        NodeList logs = op.getElementsByTagNameNS("*", "log");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < logs.getLength(); i++) {
            Element log = (Element) logs.item(i);
            sb.append(String.join(",", Instant.now().toString(), text(op, "CTN"), text(log, "type"), text(log, "name"),
                    String.valueOf(Long.parseLong(text(log, "value"))))).append('\n');
        }
        Files.writeString(dir.resolve("reports.log"), sb, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "<sendReportingResponse><responseCode>0</responseCode><responseMessage>" + logs.getLength() + " logs stored</responseMessage></sendReportingResponse>";
    }

    static List<String[]> csv(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#"))
                rows.add(line.split(",", -1));
        }
        return rows;
    }

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static Element first(Element e, String localName) {
        Node n = e == null ? null : e.getElementsByTagNameNS("*", localName).item(0);
        return (Element) n;
    }

    static Element firstChild(Element e) {
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }

    static String text(Element e, String localName) {
        Element c = first(e, localName);
        return c == null ? "" : c.getTextContent().trim();
    }

    static String digits(String s) {
        return s.replaceAll("\\D", "");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
