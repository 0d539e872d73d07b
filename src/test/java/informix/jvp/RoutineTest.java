package informix.jvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Java routines run on DBA threads, called through the server stand-in.
 */
public class RoutineTest
{
    static final String R = "jvptest.Routines.";

    /**
     * Builds a create function statement; ext is the method name, with or without a Java
     * signature, and is appended to the jvptest.Routines prefix.
     */
    static String fn(String name, String params, String ret, String ext)
    {
        return "create function " + name + "(" + params + ") returns " + ret + " external name '" + R + ext
            + "' language java;\n";
    }

    /** What the server printed after init. */
    static String results(String out)
    {
        // The marker "init returned 199\n" is 18 characters long, so the cut starts just after it;
        // if the marker is absent, indexOf gives -1 and the cut starts at 17.
        return out.substring(out.indexOf("init returned 199\n") + 18);
    }

    @Test
    public void runsAJavaRoutine() throws Exception
    {
        // java.lang.Math.abs is named directly, so routines need not live in the test classes;
        // abs(-5) prints 5.
        String out = new ServerRun().run("create function jabs(int) returns int external name "
                                         + "'java.lang.Math.abs(int)' language java;\nexecute function jabs(-5);\n");
        assertEquals("5\n", results(out));
    }

    @Test
    public void passesEachBuiltInTypeInAndOut() throws Exception
    {
        // Some external names give only the method name, such as concat, addInt and mulDouble, and
        // the expected results show that these resolve too. NULL arguments reach wrapper
        // parameters and come back as NULL.
        String sql = fn("cat", "varchar(20), lvarchar", "varchar(40)", "concat(java.lang.String, java.lang.String)")
            + "execute function cat('ab', 'cd');\nexecute function cat(NULL, 'cd');\n"
            + fn("ncat", "nchar(5), nvarchar(5)", "nvarchar(10)", "concat")
            + "execute function ncat('\u00e9', '\u00fc');\n"
            + fn("fc", "char(3)", "char(1)", "firstChar(java.lang.Character)")
            + "execute function fc('xyz');\nexecute function fc(NULL);\n"
            + fn("adds", "smallint, smallint", "smallint", "addShort(short, short)")
            + "execute function adds(3, -4);\n"
            + fn("addi", "int, int", "int", "addInt")
            + "execute function addi(3, 4);\n"
            + fn("addw", "int, int", "int", "addInt(java.lang.Integer, java.lang.Integer)")
            + "execute function addw(3, NULL);\n"
            + fn("addl", "int8, int8", "int8", "addLong(long, long)")
            + "execute function addl(9000000000, -9000000001);\n"
            + fn("negl", "int8", "int8", "negLong(java.lang.Long)")
            + "execute function negl(NULL);\n"
            + fn("muld", "float, float", "float", "mulDouble")
            + "execute function muld(1.5, -3);\n"
            + fn("halff", "smallfloat", "smallfloat", "halfFloat(java.lang.Float)")
            + "execute function halff(5);\nexecute function halff(NULL);\n"
            + fn("addd", "decimal(10,2), money", "decimal(12,2)", "addDecimal(java.math.BigDecimal, java.math.BigDecimal)")
            + "execute function addd(1.25, -100.5);\n"
            + fn("addm", "money, money", "money", "addDecimal")
            + "execute function addm(3.10, NULL);\n"
            + fn("nd", "date", "date", "nextDay(java.sql.Date)")
            + "execute function nd('2024-02-28');\nexecute function nd(NULL);\n"
            + fn("ah", "datetime year to second", "datetime year to second", "addHour(java.sql.Timestamp)")
            + "execute function ah('2024-12-31 23:30:00');\nexecute function ah(NULL);\n"
            + fn("eds", "interval day to second", "interval day to second", "echoInterval(java.lang.String)")
            + "execute function eds('3 10:00:00');\n"
            + fn("eym", "interval year to month", "interval year to month", "echoInterval")
            + "execute function eym('2-06');\nexecute function eym(NULL);\n"
            + fn("nb", "boolean", "boolean", "not(java.lang.Boolean)")
            + "execute function nb('t');\nexecute function nb(NULL);\n"
            + fn("sp", "int, out int, out lvarchar", "int", "split(int, int[], java.lang.String[])")
            + "execute function sp(7);\n";
        // Worked values: addl sums 9000000000 and -9000000001 to -1 beyond the int range; nd moves
        // 2024-02-28 to the leap day, printed as 02/29/2024; ah crosses the year to 2025-01-01
        // 00:30:00; sp prints its return value 1 and then its out values 3 and n7.
        assertEquals("abcd\nNULL\n\u00e9\u00fc\nx\nNULL\n-1\n7\nNULL\n-1\nNULL\n-4.5\n2.5\nNULL\n-99.25\nNULL\n"
                     + "02/29/2024\nNULL\n2025-01-01 00:30:00\nNULL\n3 10:00:00\n2-06\nNULL\nf\nNULL\n1\n3\nn7\n",
                     results(new ServerRun().run(sql)));
    }

