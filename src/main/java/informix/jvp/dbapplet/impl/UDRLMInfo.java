/*
 * Declares, as static native methods with no Java bodies, the bridge between Java code and the
 * server side of a routine call. getJavaLangStruct maps a routine handle to a long. Most other
 * methods take a long named jlm_handle to read routine metadata, fetch input parameters, store
 * outputs, convert column data, and read or write typed values at an offset. The class has no
 * fields, so any state lives on the native side behind the long values passed in. The native
 * library must be linked into the VM before the first call, or the JVM throws
 * UnsatisfiedLinkError.
 */
package informix.jvp.dbapplet.impl;

/**
 * UDRLMInfo provides native method for Java LangMember
 * to work with
 */
public class UDRLMInfo {
    /**
     * Handles are plain longs with no Java type, so passing one kind of handle where another is
     * expected still compiles.
     */
    public static native long getJavaLangStruct(long routine_handle);
    public static native String getModuleName(long jlm_handle);
    public static native String getSignature(long jlm_handle);
    public static native int getTotalParams(long jlm_handle);
    public static native int getNumOutput(long jlm_handle);
    public static native boolean isOutputParameter(long jlm_handle, int arg);
    public static native boolean getClientSwapFlag(long jlm_handle);
    public static native boolean isSolano(long jlm_handle);
    /**
     * It returns void, so a parameter value and its details can reach the caller only through the
     * two arrays it passes in.
     */
    public static native void getParamValue(long jlm_handle, int arg,
                                     byte[] byte_array, int[] val_info);
    /**
     * The argument order differs from getParamValue: here the value comes before arg, while there
     * arg comes before the array.
     */
    public static native void putParamValue(long jlm_handle, byte[] val, int arg);
    public static native boolean nullReturnPtr(long javalangmember, int arg);
    /**
     * The count is passed as total rather than taken from arg_types.length.
     */
    public static native void getSQLParamTypes(long jlm_handle, int[] arg_types, int total);
    public static native int getSQLRetType(long jlm_handle, int ret);
    public static native int getSQLArgType(long jlm_handle, int arg);
    public static native long getTCB(long jlm_handle);

    /**
     * This is declared to return Object; callers test it for null.
     */
    public static native Object udrContextOpenSetLMINfo(long jlm_handle, DBAThreadImpl thread, DBAMonitorImpl monitor, int threadUID);

    public static native DBAThreadImpl getDBAThread(long jlm_handle);
    public static native long getCurrentDatabase(long jlm_handle);
    public static native long getClientLocale(long jlm_handle);
    public static native long getCurrentUser(long jlm_handle);
    /**
     * Unlike most methods here, it takes a database pointer rather than a jlm_handle, so the
     * caller must obtain that pointer first.
     */
    public static native long getConnection(long database_ptr);
    public static native void close(long jlm_handle);
    public static native long getDBAppletArgsAsHandle(long jlm_handle);
    /**
     * It returns a long instead of the String that getSignature gives, so the result is only
     * usable by other native calls.
     */
    public static native long getSignatureAsHandle(long jlm_handle);
    /**
     * The "which" argument picks the parameter.
     */
    public static native long getParamTypeName(long jlm_handle, int which);
    /**
     * The parameter is picked by the same which index as in getParamTypeName.
     */
    public static native int getParamMaxLength(long jlm_handle, int which);
    public static native int getNumReturn(long jlm_handle);
    public static native long getReturnTypeName(long jlm_handle);
    public static native long getSQLName(long jlm_handle);
    public static native int  getSetIterationState(long jlm_handle);
    /**
     * done is an int rather than a boolean, so which values it accepts is decided on the native
     * side.
     */
    public static native void setSetIterationIsDone(long jlm_handle, int done);
    /**
     * The jar list functions take the jar as a String and the language handle as a long, and they
     * report through an int status.
     */
    public static native int addJarToList(String jar, long langHandle);
    public static native int renameJarInList(String jar, String newJar, long langHandle);
    public static native int addJarReferenceToList(String jar, long langHandle, int vpid);
    public static native int setJarRemoveFlag(String jar, long langHandle, int flag);
    public static native int setNewPathFlag(String jar, long langHandle);
    public static native boolean getNewPathFlag(String jar, long langHandle, int vpid);
    /**
     * The argument order here is (langHandle, vpid, jar), while getNewPathFlag takes (jar,
     * langHandle, vpid); swapping the two ints or strings would still compile in some cases, so
     * check the order carefully.
     */
    public static native boolean getJarRemoveFlag(long langHandle, int vpid, String jar);
    public static native long getUDTArgDataHandle(long jlm_handle, int arg);
    public static native long getUDTRetDataHandle(long jlm_handle);
    /**
     * Returns the ids for all columns as one array, while getSingleColTypeid returns one column's
     * id, picked by act_col_num.
     */
    public static native int[] getColTypeids(long jlm_handle);
    /**
     * Here jdrc is a two-dimensional byte array, but the isColDataNull group further down takes a
     * long also named jdrc; the same name covers two different types.
     */
    public static native int convertColData(byte[][] jdrc,long jlm_handle);
    public static native int convertPrepData(byte[][] jdrc,long jlm_handle);
    public static native int getSingleColTypeid(long jlm_handle,int act_col_num);
    public static native int convertSingleColData(byte[][] jdrc,long jlm_handle,int col_num);
    /**
     * Takes a single byte[] for one column, where convertSingleColData takes the byte[][] form.
     */
    public static native int convertSinglePrepData(byte[] pbs,long jlm_handle,int col_num);
    /**
     * Returns a long rather than a String, and the int[] result_lengths is its only channel for
     * extra values such as lengths.
     */
    public static native long getStringInputParamValue(long javalangmember,
                                                   int arg, int[] result_lengths);
    /**
     * Instead of returning a long, this variant fills a caller-supplied byte[] whose allocated
     * size is given as alloclen, and returns an int.
     */
    public static native int getStringInputParamValue_fast(long jlm_handle, int arg,
                                                    byte[] paramValue,
                                                    int alloclen );

