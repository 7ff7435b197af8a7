/*
 * Exercises the MIDlet's Server mode: a Bluetooth phone takes mode 0 and the nick alice, and Peers
 * on their own devices find it by inquiry and service search, then join by sending a nick. The
 * server relays each client's line to every client, the sender included, and shows it newest
 * first. Its own typed lines go out prefixed with its nick. Tests also cover refused input, Close,
 * pausing, and clients that leave or fail to join.
 */
package mobile.blue.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class ServerTest
{
	/** Starts a phone and takes Server mode. */
	static Phone server() throws Exception
	{
		Phone phone = new Phone(true);
		phone.takeMode(0);
		return phone;
	}

	/** Starts a phone in Server mode with the nick alice. */
	static Phone alice() throws Exception
	{
		Phone phone = server();
		phone.type("alice");
		phone.press("OK");
		return phone;
	}

	@Test
	public void serverWaitsForClientsAndAddsAPeerThatJoinsUnderAFreeNick() throws Exception
	{
		Phone phone = alice();
		Form waiting = phone.screen(Form.class, "Server");
		assertEquals("Waiting for client connections..", ((Gauge) waiting.get(0)).getLabel());

		// Once a client has joined, the chat screen replaces the waiting form.
		Peer.join(phone, "bob");
		phone.shows("");
		// A taken nick makes the phone close that connection, which closedByPhone sees as a read
		// of -1.
		assertTrue("a second bob is let go", Peer.join(phone, "bob").closedByPhone());

		Displayable chat = phone.current();
		MIDletAccess app = MIDletBridge.getMIDletAccess(phone.midlet);
		// Pausing and restarting must not send the app back to an earlier screen.
		app.pauseApp();
		app.startApp();
		assertSame("the chat stays after a pause", chat, phone.current());
	}

	@Test
	public void chatReachesEveryoneNewestFirst() throws Exception
	{
		Phone phone = alice();
		Peer bob = Peer.join(phone, "bob");
		Peer carol = Peer.join(phone, "carol");

		carol.send("carol> hi");
		// The sender gets its own line back, just as every other client does.
		assertEquals("carol> hi", carol.read());
		assertEquals("carol> hi", bob.read());
		phone.shows("carol> hi\n");

		phone.type("hello all");
		phone.press("Send");
		phone.shows("alice> hello all\ncarol> hi\n");
		assertEquals("alice> hello all", bob.read());
		assertEquals("alice> hello all", carol.read());
	}

	@Test
	public void emptyNickAndEmptyMessageAreRefused() throws Exception
	{
		Phone phone = server();
		// OK on an empty nick field.
		phone.press("OK");
		assertEquals("Please enter a nick!", phone.screen(Alert.class, "Text input").getString());
		// OK on the alert returns to the nick screen.
		phone.press("OK");
		phone.screen(Form.class, "Please enter a nickname:");
		phone.type("alice");
		phone.press("OK");

		Peer bob = Peer.join(phone, "bob");
		phone.shows("");
		// Send with an empty field is refused and leaves the chat unchanged.
		phone.press("Send");
		assertEquals("Please enter a message!", phone.screen(Alert.class, "Text input").getString());
		phone.press("OK");
		phone.shows("");
		phone.type("hi");
		phone.press("Send");
		assertEquals("alice> hi", bob.read());
	}

	@Test
	public void closeOnNickAndChatScreensClosesTheApp() throws Exception
	{
		Phone phone = server();
		phone.press("Close");
		phone.closes();

		// A new phone in Server mode after the first one has closed.
		phone = alice();
		Peer.join(phone, "bob");
		phone.shows("");
		phone.press("Close");
		phone.closes();
	}

	@Test
	public void serverRemovesAClientThatDropsAndServesTheOthers() throws Exception
	{
		Phone phone = alice();
		Peer bob = Peer.join(phone, "bob");
		Peer carol = Peer.join(phone, "carol");

		// A client that connects and leaves before sending a nick makes the accept fail, with an
		// alert.
		Peer.connect(phone).drop();
		assertEquals("Could not accept client connection.", phone.screen(Alert.class, "Error").getString());
		phone.press("OK");
		// After bob drops, carol is still served and the nick bob is free to join again.
		bob.drop();
		carol.send("carol> still here");
		assertEquals("carol> still here", carol.read());
		phone.shows("carol> still here\n");
		Peer bobAgain = Peer.join(phone, "bob");
		bobAgain.send("bob> back");
		assertEquals("bob> back", bobAgain.read());
		assertEquals("bob> back", carol.read());
		phone.shows("bob> back\ncarol> still here\n");
	}
}
