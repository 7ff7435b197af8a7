package mobile.blue.chat;

import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Test helper: the other phone, on a new emulated Bluetooth device of the test thread, speaking the chat's
 * protocol over btspp: UTF strings, the nick first.
 */
class Peer
{
	static final UUID CHAT_UUID = new UUID("F0E0D0C0B0A000908070605040302010", false);

	final StreamConnection connection;
	final DataInputStream in;
	final DataOutputStream out;

	Peer(StreamConnection connection) throws IOException
	{
		this.connection = connection;
		in = connection.openDataInputStream();
		out = connection.openDataOutputStream();
	}

	/** Joins the phone's chat: connects, sends the nick. */
	static Peer join(Phone phone, String nick) throws Exception
	{
		Peer peer = connect(phone);
		peer.send(nick);
		return peer;
	}

	/** Finds the phone by inquiry and its chat service by service search, and connects. */
	static Peer connect(Phone phone) throws Exception
	{
		Phone.newDevice();
		Search search = new Search(phone.address);
		DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		synchronized (search)
		{
			agent.startInquiry(DiscoveryAgent.GIAC, search);
			search.wait();
			assertNotNull("the phone is discoverable", search.device);
			agent.searchServices(null, new UUID[] {CHAT_UUID}, search.device, search);
			search.wait();
		}
		assertNotNull("the phone offers the chat service", search.url);
		return new Peer((StreamConnection) Connector.open(search.url));
	}

	/** Offers the chat service, as a server phone does, on a new discoverable device. */
	static StreamConnectionNotifier serve() throws Exception
	{
		Phone.newDevice();
		LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
		return (StreamConnectionNotifier) Connector.open("btspp://localhost:" + CHAT_UUID + ";name=chat");
	}

	void send(String message) throws IOException
	{
		out.writeUTF(message);
		out.flush();
	}

	String read() throws Exception
	{
		Phone.await("a message reaches the peer", () -> in.available() > 0);
		return in.readUTF();
	}

	/** Whether the phone closes the connection within 20 s. */
	boolean closedByPhone() throws Exception
	{
		FutureTask<Integer> read = new FutureTask<Integer>(() -> in.read());
		new Thread(read).start();
		return read.get(20, TimeUnit.SECONDS) == -1;
	}

	/** Leaves: closes the streams and the connection. */
	void drop() throws IOException
	{
		in.close();
		out.close();
		connection.close();
	}

	static class Search implements DiscoveryListener
	{
		private final String address;
		RemoteDevice device;
		String url;

		Search(String address)
		{
			this.address = address;
		}

		public void deviceDiscovered(RemoteDevice remote, DeviceClass deviceClass)
		{
			if (remote.getBluetoothAddress().equals(address))
			{
				device = remote;
			}
		}

		public void servicesDiscovered(int transID, ServiceRecord[] records)
		{
			url = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		}

		public synchronized void inquiryCompleted(int discType)
		{
			notify();
		}

		public synchronized void serviceSearchCompleted(int transID, int respCode)
		{
			notify();
		}
	}
}
