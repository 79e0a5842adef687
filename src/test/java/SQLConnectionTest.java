/*
 * Runs the program as a subprocess against a local server started once for the whole class, and
 * checks its printed output and exit code. The server's port is read once and shared by every
 * test, both in the arguments and in the expected URL. Each test calls run, directly or through
 * connect, which stores exitCode, so exit-code assertions must come after that call.
 */
import static org.junit.Assert.*;

import java.io.*;
import org.junit.*;

// Starts the program through ./run, as a user does, against the SQL Server stand-in in stubs/
public class SQLConnectionTest {
    private static Process server;
    private static String port, url;
    private int exitCode;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the server pick a free port, which it must print as its first output line.
        server = new ProcessBuilder("python3", "stubs/sqlserver.py", "--port", "0", "--user", "sa", "--password",
                "secret", "--database", "testdb").start();
        // readLine blocks until the server has written that line, so no test starts before the
        // port is known.
        port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The expected URL shows the password masked.
        url = "jdbc:sqlserver://localhost:" + port + ";database=testdb;user=sa;password=*****";
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    // Runs ./run with arguments as typed on a command line (none holds a space)
    private String run(String args) throws Exception {
        // Arguments are split on single spaces. Merging stderr puts error messages into the
        // checked output.
        Process process = new ProcessBuilder(("./run " + args).split(" ")).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot stall the child.
        String output = new String(process.getInputStream().readAllBytes());
        exitCode = process.waitFor();
        return output;
    }

    private String connect(String host, String password, String more) throws Exception {
        String output = run("-h " + host + " -p " + port + " -d testdb -u sa -pwd " + password + more);
        // The real password must never be printed, even when login fails.
        assertFalse(output, output.contains(password));
        return output;
    }

    private void assertConnected(String output, String urlLine) {
        assertTrue(output, output.startsWith(urlLine + "\nConnected to the database Success!\n"));
        // The pattern also accepts scientific notation, for example 1.5E-4.
        assertTrue(output, output.matches("(?s).*\nRound Trip time: [0-9.E-]+ ms\n"));
        assertEquals(0, exitCode);
    }

    @Test
    public void helpPrintsUsage() throws Exception {
        assertTrue(run("-help").startsWith("Usage:\nrun [options]"));
        assertEquals(0, exitCode);
    }

    @Test
    public void missingValuesPrintErrorAndUsage() throws Exception {
        assertTrue(run("-h localhost -p").startsWith("Invalid arguments, no DB port\nUsage:"));
        assertEquals(1, exitCode);
        assertTrue(run("-h localhost -p 1 -d testdb -u sa").startsWith("DB password not specified!! \nUsage:"));
        assertEquals(1, exitCode);
    }

    @Test
    public void connectsWithoutSsl() throws Exception {
        assertConnected(connect("localhost", "secret", ""), "URL - SSL disabled = " + url);
    }

    @Test
    public void connectsWithSsl() throws Exception {
        assertConnected(connect("localhost", "secret", " -ssl encrypt=true;trustServerCertificate=true"),
                "URL - SSL enabled = " + url + ";encrypt=true;trustServerCertificate=true");
    }

    @Test
    public void connectsToIpv6HostByServerName() throws Exception {
        // An IPv6 literal is expected as the serverName property, not in the URL's host part.
        assertConnected(connect("::1", "secret", ""),
                "URL - SSL disabled = jdbc:sqlserver://;serverName=::1;port=" + port + ";database=testdb;user=sa;password=*****");
    }

    @Test
    public void driverFailurePrintsSqlState() throws Exception {
        // A rejected login must print the SQL state and the driver message, and exit with 1.
        assertTrue(connect("localhost", "wrong", "").contains("SQL State: S0001\nLogin failed for user 'sa'."));
        assertEquals(1, exitCode);
    }
}
