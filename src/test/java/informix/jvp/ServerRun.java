/*
 * Each run starts dbserver.DBServer in a separate java process, writes the SQL to its standard
 * input, closes it, and returns standard output and error merged. The databases, the log and the
 * properties file all sit in one temporary folder, so runs of one instance share them, and log,
 * read and write all reach into that folder.
 */
package informix.jvp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the server stand-in in its own JVM, as its users do, on SQL given as its standard input,
 * in a fresh folder that holds its databases, its log and its JVP properties file.
 */
public class ServerRun
{
    /**
     * The build output folder holding classes, test-classes and classpath.txt; the jvp.home system
     * property can override it.
     */
    static final String HOME = System.getProperty("jvp.home", "target/");

    public final File dir;
    public String out;
    /** Environment variables the server gets besides this JVM's own. */
    public final java.util.Map env = new java.util.HashMap();

    public ServerRun() throws IOException
    {
        dir = Files.createTempDirectory("jvp").toFile();
    }

    /**
     * Writes the JVP properties file that later runs use.
     */
    public ServerRun props(String text) throws IOException
    {
        write("jvp.props", text);
        return this;
    }

    public File write(String name, String text) throws IOException
    {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Runs the statements and returns what the server printed; extra are more command-line options.
     */
    public String run(String sql, String... extra) throws Exception
    {
        String cp = HOME + "classes" + File.pathSeparator + HOME + "test-classes" + File.pathSeparator
            + new String(Files.readAllBytes(new File(HOME, "classpath.txt").toPath())).trim();
        // -Djava.security.manager=allow lets the process install a security manager on JDKs where
        // that is off by default.
        List cmd = new ArrayList(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "-Djava.security.manager=allow", "-cp", cp, "dbserver.DBServer",
            "-dir", new File(dir, "dbs").getPath(), "-log", new File(dir, "jvp.log").getPath()));
        // -props is passed only after props has written a file, so a run without one leaves the
        // server on its defaults unless extra names a file.
        if (new File(dir, "jvp.props").exists()) {
            cmd.add("-props");
            cmd.add(new File(dir, "jvp.props").getPath());
        }
        cmd.addAll(Arrays.asList(extra));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        pb.environment().putAll(env);
        Process p = pb.start();
        p.getOutputStream().write(sql.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        // Output is read to its end before waitFor, so a full pipe cannot stall the child;
        // standard input was closed first so the server sees the end of its SQL.
        byte[] res = p.getInputStream().readAllBytes();
        if (!p.waitFor(120, TimeUnit.SECONDS))
            p.destroyForcibly();
        out = new String(res, StandardCharsets.UTF_8);
        return out;
    }

    public String log() throws IOException
    {
        return read("jvp.log");
    }

    public String read(String name) throws IOException
    {
        File f = new File(dir, name);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }
}