    @Test
    public void givesTheRoutineItsEnvironment() throws Exception
    {
        ServerRun s = new ServerRun().props("JVP.trace.settings=jvptest=1\n");
        // cnt is an iterator, so cnt(3) prints 1, 2 and 3 on separate lines and cnt(0) prints
        // nothing; cr then counts the two rows just inserted.
        String out = s.run(fn("descr", "int, varchar(10)", "lvarchar", "describe(int, java.lang.String)")
                           + "execute function descr(1, 'x');\n"
                           + "create function cnt(int) returns int with (iterator) external name '" + R
                           + "countTo(int)' language java;\nexecute function cnt(3);\nexecute function cnt(0);\n"
                           + "create table t(a int);\ninsert into t values(1);\ninsert into t values(2);\n"
                           + fn("cr", "varchar(20)", "int", "countRows(java.lang.String)")
                           + "execute function cr('t');\n");
        assertEquals("descr(int,varchar(10)) lvarchar\n1\n2\n3\n2\n", results(out));
        assertTrue(s.log(), s.log().matches("(?s).*T#1 [^\n]*JVP#1: describe called with 1\n.*"));
        assertTrue(s.log(), s.log().contains("Trace: jvptest: describe traced x"));
    }

    @Test
    public void reportsEachFailureAndGoesOn() throws Exception
    {
        // Every failing call prints one error line and the run goes on; the final addi(1, 2)
        // printing 3 shows the session still works after nine failures.
        String out = new ServerRun().run(
            "create function nocls(int) returns int external name 'jvptest.NoSuch.f(int)' language java;\n"
            + "execute function nocls(1);\n"
            + fn("nometh", "int", "int", "nosuch(int)") + "execute function nometh(1);\n"
            + fn("nonstat", "int", "int", "notStatic(int)") + "execute function nonstat(1);\n"
            + fn("mism", "int", "int", "concat(java.lang.String)") + "execute function mism(1);\n"
            + fn("fewer", "int, int", "int", "addInt(int)") + "execute function fewer(1, 2);\n"
            + fn("prim", "int8, int8", "int8", "addLong(long, long)") + "execute function prim(NULL, 2);\n"
            + fn("addi", "int, int", "int", "addInt(int, int)") + "execute function addi(NULL, 2);\n"
            + fn("boom", "int", "int", "fail(int)") + "execute function boom(1);\nexecute function boom(-1);\n"
            + "execute function addi(1, 2);\n");
        String[] lines = results(out).split("\n");
        assertTrue(lines[0], lines[0].startsWith("error -9442: <jvptest.NoSuch>"));
        assertTrue(lines[1], lines[1].startsWith("error -9449: <nosuch>"));
        assertTrue(lines[2], lines[2].startsWith("error -9449: <notStatic>"));
        // -9447 comes from an SQL int given to a String parameter, -9448 from a method taking
        // fewer arguments than the function, and -9452 from a NULL given to a primitive parameter.
        assertEquals("error -9447: java.lang.String to integer", lines[3]);
        assertEquals("error -9448: addInt(int)", lines[4]);
        assertEquals("error -9452: long", lines[5]);
        assertEquals("error -9452: int/long", lines[6]);
        // A thrown exception is reported under -9445 with its class and message, while fail(-1)
        // gives -746 with the routine's own text.
        assertEquals("error -9445: java.lang.IllegalStateException: no 1", lines[7]);
        assertEquals("error -746: negative -1", lines[8]);
        assertEquals("3", lines[9]);
    }

    @Test
    public void poolReusesThreadsAcrossSessions() throws Exception
    {
        // database other switches to a second database, where tid must be created again.
        String sql = fn("tid", "int", "varchar(20)", "threadUID(int)") + "execute function tid(1);\ndatabase other;\n"
            + fn("tid", "int", "varchar(20)", "threadUID(int)") + "execute function tid(1);\n";
        // With poolsize 0 each session gets a fresh thread, T#1 then T#2; with poolsize 2 the
        // second session reuses T#1.
        assertEquals("T#1\nT#2\n", results(new ServerRun().props("JVP.dbathreadpool.poolsize=0\n").run(sql)));
        assertEquals("T#1\nT#1\n", results(new ServerRun().props("JVP.dbathreadpool.poolsize=2\n").run(sql)));
    }
}
