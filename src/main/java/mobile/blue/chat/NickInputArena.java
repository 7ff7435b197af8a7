/*
 * Nickname screen shown after the mode is chosen. OK with a non-empty nick passes "@" + nick to
 * the IChatInterface owner, which reads the "@" prefix as a nickname and starts connecting. Empty
 * input shows an alert and stays on this screen. Close asks the owner to close the application.
 */
package mobile.blue.chat;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NickInputArena extends Form implements CommandListener
{
    private IChatInterface chatInterface;
    private TextField nickInput;
    
    private Command close = new Command("Close", Command.EXIT, 1);
    private Command ok = new Command("OK", Command.OK, 1);
    private Alert alert = new Alert("");
    private Display display;
    
    public NickInputArena(IChatInterface chatInterface, Display display)
    {
        super("Please enter a nickname:");
        
        this.chatInterface = chatInterface;
        this.display = display;
        this.setCommandListener(this);

        alert.setType(AlertType.ERROR);
	alert.setTitle("Text input");
	alert.setString("Please enter a nick!");
        
        // The field's maximum size of 15 caps a nick at 15 characters.
        this.nickInput = new TextField("", "", 15, TextField.ANY);
        
        this.append(nickInput);
        this.addCommand(close);
        this.addCommand(ok);
    }
    
    public void commandAction(Command cmd, Displayable displayable)
    {
        if (cmd == close)
        {
            chatInterface.close();
        }
        else if (cmd == ok)
        {
            if ("".equals(nickInput.getString()))
            {
                display.setCurrent(alert, this);
            }
            else
            {
                // "ann" is sent as "@ann", and the owner strips the first character.
                chatInterface.send("@" + nickInput.getString());
            }
        }
    }
}
