/*
 * Client side of the chat. run gets the local Bluetooth device, looks for nearby devices, then
 * searches each one for a service record that carries both the serial-port UUID and the chat UUID
 * the server registers. It connects to a reported record, sends the nickname and starts a thread
 * that feeds incoming lines to the chat screen. The searching thread blocks on this object's
 * monitor while the JSR-82 listener callbacks fill devices, inquiryDiscType, chatService and
 * searchIDs and call notify. After each failure a blocking retry prompt lets the user either
 * repeat the whole search or close the application.
 */
package mobile.blue.chat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class MobileBlueClient implements Runnable, DiscoveryListener
{
	private final static UUID CHAT_SERVER_UUID = new UUID("F0E0D0C0B0A000908070605040302010", false);

	private MobileBlueClientGUI parent;

	/** JSR-82 */
	private DiscoveryAgent discoveryAgent;
	/**
	 * Devices found by the current inquiry, with no duplicates. It is cleared at the start of each
	 * inquiry.
	 */
	private Vector devices = new Vector();
	/**
	 * Set by servicesDiscovered. A non-null value ends the service wait and is the record the
	 * client connects to.
	 */
	private ServiceRecord chatService;
	/**
	 * Result code stored by inquiryCompleted and read by performDeviceSearch once it wakes.
	 */
	private int inquiryDiscType;
	/**
	 * True while a connection is open. The listen thread loops on it, and paths that give up set
	 * it to false.
	 */
	private boolean runningStatus;

	/** JSR-82 (Bluetooth) */
	private int[] searchIDs;
	/**
	 * searchServices reports only records that contain every UUID in this set. Both entries are
	 * filled in run.
	 */
	private UUID[] uuidSet = new UUID[2];

	/** JSR-82 (Connection) */
	private StreamConnection connection;
	private DataOutputStream outStream;
	private DataInputStream inStream;

	public MobileBlueClient(MobileBlueClientGUI parent)
	{
		this.parent = parent;
	}

	public void run()
	{
		// Locate local device
		System.out.println("Locating local device..");
		LocalDevice localDevice = null;

		try
		{
			localDevice = LocalDevice.getLocalDevice();
			System.out.println("Found local device.");
		}
		catch(BluetoothStateException e)
		{
			System.err.println("Could not create local device: " + e.getMessage());
			parent.displayError("Could not create local device!");
			return;
		}

		// Get discovery agent
		System.out.println("Aquiring discovery agent...");
		discoveryAgent = localDevice.getDiscoveryAgent();
		System.out.println("Aquired discovery agent.");

		// Set up UUID's for searching
		uuidSet[0] = new UUID(0x1101); // Serial port
		uuidSet[1] = CHAT_SERVER_UUID;

		// Runs on the thread started by the client GUI, so the blocking waits and the retry prompt
		// below do not hold up the UI thread.
		processDeviceServiceSearch();
	}

	public void sendMessageToServer(String message)
	{
		try
		{
			// writeUTF sends a two-byte length followed by modified UTF-8, the framing the server
			// reads back with readUTF.
			this.outStream.writeUTF(message);
			this.outStream.flush();
		}
		catch(IOException ex)
		{
			System.err.println("Failed to send message to server: " + ex.getMessage());
			parent.displayError("Failed to send message to server.");
		}
	}

	/**
	 * Synchronized, so the searching thread holds this monitor for the whole search. The wait
	 * calls inside release it so the listener callbacks can enter their own synchronized blocks. A
	 * retry runs this method again by recursion.
	 */
	private synchronized void processDeviceServiceSearch()
	{
		// Get devices
		if (performDeviceSearch())
		{
			// Search for chat service
			if (serviceSearch())
			{
				// Service was found, open connection
				parent.showMessageArena();
				
				// Extract connection url
				String url = chatService.getConnectionURL(0, false);
				try
				{
					// getConnectionURL(0, false) asks for no authentication or encryption and lets
					// either side be master. open returns once the link is made or throws.
					StreamConnection con = (StreamConnection) Connector.open(url);
					this.connection = con;
					this.outStream = con.openDataOutputStream();
					this.inStream = con.openDataInputStream();
					this.runningStatus = true;
					
					// Send users nickname
					this.outStream.writeUTF(parent.getNick());
					// The nickname written just above is the first UTF string on the stream. The
					// server reads it as this client's key before treating later strings as chat
					// lines.
					this.outStream.flush();
					
					startMessageListenThread();
				}
				catch(IOException e)
				{
					System.err.println("Failed to connect to server: " + e.getMessage());
					// Waits until the user answers. Retry starts again from device discovery.
					if (parent.displayRetryPrompt("Failed to connect to server."))
					{
						processDeviceServiceSearch();
					}
					else
					{
						this.runningStatus = false;
						parent.close();
					}
				}
			}
			else
			{
				System.err.println("Failed to find service on devices.");
				if (parent.displayRetryPrompt("Failed to find service on devices."))
				{
					processDeviceServiceSearch();
				}
				else
				{
					this.runningStatus = false;
					parent.close();
				}
			}
		}
		else
		{
			System.err.println("Failed to find any devices.");
			if (parent.displayRetryPrompt("Failed to find any devices."))
			{
				processDeviceServiceSearch();
			}
			else
			{
				this.runningStatus = false;
				parent.close();
			}
		}
	}

	private void startMessageListenThread()
	{		
		// Reads one UTF string per turn. readUTF blocks until a string arrives, and end of stream
		// or a broken link raises an IOException (EOFException at end of stream).
		new Thread(new Runnable()
		{
			public void run()
			{
				System.out.println("Started client listen thread..");
				while(runningStatus)
				{
					String msg = null;
					try
					{
						if ((msg = inStream.readUTF()) != null)
						{
							parent.appendNewIncomingMessage(msg);
							msg = null;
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
						System.err.println("Connection broken, could not receieve message from server: " + e.getMessage());
						try
						{
							// The broken connection is closed before any retry, and errors while
							// closing are ignored.
							inStream.close();
							outStream.close();
							connection.close();
						}
						catch(IOException ex)
						{
						}
						if (parent.displayRetryPrompt("Failed to receieve message from server."))
						{
							// a new connection gets its own listen thread
							processDeviceServiceSearch();
							// The nested search runs on this listen thread and returns only when
							// it is over. break then ends this thread, because a successful
							// reconnect started its own listener.
							break;
						}
						else
						{
							runningStatus = false;
							parent.close();
						}
					}
				}
			}
		}).start();
	}

	private boolean performDeviceSearch()
	{
		System.out.println("Starting device search..");
		// Drops the results of any earlier inquiry, since retries run this method again.
		devices.removeAllElements();

		// Start searching
		try 
		{
			// GIAC finds devices in general discoverable mode, which is the mode the server sets.
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
		}
		catch(BluetoothStateException ex)
		{
			System.err.println("Could not start inquiry now: " + ex);
			parent.displayError("Could not start device search");
			return false;
		}

		// Wait some time for the inquiry to finish
		synchronized(this)
		{
			try
			{
				// Woken by the notify in inquiryCompleted. deviceDiscovered adds to devices in the
				// meantime.
				this.wait();
			}
			catch(InterruptedException ex)
			{
				System.err.println("Unexpected interuption: " + ex);
				return false;
			}
		}

		boolean proceed = false;

		// Check status
		switch(inquiryDiscType)
		{
			// Only a completed inquiry that found at least one device lets the caller go on to the
			// service search.
			case DiscoveryListener.INQUIRY_COMPLETED:
			{
				// Inquiry done and found device
				if (devices.size() == 0 )
				{
					parent.displayError("No devices in range");
				}
				else
				{
					proceed = true;
				}

				break;
			}
			case DiscoveryListener.INQUIRY_ERROR:
			{
				parent.displayError("Device discovering error...");
			}
			case DiscoveryListener.INQUIRY_TERMINATED:
			{
				// Inquiry terminated, clean list
				devices.removeAllElements();
				break;
			}
			// Any other code closes the application.
			default:
			{
				System.err.println("system error: unexpected device discovery code: " + inquiryDiscType);
				parent.close();
				break;
			}
		}

		return proceed;
	}

	private boolean serviceSearch()
	{
		boolean searchStarted = false;
		chatService = null;

		// Start searching for service on each device
		this.searchIDs = new int[devices.size()];
		
		// searchIDs has one slot per device, in the same order as devices. -1 marks a device whose
		// search failed to start or has finished.
		for (int i = 0; i < devices.size(); i++)
		{
			RemoteDevice remoteDevice = (RemoteDevice) devices.elementAt(i);

			try
			{
				// The returned transaction ID is later passed to serviceSearchCompleted, which
				// marks that device as done. The null attribute set asks only for the default
				// attributes.
				this.searchIDs[i] = discoveryAgent.searchServices(null, this.uuidSet, remoteDevice, this);
				searchStarted = true;
			}
			catch(BluetoothStateException ex)
			{
				System.err.println("Can't search services for: " + remoteDevice.getBluetoothAddress() + " due to " + ex);
				this.searchIDs[i] = -1;
			}
		}

		// If no search started, nothing would ever notify the wait below.
		if (!searchStarted)
		{
			return false;
		}

		// Wait until the chat service is found or every service inquiry has finished
		synchronized(this)
		{
			try
			{
				boolean searching = true;
				// Wakes after each serviceSearchCompleted. With two devices and searchIDs {5, -1},
				// it keeps waiting until transaction 5 completes and its slot becomes -1, unless a
				// record has arrived by then.
				while (chatService == null && searching)
				{
					this.wait();
					searching = false;
					for (int i = 0; i < searchIDs.length; i++)
					{
						searching = searching || searchIDs[i] != -1;
					}
				}
			}
			catch(InterruptedException ex)
			{
				System.err.println("Unexpected interuption: " + ex);
				return false;
			}
		}

		return chatService != null;
	}

	/**
	 * When device is discovered, add it to list.
	 */
	public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) 
	{
		System.out.println("Found device.");

		// indexOf compares with equals, so a device reported more than once is stored once.
		if (devices.indexOf(device) == -1)
		{
			devices.addElement(device);
		}
	}

	/**
	 * Called when inquiry is finished.
	 * @param discType
	 */
	public void inquiryCompleted(int discType) 
	{
		System.out.println("Done finding devices.");

		// Stored before notify so performDeviceSearch sees the code when it wakes.
		inquiryDiscType = discType;

		// Notify of completed search
		synchronized(this)
		{
			this.notify();
		}
	}

	/**
	 * Chat service was found on device, add it.
	 * @param transID
	 * @param service
	 */
	public void servicesDiscovered(int transID, ServiceRecord[] service)
	{
		System.out.println("Found chat service.");

		// Keeps the first record of this batch, and a later batch overwrites it. The wait loop
		// checks it after the next serviceSearchCompleted notify.
		chatService = service[0];
	}

	/**
	 * Set the device status to done
	 */
	public void serviceSearchCompleted(int transID, int respCode)
	{
		System.out.println("Done finding chat service.");

		// Notify of completed search
		synchronized(this)
		{
			for (int i = 0; i < searchIDs.length; i++)
			{
				if (searchIDs[i] == transID)
				{
					// Marks the finished transaction so the wait loop in serviceSearch can tell
					// when every search is over.
					searchIDs[i] = -1;
				}
			}
			this.notify();
		}
	}
}
