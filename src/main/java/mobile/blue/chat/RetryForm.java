/*
 * Error alert with Cancel and Retry commands that stays up until one is chosen.
 * MobileBlueClientGUI handles those commands.
 */
package mobile.blue.chat;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

public class RetryForm extends Alert
{
	public Command cancel = new Command("Cancel", Command.CANCEL, 1);
	public Command retry = new Command("Retry", Command.OK, 1);
	
	public RetryForm()
	{
		super("Error, retry?");
		
		this.addCommand(cancel);
		this.addCommand(retry);
		
		this.setTimeout(Alert.FOREVER);
	}
}
