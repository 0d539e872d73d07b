package informix.jvp.impl;

/**
 * JVPStartUp is used to judge if Java VM has been successfully embedded by the database server
 *
 */

public class JVPStartUpImpl
{
    /**
     * hello is used for Java VM embedded detection
     *
     * @param msg  Say hi to the master Java VM
     *
     * @return  The return is 1 means Java VM embedded successfully.  Otherwise, it
     *          means Java Vm embedded haven't successfully.
     */

    public static int hello( String msg )
    {
	// System.out records I/O errors rather than throwing, so 1 is returned even if the output
	// fails. A null msg prints as "null".
	try{
	   System.out.println("Java VM embedded okay:" + msg );
	   return 1;
	}
	catch (Exception ex){
	   return -1;
	}
    }
}
