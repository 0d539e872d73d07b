package informix.jvp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * User-defined types through the server: external names, support functions and casts, and opaque,
 * distinct, ROW, collection and large-object values in and out of routines (classes in jvptest.udt).
 */
public class UdtTest
{
    static final String POINT = "create opaque type point (internallength = variable, maxlen = 200);\n"
        + "execute procedure sqlj.setUDTextName('point', 'jvptest.udt.Point');\n";
    static final String UDRS = "' language java;\n";

    /**
     * sql holds the parameter list and return clause, and java holds the method with its
     * signature.
     */
    static String fn(String name, String sql, String java)
    {
        return "create function " + name + sql + " external name 'jvptest.udt.Udrs." + java + UDRS;
    }

    /**
     * Checks plain substrings, not regular expressions, and on failure names the missing part
     * along with the full text.
     */
    static void has(String text, String... parts)
    {
        for (int i = 0; i < parts.length; i++)
            assertTrue(parts[i] + " in:\n" + text, text.contains(parts[i]));
    }

    @Test
    public void opaqueTypeThroughItsSupportFunctions() throws Exception
    {
        ServerRun s = new ServerRun();
        // registerJUDTfuncs adds the support functions and casts that turn '1,2' into a point;
        // showpt('1') fails with -9450 because the text holds one attribute where the class reads
        // two.
        String out = s.run(POINT + "execute procedure sqlj.registerJUDTfuncs('point');\n"
            + fn("movept", "(point, int) returns point", "move(jvptest.udt.Point, int)")
            + fn("showpt", "(point) returns lvarchar", "show(java.sql.SQLData)")
            + "execute function movept('1,2', 3);\nexecute function movept('-10,20', -1);\n"
            + "execute function movept(null, 3);\nexecute function showpt('7,8');\nexecute function showpt('1');\n"
            + "execute function ifxjavasendrecvout_point('1,2');\n"
            + "execute function ifxjavasendrecvin_point('0000000900000008');\n"
            + "execute function ifxjavaimpexpbinout_point('3,-4');\n"
            + "execute function ifxjavaimpexpbinin_point('00000003fffffffc');\n"
            + "execute function ifxjavaimpexpout_point('-5,6');\nexecute function ifxjavaimpexpin_point('5,6');\n"
            + "select sqlname, externalname from sqlj.udtextnames;\n"
            + "select count(*) from informix.syscasts where routine like 'ifxjava%_point';\n"
            + "select count(*) from informix.sysprocedures where procname like 'ifxjava%_point';\n"
            + "execute procedure sqlj.unregisterJUDTfuncs('point');\n"
            + "execute procedure sqlj.unregisterJUDTfuncs('point');\n"
            + "select count(*) from informix.syscasts;\n"
            + "select count(*) from informix.sysprocedures where procname like 'ifxjava%';\n"
            + "execute function movept('1,2', 3);\nexecute function movept(0000000100000002, 3);\n");
        // The send/recv and impexpbin pairs turn text into binary form and back, and the impexp
        // pair echoes text. The register call made eight casts and eight functions, and both
        // counts drop to 0 after unregistering. After that the text '1,2' cannot be cast, while
        // the binary literal still reaches movept.
        has(out, "4,5\n-11,19\nNULL\nPoint:7,8\nerror -9450: No more attributes to read.\n0000000100000002\n9,8\n00000003fffffffc\n3,-4\n-5,6\n5,6\n"
            + "point|jvptest.udt.Point\n8\n8\n0\n0\n"
            + "error -1213: Cannot convert '1,2' to point.\n0000000400000005\n");
        // Unregistering twice must not raise -9634 or -674.
        assertFalse(out, out.contains("error -9634") || out.contains("error -674"));
        has(s.log(), "Setting UDT external name as jvptest.udt.Point for type point...",
            "Registering UDT support functions for type point...",
            "Unregistering UDT support functions for type point...");
    }

