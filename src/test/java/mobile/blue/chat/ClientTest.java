/*
 * Exercises the MIDlet's Client mode against a Peer that plays the server phone on its own
 * emulated Bluetooth device. Each test offers or withholds the chat service, starts a Bluetooth
 * phone as bob through mode 1 and its nick screen, then checks what the server side reads and what
 * the phone shows. The phone sends its nick as the first UTF string of each connection and shows
 * messages only as the server sends them back, newest first.
 */
package mobile.blue.chat;

import static org.junit.Assert.assertEquals;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.After;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;

public class ClientTest
{
	/** Starts a phone in Client mode with the nick bob. */
	static Phone bob() throws Exception
	{
		Phone phone = new Phone(true);
		phone.takeMode(1);
		phone.type("bob");
		phone.press("OK");
		return phone;
	}

	/** Clears the air of the test's devices, so that the next client finds only its own server. */
	@After
	public void clearAir()
	{
		BlueCoveImpl.shutdown();
	}

	@Test
	public void clientFindsTheServerConnectsAndSendsItsNickFirst() throws Exception
	{
		// The service is offered before the phone starts, so the phone's first search finds it.
		StreamConnectionNotifier server = Peer.serve();
		Phone phone = bob();
		Form searching = phone.screen(Form.class, "Client");
		assertEquals("Searching for server..", ((Gauge) searching.get(0)).getLabel());

		// Blocks until the phone has found the service and connected.
		Peer alice = new Peer(server.acceptAndOpen());
		assertEquals("bob", alice.read());
		phone.shows("");
	}

	@Test
	public void clientSendsToTheServerAndShowsWhatItReceivesNewestFirst() throws Exception
	{
		StreamConnectionNotifier server = Peer.serve();
		Phone phone = bob();
		Peer alice = new Peer(server.acceptAndOpen());
		// The nick is read off first, so the next read returns the chat line.
		alice.read();
		phone.shows("");

		phone.type("hi alice");
		phone.press("Send");
		// The phone prefixes its nick, and its own line appears only once the server echoes it
		// back.
		assertEquals("bob> hi alice", alice.read());
		alice.send("bob> hi alice");
		alice.send("alice> hello bob");
		// Newest first: the later line from alice stands above the echoed line from bob.
		phone.shows("alice> hello bob\nbob> hi alice\n");
	}

	@Test
	public void clientRetriesUntilAServerIsUpAndCancelClosesTheApp() throws Exception
	{
		// No device offers the service yet, so the first search finds no devices at all.
		Phone phone = bob();
		Alert retry = phone.screen(Alert.class, "Error, retry?");
		assertEquals("Failed to find any devices.", retry.getString());
		// A discoverable device without the chat service, so the next search finds a device but no
		// service.
		Phone.newDevice();
		LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
		phone.press("Retry");
		// The same Alert gets the new message, so its text is polled rather than waiting for a new
		// screen.
		Phone.await("a device without the chat service is passed over",
				() -> "Failed to find service on devices.".equals(retry.getString()));

		StreamConnectionNotifier server = Peer.serve();
		phone.press("Retry");
		Peer alice = new Peer(server.acceptAndOpen());
		assertEquals("bob", alice.read());
		phone.shows("");

		// Dropping the server fails the phone's read; Retry reconnects and sends the nick again.
		alice.drop();
		assertEquals("Failed to receieve message from server.", phone.screen(Alert.class, "Error, retry?").getString());
		phone.press("Retry");
		alice = new Peer(server.acceptAndOpen());
		assertEquals("bob", alice.read());
		String chat = "";
		for (int i = 1; i <= 5; i++)
		{
			alice.send("alice> " + i);
			// Prepends each line, so after five sends chat is "alice> 5\nalice> 4\n…alice> 1\n".
			chat = "alice> " + i + "\n" + chat;
		}
		phone.shows(chat);

		alice.drop();
		phone.screen(Alert.class, "Error, retry?");
		phone.press("Cancel");
		phone.closes();
	}
}
