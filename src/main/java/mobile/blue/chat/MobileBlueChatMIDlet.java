/*
 * MIDlet entry point. On first start it shows a splash screen for five seconds, then a list for
 * choosing server or client mode, and sends the choice to that controller's nickname screen. Both
 * controllers are built in the constructor and share this MIDlet's public display. Exit, whether
 * picked here or asked for by a controller through closeApplication, ends the MIDlet through
 * notifyDestroyed.
 */
package mobile.blue.chat;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MobileBlueChatMIDlet extends MIDlet implements CommandListener
{
	// options in Bluetooth application
	private final String[] modeOptions = {"Server", "Client"};

	private List modeList;
	private final Command exit = new Command("Exit", Command.EXIT, 1);
	private final Command select = new Command("Select", Command.OK, 1);

	/**
	 * Controllers and their screens reach the display through parent.display.
	 */
	public Display display = Display.getDisplay(this);

	private SplashScreen splashScreen;
	private MobileBlueChatServerGUI mobileBlueChatServerGUI;
	private MobileBlueClientGUI mobileBlueClientGUI;

	/**
	 * Constructor
	 */
	public MobileBlueChatMIDlet()
	{
		this.mobileBlueChatServerGUI = new MobileBlueChatServerGUI(this);
		this.mobileBlueClientGUI = new MobileBlueClientGUI(this);
	}

	/**
	 * Run app
	 */
	protected void startApp() throws MIDletStateChangeException
	{
		// Resumed after a pause: the current screen stays
		if (splashScreen != null)
		{
			return;
		}

		// Show splash screen for 5 seconds
		initSplashScreen();

		try
		{
			// Blocks the startApp call for 5000 ms so the splash stays current. An interruption
			// only shortens the wait.
			Thread.sleep(5000);
		}
		catch(InterruptedException ire)
		{
		}

		initModeList();
	}

	private void initSplashScreen()
	{
		splashScreen = new SplashScreen();
		display.setCurrent(splashScreen);
	}

	private void initModeList()
	{
		// In an implicit list, choosing an entry fires List.SELECT_COMMAND, which is handled the
		// same way as the Select command.
		this.modeList = new List("Please select a mode:", List.IMPLICIT, modeOptions, null);
		this.modeList.addCommand(exit);
		this.modeList.addCommand(select);
		this.modeList.setCommandListener(this);

		Ticker tick = new Ticker("<< Welcome to Mobile Blue Chat v1.0 >>");
		this.modeList.setTicker(tick);

		// Display the Bluetooth options list
		display.setCurrent(modeList);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
	}

	public void closeApplication()
	{
		// Reuses the Exit branch so controllers shut down the same way the Exit command does. The
		// null displayable is never read there.
		commandAction(exit, null);
	}

	public void commandAction(Command cmd, Displayable displayable)
	{
		if(cmd == exit)
		{
			try
			{
				// destroyApp has an empty body, so the catch below is not reached.
				destroyApp(false);
				notifyDestroyed();
			}
			catch(MIDletStateChangeException mde)
			{
			}
		}
		else if(cmd == select || cmd == List.SELECT_COMMAND)
		{
			// Index 0 is "Server" and 1 is "Client", in the order of modeOptions. With no
			// selection (-1) nothing happens.
			if(modeList.getSelectedIndex() == 0)
			{
				mobileBlueChatServerGUI.showNickInputArena();
			}
			else if(modeList.getSelectedIndex() == 1)
			{
				mobileBlueClientGUI.showNickInputArena();
			}
		}
	}
}
