/*
 * Gives a Java UDR a view of its own call through the native lminfo handle. The SQL name, client
 * locale, parameter type names and return type name are copied from native C strings on first use
 * and cached, while iteration state is read and written straight through UDRLMInfo. Trace, log and
 * properties objects are the shared ones held by JVP. One JDBC connection is opened on first
 * request and kept until releaseJdbcConn hands it off.
 */
package informix.jvp.dbapplet.impl;

import com.informix.udr.UDREnv;
import com.informix.udr.UDRLog;
import com.informix.udr.UDRTraceable;

import informix.jvp.JVP;
import informix.jvp.JVPProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class UDREnvImpl implements UDREnv
{

  /**
   * Each C string is copied into a buffer of IDENTSIZE+1, that is 256, bytes.
   */
  public static int IDENTSIZE=255;

  private Object udrState;
  public long lminfo;
  private String name;
  private String[] paramTypeName;
  private String returnTypeName;
  private Connection jdbcConn = null;
  private String locale;


  public UDREnvImpl(long lm)
  {
    lminfo = lm;
  }

  public static native int copyCString(long cstring, byte[] buf);
  public static native void copyCStringWithLen(long cstring, byte[] buf, int len);
  public synchronized String getName()
  {
    if(name==null)
    {
      byte[] buf = new byte[IDENTSIZE+1];
      int len = copyCString(UDRLMInfo.getSQLName(lminfo), buf);
      // The native copy returns the byte count to decode, and the bytes are decoded with the
      // platform default charset.
      name = new String(buf, 0, len);
    }
    return name;
  }

  public String getClientLocale() 
  {
	if (locale == null)
        {
	  byte[] buf = new byte[IDENTSIZE+1];
          int len = copyCString(UDRLMInfo.getClientLocale(lminfo), buf);
          locale = new String(buf, 0, len);
	}
        return locale;
  }

  public synchronized String[] getParamTypeName()
  {
    if(paramTypeName==null)
    {
      int i, len, num;
      num = UDRLMInfo.getTotalParams(lminfo);
      byte[] buf = new byte[IDENTSIZE+1];
      // One buffer is reused for every parameter, which works because each String copies its bytes
      // before the next copy overwrites them. With zero parameters the cached array is empty
      // rather than null, so it is not rebuilt.
      paramTypeName = new String[num];
      for(i=0; i<num; i++)
      {
        len = copyCString(UDRLMInfo.getParamTypeName(lminfo, i), buf);
        paramTypeName[i] = new String(buf, 0, len);
      }
    }
    return paramTypeName;
  }

  public synchronized String getReturnTypeName()
  {
    if(returnTypeName==null)
    {
      byte[] buf = new byte[IDENTSIZE+1];
      int len = copyCString(UDRLMInfo.getReturnTypeName(lminfo), buf);
      returnTypeName = new String(buf, 0, len);
    }
    return returnTypeName;
  }

  public synchronized void setUDRState(Object state)
  {
    udrState = state;
  }

  public synchronized Object getUDRState()
  {
    return udrState;
  }

  public synchronized int getSetIterationState()
  {
    return UDRLMInfo.getSetIterationState(lminfo);
  }

  public synchronized void setSetIterationIsDone(boolean done)
  {
    if(done)
      UDRLMInfo.setSetIterationIsDone(lminfo, 1);
    else
      UDRLMInfo.setSetIterationIsDone(lminfo, 0);
  }

  public UDRTraceable getTraceable(){
    return JVP.traceable;
  }
  
  public UDRLog getLog(){
      return JVP.log;
  }
  
  public JVPProperties getProperties(){
      return JVP.properties;
  }
  
  public synchronized Connection getJdbcConn() throws SQLException{
    if (jdbcConn == null) {
      // Options are appended without separators between them; with JVP tracing above 0 and type
      // caching on, the URL becomes
      // jdbc:informix-direct::tracefile=/tmp/jdbc.out;trace=200;enable_type_cache=true.
      String url = "jdbc:informix-direct::";
      if (JVP.traceable.traceLevel("JVP") > 0) {
        url += "tracefile=/tmp/jdbc.out;trace=200;";
      }
      if (JVP.properties.getEnableTypeCache())
        url += "enable_type_cache=true";

      jdbcConn = DriverManager.getConnection(url);
    }
    return(jdbcConn);
  }

  /**
   * Hands the connection on, if one was opened, and forgets it.
   */
  Connection releaseJdbcConn()
  {
    // After this call the next getJdbcConn opens a new connection; the returned one is not closed
    // here, so the caller now manages it.
    Connection c = jdbcConn;
    jdbcConn = null;
    return c;
  }
}
