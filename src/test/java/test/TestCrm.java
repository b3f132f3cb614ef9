/*
 * Acts as the CRM for the tests. An HTTP server on a free local port queues "METHOD uri" for each
 * request and answers 200 with no body. A static block installed when the class loads tees
 * System.out into one shared buffer that printedWithin searches.
 */
package test;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The tests' CRM: records "METHOD uri" of each request and answers 200; also keeps what the service prints. */
class TestCrm {

    final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    final HttpServer server;
    /**
     * Static and never cleared, so it holds everything printed since the class loaded, across all
     * tests.
     */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static {
        // Keeps the real console so output still shows while being captured.
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // Single bytes go through the array write so both sinks receive them.
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                printed.write(b, off, len);
            }
        }, true));
    }

    TestCrm() throws IOException {
        // Port 0 lets the system pick a free port; url reads back the one given.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // A length of -1 sends 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/crm";
    }

    /** Waits up to the given seconds for the service to print text. */
    static boolean printedWithin(String text, int seconds) throws InterruptedException {
        // Polls every 100 ms, so seconds * 10 checks cover the wait.
        for (int i = 0; i < seconds * 10; i++) {
            if (printed.toString().contains(text)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