    @Test
    public void distinctTypeThroughItsClass() throws Exception
    {
        // The distinct type over decimal maps to jvptest.udt.Dollars; twice doubles 12.25 to 24.50
        // and -1.5 to -3.0, and NULL stays NULL.
        String out = new ServerRun().run("create distinct type dollars as decimal(10,2);\n"
            + fn("twice", "(dollars) returns dollars", "twice(jvptest.udt.Dollars)")
            + "execute function twice(12.25);\nexecute function twice(-1.5);\nexecute function twice(null);\n");
        has(out, "24.50\n-3.0\nNULL\n");
    }

    @Test
    public void rowsAndCollections() throws Exception
    {
        // JLM.PARAM level 4 logs how each argument is described, which gives the numcols and
        // xtdtypename lines checked at the end.
        ServerRun s = new ServerRun().props("JVP.trace.settings=JVP.JLM.PARAM=4\n");
        String out = s.run(POINT + "create row type point_t (x int, y int);\n"
            + "execute procedure sqlj.setUDTextName('point_t', 'jvptest.udt.Point');\n"
            + fn("descrow", "(point_t) returns lvarchar", "describe(java.lang.Object)")
            + fn("movert", "(point_t, int) returns point_t", "move(jvptest.udt.Point, int)")
            + fn("desc2", "(row(a int, b varchar(10)), set(int not null)) returns lvarchar",
                 "describe(java.lang.Object, java.lang.Object)")
            + fn("desccoll", "(list(varchar(10) not null), multiset(int not null)) returns lvarchar",
                 "describe(java.lang.Object, java.lang.Object)")
            + fn("sameset", "(set(int not null)) returns set(int not null)", "same(java.util.Collection)")
            + fn("samerow", "(row(a int, b varchar(10))) returns row(a int, b varchar(10))", "sameRow(java.sql.Struct)")
            + fn("outs", "(out list(int not null), int, point, out point) returns int",
                 "outs(java.util.Collection[], int, jvptest.udt.Point, jvptest.udt.Point[])")
            + "execute function descrow('ROW(1,2)');\nexecute function descrow('ROW(-3,NULL)');\n"
            + "execute function descrow(null);\nexecute function movert('ROW(1,2)', 10);\n"
            + "execute function desc2('ROW(1,''x'')', 'SET{1,2,3}');\nexecute function desc2(null, 'SET{}');\n"
            + "execute function desccoll('LIST{''a'',''b''}', 'MULTISET{1,1}');\n"
            + "execute procedure sqlj.setUDTextName('list(varchar(10) not null)', 'java.sql.Array');\n"
            + "execute function desccoll('LIST{''a'',''b''}', null);\n"
            + "execute function sameset('SET{3,4}');\nexecute function sameset(null);\n"
            + "execute function samerow('ROW(5,''q'')');\n"
            + "execute function outs(2, 0000000100000002);\nexecute function outs(0, null);\n"
            + fn("badrow", "(lvarchar) returns row(a int)", "describe(java.lang.Object)") + "execute function badrow('x');\n");
        // ROW(-3,NULL) reaches Point with y as 0. An unnamed row arrives as IfxStruct, a set as
        // LinkedHashSet, and a list or multiset as ArrayList keeping duplicates, until the list
        // type is named java.sql.Array and then arrives as IfxArray. outs prints its return value
        // and then its out list and point. badrow's text result for a row return ends in -9450
        // with a ClassCastException.
        has(out, "Point:1,2\nPoint:-3,0\nNULL\nROW(11,12)\n"
            + "IfxStruct:[1, x] LinkedHashSet:[1, 2, 3]\nnull LinkedHashSet:[]\n"
            + "ArrayList:[a, b] ArrayList:[1, 1]\nIfxArray:[a, b] null\n"
            + "SET{3,4}\nNULL\nROW(5,'q')\n2\nLIST{1,1}\n0000000100000002\n0\nLIST{}\nNULL\n"
            + "error -9450: java.lang.ClassCastException");
        has(s.log(), "numcols 2", "xtdtypename is point_t", "xtdtypename is list");
    }

