/*
 * Point subclass whose only constructor takes x; y stays 0.
 */
package jvptest.udt;

/**
 * A UDT class without a public no-argument constructor.
 */
public class NoCtor extends Point
{
    public NoCtor(int x)
    {
        this.x = x;
    }
}
