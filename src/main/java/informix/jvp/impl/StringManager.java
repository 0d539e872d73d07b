/*
 * A sink for lines that have been read; putString may block and can be interrupted.
 */
package informix.jvp.impl;

/**
 * Takes the lines a StringReader reads.
 */
interface StringManager
{
    void putString(String line) throws InterruptedException;
}
