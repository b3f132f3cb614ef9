/*
 * Starts SocketMainClass.main on a daemon thread with a written properties file that points at a
 * test CRM. Tests play two roles. As the PBX they send raw request lines to port 8082. As agents
 * they use WebSocket clients on 8787, logged in by username, and each test checks the JSON packets
 * those agents receive. All tests share that one running service and its static state, and each
 * test uses its own extension, so packets meant for one test do not reach another's agents.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Starts the service through SocketMainClass.main once and drives it as the PBX and the agents do. */
public class SocketMainClassTest {

    static final String IP = "127.0.0.1";
    /**
     * Created once in startService; its URL goes into the properties file that main reads.
     */
    static TestCrm crm;

    /** An agent's browser client. */
    static class Agent extends WebSocketClient {
        /**
         * Filled on the client's own thread and drained by the test thread through next.
         */
        final BlockingQueue<JSONObject> packets = new LinkedBlockingQueue<>();

        Agent() {
            // The port that JWebSocketFactory.PORT gives the token server.
            super(URI.create("ws://127.0.0.1:8787"));
        }

        @Override
        public void onMessage(String message) {
            packets.add(new JSONObject(message));
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }

        /**
         * Waits up to ten seconds for the next packet and fails the test if none arrives.
         */
        JSONObject next() throws InterruptedException {
            JSONObject packet = packets.poll(10, TimeUnit.SECONDS);
            assertTrue("no packet arrived", packet != null);
            return packet;
        }
    }

    static Agent login(String ip, String username) throws Exception {
        Agent agent = new Agent();
        // The service starts on a background thread, so the port may not be open yet; this retries
        // up to 100 times, 200 ms apart, with a fresh client each try.
        for (int i = 0; i < 100 && !agent.connectBlocking(); i++) {
            Thread.sleep(200);
            agent = new Agent();
        }
        agent.send("{\"type\":\"login\",\"ip\":\"" + ip + "\",\"username\":\"" + username + "\"}");
        // There is no reply to a login, so this pause gives the service time to register the
        // session before events are sent.
        Thread.sleep(300);
        return agent;
    }

    /** Sends one request line to port 8082 from the given address, as the PBX does. */
    static void pbx(String from, String requestLine) throws Exception {
        // Retries on refused connections: tries 0 to 100 sleep and retry, and try 101 rethrows, so
        // at most 102 attempts are made.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket(IP, 8082, InetAddress.getByName(from), 0)) {
                socket.setSoTimeout(10000);
                OutputStream out = socket.getOutputStream();
                // The blank line ends the request headers.
                out.write((requestLine + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                InputStream in = socket.getInputStream();
                // Reads until the service closes the socket, so the event has been handled before
                // this returns; the ten-second timeout bounds that wait.
                in.readAllBytes();
                return;
            } catch (java.net.ConnectException ex) {
                if (i > 100) {
                    throw ex;
                }
                Thread.sleep(200);
            }
        }
    }

    static void event(String type, String dialed, String callerNumber, String extension, String jobId) throws Exception {
        event(IP, type, dialed, callerNumber, extension, jobId);
    }

    static void event(String from, String type, String dialed, String callerNumber, String extension, String jobId) throws Exception {
        // The ip field is always IP whatever the source address. Values are not URL-encoded, so
        // they must not hold spaces or &.
        pbx(from, "GET /?ip=" + IP + "&DIALED_NUMBER=" + dialed + "&CALLER_ID_NAME=Caller&CALLER_ID_NUMBER=" + callerNumber
                + "&EVENT_TYPE=" + type + "&EXTENSION=" + extension + "&EXTENSION_TYPE=SIP&JOB_ID=" + jobId + "&QUEUES=q HTTP/1.1");
    }

