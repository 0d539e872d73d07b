package informix.jvp.impl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads lines from the given log file and hands them to a StringManager.
 * When the end of the file is reached, waits for the file to grow.
 */


public class StringReader extends Thread {
	
	private ThreadGroup threadgroup = null;
	private Thread readerThread = null;
	private volatile StringManager linemgr = null;
	private RandomAccessFile fd = null;
        private String line;
        private static String logFile = null;
	

	StringReader(ThreadGroup tg, String logFile) {
		threadgroup = tg;
		new Thread(tg, "Reader Thread");
		this.logFile = logFile;
		
		try {
			fd = new RandomAccessFile(logFile, "r"); 			
		} catch(java.io.FileNotFoundException fnfE) {
			String msg = fnfE.getMessage();
			System.out.println("Got FileNotFoundException: " + msg);
		} catch (java.io.IOException ioE) {
			System.out.println("Got IOException");
		}
	} //constructor

	/**
	 * Loops forever. Each pass reads to the end of the file and then waits for it to grow. An
	 * exception from reading, sleeping or seeking ends the pass silently, and the next pass
	 * starts. While the file cannot be opened or no manager is set, a pass only waits two
	 * seconds and tries to open the file.
	 */
	public void run() {
		long offset, length;
			
		for(;;) {
			try {
				if (fd == null || linemgr == null) {
					sleep(2000);
					if (fd == null)
						fd = new RandomAccessFile(logFile, "r");
					continue;
				}

				System.out.println("\t------- start reader ------");
				while (( line = fd.readLine()) != null) {
					linemgr.putString(line);
				} 
			        System.out.println("\t------- end reader ------");
		    
				// block this thread until the file gets longer
				offset = fd.getFilePointer();				
				// Polls every two seconds, reopening the file each time, until its length exceeds
				// the offset where reading stopped. Each fresh handle starts at position zero. If the
				// file cannot be opened, the old handle is kept open and polled.
				for (length = offset; length <= offset; length = fd.length()) {
                                        sleep(2000);
					
					try {
						RandomAccessFile next = new RandomAccessFile(logFile, "r");
						fd.close();
						fd = next;
					} catch(java.io.FileNotFoundException fnfE) {
						String msg = fnfE.getMessage();
						System.out.println("Got FileNotFoundException: " + msg);
					} catch (java.io.IOException ioE) {}
				}

				// Moves the new handle back to where the previous pass ended, so earlier lines are
				// not handed to the manager again.
				fd.seek(offset);
			
			} catch (InterruptedException inE) {
			} catch (NullPointerException nullE) {
			} catch (IOException ioE) {} 
		}
	} //run

	public void setStringManager( StringManager lmgr) {
		linemgr = lmgr;
	}
}
