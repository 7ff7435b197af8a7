/*
 * Chat screen with an area that lists received lines, newest first, above a 160-character input
 * field, and Close and Send commands. Send puts the stored nick and the separator in front of the
 * text and passes the line to the IChatInterface owner, which decides how it is delivered. Lines
 * come back in through appendMessage. setNick must run before Send is pressed, because new
 * StringBuffer(nick) needs a non-null nick.
 */
package mobile.blue.chat;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class ChatBoxArena extends Form implements CommandListener
{
	private StringItem chatMessages;
	private TextField inputMessage;
	private IChatInterface chatInterface;

	private Command close = new Command("Close", Command.EXIT, 1);
	private Command sendMessage = new Command("Send", Command.OK, 1);
	private Alert alert = new Alert("");
	private Display display;

	private final String LINE_TERMINATOR = "\n";
	private final String NICK_SEPARATOR = "> ";
	private String nick;

	/**
	 * Constructor
	 * 
	 * @param chatInterface
	 * @param display
	 */
	public ChatBoxArena(IChatInterface chatInterface, Display display)
	{
		super("Messages:");
		this.chatInterface = chatInterface;
		this.display = display;
		this.setCommandListener(this);

		alert.setType(AlertType.ERROR);
		alert.setTitle("Text input");
		alert.setString("Please enter a message!");

		this.inputMessage = new TextField("", "", 160, TextField.ANY);

		this.chatMessages = new StringItem("", "", Item.PLAIN);

		// The message area gets the form height minus the input field's height, so both fit on one
		// screen.
		chatMessages.setPreferredSize(this.getWidth(), this.getHeight()
				- this.inputMessage.getPreferredHeight());

		this.append(chatMessages);
		this.append(inputMessage);
		this.addCommand(close);
		this.addCommand(sendMessage);
	}

	/**
	 * When listed button pressed proper action performed.
	 * 
	 * close -> Exit midlet
	 * send -> send message to other mobile bluetooth dev, or client depending
	 * on dev's mode.
	 */
	public void commandAction(Command cmd, Displayable displayable)
	{
		if(cmd == close)
		{
			chatInterface.close();
		}
		else if(cmd == sendMessage)
		{
			String message = inputMessage.getString();

			if("".equals(message))
			{
				// Empty input shows the error alert and then returns to this form, and nothing is
				// sent.
				display.setCurrent(alert, this);
			}
			else
			{
				// For nick "ann" and message "hi" this builds "ann> hi".
				StringBuffer buff = new StringBuffer(nick);
				buff.append(NICK_SEPARATOR);
				buff.append(message);
				
				// The server owner shows this line and broadcasts it. The client owner sends it to
				// the server, which sends it back to every client, this one included, so it is not
				// appended here.
				chatInterface.send(buff.toString());                
			}
		}
	}

	/**
	 * New text goes in front, so the newest line is at the top. Starting from "a\n", appending "b"
	 * gives "b\na\n".
	 */
	public void appendMessage(String message)
	{
		String currentText = this.chatMessages.getText();
		StringBuffer buff = new StringBuffer(message);
		buff.append(LINE_TERMINATOR);
		buff.append(currentText);
		this.chatMessages.setText(buff.toString());
	}

	public void setNick(String nick)
	{
		this.nick = nick;
	}
	
	public String getNick()
	{
		return nick;
	}
}
