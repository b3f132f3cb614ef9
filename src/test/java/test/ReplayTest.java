package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Replays calls missed while the service was down from the cdr table of stubs/cdr.sql, as main does behind the licence check. */
public class ReplayTest {

    @Test
    public void missedCallsInTheWindowAreCreatedOnTheCrm() throws Exception {
        // The service reads the static crmURL, so it must point at this CRM before InsertDataToCRM
        // runs.
        TestCrm crm = new TestCrm();
        SocketMainClass.crmURL = crm.url();
        // Needs a MySQL server on the local host with the asteriskcdrdb schema and these
        // credentials; without one the test fails here.
        try (Connection db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/asteriskcdrdb", "asterisk", "asterisk");
                PreparedStatement delete = db.prepareStatement("DELETE FROM cdr WHERE uniqueid LIKE 'replay.%'");
                PreparedStatement insert = db.prepareStatement("INSERT INTO cdr (calldate, src, dst, lastapp, billsec, uniqueid) VALUES (?, ?, ?, 'Dial', ?, ?)")) {
            // Removes rows left by earlier runs, so a rerun does not post the same calls twice.
            delete.executeUpdate();
            Object[][] rows = {
                {"2020-03-04 10:15:37", "9123456789", "201", 42, "replay.1"},
                {"2020-03-04 10:45:09", "202", "9876543210", 7, "replay.2"},
                {"2020-03-04 09:00:00", "9111111111", "203", 5, "replay.3"},
            };
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    // Parameters are 1-based and follow the insert's column order: calldate, src,
                    // dst, billsec, uniqueid; lastapp is fixed to Dial.
                    insert.setObject(i + 1, row[i]);
                }
                insert.executeUpdate();
            }
        }
        // Starts from an empty connection log so only the three entries saved below exist.
        Files.deleteIfExists(Paths.get("AsteriskAPIConnectionLogs.xml"));
        XMLManipulation xml = new XMLManipulation();
        xml.saveConfig(XMLManipulation.LASTCALLUPDATETIME, "2020-03-04 10:00:00", "127.0.0.1");
        xml.saveConfig(XMLManipulation.LASTCALLUPDATETIME, "2020-03-04 10:30:00", "127.0.0.9");
        xml.saveConfig(XMLManipulation.CONNECTIONTIME, "2020-03-04 11:00:00", "127.0.0.1");

        xml.InsertDataToCRM("127.0.0.1", "127.0.0.1:3306/asteriskcdrdb", "asterisk", "asterisk", new SocketMainClass());

        // Waits up to 30 seconds for the service to print its count of two calls.
        assertTrue(TestCrm.printedWithin("Toatl that are made through offline call entry : 2", 30));
        List<String> calls = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            calls.add(URLDecoder.decode(crm.requests.poll(5, TimeUnit.SECONDS), StandardCharsets.UTF_8));
        }
        // Requests can arrive in any order; sorting puts e=201 before e=202.
        calls.sort(null);
        // An external src with an extension as dst gives direction inbound and e=201. The next
        // row, from extension 202, gives outbound.
        assertEquals("POST /crm?e=201&c=9123456789&tdu=42&du=42&di=inbound&id=replay.1&st=2020-03-04 10:15:37", calls.get(0));
        assertEquals("POST /crm?e=202&c=9876543210&tdu=7&du=7&di=outbound&id=replay.2&st=2020-03-04 10:45:09", calls.get(1));
        // replay.3 at 09:00 is before the 10:00 start, so no third request may come within a
        // second.
        assertNull(crm.requests.poll(1, TimeUnit.SECONDS));
    }
}
