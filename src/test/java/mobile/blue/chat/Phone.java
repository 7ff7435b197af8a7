package mobile.blue.chat;

import static org.junit.Assert.fail;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Test helper: a phone running the MIDlet headless in MicroEmulator, as org.microemu.app.Headless starts it,
 * on an emulated Bluetooth device of its own (or on none); the test thread gets another device to play the other phone.
 */
class Phone
{
	final MIDlet midlet;
	final DisplayAccess display;
	/** Bluetooth address of the phone's device */
	String address;

	Phone(boolean bluetooth) throws Exception
	{
		Object device = null;
		if (bluetooth)
		{
			device = newDevice();
			address = LocalDevice.getLocalDevice().getBluetoothAddress();
		}
		BlueCoveImpl.useThreadLocalBluetoothStack();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(device);
		newDevice();
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		new Thread()
		{
			public void run()
			{
				Headless.main(new String[] {"mobile.blue.chat.MobileBlueChatMIDlet"});
			}
		}.start();
		midlet = await("the MIDlet starts", () -> {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			return m != null && m != before && m.getClass().getName().equals("mobile.blue.chat.MobileBlueChatMIDlet") ? m : null;
		});
		display = await("its display", () -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess());
	}

	/** Gives the calling thread a new emulated Bluetooth device. */
	static Object newDevice() throws BluetoothStateException
	{
		BlueCoveImpl.useThreadLocalBluetoothStack();
		BlueCoveImpl.releaseThreadBluetoothStack();
		EmulatorTestsHelper.useThreadLocalEmulator();
		return BlueCoveImpl.getCurrentThreadBluetoothStackID();
	}

	static <T> T await(String what, Callable<T> probe) throws Exception
	{
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50))
		{
			T value = probe.call();
			if (value != null && !Boolean.FALSE.equals(value))
			{
				return value;
			}
		}
		fail("timed out waiting until " + what);
		return null;
	}

	Displayable current()
	{
		return display.getCurrent();
	}

	/** Waits for a screen of the given class and title. */
	<T extends Displayable> T screen(Class<T> type, String title) throws Exception
	{
		return type.cast(await("the screen " + title + " is shown", () -> {
			Displayable d = current();
			return type.isInstance(d) && title.equals(d.getTitle()) ? d : null;
		}));
	}

	/** Takes a mode on the mode list (0 Server, 1 Client) and waits for the nick screen. */
	void takeMode(int mode) throws Exception
	{
		screen(List.class, "Please select a mode:").setSelectedIndex(mode, true);
		press("Select");
		screen(Form.class, "Please enter a nickname:");
	}

	/** Presses the command with that label on the current screen. */
	void press(String label)
	{
		Displayable d = current();
		Vector commands = display.getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++)
		{
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			if (c.getLabel().equals(label))
			{
				display.commandAction(c, d);
				return;
			}
		}
		fail("no command " + label + " on " + d.getTitle());
	}

	/** Types into the text field, the last item of the current form. */
	void type(String text)
	{
		Form form = (Form) current();
		((TextField) form.get(form.size() - 1)).setString(text);
	}

	/** Waits for the chat screen to show these messages. */
	void shows(String messages) throws Exception
	{
		StringItem chat = (StringItem) screen(Form.class, "Messages:").get(0);
		await("the chat shows " + messages, () -> messages.equals(chat.getText()));
	}

	/** Waits for the MIDlet to end. */
	void closes() throws Exception
	{
		await("the MIDlet ends", () -> MIDletBridge.getMIDletContext(midlet) == null);
	}
}