    private static native byte[] getStringInputParamValue0(long javalangmember, int arg);

    public static native int getIntInputParamValue(long javalangmember, int arg);
    public static native short getShortInputParamValue(long javalangmember, int arg);
    /**
     * A primitive double or float cannot represent SQL null, so the boolean[] isNull is the only
     * way these two getters can report one. The int, short and boolean getters take no such array.
     */
    public static native double getDoubleInputParamValue(long javalangmember, boolean[] isNull, int arg);
    public static native float getFloatInputParamValue(long javalangmember, boolean[] isNull, int arg);
    /**
     * Returns an int, not a boolean, despite the type it reads.
     */
    public static native int getBooleanInputParamValue(long javalangmember, int arg);

    public static native void putStringOutputParamValue(long jlm_handle, String value, int arg);
    /**
     * Besides the argument index, the encoded variant takes the encoded bytes and their length.
     */
    public static native void putStringOutputParamValue_enc(long jlm_handle, byte[] value, int len, int arg);
    /**
     * This is the only output setter here with a return value; the others return void. Every
     * setter takes the value before the argument index.
     */
    public static native int putByteArrayOutputParamValue(long jlm_handle, byte [] value, int len, int arg);
    public static native void putIntOutputParamValue(long jlm_handle, int value, int arg);
    public static native void putShortOutputParamValue(long jlm_handle, short value, int arg);
    public static native void putDoubleOutputParamValue(long jlm_handle, double value, int arg);
    public static native void putFloatOutputParamValue(long jlm_handle, float value, int arg);
    public static native void putBooleanOutputParamValue(long jlm_handle, boolean value, int arg);

    /**
     * Each value type below comes as a read/write pair plus a Swap pair with identical parameters,
     * so the compiler cannot check which one is chosen; that choice rests on the caller. Reads
     * take an array plus o_offset, and writes take the value plus an offset.
     */
    public static native int readIntSwap(long jlm_handle, int[] o_buffer, int o_offset);
    public static native int writeIntSwap(long jlm_handle, int value, int offset);

    public static native int readInt(long jlm_handle, int[] o_buffer, int o_offset);
    public static native int writeInt(long jlm_handle, int value, int offset);
    /**
     * The ToByteArray forms take a Java byte array in place of the jlm_handle.
     */
    public static native int writeIntToByteArray(byte[] array, int value,int offset);

    public static native int readShortSwap(long jlm_handle, short[] o_buffer, int o_offset);
    public static native int writeShortSwap(long jlm_handle, short value, int offset);