    @Test
    public void largeObjects() throws Exception
    {
        // The two inserted objects get handles 1 and 2, which the binary literals below pass to
        // the routines.
        String out = new ServerRun().run("insert into informix.smartblobs(data) values(X'414243');\n"
            + "insert into informix.smartblobs(data) values(X'68656c6c6f');\n"
            + fn("blobtext", "(blob) returns lvarchar", "blobText(java.sql.Blob)")
            + fn("sameblob", "(blob) returns blob", "sameBlob(java.sql.Blob)")
            + fn("clobtext", "(clob) returns lvarchar", "clobText(java.sql.Clob)")
            + fn("appclob", "(clob, lvarchar) returns clob", "appendClob(java.sql.Clob, java.lang.String)")
            + fn("blobtext2", "(blob) returns lvarchar", "blobText(com.informix.jdbc.IfxBblob)")
            + "execute function blobtext(0000000000000001);\nexecute function blobtext(null);\n"
            + "execute function sameblob(0000000000000001);\nexecute function sameblob(null);\n"
            + "execute function clobtext(0000000000000002);\n"
            + "execute function appclob(0000000000000002, ' world');\nexecute function appclob(null, 'x');\n"
            + "execute function clobtext(0000000000000002);\nexecute function blobtext(0000000000000009);\n"
            + "execute function blobtext2(0000000000000001);\n");
        // appclob returns the same handle, and clobtext then reads hello world, so the append
        // changes the stored object. A handle with no object gives error 0, and the IfxBblob
        // parameter reads the same text as the Blob one.
        has(out, "ABC\nNULL\n0000000000000001\nNULL\nhello\n0000000000000002\nNULL\nhello world\n"
            + "error 0: No large object 9.\nABC\n");
    }

    @Test
    public void namesAndTheirErrors() throws Exception
    {
        ServerRun s = new ServerRun();
        // setUDTextName maps point_t to Point, so descrow gets a Point until the name is unset.
        String out = s.run(POINT + fn("showpt", "(point) returns lvarchar", "show(java.sql.SQLData)")
            + "create row type point_t (x int, y int);\n"
            + "execute procedure sqlj.setUDTextName('point_t', 'jvptest.udt.Point');\n"
            + fn("descrow", "(point_t) returns lvarchar", "describe(java.lang.Object)")
            + "execute function showpt(0000000100000002);\nexecute function descrow('ROW(1,2)');\n"
            + "execute procedure sqlj.unsetUDTextName('point');\nexecute procedure sqlj.unsetUDTextName('point_t');\n"
            + "execute function showpt(0000000100000002);\nexecute function descrow('ROW(1,2)');\n"
            + "execute procedure sqlj.setUDTextName('point', 'jvptest.udt.NoCtor');\n"
            + "execute function showpt(0000000100000002);\n"
            + "create opaque type ghost (internallength = variable);\n"
            + "execute procedure sqlj.setUDTextName('ghost', 'jvptest.udt.Ghost');\n"
            + fn("ghostf", "(ghost) returns lvarchar", "show(java.sql.SQLData)")
            + fn("ghostg", "(ghost) returns lvarchar", "show(jvptest.udt.Ghost)")
            + "execute function ghostf(00);\nexecute function ghostg(00);\n"
            + "execute procedure sqlj.setUDTextName('nosuch', 'jvptest.udt.Point');\n"
            + "execute procedure sqlj.registerJUDTfuncs('nosuch');\n"
            + "execute procedure sqlj.unregisterJUDTfuncs('nosuch');\n");
        // Once unset, point arrives as the declared interface java.sql.SQLData, which cannot be
        // built, giving -9451, while the row falls back to IfxStruct; NoCtor fails the same way.
        // Ghost gives -9443, naming the type for the SQLData parameter and the class for the Ghost
        // one, and every call on the undefined type nosuch gives -9483.
        has(out, "Point:1,2\nPoint:1,2\nerror -9451: java.sql.SQLData:java.lang.InstantiationException: java.sql.SQLData\n"
            + "IfxStruct:[1, 2]\n"
            + "error -9451: jvptest.udt.NoCtor:java.lang.InstantiationException: jvptest.udt.NoCtor\n"
            + "error -9443: ghost\nerror -9443: jvptest.udt.Ghost\n"
            + "error -9483: nosuch\nerror -9483: nosuch\nerror -9483: nosuch\n");
        has(s.log(), "UnSetting UDT external name for type point...", "ERROR: nosuch is not a recognized type.");
    }
}
