/*
 * Server-mode controller that owns the nickname and chat screens and the MobileBlueServer, and
 * implements IChatInterface for those screens. The first send carries the nick with an "@" prefix:
 * it stores the nick, shows a waiting gauge and starts the server on a new thread. Later sends
 * broadcast a chat line. Errors show an alert that returns to the chat screen if it is current and
 * to the waiting form otherwise.
 */
package mobile.blue.chat;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

public class MobileBlueChatServerGUI implements IChatInterface
{
	/** Arenas */
	private NickInputArena nickInputArena;
	private ChatBoxArena chatBoxArena;

	/** Parent */
	private MobileBlueChatMIDlet parent;

	/** mobile bluetooth server */
	private MobileBlueServer mobileBlueServer;

	/**
	 * Waiting screen, shown again after an error alert unless the chat is shown.
	 */
	private Form form;

	private Form messageForm;

	private StringItem messageList;

	private Alert alert = new Alert("");

	public MobileBlueChatServerGUI(MobileBlueChatMIDlet parent)
	{
		this.parent = parent;
		nickInputArena = new NickInputArena(this, parent.display);
		chatBoxArena = new ChatBoxArena(this, parent.display);
		mobileBlueServer = new MobileBlueServer(this);
	}

	public void showMessageArena()
	{
		this.parent.display.setCurrent(chatBoxArena);
	}

	public void showNickInputArena()
	{        
		this.parent.display.setCurrent(nickInputArena);
	}

	public void displayError(String msg)
	{
		alert.setType(AlertType.ERROR);
		alert.setTitle("Error");
		alert.setString(msg);
		parent.display.setCurrent(alert, isMessageBoxCurrent() ? chatBoxArena : form);
	}

	public boolean isMessageBoxCurrent()
	{
		if(chatBoxArena == parent.display.getCurrent())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public void send(String message)
	{
		// The "@" prefix marks the nickname from NickInputArena, so "@ann" sets the nick "ann".
		if(message.startsWith("@"))
		{            
			chatBoxArena.setNick(message.substring(1));
			form = new Form("Server");
			form.append(new Gauge("Waiting for client connections..", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
			parent.display.setCurrent(form);
			// The server's blocking accept loop runs off the UI thread.
			new Thread(mobileBlueServer).start();
		}
		else
		{
			mobileBlueServer.sendMessageToSelfAndClients(message);
		}
	}

	public void appendNewIncomingMessage(String message)
	{
		this.chatBoxArena.appendMessage(message);
	}

	public void close()
	{
		this.parent.closeApplication();
	}
}
