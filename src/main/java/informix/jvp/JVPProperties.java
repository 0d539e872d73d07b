/*
 * Reads JVP settings by key as text, as an integer with a default or as a switch, and can load
 * more settings from a file; a few getters return frequently used settings directly.
 */
package informix.jvp;

import java.sql.SQLException;

/**
 * The JVP's property list: the built-in defaults, the JVP property file and System properties.
 */
public interface JVPProperties
{
    String getProperty(String key);
    String getProperty(String key, String defaultValue);
    int getInteger(String key, int defaultVal);
    boolean getSwitch(String key);
    Object setProperty(String key, String value);
    String getAbsolutePath(String name);
    void loadFromFile(String fileName) throws SQLException;
    int getJVPControlPort();
    int getSplitLog();
    boolean getEnableTypeCache();
}
