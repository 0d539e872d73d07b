/*
 * Tests the sqlj jar routines end to end. Each test compiles small classes with the system Java
 * compiler and packs them into jar files. It then runs SQL that installs, calls, replaces,
 * deploys, renames and removes them. It checks the printed output, the log and the temporary jar
 * copies. Full jar names take the form database.owner.jar, filled in from testdb and ann when a
 * short name is given.
 */
package informix.jvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Test;

/**
 * The built-in sqlj routines install, replace and remove jars of routine classes, which routines
 * then load; the jars are built here, outside the server's class path.
 */
public class JarTest
{
    /**
     * Version 1 of pa.Greet; hi("x") returns "v1 h1 x" only if the package-private Helper in the
     * same jar loads too.
     */
    static final String A1 = "package pa; public class Greet { public static String hi(String s) { return \"v1 \" + Helper.tag() + s; } }";
    static final String A1H = "package pa; class Helper { static String tag() { return \"h1 \"; } }";
    /**
     * Version 2 drops Helper, so after replace_jar hi("y") returns "v2 y".
     */
    static final String A2 = "package pa; public class Greet { public static String hi(String s) { return \"v2 \" + s; } }";
    static final String B = "package pb; public class Calc { public static int twice(int i) { return 2 * i; } }";
    /**
     * Compiles only against jar b's classes and needs them at run time: quad(3) is
     * twice(twice(3)), which is 12.
     */
    static final String C = "package pc; public class Use { public static int quad(int i) { return pb.Calc.twice(pb.Calc.twice(i)); } }";
    static final String D = "package pd; public class D { public static int sq(int i) { return i * i; } }";
    /**
     * A deployment descriptor whose install actions create dsq on the jar itself, written as
     * thisjar, and grant it; the remove actions revoke and drop it.
     */
    static final String DESCRIPTOR = "SQLActions[] = {\n\"BEGIN INSTALL\n"
        + "create function dsq(int) returns int external name 'thisjar:pd.D.sq(int)' language java;\n"
        + "grant execute on function dsq to public;\nEND INSTALL\",\n\"BEGIN REMOVE\n"
        + "revoke execute on function dsq from public;\ndrop function dsq;\nEND REMOVE\"\n}\n";
    /**
     * Lists pd/D.class first with no descriptor attribute, then marks deploy.txt as the
     * descriptor.
     */
    static final String MANIFEST = "Manifest-Version: 1.0\n\nName: pd/D.class\nSealed: false\n\n"
        + "Name: deploy.txt\nSQLJDeploymentDescriptor: TRUE\n\n";
    /**
     * hi refers to jar ja by its short name.
     */
    static final String HI = "create function hi(lvarchar) returns lvarchar external name 'ja:pa.Greet.hi(java.lang.String)' language java;\n";

    ServerRun s;
    File jars, tmp;

    @Before
    public void setUp() throws IOException
    {
        s = new ServerRun();
        jars = new File(s.dir, "jars");
        tmp = new File(s.dir, "tmp");
        jars.mkdirs();
        tmp.mkdirs();
        // Install leaves a copy of each jar in tmp under its full name, which the tests check.
        s.env.put("JAR_TEMP_PATH", tmp.getPath());
        s.env.put("JARS", jars.getPath());
    }

    String run(String sql) throws Exception
    {
        // The owner part ann in the expected names, such as testdb.ann.ja, matches the -user
        // argument given here.
        return s.run(sql, "-user", "ann");
    }

