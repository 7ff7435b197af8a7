/*
 * Server side of the chat. run makes the device discoverable, opens a btspp service under the chat
 * UUID and loops accepting connections, passing each one to a ClientProcessor thread. The
 * processor reads each new connection's first UTF string as the nickname, registers a Client under
 * it in the clients table, and starts a thread per client. That thread shows every line it
 * receives locally and sends it on to all registered clients. Every loop checks isClosed, which
 * killMe sets, and clients is shared by the processor, listen threads and broadcaster.
 */
package mobile.blue.chat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class MobileBlueServer implements Runnable
{
    /**
     * UUID, same as client.
     */
    private static final UUID CHAT_SERVER_UUID = new UUID("F0E0D0C0B0A000908070605040302010", false);

    private MobileBlueChatServerGUI parent;

    private LocalDevice device;
    private StreamConnectionNotifier notifier;

    /**
     * Maps each nickname to its Client, so a connection whose nick is already a key is refused.
     * The processor adds entries, listen threads remove them and publishMessageToAll walks them.
     */
    private Hashtable clients = new Hashtable();
    
    /**
     * Only killMe sets this. The accept, processor and listen loops each check it.
     */
    private boolean isClosed;
    
    private ClientProcessor clientProcessor;

    public MobileBlueServer(MobileBlueChatServerGUI parent)
    {
        this.parent = parent;
    }

    /**
     * Start server.
     */
    public void run()
    {
        try
        {
            device = LocalDevice.getLocalDevice();
            // GIAC discoverable mode lets the client's general inquiry find this device.
            device.setDiscoverable(DiscoveryAgent.GIAC);
            
            // A localhost btspp URL opens a server and registers a service record with this UUID
            // and the serial-port class, the two UUIDs the client searches for.
            String url = "btspp://" + "localhost:" + CHAT_SERVER_UUID.toString() + ";authorize=false";
            notifier = (StreamConnectionNotifier) Connector.open(url);
            System.out.println("Server started.");
            
            // The processor has to exist before processClientConnection is called in the loop
            // below.
            clientProcessor = new ClientProcessor();
            new Thread(clientProcessor).start();
            
            while (!isClosed)
            {
                StreamConnection con = null;
                try
                {
                    System.out.println("Waiting for client connections...");
                    // Blocks until a client connects. Closing the notifier in killMe makes this
                    // throw, and the loop then checks isClosed again.
                    con = notifier.acceptAndOpen();
                }
                catch (IOException ioe)
                {
                    // A failed accept is skipped. Once isClosed is set, the loop ends.
                    continue;
                }
                    
                // add connection to client processor
                clientProcessor.processClientConnection(con);
            }
        }
        catch(Exception e)
        {
            // Any exception during setup, such as getting the device, setting discoverability or
            // opening the notifier, ends the server with an alert.
            parent.displayError("Could not initialize server.");
        }
    }
    
    /**
     * isClosed is set before the notifier is closed so the accept that then fails finds it set and
     * leaves the loop.
     */
    public void killMe()
    {
        this.isClosed = true;
        try
        {
            notifier.close();
        }
        catch (IOException e)
        {
        }
    }
    
    /**
     * Takes accepted connections from a queue one at a time, so the accept loop can keep accepting
     * while this thread waits for a nickname.
     */
    class ClientProcessor implements Runnable
    {
        /**
         * Accepted connections whose nickname has not been read yet. The accept thread adds to it
         * and this thread removes from it.
         */
        private Vector connections;
        
        public ClientProcessor()
        {
            this.connections = new Vector();
        }
        
        public void run()
        {
            DataInputStream inStream;
            DataOutputStream outStream;
            
            while(!isClosed)
            {
                synchronized(this)
                {
                    try
                    {
                        // Sleeps until processClientConnection queues a connection and notifies.
                        if (connections.size() == 0)
                        {
                            this.wait();
                        }
                    }
                    catch(InterruptedException e)
                    {
                        System.err.println("Could not wait for client connections: " + e.getMessage());
                        parent.displayError("Could not wait for client connections.");
                        killMe();
                    }

                    // Takes the oldest queued connection.
                    StreamConnection con = (StreamConnection)connections.firstElement();
                    connections.removeElement(con);
                    try
                    {
                        outStream = con.openDataOutputStream();
                        inStream = con.openDataInputStream();
                        // The client's first UTF string is its nickname. "ann", for example,
                        // becomes the key for this client.
                        String nick = inStream.readUTF();
                        
                        // containsKey and put are separate calls, but this processor thread is the
                        // only one that adds entries.
                        if (!clients.containsKey(nick))
                        {
                            System.out.println("Added client to server: " + nick);
                            Client client = new Client(nick, outStream, inStream);
                            clients.put(nick, client);
                            // Each registered client gets its own reader thread, because readUTF
                            // blocks.
                            startMessageListenThread(client);
                        }
                        else
                        {
                            // the nick is taken
                            inStream.close();
                            outStream.close();
                            con.close();
                        }
                        
                        // After each handled connection the server leaves the waiting gauge for
                        // the chat screen if that screen is not already current.
                        if (!parent.isMessageBoxCurrent())
                        {
                            parent.showMessageArena();
                        }
                    }
                    catch (Exception ex)
                    {
                        System.err.println("Could not accept client connection: " + ex);
                        parent.displayError("Could not accept client connection.");
                        try
                        {
                            con.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }
                }
            }
            
            // On shutdown, closes connections that were queued but never processed.
            for (int i = 0; i < connections.size(); i++)
            {
                try
                {
                    ((Connection) connections.elementAt(i)).close();
                }
                catch (IOException e)
                {
                }
            }
        }
        
        private void startMessageListenThread(final Client client)
        {
            new Thread(new Runnable()
            {
                public void run()
                {
                    System.out.println("Started message listen threaad for client: " + client.nick);
                    DataInputStream inStream = client.inputStream;
                    while(!isClosed)
                    {
                        try
                        {
                            String message = null;

                            if ((message = inStream.readUTF()) != null)
                            {
                                // A received line is shown on the server's chat screen and sent to
                                // every client, the sender included, so its own screen shows it
                                // too.
                                parent.appendNewIncomingMessage(message);
                                publishMessageToAll(message);
                                message = null;
                            }

                            try
                            {
                                Thread.sleep(10);
                            }
                            catch (InterruptedException ire)
                            {
                            }
                        }
                        catch(IOException e)
                        {
                            // A failed read, including end of stream, drops this client from the
                            // table and ends its thread.
                            clients.remove(client.nick);
                            break;
                        }
                    }
                }
            }).start();
        }

        /**
         * Called from the accept thread. notify wakes the processor if it is waiting on an empty
         * queue.
         */
        public void processClientConnection(Connection con)
        {
            connections.addElement(con);
            synchronized(this)
            {
                this.notify();
            }
        }
    }
    
    /**
     * Used for the server user's own lines. The server is not in clients, so the line is shown
     * here first and then sent out.
     */
    public void sendMessageToSelfAndClients(String message)
    {
        this.parent.appendNewIncomingMessage(message);
        try
        {
            this.publishMessageToAll(message);
        }
        catch (IOException ex)
        {
            System.err.println("Failed to publish message to all: " + ex.getMessage());
        }
    }
    
    /**
     * Synchronized so that the server UI and several listen threads do not mix their writes on a
     * client's stream. A failed write to one client is logged and the loop goes on.
     */
    private synchronized void publishMessageToAll(String message) throws IOException
    {
        for (Enumeration iter = clients.elements(); iter.hasMoreElements();)
        {
            Client client = (Client) iter.nextElement();
            DataOutputStream outputStream = client.outputStream;
            try
            {
                outputStream.writeUTF(message);
                outputStream.flush();
            }
            catch (IOException ex)
            {
                // a client that dropped is removed by its own listen thread; go on with the others
                System.err.println("Failed to send message to client " + client.nick + ": " + ex.getMessage());
            }
        }
    }
    
    /** Class that represents a client */
    class Client
    {
        /**
         * Key in clients, also used to remove the entry when reading fails.
         */
        String nick;
        DataOutputStream outputStream;
        DataInputStream inputStream;
        
        /**
         * Constructor
         *
         * @param nick
         * @param outputStream
         * @param inputStream
         */
        public Client(String nick, DataOutputStream outputStream, DataInputStream inputStream) throws IOException
        {
            this.nick = nick;
            this.outputStream = outputStream;
            this.inputStream = inputStream;
        }
    }
}
