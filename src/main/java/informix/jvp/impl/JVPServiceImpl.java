package informix.jvp.impl;

import informix.jvp.JVP;
import informix.jvp.JVPService;
import informix.jvp.JVPServiceQueue;

import java.util.Vector;

/**
 * JVPService provides two standard interfaces to register a given service.
 * The object service is responsible for providing the intended service
 * to users.
 */
public class JVPServiceImpl extends Thread implements JVPService
{
    private String serviceName = null;
    private Object service = null;
    private StringQueue strqueue = null; /* Queue to which this thread listens
                                            for incoming messages */
    private Vector clients = null;
    private String zone = "JVP.DBA.JVPService";

    /**
   * Constructs an instance of JVPServiceImpl and create a queue for JVPService
   *
   * @param service  The interface to implement the service.
   * @param name Name of the service
   *
   */
    public JVPServiceImpl(Object service, String name)
    {
        // As a daemon, this never-ending loop does not keep the JVM alive.
        setDaemon(true);
        this.service = service;
        this.serviceName = name;
        // newQueue returns null on failure. In that case addToQueue's exception is only logged.
        strqueue = JVPServiceImpl.newQueue();  // create a queue for JVPService
        // Starts with capacity 3 and grows by 3.
        clients = new Vector(3,3);
    }

    /**
    * Create and return a new StringQueue
    */
    static StringQueue newQueue()
    {
        try{
            return new StringQueue();
        }
        catch(Exception e) {
            JVP.log.log("JVPServiceImpl constructor: remote exception: "+e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    /**
    * @return Name of the service
    */
    public String getServiceName() { return(serviceName); }
    /**
    * Add a string to service queue
    *
    * @param message string to be added to the service queue.
    *
    */
    public synchronized void addToQueue(String message)
    {
        // This locks this service object, which the fan-out loop in run() never does, so producers
        // never wait on delivery.
        try{
            strqueue.addToQueue(message);
        }
        catch(Exception e) {
            JVP.log.log("JVPService.addToQueue remote exception: "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * run method runs continuously to get the messages from the
     * queue and add the messages to all FIFO queues registered with the service
     *
     */
    public void run()
    {
        String next = null;


        JVP.traceable.tracePrint(zone,5,
                  "JVPServiceImpl run " +getServiceName()+" JVPService");


        // The loop has no exit and runs for the life of the JVM. A null message is skipped and the
        // queue is polled again.
        while(true)
        {
            next = (String)(strqueue.getNext());

            if (next == null)
            {
                continue;
            }

            addToClientQueues(next);
        }
    }
    /**
    * @return The string queue to add the string to the service queue.
    */
    public JVPServiceQueue getQueue()
    {
        return strqueue;
    }
    /**
    * register another queue with the service which will also get a copy of
    * the messages
    *
    * @return the new queue
    */
    public JVPServiceQueue register()
    {
       // A newly registered queue receives only messages fanned out after this call.
       StringQueue queue = JVPServiceImpl.newQueue();
       clients.addElement(queue);
       return queue;
    }
    /**
    * @param queue what is being unregistered
    */
    public void unregister(JVPServiceQueue queue)
    {
        synchronized(clients) {
            // check whether it is present in the list of clients
            if(!clients.contains(queue)) return;
            int index = clients.indexOf(queue);
            if(index < 0) return;
            // Only the first matching entry is removed. Since register always creates a fresh queue,
            // each entry is unique.
            clients.removeElementAt(index);
        }
    }

    /**
     * Add a string to all registered FIFO Queues
     * @param message string to be added to all registered FIFO Queues
     */
    private void addToClientQueues(String message)
    {
        int index=0;
        if(clients.size() <=0) return;
        StringQueue queue = null;
        index = 0;
        // The list is held for the whole fan-out, so no queue is added or removed during it.
        // A failure on one queue is logged, and the remaining queues still get the message.
        synchronized(clients) {
            while(index < clients.size())
            {
                queue = (StringQueue) clients.elementAt(index++);
                try {
                 queue.addToQueue(message);
                }
                catch(Exception e) {
                    JVP.log.log("addToClientQueues : remote exception: "+e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }
}
