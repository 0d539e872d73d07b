package informix.jvp.dbapplet.impl;

import com.informix.udr.UDREnv;
import com.informix.udr.UDRManager;

import informix.jvp.JVP;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.util.StringTokenizer;

//
// This thread waits for commands on the JVP monitor port of its VP.
// Each command is a single byte; the reply is a count byte followed by
// that many length-prefixed strings.
//
// The UDR JVPControlUDR takes a blank separated command string
//
//	threads vpnum		list threads seen by java vp vpnum
//	memory vpnum		display memory statistics of java vp vpnum
//
// and forwards it to the monitor port of the requested VP.
//


public class JVPControl extends Thread
	{
	/**
	 * Sent as the reply byte for an unrecognised command, where write(-1) puts 0xFF on the wire.
	 * The UDR also uses it to mark cmd, vp and port as not yet given.
	 */
	public static final int UNKNOWN = -1;

	// tag info for first command byte
	public static final int THREADS	= 1;		// list threads
	public static final int MEMORY	= 2;		// display heap info


	private int port;
	private ServerSocket listener;		// new socket listener

	public JVPControl(int port) {
		this.port = port;
		setDaemon(true);
	    }

	public void run() {
		Socket req = null;

		JVP.log.log("JVP monitor thread starts" + " on port " + port);
		try	{
			// Binding to getByName(null), the loopback address, accepts connections from this host
			// only. A backlog of 0 lets the platform pick its default.
			listener = new ServerSocket(port, 0,
					InetAddress.getByName(null));

			while (true) {
				// One command per connection: the socket is closed after its reply and the loop
				// accepts the next one.
				req = listener.accept();
				InputStream in = req.getInputStream();
				OutputStream out = req.getOutputStream();
				byte[] buf = null;	

				// Note: any error ends the monitor thread
				switch (in.read()) {
					// request list of threads
					case THREADS:
					    JVP.log.log("JVP monitor thread list threads");
					    ThreadGroup group;
					    // Climb to the root group so the listing covers every thread in the VM,
					    // not only the DBA group.
					    for (group = UDRDBAContextImpl.dbaThreadGroup; 
						group.getParent() != null; 
						group = group.getParent());
					    Thread[] threads =
						new Thread[group.activeCount()];
					    // Threads that end before enumerate leave no entry; only the first
					    // num slots are filled.
					    int num = group.enumerate(threads);
					    // Counts and string lengths go out as single bytes, since write(int) sends
					    // only the low eight bits.
					    out.write(num);
					    for (int i = 0; 
						i < num; i++) {
						String d;
						if (threads[i].isDaemon())
						    d = "";
						else
						    d = "\t*** NOT DAEMON ***";
						String s = threads[i].toString() +
							d;
						buf = s.getBytes();
						out.write(buf.length);
						out.write(buf);
					    }
					    JVP.log.log(
					"JVP monitor done processing command");
					    break;

					// heap info 
					case MEMORY:
					    JVP.log.log("JVP monitor " +
						"thread GC memory");
					    Runtime rt = Runtime.getRuntime();

					    // The second gc reclaims objects whose finalizers runFinalization has just
					    // run, so freeMemory reflects memory that can be reclaimed.
					    rt.gc();
					    rt.runFinalization();	
					    rt.gc();
					    long free = rt.freeMemory();
					    long total = rt.totalMemory();
					    String res ="Memory " + free +
						" bytes free, " + total +
						" bytes total";
					    buf = res.getBytes();
					    // The memory reply is always exactly one string.
					    out.write(1);
					    out.write(buf.length);
					    out.write(buf);
					    break;

					default:
					    out.write(UNKNOWN);
					    break;
				    }	// end of command switch

				if (req != null) req.close();
				req = null;
			    }
		    }
		catch (Exception ex) {
			JVP.log.log("JVP monitor thread died: " + ex);
		    }
		finally {
			// Closes the socket left open when an exception leaves the loop in the middle of a
			// command, and frees the port that no thread serves any more.
			if (req != null) {
				try {
					req.close();
				    }
				catch (Exception ex) { }
			    }
			if (listener != null) {
				try {
					listener.close();
				    }
				catch (Exception ex) { }
			    }
		    }
	    }


	// Iterator UDR: sends the command to the monitor thread of the
	// requested VP and returns the reply one string per call.


	public static String JVPControlUDR(String s) throws SQLException {
		UDREnv env = UDRManager.getUDREnv();
		int argn = 0;
		int cmd = UNKNOWN;
		int vp = UNKNOWN;
		int port = UNKNOWN;

		// Expected tokens are the command word, then the VP number. An empty string gives no
		// tokens and falls through to the syntax error.
		StringTokenizer tk = new StringTokenizer(s, " ");

		while (tk.hasMoreTokens()) {
			argn++;
			String arg = tk.nextToken();
			switch (argn) {
				case 1: 
					if (arg.equals("threads")) 
						cmd = THREADS;
					else if (arg.equals("memory"))
						cmd = MEMORY;
					break;
				case 2:
					// A non-numeric token throws NumberFormatException here, not the syntax
					// SQLException.
					vp = new Integer(arg).intValue();
					break;
				default:
					throw GenErr.sqle(
						-9492,
						"too many arguments");
			    }
		    }

		// Catches an unrecognised command word and a missing or negative VP number.
		if (cmd == UNKNOWN || vp < 0)
			throw GenErr.sqle(-9492,
					"command syntax error"); 
		// The requested VP's port is offset from this VP's own. With control port 9000, own vpid 3
		// and vp 5, the port is 9005.
		port = JVP.properties.getJVPControlPort() + vp - 
			UDRDBAContextImpl.vpid;
		JVP.log.log(
			"Contact monitor thread on port " + port);
		Socket sock = null;
		int num;
		String res[];
		// The monitor is contacted on every call of the iteration, but only the reply read on the
		// first call is kept.
		try	{
			InetAddress local = InetAddress.getByName(null); 
			sock = new Socket(local, port);
			InputStream in = sock.getInputStream();
			OutputStream out = sock.getOutputStream();

			out.write(cmd);
			num = in.read();
			res = new String[num];
			for (int i = 0; i < num; i++) {
				int sz = in.read();
				byte[] buf = new byte[sz];
				new java.io.DataInputStream(in).readFully(buf);
				res[i] = new String(buf);
			    }
		    } catch (Exception ex) {
			throw GenErr.sqle(-9481, ex.toString());
		    } finally {
			if (sock != null) {
				try { sock.close(); }
				catch (Exception ex) { }
			    }
		    }

		// Iteration codes are 0 for the first call, 1 for each fetch and 2 for the end; anything
		// else is rejected.
		int iter = env.getSetIterationState();

		if (iter == 0) {
			// first call: stash the reply for the following calls
			DBAThreadSupport state = new DBAThreadSupport();
			state.count = num;
			state.lines = res;
			env.setUDRState(state);
			env.setSetIterationIsDone(false);
			return null;
		    } else if (iter == 2) {
			// end of iteration
			env.setSetIterationIsDone(true);
			return null;
		    } else if (iter == 1) {
			// hand out the next stashed string
			DBAThreadSupport state =
				(DBAThreadSupport)env.getUDRState();
			// Decrementing before indexing hands strings out last first: with num 3 the calls
			// return lines[2], lines[1], lines[0] and then end the set.
			state.count--;
			if (state.count < 0) {
				env.setSetIterationIsDone(true);
				return null;
			    } else {
				env.setSetIterationIsDone(false);
				return state.lines[state.count];
			    }
		    } else {
			throw GenErr.sqle(-9481,
					"Unknown iterator code") ;
		    }
	    }
    }
