/*
 * Tests the screens reached without Bluetooth, each on a Phone with no emulated device for the
 * MIDlet: the splash canvas, the mode list with its ticker, Exit, and the error each mode shows
 * when it cannot get Bluetooth.
 */
package mobile.blue.chat;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class ScreensTest
{
	@Test
	public void startShowsSplashScreenThenModeList() throws Exception
	{
		Phone phone = new Phone(false);
		// The splash is the first screen, found as any Canvas before the mode list replaces it.
		Canvas splash = (Canvas) Phone.await("the splash screen", () -> phone.current() instanceof Canvas ? phone.current() : null);
		// paint is protected, so it is called by reflection on an offscreen image of the canvas's
		// size to run the drawing code.
		Method paint = Canvas.class.getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		paint.invoke(splash, Image.createImage(splash.getWidth(), splash.getHeight()).getGraphics());

		List modes = phone.screen(List.class, "Please select a mode:");
		assertEquals(2, modes.size());
		assertEquals("Server", modes.getString(0));
		assertEquals("Client", modes.getString(1));
		assertEquals("<< Welcome to Mobile Blue Chat v1.0 >>", modes.getTicker().getString());
	}

	@Test
	public void exitOnModeListEndsTheMidlet() throws Exception
	{
		Phone phone = new Phone(false);
		phone.screen(List.class, "Please select a mode:");
		phone.press("Exit");
		phone.closes();
	}

	@Test
	public void withoutBluetoothServerAndClientShowAnError() throws Exception
	{
		for (int mode = 0; mode < 2; mode++)
		{
			// Each mode gets a fresh phone, since the error screen is where the check ends.
			Phone phone = new Phone(false);
			phone.takeMode(mode);
			phone.type("alice");
			// MicroEmulator shows a screen set from the UI thread a moment later but an alert at once, so the mode
			// gets to Bluetooth only once its waiting screen is up; else that screen could cover the error
			synchronized (LocalDevice.class)
			{
				phone.press("OK");
				phone.screen(Form.class, mode == 0 ? "Server" : "Client");
			}
			// The two modes fail with different messages.
			assertEquals(mode == 0 ? "Could not initialize server." : "Could not create local device!",
					phone.screen(Alert.class, "Error").getString());
		}
	}
}