    @BeforeClass
    public static void startService() throws Exception {
        // A zone where it is now mid-afternoon, so that a 12-hour clock shows in the times sent.
        int utc = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // Worked example: at 09 UTC the offset is 14 - 9 = 5, giving "GMT+05:00"; at 20 UTC it is
        // -6, giving "GMT-06:00". Local time is then 14:xx.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 14 - utc)));
        crm = new TestCrm();
        Files.deleteIfExists(Paths.get("AsteriskAPIConnectionLogs.xml"));
        // The service's configuration: the Asterisk address, the test CRM's URL and the cdr
        // database login.
        Files.writeString(Paths.get("AsteriskProperties.xml"), "<AsteriskProperties><AsteriskProperty><Asterisk>" + IP
                + "</Asterisk><username>u</username><password>p</password><internalchannel>SIP</internalchannel>"
                + "<externalchannel>SIP</externalchannel><url>" + crm.url() + "</url><dbname>127.0.0.1:3306/asteriskcdrdb</dbname>"
                + "<dbusername>asterisk</dbusername><dbpassword>asterisk</dbpassword><crmusername>c</crmusername>"
                + "<crmpassword>c</crmpassword></AsteriskProperty></AsteriskProperties>");
        Thread service = new Thread(() -> {
            try {
                // main blocks while serving, so it runs off the JUnit thread.
                SocketMainClass.main(new String[0]);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // A daemon thread lets the JVM exit after the tests.
        service.setDaemon(true);
        service.start();
    }

    @Test
    public void outgoingCallReachesTheAgentAsDialEvent() throws Exception {
        Agent agent = login(IP, "101");
        // The same call sent from another source address; the first packet must still be the
        // 9876543210 call, so this one is expected to reach no agent.
        event("127.0.0.2", "outgoing", "9876500001", "101", "", "1700000000.0");
        event("outgoing", "9876543210", "101", "", "1700000000.1");
        JSONObject packet = agent.next();
        assertEquals("DialEvent", packet.getString("action"));
        assertEquals("9876543210", packet.getString("PhoneNumber"));
        assertEquals("101", packet.getString("Extension"));
        assertEquals("outbound", packet.getString("Direction"));
    }

    @Test
    public void incomingCallAnsweredAndHungUpIsLoggedOnTheCrm() throws Exception {
        Agent agent = login(IP, "102");
        // Drops requests left by other tests so the poll below sees this call's request.
        crm.requests.clear();
        event("incoming", "5000", "9123456789", "102", "1700000000.2");
        JSONObject dial = agent.next();
        assertEquals("DialEvent", dial.getString("action"));
        assertEquals("inbound", dial.getString("Direction"));
        assertEquals("9123456789", dial.getString("PhoneNumber"));
        // st and at have one-second resolution, so waiting over a second lets at > st hold below.
        Thread.sleep(1100);
        event("answered", "5000", "9123456789", "102", "1700000000.2");
        assertEquals("CONNECTED", agent.next().getString("action"));
        event("hangup", "5000", "9123456789", "102", "1700000000.2");
        assertEquals("HANGUP", agent.next().getString("action"));

        String request = crm.requests.poll(10, TimeUnit.SECONDS);
        // At this point crmURL is still the bare /crm URL from the properties file.
        assertTrue(request, request.startsWith("GET /crm/techExtension.php?"));
        Map<String, String> field = new HashMap<>();
        for (String pair : request.substring(request.indexOf('?') + 1).split("&")) {
            // Assumes every field has a non-empty value; split("=")[1] throws on an empty one.
            field.put(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], StandardCharsets.UTF_8));
        }
        assertEquals("102", field.get("e"));
        assertEquals("9123456789", field.get("c"));
        assertEquals("inbound", field.get("di"));
        assertEquals("1700000000.2", field.get("id"));
        // A 24-hour pattern: at 14:xx a 12-hour "02" would parse twelve hours off and fail the
        // one-minute check.
        SimpleDateFormat clock = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        long st = clock.parse(field.get("st")).getTime();
        long at = clock.parse(field.get("at")).getTime();
        long et = clock.parse(field.get("et")).getTime();
        assertTrue("st is not now on a 24-hour clock: " + field.get("st"), Math.abs(System.currentTimeMillis() - st) < 60000);
        assertTrue("at is not the answer time", at > st && et >= at);
        // The log entry is written after the hangup, so this polls for up to five seconds.
        for (int i = 0; i < 50 && !logHolds("<lastcallupdatetime asteriskip=\"" + IP + "\">"); i++) {
            Thread.sleep(100);
        }
        assertTrue(logHolds("<lastcallupdatetime asteriskip=\"" + IP + "\">"));

        // A call of over two minutes, logged on the CRM at the full URL that main builds once the licence is accepted.
        String started = clock.format(new Date(System.currentTimeMillis() - 125000));
        // Plants a call whose two times are both 125 seconds ago, so its hangup should report a
        // duration of about 125.
        SocketMainClass.CurrentSynapseCall.put("1700000000.7", new String[] {"9123456789", "inbound", started, started, "102"});
        String raw = SocketMainClass.crmURL;
        SocketMainClass.crmURL = raw + "/custom/modules/Asterisk/AsteriskServer/AsteriskManager/techExtension.php";
        try {
            event("hangup", "5000", "9123456789", "102", "1700000000.7");
            request = crm.requests.poll(10, TimeUnit.SECONDS);
        } finally {
            // Restores the bare URL so later tests see the properties value again.
            SocketMainClass.crmURL = raw;
        }
        assertTrue(request, request.startsWith("GET /crm/custom/modules/Asterisk/AsteriskServer/AsteriskManager/techExtension.php?e=102&"));
        int du = Integer.parseInt(request.replaceAll(".*&du=(\\d+)&.*", "$1"));
        // Accepts 125 to 134 seconds to allow for time between planting the call and the hangup.
        assertTrue(request, du >= 125 && du < 135);
    }

    static boolean logHolds(String text) throws Exception {
        // Missing file counts as not holding the text, so polling can begin before the service
        // creates the log.
        return Files.exists(Paths.get("AsteriskAPIConnectionLogs.xml"))
                && Files.readString(Paths.get("AsteriskAPIConnectionLogs.xml")).contains(text);
    }

    @Test
    public void requestLineWithoutFieldsIsLoggedAndTheNextEventServed() throws Exception {
        Agent agent = login(IP, "103");
        // A request line with none of the event fields.
        pbx(IP, "GET /favicon.ico HTTP/1.1");
        try (Socket reset = new Socket(IP, 8082)) {
            // A zero linger time makes close send a reset instead of a normal close, so the
            // service sees a connection dropped without data.
            reset.setSoLinger(true, 0);
        }
        event("outgoing", "9876500000", "103", "", "1700000000.3");
        assertEquals("DialEvent", agent.next().getString("action"));
        // The printed buffer is never cleared, so this also matches the message from any earlier
        // test.
        assertTrue(TestCrm.printedWithin("PBX server was not able to send call detail information to  PBX. Error Message", 5));
    }

    @Test
    public void agentSessionLoginReloginBadTokenAndClose() throws Exception {
        Agent first = login(IP, "104");
        // A second login for the same username and address; only this newer session is expected to
        // receive packets.
        Agent second = login(IP, "104");
        event("outgoing", "9876511111", "104", "", "1700000000.4");
        assertEquals("DialEvent", second.next().getString("action"));
        // Non-waiting check: only packets already received by the time second got its packet are
        // covered.
        assertNull(first.packets.poll());

        // A Dial token without ip is expected to be rejected with a printed error.
        second.send("{\"type\":\"Dial\",\"cphonenumber\":\"1\",\"extension\":\"104\"}");
        assertTrue(TestCrm.printedWithin("Asterisk connector was not able to process recived token", 5));
        second.send("{\"type\":\"Dial\",\"cphonenumber\":\"2\",\"extension\":\"104\",\"ip\":\"" + IP + "\"}");
        assertEquals("2", second.next().getString("PhoneNumber"));

        // Logged in before 104 closes, to show that closing one session leaves the others served.
        Agent other = login(IP, "105");
        second.send("{\"type\":\"close\",\"ip\":\"" + IP + "\",\"username\":\"104\"}");
        Thread.sleep(300);
        event("outgoing", "9876522222", "104", "", "1700000000.5");
        event("outgoing", "9876533333", "105", "", "1700000000.6");
        assertEquals("9876533333", other.next().getString("PhoneNumber"));
        // After close, the event for 104 must not reach the closed session.
        assertNull(second.packets.poll());
    }

    @Test
    public void agentTokensAreRelayedToTheAgent() throws Exception {
        Agent agent = login(IP, "106");
        agent.send("{\"type\":\"Dial\",\"cphonenumber\":\"9876544444\",\"extension\":\"106\",\"ip\":\"" + IP + "\"}");
        assertEquals("Dial", agent.next().getString("action"));
        String call = "\"cphonenumber\":\"9876544444\",\"extension\":\"106\",\"UniqueID\":\"7.1\",\"direction\":\"outbound\",\"ip\":\"" + IP + "\"}";
        // The token types Rining and Connected are expected to come back as DialEvent and
        // CONNECTED.
        agent.send("{\"type\":\"Rining\"," + call);
        assertEquals("DialEvent", agent.next().getString("action"));
        agent.send("{\"type\":\"Connected\"," + call);
        assertEquals("CONNECTED", agent.next().getString("action"));
    }

    @Test
    public void noticesReachTheirAgents() throws Exception {
        Agent a = login(IP, "107");
        Agent b = login(IP, "108");
        Agent elsewhere = login("127.0.0.2", "107");
        // "ALL" on IP is expected to reach both 107 and 108 on that address, each packet naming
        // its own extension.
        SocketMainClass.notifyDisconnect("ALL", IP);
        JSONObject toA = a.next();
        assertEquals("DisconnectEvent", toA.getString("action"));
        assertEquals("107", toA.getString("Extension"));
        assertEquals("108", b.next().getString("Extension"));
        SocketMainClass.notRegisteredExtension("107", "127.0.0.2");
        assertEquals("UnregisterExtension", elsewhere.next().getString("action"));

        SocketMainClass.notifyValidation("9876555555", "107", "8.1", IP, "inbound");
        assertEquals("Expired", a.next().getString("action"));
        SocketMainClass.CallToOpenNewTab("42", "107", IP);
        assertEquals("OpenNewCall", a.next().getString("action"));
    }

    @Test
    public void licenceDateWindowHoldsToday() {
        assertEquals("0", SocketMainClass.validation());
    }
}
