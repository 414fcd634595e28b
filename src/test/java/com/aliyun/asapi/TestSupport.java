/*
 * Shared fixtures for the client tests: loopback HTTP servers and free or closed ports, a base
 * CommonRequest, JSON helpers for reading the gateway's echo, a captured per-profile logger,
 * keytool-made TLS material and a small SOCKS5 relay. standIn() and certs() are synchronized and
 * cache their work, so the gateway starts once per JVM and the certificates are made once per
 * build directory. serverTls reads keystores that certs() produces, so it calls certs() first.
 * SocksRelay accepts connections on one daemon thread and relays each on two more, reporting what
 * it saw through thread-safe collections that tests read concurrently.
 */
package com.aliyun.asapi;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import com.aliyun.asapi.profile.ASProfile;
import com.aliyun.asapi.request.CommonRequest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.LoggerFactory;

import standin.StandInServer;

/**
 * Servers and requests shared by the tests.
 */
public final class TestSupport {

    /**
     * Cached gateway URL; it stays null until the first standIn() call and is guarded by the class
     * lock.
     */
    private static String standIn;

    private TestSupport() {
    }

    /**
     * The stand-in gateway's address, started once per test JVM.
     */
    public static synchronized String standIn() throws IOException {
        if (standIn == null) {
            standIn = "http://127.0.0.1:" + StandInServer.start(0, null).getLocalPort();
        }
        return standIn;
    }

