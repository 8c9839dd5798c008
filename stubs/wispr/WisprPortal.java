// Stand-in for a hotspot's WISPr captive portal (smart-client login): HTTP on loopback, credentials from users.csv beside it.
// Run from the project root: java stubs/wispr/WisprPortal.java <port> [data dir, default stubs/wispr]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class WisprPortal {

    static Path dir;
    static String base;
    static final Map<String, Integer> polls = new ConcurrentHashMap<>();
    static final AtomicInteger ids = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        dir = Path.of(args.length > 1 ? args[1] : "stubs/wispr");
        base = "http://127.0.0.1:" + port;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", WisprPortal::handle);
        server.start();
        System.out.println("WISPr portal stand-in on " + base + "/ (the probe URL), users in " + dir.resolve("users.csv").toAbsolutePath());
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getQuery();
        String xml;
        System.out.println(Instant.now() + " " + ex.getRequestMethod() + " " + path);
        switch (path) {
            case "/login": xml = login(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))); break;
            case "/result": xml = poll(query == null ? "" : query.replace("id=", "")); break;
            // Abort is always acknowledged with 151 (login aborted) and cancels nothing: a login
            // id waiting in polls can still be fetched from /result afterwards, whereas a WISPr
            // gateway drops the login attempt on abort.
            case "/abort": xml = "<AbortLoginReply><MessageType>150</MessageType><ResponseCode>151</ResponseCode></AbortLoginReply>"; break;
            // Logoff always answers 150 (logoff succeeded) but ends no session, since none is
            // kept, whereas a WISPr gateway logs the user off and closes their access.
            case "/logoff": xml = "<LogoffReply><MessageType>130</MessageType><ResponseCode>150</ResponseCode></LogoffReply>"; break;
            // Every other path, whatever the method and even after a successful login, gets the
            // 302 and the Redirect message, so no client is ever let through, whereas a WISPr
            // gateway intercepts only clients not yet logged in.
            default:
                ex.getResponseHeaders().set("Location", base + "/login");
                xml = "<Redirect><AccessProcedure>1.0</AccessProcedure><LocationName>Stand-in hotspot</LocationName><LoginURL>" + base
                        + "/login</LoginURL><AbortLoginURL>" + base + "/abort</AbortLoginURL><MessageType>100</MessageType><ResponseCode>0</ResponseCode></Redirect>";
        }
        byte[] out = ("<html><head><title>Wi-Fi login</title></head><body>Log in to use the Internet.\n<!--\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<WISPAccessGatewayParam>" + xml + "</WISPAccessGatewayParam>\n--></body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(ex.getResponseHeaders().containsKey("Location") ? 302 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // users.csv: user,password,answer (now: 50 or 100 at once; poll: 201, then 50 or 100 on the poll)
    static String login(Map<String, String> f) throws IOException {
        String user = f.getOrDefault("UserName", ""), answer = "now";
        int code = 100;
        for (String line : Files.readAllLines(dir.resolve("users.csv"))) {
            String[] row = line.split(",", -1);
            if (line.startsWith("#") || row.length < 3 || !row[0].equals(user)) continue;
            code = row[1].equals(f.get("Password")) ? 50 : 100;
            answer = row[2].trim();
        }
        System.out.println("  login " + user + ": " + (code == 50 ? "accepted (50)" : "rejected (100)") + ("poll".equals(answer) ? " on the poll, now 201" : ""));
        if ("poll".equals(answer)) {
            String id = String.valueOf(ids.incrementAndGet());
            polls.put(id, code);
            return "<AuthenticationReply><MessageType>120</MessageType><ResponseCode>201</ResponseCode><LoginResultsURL>" + base
                    + "/result?id=" + id + "</LoginResultsURL><Delay>1</Delay></AuthenticationReply>";
        }
        return reply("AuthenticationReply", 120, code);
    }

    static String poll(String id) {
        Integer code = polls.remove(id);
        return reply("AuthenticationPollReply", 140, code == null ? 100 : code);
    }

    static String reply(String name, int type, int code) {
        return "<" + name + "><MessageType>" + type + "</MessageType><ResponseCode>" + code + "</ResponseCode>"
                + (code == 50 ? "<LogoffURL>" + base + "/logoff</LogoffURL>" : "<ReplyMessage>Login failed</ReplyMessage>") + "</" + name + ">";
    }

    static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String kv : body.split("&")) {
            String[] p = kv.split("=", 2);
            if (p.length == 2) f.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), URLDecoder.decode(p[1], StandardCharsets.UTF_8));
        }
        return f;
    }
}
