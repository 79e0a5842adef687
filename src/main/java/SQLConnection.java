/*
 * Reads SQL Server connection options from the command line, builds a JDBC URL from them, opens a
 * connection and reports how long one validity check takes. Missing or incomplete options send
 * control to printUsage, which prints help and ends the process. Both printed URLs go through
 * maskPassword first, and the connection is closed automatically when the try block ends.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class SQLConnection {
    private static final String USAGE = "Usage:\nrun [options] \n -h <DB host>\n -p <DB port>\n -d <DB dbname>\n -u <DB user>\n -pwd <DB password>";

    /**
     * System.exit never returns, so a caller that reaches this method does not go on to run its
     * next statement.
     */
    private static void printUsage(String error, int exitCode) {
        if (error != null) {
            System.out.println(error);
        }
        System.out.print(USAGE);
        System.exit(exitCode);
    }

    // Hides the password value of a connection string before it is printed
    private static String maskPassword(String url, String password) {
        // Only the exact text ";password=<value>" is replaced: with password "abc",
        // ";password=abc" becomes ";password=*****".
        return url.replace(";password=" + password, ";password=*****");
    }

    public static void main(String[] args) {
       
        // An empty string means the option was not given, and the checks after the loop test for
        // that.
        String host = "";
        String port = "";
        String user = "";
        String password = "";
        String dbName = "";
        String network = "";
        String ssl = "";
        
       
       // Get input values from cmd line	
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // Arguments that match none of the flags are ignored.
            if ("-help".equals(arg)) {
                printUsage(null, 0);
            } else if (arg.equals("-h")) {
                // The pre-increment moves i onto the flag's value; if that runs past the end, for
                // example args {"-h"} where i becomes 1 and 1 >= 1, printUsage exits before
                // args[i] is read.
                if (++i >= args.length)
                    printUsage("Invalid arguments, no DB host", 1);
                host = args[i];
            } else if (arg.equals("-p")) {
                if (++i >= args.length)
                    printUsage("Invalid arguments, no DB port", 1);
                port = args[i];
            } else if (arg.equals("-d")) {
                if (++i >= args.length)
                    printUsage("Invalid arguments, no DB dbname", 1);
                dbName = args[i];
            } else if (arg.equals("-u")) {
                if (++i >= args.length)
                    printUsage("Invalid arguments, no DB user", 1);
                user = args[i];
            } else if (arg.equals("-pwd")) {
                if (++i >= args.length)
                    printUsage("Invalid arguments, no DB password", 1);
                password = args[i];
            } else if (arg.equals("-ssl")) {
                if (++i >= args.length)
                    printUsage("Invalid arguments, no ssl connection string", 1);
                ssl = args[i];
            }         
    	}     
        // Only the first missing option is reported, because printUsage exits; -ssl may be left
        // out.
        if (host.isEmpty())
            printUsage("DB host not specified!! ", 1);
        if (port.isEmpty())
            printUsage("DB port not specified!! ", 1);
        if (user.isEmpty())
            printUsage("DB user not specified!! ", 1);
        if (password.isEmpty())
            printUsage("DB password not specified!! ", 1);
        if (dbName.isEmpty())
            printUsage("Database  not specified!! ", 1);  

        // Define the connection string
        String url = "";
        // A host containing a colon would be ambiguous in host:port form, so it is sent as a
        // serverName property with a separate port property.
        if (host.contains(":"))
            url = "jdbc:sqlserver://;serverName=" + host + ";port=" + port + ";database=" + dbName + ";user=" + user
                    + ";password=" + password;

        else
            url = "jdbc:sqlserver://" + host + ":" + port + ";database=" + dbName + ";user=" + user + ";password="
                    + password;

        if (ssl != null && !ssl.isEmpty()) {
            // The SSL text is appended unchanged as extra URL properties.
            url = url + ";" + ssl;
            System.out.println("URL - SSL enabled = " + maskPassword(url, password));
        } else
            System.out.println("URL - SSL disabled = " + maskPassword(url, password));

        // Create a database connection
        try (Connection connection = DriverManager.getConnection(url)) {
            if (connection != null) {
                System.out.println("Connected to the database Success!");
        		// Measure round trip time
                System.out.println( "url=" + maskPassword(url, password));
                long startTime = System.nanoTime();
                // connection.isValid checks if the connection is still alive, with a timeout of 5 sec
               
                connection.isValid(5);
                long endTime = System.nanoTime();
               
                // Dividing nanoseconds by 1000000.0 gives fractional milliseconds, for example
                // 2500000 ns becomes 2.5 ms.
                System.out.println("Round Trip time: " + ((endTime - startTime) / 1000000.0) + " ms");
            } else {
                System.out.println("Failed to connect to the database!");
            }
        } catch (SQLException e) {
            // On a database error, the SQL state and message go to stderr and the exit code is 1;
            // any other exception prints its stack trace and also exits with 1.
            System.err.format("SQL State: %s\n%s", e.getSQLState(), e.getMessage());
            System.exit(1);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
