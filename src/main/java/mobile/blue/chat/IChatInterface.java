/*
 * Lets screens hand text to the active mode or close the application.
 */
package mobile.blue.chat;

public interface IChatInterface 
{
	public void send(String message);

	public void close();
}
