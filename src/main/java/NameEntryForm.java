/*
 * Collects a player's name for the high-score table and writes it in. The constructor builds the
 * form only for mode 9, and commands are handled only in that mode. Confirming a non-empty name
 * puts it with the current score into the last rank slot, sorts and saves the table, queues
 * returnState as the game's next state and brings back the previous screen.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameEntryForm extends Form implements CommandListener
{
	private static final byte NAME_LEVEL = 9;
	/**
	 * These fields are static, so the display and previous screen are those of the most recently
	 * built form.
	 */
	private static Display	display;

	private static Displayable previous;

	private byte		mode;
	/**
	 * Set once a name is accepted, so any later command is ignored.
	 */
	private boolean		done;
	private byte 	    returnState;
	private Command		okCommand;
	private TextField	nameField;

	public NameEntryForm(Display display_,
		Displayable prev_, int mode_, String title_, int returnState_, int level)
	{
		super(title_);

		display = display_;
		previous = prev_;
		mode = (byte)mode_;
		returnState=(byte)returnState_;

		done = false;

		switch (mode)
		{
		case NAME_LEVEL:
			buildForm();
			break;
		}
	}

	public final void commandAction(Command c, Displayable s)
	{
		if (!done)
		switch (mode)
		{
		case NAME_LEVEL:
			handleOk(c);
			break;
		}
	}

	private void buildForm()
	{
		// Accepts up to 4 characters of any kind.
		nameField = new TextField("名字(1-4)","", 4, TextField.ANY);
		okCommand = new Command("确定", Command.OK, 1);

		this.append(nameField);
		this.addCommand(okCommand);
		this.setCommandListener(this);
	}

	private void handleOk(Command c)
	{
		if (c == okCommand)
		{
			// Surrounding spaces are trimmed, so a name of only spaces counts as empty.
			String name = nameField.getString().trim();
			
			if (name.length() > 0)
			{
				done = true;
				// Slot 14 is the lowest of the 15 ranks; sortRanks then moves the entry to its
				// place before the table is saved.
				GameScreen.rankScores[14]=GameScreen.score;//保存到历史的最后
				GameScreen.rankNames[14]=name;
				GameScreen.sortRanks();		 
				Main.saveScores(GameScreen.rankNames,GameScreen.rankScores);
				 
				GameScreen.nextState=this.returnState;
				
				// revert to original displayable
				display.setCurrent(previous);
			}
			else
			{ 
				showAlert("不能为空", -1);
			}
		}
	}

	private static void showAlert(String message, int timeout)
	{
		Alert alert = new Alert("");
		 
		alert.setString(message);

		// A negative timeout leaves the alert's default timeout in place.
		if (timeout >= 0)
			alert.setTimeout(timeout);

		display.setCurrent(alert);
	}
}