    /**
     * A loopback server whose every call the handler answers.
     */
    public static HttpServer server(HttpHandler handler) throws IOException {
        // Port 0 picks a free port and backlog 0 asks for the system default; binding to loopback
        // keeps the server off other interfaces.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The root context matches every path, so one handler also answers paths such as /other or
        // /moved.
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * A loopback port where nothing listens.
     */
    public static int closedPort() throws IOException {
        // The port is learned by binding and then closed by try-with-resources, so a later connect
        // to it is refused; AsyncClientTest expects a ConnectException from it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * A request with every field that checkRequest wants, apart from those the profile gives.
     */
    public static CommonRequest request() {
        // Only credentials, product, action and version are set; endpoint, region and SDK source
        // come from the profile or are set by the caller.
        CommonRequest request = new CommonRequest();
        request.setAccessKeyId("testKeyId");
        request.setAccessKeySecret("testSecret");
        request.setSysProduct("ecs");
        request.setSysAction("DescribeRegions");
        request.setSysVersion("2018-01-01");
        return request;
    }

    /**
     * What the stand-in echoed: method, path, query, headers and body.
     */
    public static JsonNode echoed(String answer) {
        // The gateway wraps its echo in a "data" field; Jackson's get returns null when that field
        // is absent.
        return json(answer).get("data");
    }

    /**
     * An echoed header, whatever the case of its name.
     */
    public static String header(JsonNode echoed, String name) {
        // Names are walked by hand because an ObjectNode lookup is case-sensitive; the first
        // case-insensitive match wins and null means no header matched.
        for (java.util.Iterator<String> names = echoed.get("headers").fieldNames(); names.hasNext(); ) {
            String candidate = names.next();
            if (candidate.equalsIgnoreCase(name)) {
                return echoed.get("headers").get(candidate).asText();
            }
        }
        return null;
    }

    /**
     * Lower-case hex SHA-256 of the text's UTF-8 bytes.
     */
    public static String sha256Hex(String text) throws Exception {
        byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 makes the hash a positive number, and %064x pads leading zeros so the result is
        // always 64 characters; a hash whose first byte is 0x00 would otherwise lose two
        // characters.
        return String.format("%064x", new java.math.BigInteger(1, hash));
    }

    public static JsonNode json(String text) {
        try {
            // The checked IOException is rethrown unchecked so callers and lambdas need no throws
            // clause.
            return new ObjectMapper().readTree(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Gives the profile a logger whose records land in the list returned.
     */
    public static List<String> callLog(ASProfile profile) {
        // A copy-on-write list because asynchronous clients log from pool threads while the test
        // thread reads the list.
        List<String> records = new CopyOnWriteArrayList<>();
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // A random name gives each profile its own logger, so records from other tests never reach
        // this list.
        ch.qos.logback.classic.Logger logger = context.getLogger("calls-" + UUID.randomUUID());
        // Records below INFO are dropped, and turning additivity off keeps these records out of
        // the root logger's appenders.
        logger.setLevel(Level.INFO);
        logger.setAdditive(false);
        AppenderBase<ILoggingEvent> appender = new AppenderBase<ILoggingEvent>() {
            @Override
            protected void append(ILoggingEvent event) {
                // getFormattedMessage has the arguments substituted, so tests match on the final
                // "||"-separated text.
                records.add(event.getFormattedMessage());
            }
        };
        // Logback's AppenderBase ignores events until it has a context and has been started, so
        // both steps come before it is attached.
        appender.setContext(context);
        appender.start();
        logger.addAppender(appender);
        profile.setLogger(logger);
        return records;
    }

    /**
     * Certificates made with keytool, once per build under target/test-certs: two CAs, each
     * signing a server certificate for 127.0.0.1 (serverN.p12 holds the chain serverN, caN).
     * Keystores are PKCS12 with the password "changeit"; caN.p12 can serve as a truststore and
     * caN.pem is caN's certificate.
     */
    public static synchronized File certs() throws Exception {
        // The path is relative to the working directory, so every test JVM started from the same
        // directory shares one set of files.
        File dir = new File("target/test-certs");
        // server2.p12 is the last file moved into place, so its presence means both rounds
        // completed.
        if (new File(dir, "server2.p12").exists()) {
            return dir;
        }
        dir.mkdirs();
        for (String n : new String[]{"1", "2"}) {
            // Each round makes a self-signed CA; bc:c marks its certificate as a CA through the
            // basic-constraints extension.
            keytool(dir, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-dname", "CN=Test CA " + n,
                    "-ext", "bc:c", "-validity", "3650", "-keystore", "ca" + n + ".p12");
            keytool(dir, "-exportcert", "-rfc", "-alias", "ca", "-keystore", "ca" + n + ".p12", "-file", "ca" + n + ".pem");
            // The server key goes into a .tmp store so the final serverN.p12 name appears only
            // after the signed chain is imported.
            keytool(dir, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost",
                    "-keystore", "server" + n + ".tmp");
            keytool(dir, "-certreq", "-alias", "server", "-keystore", "server" + n + ".tmp", "-file", "server" + n + ".csr");
            keytool(dir, "-gencert", "-rfc", "-alias", "ca", "-keystore", "ca" + n + ".p12", "-infile", "server" + n + ".csr",
                    "-outfile", "chain" + n + ".pem", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "3650");
            // Appending the CA certificate turns chainN.pem into server-then-CA, so the import
            // below replaces the self-signed entry with the full chain.
            Files.write(new File(dir, "chain" + n + ".pem").toPath(),
                    Files.readAllBytes(new File(dir, "ca" + n + ".pem").toPath()), StandardOpenOption.APPEND);
            keytool(dir, "-importcert", "-noprompt", "-alias", "server", "-keystore", "server" + n + ".tmp",
                    "-file", "chain" + n + ".pem");
            // The rename comes last so a store under the final name always holds the complete
            // chain.
            Files.move(new File(dir, "server" + n + ".tmp").toPath(), new File(dir, "server" + n + ".p12").toPath());
        }
        return dir;
    }

    /**
     * TLS for a loopback server that presents serverN's certificate chain.
     */
    public static SSLContext serverTls(String keystore) throws Exception {
        java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(certs(), keystore))) {
            store.load(in, "changeit".toCharArray());
        }
        // The key password is the store password, as in every keytool call here, so one password
        // unlocks both.
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source select the JDK defaults; this context only
        // needs key managers to present the server chain.
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    private static void keytool(File dir, String... args) throws Exception {
        // keytool is taken from the running JDK through java.home, so no PATH setup is needed.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool"));
        command.addAll(Arrays.asList(args));
        // Every call gets the same password and store type appended, so callers pass only their
        // own options.
        command.addAll(Arrays.asList("-storepass", "changeit", "-storetype", "PKCS12"));
        File output = new File(dir, "keytool.out");
        // Stdout and stderr are merged into keytool.out, which each call overwrites; on a non-zero
        // exit its text goes into the exception message.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(output).start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException(command + ": " + new String(Files.readAllBytes(output.toPath())));
        }
    }

    /**
     * A SOCKS5 relay on loopback that records the destination of each connection it relays, and
     * again in closed once the client has closed that connection.
     */
    public static final class SocksRelay implements Closeable {
        /**
         * Each entry is recorded as host:port as soon as the SOCKS request is parsed, before the
         * relay connects to the target.
         */
        public final List<String> destinations = new CopyOnWriteArrayList<>();
        /**
         * A blocking queue lets a test wait with a timeout until a relayed connection has
         * finished.
         */
        public final BlockingQueue<String> closed = new LinkedBlockingQueue<>();
        private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

        public SocksRelay() throws IOException {
            daemon(() -> {
                // The loop ends when close() closes the server socket, because accept then throws
                // and the thread returns.
                while (!server.isClosed()) {
                    try {
                        Socket client = server.accept();
                        // Each client gets its own daemon thread, so one long connection does not
                        // block the next accept.
                        daemon(() -> relay(client));
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
        }

        public int port() {
            return server.getLocalPort();
        }

        private void relay(Socket client) {
            try (Socket c = client) {
                DataInputStream in = new DataInputStream(c.getInputStream());
                OutputStream out = c.getOutputStream();
                // SOCKS5 greeting: the version byte is skipped, then the method count is read and
                // that many method bytes are discarded.
                in.readByte();
                in.readFully(new byte[in.readUnsignedByte()]);
                // Reply with version 5 and method 0, meaning no authentication.
                out.write(new byte[]{5, 0});
                // Version, command and reserved bytes of the request are read and discarded, so
                // every request is relayed as a connection.
                in.readFully(new byte[3]);
                int type = in.readUnsignedByte();
                // Address type 1 is a 4-byte IPv4 address and 4 a 16-byte IPv6 address; any other
                // type reads a length byte first, so the domain "localhost" gives 9.
                byte[] address = new byte[type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte()];
                in.readFully(address);
                // Type 3 is a domain name used as sent; numeric addresses are formatted as text.
                String host = type == 3 ? new String(address, StandardCharsets.US_ASCII)
                        : InetAddress.getByAddress(address).getHostAddress();
                // The port is two big-endian bytes, read as unsigned so ports above 32767 stay
                // positive.
                int port = in.readUnsignedShort();
                destinations.add(host + ":" + port);
                // If the connect fails, the IOException skips the reply and the closed record, and
                // the client socket is closed by the outer try.
                try (Socket target = new Socket(host, port)) {
                    // Success reply: version 5, status 0, a reserved byte, address type IPv4 and a
                    // bound address and port of all zeros.
                    out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                    // Target-to-client copying runs on its own thread while client-to-target runs
                    // here; when the client stops sending, the try closes the target, which ends
                    // the other pipe.
                    daemon(() -> pipe(target, c));
                    pipe(c, target);
                }
                // Recorded only after the client's side has ended and the target is closed, so a
                // test taking from closed knows the client closed that connection.
                closed.add(host + ":" + port);
            } catch (IOException e) {
                // the client went away
            }
        }

        private static void pipe(Socket from, Socket to) {
            try {
                InputStream in = from.getInputStream();
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream and blocks rather than returning 0 for a
                // non-empty buffer, so the loop ends only at end of stream or on error.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    to.getOutputStream().write(buffer, 0, n);
                }
                // Half-closing passes end of stream to the other socket while leaving the reverse
                // direction open.
                to.shutdownOutput();
            } catch (IOException e) {
                // one side closed
            }
        }

        @Override
        public void close() throws IOException {
            // Only the listening socket is closed; connections already being relayed keep their
            // own threads.
            server.close();
        }
    }

    private static void daemon(Runnable task) {
        // Daemon threads keep leftover relay threads from holding the JVM open after the tests.
        Thread thread = new Thread(task, "socks-relay");
        thread.setDaemon(true);
        thread.start();
    }
}