    public static native int readShort(long jlm_handle, short[] o_buffer, int o_offset);
    public static native int writeShort(long jlm_handle, short value, int offset);
    public static native int writeShortToByteArray(byte[] array,short value,int offset);

    public static native int readFloatSwap(long jlm_handle, float[] o_buffer, int o_offset);
    public static native int writeFloatSwap(long jlm_handle, float value, int offset);

    public static native int readFloat(long jlm_handle, float[] o_buffer, int o_offset);
    public static native int writeFloat(long jlm_handle, float value, int offset);
    public static native int writeFloatToByteArray(byte[] array,float value,int offset);

    public static native int readDoubleSwap(long jlm_handle, double[] o_buffer, int o_offset);
    public static native int writeDoubleSwap(long jlm_handle, double value, int offset);

    public static native int readDouble(long jlm_handle, double[] o_buffer, int o_offset);
    public static native int writeDouble(long jlm_handle, double value, int offset);
    public static native int writeDoubleToByteArray(byte[] array,double value,int offset);

    /**
     * Strings carry an explicit length in both directions; writeString takes a Java String, while
     * readString takes a byte buffer.
     */
    public static native int readString(long jlm_handle, byte[] b_buffer, int offset, int length);
    public static native int writeString(long jlm_handle, String value, int offset, int length);

    public static native int readBoolean(long jlm_handle, boolean[] b, int o_offset);
    public static native int writeBoolean(long jlm_handle, boolean value, int offset);

    /**
     * Long, BigDecimal and Date values cross this boundary as byte arrays in both directions, not
     * as Java long or object types.
     */
    public static native int readLongSwap(long jlm_handle, byte[] b, int o_offset);
    public static native int writeLongSwap(long jlm_handle, byte[] lng, int offset);

    public static native int readLong(long jlm_handle, byte[] b, int o_offset);
    public static native int writeLong(long jlm_handle, byte[] lng, int offset);
    public static native int writeLongToByteArray(byte[] array,byte[] lng,int offset);

    public static native int readBigDecimalSwap(long jlm_handle, byte[] b_buffer, int offset);
    public static native int writeBigDecimalSwap(long jlm_handle, byte[] value, int offset);

    public static native int readBigDecimal(long jlm_handle, byte[] b_buffer, int offset);
    public static native int writeBigDecimal(long jlm_handle, byte[] value, int offset);
    public static native int writeBigDecimalToByteArray(byte[] array, byte[] value,int offset);

    public static native int readDateSwap(long jlm_handle, byte[] b_buffer, int offset);
    public static native int writeDateSwap(long jlm_handle, byte[] value, int offset);

    public static native int readDate(long jlm_handle, byte[] b_buffer, int offset);
    public static native int writeDate(long jlm_handle, byte[] value, int offset);
    public static native int writeDateToByteArray(byte[] array,byte[] value, int offset);
    public static native int readBlob(long jlm_handle,byte[] b_buffer,int offset);
    public static native int writeBlob(long jlm_handle,byte[] value, int offset);
    /**
     * Unlike readBlob and writeBlob, these take an explicit length.
     */
    public static native int readBytes(long jlm_handle,byte[] b_buffer,int offset,int length);
    public static native int writeBytes(long jlm_handle, byte[] value, int offset, int length);
    /**
     * It returns void and puts the offset last, after cnt, while the other ToByteArray methods
     * take the offset last with no count.
     */
    public static native void writeTimestampToByteArray(byte [] bbuf, byte[] timestamp, int cnt, int inOffset);

    /**
     * The name uses a lowercase "to", unlike writeTimestampToByteArray. timestampVal is an int
     * here, not a byte array.
     */
    public static native int writeTimestamptoBytesSwap (long jlm_handle ,
                                                  byte []b,
                                                  int timestampVal,
                                                  int cnt);

    public static native int writeTimestamptoBytes (long jlm_handle,
                                                  byte []b,
                                                  int timestampVal,
                                                  int cnt);

    public static native int readIntervalSwap(long jlm_handle,byte []b_buffer,int offset);

    public static native int readInterval(long jlm_handle,byte []b_buffer,int offset);

