/*
 * Client-mode controller that owns the nickname and chat screens, the MobileBlueClient and a retry
 * alert, and implements IChatInterface for the screens. The "@"-prefixed first send stores the
 * nick, shows a searching gauge and starts the client on a new thread. Later sends go to the
 * server. Client worker threads call displayRetryPrompt, which blocks them until commandAction
 * records the user's Cancel or Retry.
 */
package mobile.blue.chat;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public class MobileBlueClientGUI implements IChatInterface, CommandListener
{
	/** Arenas */
	private NickInputArena nickInputArena;
	private ChatBoxArena chatBoxArena;

	/** Parent */
	private MobileBlueChatMIDlet parent;
	
	private Alert alert = new Alert("");
	
	/** MobileBlueClient */
	private MobileBlueClient mobileBlueClient;
	
	/** Retry form */
	private RetryForm retryForm;
	/**
	 * Set by commandAction on the UI thread and polled by displayRetryPrompt on a worker thread.
	 */
	private boolean respondedToRetry;
	/**
	 * True for Retry and false for Cancel. It only counts once respondedToRetry is true.
	 */
	private boolean retryResponseCode;

	public MobileBlueClientGUI(MobileBlueChatMIDlet parent)
	{
		this.parent = parent;
		nickInputArena = new NickInputArena(this, parent.display);
		chatBoxArena = new ChatBoxArena(this, parent.display);
		mobileBlueClient = new MobileBlueClient(this);
		retryForm = new RetryForm();
		retryForm.setCommandListener(this);
	}

	public String getNick()
	{
		return chatBoxArena.getNick();
	}
	
	public void displayError(String msg)
	{
		alert.setType(AlertType.ERROR);
		alert.setTitle("Error");
		alert.setString(msg);
		parent.display.setCurrent(alert, chatBoxArena);
	}

	public boolean displayRetryPrompt(String message)
	{
		// Reset first so an answer to an earlier prompt does not end this wait at once.
		respondedToRetry = false;
		retryForm.setString(message);
		// RetryForm has a FOREVER timeout, so the prompt stays up until the user picks a command.
		parent.display.setCurrent(retryForm, chatBoxArena);
		
		// Checks once a second. It must not run on the UI thread, because that thread has to
		// deliver commandAction for the loop to end.
		while(!respondedToRetry)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException ire)
			{
			}
		}
		
		return retryResponseCode;
	}
	
	public void showNickInputArena()
	{        
		this.parent.display.setCurrent(nickInputArena);
	}

	public void showMessageArena()
	{
		this.parent.display.setCurrent(chatBoxArena);
	}

	public void send(String message)
	{
		if(message.startsWith("@"))
		{            
			// The nick is stored before the client starts, because MobileBlueClient reads it
			// through getNick right after connecting.
			chatBoxArena.setNick(message.substring(1));
			Form form = new Form("Client");
			form.append(new Gauge("Searching for server..", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
			parent.display.setCurrent(form);
			new Thread(mobileBlueClient).start();
		}
		else
		{
			mobileBlueClient.sendMessageToServer(message);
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

	public void commandAction(Command cmd, Displayable disps)
	{
		// Commands are matched by identity against the RetryForm's public fields. Any other
		// command is ignored and leaves the prompt waiting.
		if (cmd == retryForm.cancel)
		{
			retryResponseCode = false;
			respondedToRetry = true;
		}
		else if (cmd == retryForm.retry)
		{
			retryResponseCode = true;
			respondedToRetry = true;
		}
	}
}