    /**
     * Compiles sources into classes/name (with the classes of jar b on the class path) and writes them
     * into jars/name.jar with the entries files (name, text, ...) and the manifest text (null: none).
     */
    String jar(String name, String manifest, String[] sources, String... files) throws IOException
    {
        File src = new File(s.dir, "src/" + name), cls = new File(s.dir, "classes/" + name);
        src.mkdirs();
        cls.mkdirs();
        String[] args = new String[sources.length + 4];
        args[0] = "-d";
        args[1] = cls.getPath();
        args[2] = "-cp";
        // Jar b's classes are always on the class path, so a jar whose sources use pb must be
        // built after b.
        args[3] = new File(s.dir, "classes/b").getPath();
        for (int i = 0; i < sources.length; i++) {
            // The regex keeps the name after the last "class ", so A1H is written to Helper.java.
            File f = new File(src, sources[i].replaceAll("(?s).*class (\\w+).*", "$1") + ".java");
            Files.write(f.toPath(), sources[i].getBytes(StandardCharsets.UTF_8));
            args[4 + i] = f.getPath();
        }
        // Any compile error fails the test here.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
        File out = new File(jars, name + ".jar");
        JarOutputStream j;
        // null leaves the jar without a manifest, which install with deploy flag 1 refuses, as
        // -9490 in errors shows.
        if (manifest == null)
            j = new JarOutputStream(new FileOutputStream(out));
        else {
            Manifest m = new Manifest(new java.io.ByteArrayInputStream(manifest.getBytes(StandardCharsets.UTF_8)));
            j = new JarOutputStream(new FileOutputStream(out), m);
        }
        // Every compiled class goes into the jar under its path relative to classes/name, for
        // example pa/Greet.class.
        Files.walk(cls.toPath()).filter(Files::isRegularFile).forEach(p -> {
            try {
                j.putNextEntry(new ZipEntry(cls.toPath().relativize(p).toString()));
                j.write(Files.readAllBytes(p));
            } catch (IOException e) {
                // forEach cannot throw IOException, so the exception is wrapped.
                throw new RuntimeException(e);
            }
        });
        // files holds name and text pairs, so its length must be even.
        for (int i = 0; i < files.length; i += 2) {
            j.putNextEntry(new ZipEntry(files[i]));
            j.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        j.close();
        // Quoted so it drops straight into SQL as a string literal.
        return "'file:" + out.getAbsolutePath() + "'";
    }

    @Test
    public void installCallReplaceRemove() throws Exception
    {
        jar("a1", null, new String[] { A1, A1H });
        String b = jar("b", null, new String[] { B });
        // The first jar is named by a URL using $JARS and a short name, the second by an absolute
        // path and its full name; both forms must work.
        String out = run("execute procedure sqlj.install_jar('file:$JARS/a1.jar', 'ja', 0);\n"
                         + "execute procedure sqlj.install_jar(" + b + ", 'testdb.ann.jb', 0);\n" + HI
                         + "create function twice(int) returns int external name 'jb:pb.Calc.twice(int)' language java;\n"
                         + "execute function hi('x');\nexecute function twice(21);\n");
        // hi("x") gives "v1 h1 x" and twice(21) gives 42.
        assertTrue(out, out.contains("v1 h1 x\n42\n"));
        // The short name ja has become testdb.ann.ja.
        assertTrue(new File(tmp, "testdb.ann.ja.jar").exists());

        // a new server with no temp files loads the classes from the jars kept in the database
        for (File f : tmp.listFiles())
            f.delete();
        String a2 = jar("a2", null, new String[] { A2 });
        // hi is dropped before remove_jar, which refuses a jar still used by a routine (-9488 in
        // errors); the recreated hi then has no class to load.
        out = run("execute function hi('x');\nexecute procedure sqlj.replace_jar(" + a2 + ", 'ja');\n"
                  + "execute function hi('y');\nexecute function twice(5);\n"
                  + "drop function hi;\nexecute procedure sqlj.remove_jar('ja', 0);\n" + HI
                  + "execute function hi('z');\nselect jarname from 'sqlj'.retained_jars;\n");
        // v1 before the replacement shows the classes come from the jar kept in the database; v2
        // follows the replacement, and -9442 follows the jar's removal.
        assertTrue(out, out.contains("v1 h1 x\nv2 y\n10\nerror -9442: <testdb.ann.ja:pa.Greet> : Class"));
        assertTrue(out, out.contains("\ntestdb.ann.jb\n"));
        // remove_jar deletes the ja row and its temp copy but leaves jb.
        assertFalse(out, out.contains("testdb.ann.ja\n"));
        assertFalse(new File(tmp, "testdb.ann.ja.jar").exists());
        assertTrue(s.log().contains("Replacing jar ja..."));
    }

    @Test
    public void errors() throws Exception
    {
        String a1 = jar("a1", null, new String[] { A1, A1H });
        String b = jar("b", null, new String[] { B });
        String nomf = jar("d", null, new String[] { D });
        // The bad jar's install actions hold a delete statement in place of the grant.
        String bad = jar("bad", MANIFEST, new String[] { D },
                         "deploy.txt", DESCRIPTOR.replace("grant execute on function dsq to public", "delete from t"));
        Files.write(new File(jars, "x.txt").toPath(), "not a jar".getBytes());
        // The expected errors, in order: ann.ja is the same full name as ja; nosuch exists neither
        // for remove nor for replace; ja is still used by hi; jar b lacks pa/Greet.class, which hi
        // needs; bob.jc and otherdb.ann.jc name another user and another database; jn has no
        // manifest; jbad's descriptor holds the delete.
        String out = run("execute procedure sqlj.install_jar(" + a1 + ", 'ja', 0);\n" + HI
                         + "execute procedure sqlj.install_jar(" + a1 + ", 'ann.ja', 0);\n"
                         + "execute procedure sqlj.remove_jar('nosuch', 0);\n"
                         + "execute procedure sqlj.replace_jar(" + a1 + ", 'nosuch');\n"
                         + "execute procedure sqlj.remove_jar('ja', 0);\n"
                         + "execute procedure sqlj.replace_jar(" + b + ", 'ja');\n"
                         + "execute function hi('x');\n"
                         + "execute procedure sqlj.install_jar(" + a1 + ", 'bob.jc', 0);\n"
                         + "execute procedure sqlj.install_jar(" + a1 + ", 'otherdb.ann.jc', 0);\n"
                         + "execute procedure sqlj.install_jar(" + nomf + ", 'jn', 1);\n"
                         + "execute procedure sqlj.install_jar(" + bad + ", 'jbad', 1);\n");
        String[] want = { "error -9485: testdb.ann.ja", "error -9487: testdb.ann.nosuch", "error -9487: testdb.ann.nosuch",
            "error -9488: ", "error -9489: pa/Greet.class", "v1 h1 x", "error -9484: ", "error -9484: ",
            "error -9490: jn", "error -9493: delete from t;" };
        int at = 0;
        for (int i = 0; i < want.length; i++) {
            // Each text is searched from where the previous one was found, so the texts must
            // appear in this order.
            at = out.indexOf(want[i], at);
            assertTrue(want[i] + " in " + out, at >= 0);
        }
        // a new server, whose jar loader has not read the jar yet: a refused replacement leaves the jar as it was
        out = run("execute procedure sqlj.replace_jar('file:$JARS/x.txt', 'ja');\nexecute function hi('x');\n");
        // x.txt is not a jar, so -9486 comes with GenErr's text, and hi still gives v1.
        assertTrue(out, out.contains("error -9486: The URL does not name a jar file\nv1 h1 x\n"));
    }

    @Test
    public void deployAndUndeploy() throws Exception
    {
        // the manifest as written: an entry with no descriptor comes first
        String d = jar("d", null, new String[] { D }, "META-INF/MANIFEST.MF", MANIFEST, "deploy.txt", DESCRIPTOR);
        // Deploy flag 1 on install_jar runs the descriptor's install actions, and flag 1 on
        // remove_jar runs its remove actions.
        String out = run("execute procedure sqlj.install_jar(" + d + ", 'jd', 1);\n"
                         + "select externalname from informix.sysprocedures where procname = 'dsq';\n"
                         + "execute function dsq(7);\nexecute procedure sqlj.remove_jar('jd', 1);\n"
                         + "execute function dsq(7);\nselect count(*) from 'sqlj'.retained_jars;\n");
        // thisjar was stored as the full jar name; dsq(7) gives 49, and after removal dsq is gone
        // (-674) and no jar is retained.
        assertTrue(out, out.contains("testdb.ann.jd:pd.D.sq(int)\n49\nerror -674: Routine (dsq) can not be resolved.\n0\n"));
        String log = s.log();
        assertTrue(log, log.contains("Deploying file: deploy.txt"));
        assertTrue(log, log.contains("Undeploying file: deploy.txt"));
    }

    @Test
    public void javaPathAndRename() throws Exception
    {
        String b = jar("b", null, new String[] { B });
        String c = jar("c", null, new String[] { C });
        // the name of jar j begins that of jar jb
        String out = run("execute procedure sqlj.install_jar(" + c + ", 'j', 0);\n"
                         + "execute procedure sqlj.install_jar(" + b + ", 'jb', 0);\n"
                         + "execute procedure sqlj.alter_java_path('j', '((pb/*,jb))');\n"
                         + "create function quad(int) returns int external name 'j:pc.Use.quad(int)' language java;\n"
                         + "create function twice(int) returns int external name 'testdb.ann.jb:pb.Calc.twice(int)' language java;\n"
                         + "execute function quad(3);\nexecute function twice(3);\n"
                         + "rename database testdb to newdb;\n"
                         + "execute function quad(2);\nexecute function twice(2);\n"
                         + "select jarname from 'sqlj'.retained_jars order by 1;\n"
                         + "select externalname from informix.sysprocedures where procname = 'twice';\n");
        // quad gives 12 and twice gives 6 before the rename, and 8 and 4 after it; the jar names
        // and twice's external name now carry newdb.
        assertTrue(out, out.contains("12\n6\n8\n4\nnewdb.ann.j\nnewdb.ann.jb\nnewdb.ann.jb:pb.Calc.twice(int)\n"));
        // The temp copy is renamed along with the database.
        assertTrue(new File(tmp, "newdb.ann.jb.jar").exists());
        assertFalse(new File(tmp, "testdb.ann.jb.jar").exists());
    }
}