    /**
     * The methods from here on take a long jdrc and a column index col. A primitive return such as
     * int or double cannot signal null, so isColDataNull is the way to detect a null column before
     * calling a typed convert.
     */
    public static native boolean isColDataNull(long jdrc,int col);
    public static native int convertSingleIntColData(long jdrc,int col);
    public static native int convertSingleBooleanColData(long jdrc,int col);
    public static native short convertSingleShortColData(long jdrc,int col);
    /**
     * Same shape as getStringInputParamValue: the result is returned as a long, with lengths
     * reported through the int[] leng_ary.
     */
    public static native long convertSingleStringColData(long jdrc,int col,int[] leng_ary);
    public static native void convertSingleVarCharColData(long jdrc,int col,byte[] buffarray);
    public static native void convertSingleDateColData(long jdrc,int col,byte[] buffarray);
    public static native double convertSingleDoubleColData(long jdrc,int col);
    public static native float convertSingleFloatColData(long jdrc,int col);
    public static native void convertSingleInt8ColData(long jdrc,int col,byte[] value);
    public static native void convertSingleDecimalColData(long jdrc,int col,byte[] value);
    public static native int convertSingleDatetimeColData(long jdrc,int col,byte[] value);
    public static native long getUDTColDataHandle(long jdrc,int col);
    public static native byte[] fillColArray(long jdrc,int col,byte[] b,int len);
    public static native int getColLen(long jdrc,int col);
    public static native void setbaLen(long jdrc,int length,int col);
    public static native int convertSingleFixedUDTColData(long jdrc, int col, byte[] buffer);
    /**
     * The encoding is named by the encode_type String rather than fixed in the call;
     * doubleToByteArray and floatToByteArray take it the same way.
     */
    public static native int setJdrColVal(long jdrc,
                                   int col_no,
                                   byte[] buffer,
                                   int length,
                                   String encode_type);
    public static native void doubleToByteArray(long jdrc,
                                         int col_no,
                                         byte[] buffer,
                                         double dval,
                                         String encode_type);
    public static native void floatToByteArray(long jdrc,
                                        int col_no,
                                        byte[] buffer,
                                        float dval,
                                        String encode_type);

    public static native long getArrayRef(byte[] buffer);
    /**
     * Takes both the buffer and a long of the type getArrayRef returns, so a caller can pass the
     * buffer together with the long obtained for it.
     */
    public static native void releaseArrayRef(byte[] buffer,long back_ref);
    public static native void setReturnIsNull(long jlm_handle);

    /**
     * This flag is kept per langHandle, not per jlm_handle.
     */
    public static native int setUDTCacheCleanFlag(long langHandle);
    public static native boolean getUDTCacheCleanFlag(long langHandle);
    public static native int getIntervalQual(long jlm_handle,int arg);
    public static native int getUDTLength(long jlm_handle,int arg);
    /**
     * The setter for getUDTLength; both pick the argument by arg.
     */
    public static native void setUDTLength(long jlm_handle,int arg,int length);
    public static native boolean isTypeDistinct(long jlm_handle,int arg);
    /**
     * Takes only a type name, with no handle.
     */
    public static native long getTypeByName(String collection);

    public static native int getNumRows(long boundaries);
    /**
     * The int[] sizeBuf is the only channel for a size besides the long result.
     */
    public static native long ggetEnv(String fmt, int[] sizeBuf);

    /**
     * The context object is stored and fetched by the call's handle. The setter returns Object.
     */
    public static native Object setUDRContext(long jlm_handle, PerJavaUDRContext context);
    public static native PerJavaUDRContext getUDRContext(long jlm_handle);
    public static native boolean noShareJThread(long jlm_handle);
    public static native long getJdr(long jlm_handle);
    /**
     * Takes a long named thread rather than a jlm_handle.
     */
    public static native boolean alreadyInTransaction(long thread);
    /**
     * A pointer is read into a long[] at o_offset and written from a long at offset.
     */
    public static native int readPointer(long jlm_handle, long[] o_buffer, int o_offset);
    public static native int writePointer(long jlm_handle, long value, int offset);

    /**
     * The scale comes back through the int[] alongside the String result.
     */
    public static native String getParamValueAsString(long jlm_handle,int arg,int[] scale);

    /**
     * scale is passed here as a plain int, while getParamValueAsString hands it back through an
     * int[].
     */
    public static native void putDecString(long jlm_handle, String value, int i, int scale);

}
