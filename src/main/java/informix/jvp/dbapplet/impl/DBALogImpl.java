/*
 * An OutputStream that writes the JVP log to a file and counts the bytes, so that checkLog can
 * rotate the file once it reaches the split size. write and checkLog share the object's lock, so
 * no bytes can land between closing the old file and opening the new one.
 */
package informix.jvp.dbapplet.impl;

import informix.jvp.JVP;
import informix.jvp.impl.LoggerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The split DBA log. With a split size (JVP.splitLog, in kilobytes) the JVP log goes to its own
 * file, and once that file passes the size checkLog starts a fresh one, keeping the previous one
 * as <file>.old. Without one the log stays where it is and checkLog does nothing.
 */
public class DBALogImpl extends OutputStream
{
    private String fileName;
    private long maxSize;
    private FileOutputStream out;
    private long written;

    DBALogImpl(String fileName, int splitSize) throws IOException
    {
        this.fileName = fileName;
        maxSize = splitSize * 1024L;
        if (splitSize > 0) {
            out = new FileOutputStream(fileName, true);
            // Counting starts at the file's current length because the file is opened for
            // appending.
            written = new File(fileName).length();
            // The log goes through this stream only when there is a split size; autoflush pushes
            // each println straight to the file.
            JVP.log = new LoggerImpl(new PrintStream(this, true));
        }
    }

    public synchronized void write(int b) throws IOException
    {
        out.write(b);
        written++;
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
        written += len;
    }

    public synchronized void checkLog()
    {
        // Rotation happens only when checkLog is called, so the file can grow past maxSize between
        // calls. With splitSize 100, maxSize is 102400, and a count of 102400 bytes or more
        // triggers rotation.
        if (maxSize <= 0 || written < maxSize)
            return;
        try {
            out.close();
            File old = new File(fileName + ".old");
            // Any earlier .old file is deleted first so the rename can take its name; only one
            // previous file is kept.
            old.delete();
            new File(fileName).renameTo(old);
            out = new FileOutputStream(fileName);
            written = 0;
        } catch (IOException e) {
            // The error goes to System.err, not to the log, because the log writes through this
            // very stream.
            System.err.println("cannot start a new DBA log " + fileName + ": " + e);
        }
    }
}
