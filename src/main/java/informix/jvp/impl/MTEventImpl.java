package informix.jvp.impl;

import informix.jvp.JVP;

public class MTEventImpl {
   public long mtcb;
   public long thr_bind_vp;

   public MTEventImpl(long handle) {
     this.mtcb = handle;
     // Read once here; sendSignal reuses this cached value instead of re-reading the control
     // block.
     this.thr_bind_vp = get_thr_bind_vp(handle);
     JVP.traceable.tracePrint("MT.Event", 5, "MT " + toString());
   }

    /** Call sendSignal on the mt control block
     */
    public synchronized native boolean sendSignal0(long mtcb, long thr_bind_vp);

    /** Lock the mt control block */
    public native void lockMtcb(long mtcb);

    /** Get the thr_bind_vp field of the mt control block */
    private native long get_thr_bind_vp(long mtcb);


    public synchronized void sendSignal() {
        this.sendSignal0(mtcb, thr_bind_vp);
	JVP.traceable.tracePrint("MT.Event", 5,
				"sendSignal " + toString());
    }

    public void lockTcb() {
	// A zero mtcb is never passed to the native lock.
	if (mtcb != 0)
	    this.lockMtcb(mtcb);
    }
}
