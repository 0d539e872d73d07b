// Part of the JDBC driver stand-in: a ROW or collection value. The server hands such values over as their
// SQL literal text, e.g. ROW(1,'a') or SET{1,2}; nested rows are read as IfxStruct, nested collections
// as java.util collections.
package com.informix.jdbc;

import java.sql.Array;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.Struct;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class IfxObject
{
    /** The SQL type name, e.g. "set(integer not null)" or a named row type. */
    String name;
    Map map;
    /** SQL NULL when null. */
    Object value;

    public abstract Object toObject() throws SQLException;

    public abstract void fromObject(Object o) throws SQLException;

    public void nullify()
    {
        value = null;
    }

    public boolean isNull()
    {
        return value == null;
    }

    public void setTypeMap(Map map)
    {
        this.map = map;
    }

    public void fromIfx(byte[] b) throws SQLException
    {
        List l = parse(new String(b).trim(), new int[1], (char) 0);
        fromObject(l.size() == 1 ? l.get(0) : l);
    }

    public byte[] toIfx()
    {
        return toString().getBytes();
    }

    /** The literals of a comma-separated list from pos[0] up to the closing character (0: the end). */
    static List parse(String s, int[] pos, char close)
    {
        List l = new ArrayList();
        while (true) {
            skip(s, pos);
            if (pos[0] >= s.length() || s.charAt(pos[0]) == close)
                break;
            l.add(literal(s, pos));
            skip(s, pos);
            if (pos[0] < s.length() && s.charAt(pos[0]) == ',')
                pos[0]++;
            else
                break;
        }
        pos[0]++;
        return l;
    }

    private static void skip(String s, int[] pos)
    {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0])))
            pos[0]++;
    }

    private static Object literal(String s, int[] pos)
    {
        int p = pos[0];
        char c = s.charAt(p);
        if (c == '\'' || c == '"') {
            StringBuilder b = new StringBuilder();
            while (++p < s.length() && (s.charAt(p) != c || ++p < s.length() && s.charAt(p) == c))
                b.append(s.charAt(p));
            pos[0] = p;
            return b.toString();
        }
        while (p < s.length() && ",(){}".indexOf(s.charAt(p)) < 0)
            p++;
        String word = s.substring(pos[0], p).trim();
        pos[0] = p;
        if (p < s.length() && (s.charAt(p) == '(' || s.charAt(p) == '{')) {
            pos[0]++;
            List l = parse(s, pos, s.charAt(p) == '(' ? ')' : '}');
            if (s.charAt(p) == '(')
                return new IfxStruct(null, l.toArray());
            return word.equalsIgnoreCase("set") ? new LinkedHashSet(l) : l;
        }
        if (word.equalsIgnoreCase("null"))
            return null;
        try {
            BigDecimal d = new BigDecimal(word);
            if (!word.matches("[-+]?\\d{1,18}"))
                return d;
            long l = d.longValue();
            return l == (int) l ? (Object) (int) l : (Object) l;
        } catch (NumberFormatException e) {
            return word;
        }
    }

    /** A Java value as an SQL literal. */
    static String literal(Object v) throws SQLException
    {
        if (v == null)
            return "NULL";
        if (v instanceof Number || v instanceof IfxObject)
            return v.toString();
        if (v instanceof Boolean)
            return (Boolean) v ? "'t'" : "'f'";
        if (v instanceof Struct)
            return "ROW(" + literals(Arrays.asList(((Struct) v).getAttributes())) + ")";
        if (v instanceof SQLData) {
            IfmxSQLOutStream out = new IfmxSQLOutStream(null, 0, 0);
            ((SQLData) v).writeSQL(out);
            return "ROW(" + literals(out.values) + ")";
        }
        if (v instanceof Array)
            v = Arrays.asList((Object[]) ((Array) v).getArray());
        if (v instanceof Collection)
            return (v instanceof Set ? "SET{" : "LIST{") + literals((Collection) v) + "}";
        return "'" + v.toString().replace("'", "''") + "'";
    }

    static String literals(Collection values) throws SQLException
    {
        StringBuilder b = new StringBuilder();
        for (Object v : values)
            b.append(b.length() > 0 ? "," : "").append(literal(v));
        return b.toString();
    }

    public String toString()
    {
        try {
            return value == null ? "NULL" : text();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    abstract String text() throws SQLException;
}
