package informix.jvp;

/**
 * Debugging switches of the JVP.
 */
public class Debug
{
    /**
     * When set, the thread that starts the JVP lowers its priority and leaves the CPU to the others.
     */
    public static boolean HAND_OFF = false;
}
