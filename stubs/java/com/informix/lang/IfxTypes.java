// Part of the JDBC driver stand-in: the server's SQL type codes and their names.
package com.informix.lang;

public class IfxTypes
{
    public static final int IFXSET = 19, IFXMULTISET = 20, IFXLIST = 21, IFXROW = 22;

    public static String IfxTypeToName(int type)
    {
        switch (type) {
        case 0: return "char";
        case 1: return "smallint";
        case 2: return "integer";
        case 3: return "float";
        case 4: return "smallfloat";
        case 5: return "decimal";
        case 6: return "serial";
        case 7: return "date";
        case 8: return "money";
        case 10: return "datetime";
        case 11: return "byte";
        case 12: return "text";
        case 13: return "varchar";
        case 14: return "interval";
        case 15: return "nchar";
        case 16: return "nvarchar";
        case 17: return "int8";
        case 18: return "serial8";
        case IFXSET: return "set";
        case IFXMULTISET: return "multiset";
        case IFXLIST: return "list";
        case IFXROW: return "row";
        case 40: return "udtvar";
        case 41: return "udtfixed";
        case 43: return "lvarchar";
        case 44: return "sendrecv";
        case 45: return "boolean";
        case 46: return "impexp";
        case 47: return "impexpbin";
        case 101: return "clob";
        case 102: return "blob";
        default: return "type " + type;
        }
    }
}
