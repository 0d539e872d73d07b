// Part of the JDBC driver stand-in: turns one statement of the server's SQL dialect into H2 SQL. Routine,
// cast and type DDL become changes of the catalog tables informix.sysprocedures, informix.syscasts and
// informix.sysxtdtypes; grant and revoke are accepted and do nothing.
package com.informix.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class IfxDialect
{
    private static final int F = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern OWNER = Pattern.compile("'(\\w+)'\\.(?=\\w)");
    private static final Pattern NEW_TABLE = Pattern.compile("create\\s+(?:temp\\s+)?(?:table|view)\\s+(?:if\\s+not\\s+exists\\s+)?(?:(\\w+)\\.)?.*", F);
    private static final Pattern LVARCHAR = Pattern.compile("\\blvarchar\\b", F);
    private static final Pattern ROUTINE = Pattern.compile("create\\s+(?:dba\\s+)?(function|procedure)\\s+([\\w.]+)\\s*(\\(.*)", F);
    private static final Pattern ROUTINE_TAIL = Pattern.compile("\\s*(?:(?:returns|returning)\\s+(.+?))?\\s*(?:with\\s*\\((.*?)\\))?"
        + "\\s*external\\s+name\\s+(['\"])(.*?)\\3\\s*language\\s+(\\w+).*", F);
    private static final Pattern DROP_ROUTINE = Pattern.compile("drop\\s+(function|procedure|routine)\\s+([\\w.]+)\\s*(?:\\((.*)\\))?", F);
    private static final Pattern CAST = Pattern.compile("create\\s+(?:(implicit|explicit)\\s+)?cast\\s*\\(\\s*(.+?)\\s+as\\s+(.+?)(?:\\s+with\\s+([\\w.]+))?\\s*\\)", F);
    private static final Pattern DROP_CAST = Pattern.compile("drop\\s+cast\\s*\\(\\s*(.+?)\\s+as\\s+(.+?)\\s*\\)", F);
    private static final Pattern OPAQUE = Pattern.compile("create\\s+opaque\\s+type\\s+([\\w.]+)\\s*\\((.*)\\)", F);
    private static final Pattern DISTINCT = Pattern.compile("create\\s+distinct\\s+type\\s+([\\w.]+)\\s+as\\s+(.+)", F);
    private static final Pattern ROW = Pattern.compile("create\\s+row\\s+type\\s+([\\w.]+)\\s*\\((.*)\\)", F);
    /**
     * A DROP TYPE that names no type deletes no row and, since no error is set for it, succeeds
     * here, whereas the server reports that the type is not found. RESTRICT is matched but has no
     * effect.
     */
    private static final Pattern DROP_TYPE = Pattern.compile("drop\\s+(?:row\\s+)?type\\s+([\\w.]+)(?:\\s+restrict)?", F);
    private static final Pattern GRANT = Pattern.compile("(?:grant|revoke)\\b.*", F);
    private static final List TYPES = Arrays.asList("char", "character", "varchar", "nchar", "nvarchar", "lvarchar",
        "smallint", "integer", "int", "int8", "bigint", "serial", "serial8", "bigserial", "float", "double", "smallfloat",
        "real", "decimal", "dec", "numeric", "money", "date", "datetime", "interval", "byte", "text", "boolean", "blob",
        "clob", "set", "multiset", "list", "row", "sendrecv", "impexp", "impexpbin", "pointer");

    /** The statement for H2. */
    final String sql;
    /** The error to raise when the statement changes no row (0: none), and its message. */
    private int err;
    private String msg;

    IfxDialect(Connection h2, String text) throws SQLException
    {
        String s = text.trim();
        if (s.endsWith(";"))
            s = s.substring(0, s.length() - 1).trim();
        s = OWNER.matcher(s).replaceAll("$1.");
        Matcher m;
        if ((m = NEW_TABLE.matcher(s)).matches()) {
            if (m.group(1) != null)
                try (Statement st = h2.createStatement()) {
                    st.execute("create schema if not exists " + m.group(1));
                }
            s = LVARCHAR.matcher(s).replaceAll("varchar");
        }
        else if ((m = ROUTINE.matcher(s)).matches())
            s = createRoutine(m);
        else if ((m = DROP_ROUTINE.matcher(s)).matches()) {
            String kind = m.group(1).toLowerCase();
            s = "delete from informix.sysprocedures where procname = " + q(m.group(2).toLowerCase())
                + (kind.equals("routine") ? "" : " and isproc = " + kind.equals("procedure"))
                + (m.group(3) == null ? "" : " and replace(paramtypes, 'out ', '') = " + q(types(m.group(3), false)));
            fail(-674, "Routine (" + m.group(2) + ") can not be resolved.");
        }
        else if ((m = CAST.matcher(s)).matches()) {
            String routine = q(m.group(4) == null ? null : m.group(4).toLowerCase());
            s = "insert into informix.syscasts select " + q(norm(m.group(2))) + ", " + q(norm(m.group(3))) + ", "
                + routine + ", " + q("implicit".equalsIgnoreCase(m.group(1)) ? "I" : "E") + " from dual where "
                + (m.group(4) == null ? "true" : "exists(select 1 from informix.sysprocedures where procname = " + routine + ")");
            fail(-674, "Routine (" + m.group(4) + ") can not be resolved.");
        }
        else if ((m = DROP_CAST.matcher(s)).matches()) {
            s = "delete from informix.syscasts where argtype = " + q(norm(m.group(1))) + " and rettype = " + q(norm(m.group(2)));
            fail(-9634, "No cast from " + m.group(1) + " to " + m.group(2) + ".");
        }
        else if ((m = OPAQUE.matcher(s)).matches()) {
            Matcher len = Pattern.compile("internallength\\s*=\\s*(\\d+)", F).matcher(m.group(2));
            Matcher max = Pattern.compile("maxlen\\s*=\\s*(\\d+)", F).matcher(m.group(2));
            String length = len.find() ? len.group(1) : "0";
            s = type(m.group(1), "O", length, max.find() ? max.group(1) : length.equals("0") ? "2048" : length, null);
        }
        else if ((m = DISTINCT.matcher(s)).matches())
            s = type(m.group(1), "D", "0", "0", norm(m.group(2)));
        else if ((m = ROW.matcher(s)).matches())
            s = type(m.group(1), "R", "0", "0", m.group(2).trim());
        else if ((m = DROP_TYPE.matcher(s)).matches())
            s = "delete from informix.sysxtdtypes where name = " + q(m.group(1).toLowerCase());
        else if (GRANT.matcher(s).matches())
            s = "set @ifx_grant = 0";
        sql = s;
    }

    /** Raises the error for a statement that changed no row; result: what the statement's execute method returned. */
    void check(Object result, Statement st) throws SQLException
    {
        if (err != 0 && (result instanceof Number ? ((Number) result).longValue() : st.getUpdateCount()) == 0)
            throw new SQLException(msg, "IX000", err);
    }

    private void fail(int code, String text)
    {
        err = code;
        msg = text;
    }

    /**
     * A routine whose name and parameter types already have a row is inserted again here, with no
     * check, whereas the server refuses to create a routine that already exists.
     */
    private static String createRoutine(Matcher m) throws SQLException
    {
        String rest = m.group(3);
        int depth = 0, end = 0;
        do {
            char c = rest.charAt(end++);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
        } while (depth > 0 && end < rest.length());
        Matcher t = ROUTINE_TAIL.matcher(rest.substring(end));
        if (depth != 0 || !t.matches())
            throw new SQLException("A syntax error has occurred.", "42000", -201);
        String lang = t.group(5).toLowerCase();
        boolean proc = m.group(1).equalsIgnoreCase("procedure");
        return "insert into informix.sysprocedures values(" + q(m.group(2).toLowerCase()) + ", " + proc + ", "
            + q(types(rest.substring(1, end - 1), true)) + ", " + q(proc || t.group(1) == null ? null : norm(t.group(1))) + ", "
            + q(t.group(4)) + ", " + (lang.equals("java") ? 3 : lang.equals("c") ? 1 : 0) + ", "
            + (t.group(2) != null && t.group(2).toLowerCase().contains("iterator")) + ")";
    }

    /** The parameter types of a parameter list, comma separated; "out " marks an OUT parameter. */
    private static String types(String params, boolean withOut)
    {
        StringBuilder b = new StringBuilder();
        int depth = 0, start = 0;
        for (int i = 0; i <= params.length(); i++) {
            char c = i < params.length() ? params.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c != ',' || depth > 0)
                continue;
            String p = norm(params.substring(start, i));
            start = i + 1;
            if (p.isEmpty())
                continue;
            boolean out = p.matches("(out|inout) .*");
            p = p.replaceFirst("^(out|inout|in) ", "");
            String[] w = p.split(" ", 2);
            if (w.length == 2 && !TYPES.contains(w[0].replaceFirst("\\(.*", "")))
                p = w[1];
            b.append(b.length() > 0 ? "," : "").append(out && withOut ? "out " : "").append(p);
        }
        return b.toString();
    }

    /** A type's text in lower case with single spaces and none around parentheses and commas. */
    private static String norm(String type)
    {
        return type.trim().toLowerCase().replaceAll("\\s+", " ").replaceAll(" ?([(),]) ?", "$1");
    }

    private static String type(String name, String mode, String length, String maxlen, String source)
    {
        return "insert into informix.sysxtdtypes values(" + q(name.toLowerCase()) + ", '" + mode + "', " + length + ", "
            + maxlen + ", " + q(source) + ")";
    }

    private static String q(String s)
    {
        return s == null ? "null" : "'" + s.replace("'", "''") + "'";
    }
}
