package com.dranotec.engine;

/**
 * The buttons and sticks of one game controller at one moment. CONTROLLER events carry it as
 * their data; replays store one per controller per frame (written by ReplayFrame, read by parse).
 * Sticks run from -1 to 1, y growing downward.
 */
public final class ControllerState
{
	public ControllerType type = ControllerType.XBOX360;
	/** Which controller (0 is the first). */
	public int index;

	public boolean buttonNorthDown;
	public boolean buttonEastDown;
	public boolean buttonSouthDown;
	public boolean buttonWestDown;
	public boolean buttonL1Down;
	public boolean buttonL2Down;
	public boolean buttonL3Down;
	public boolean buttonR1Down;
	public boolean buttonR2Down;
	public boolean buttonR3Down;
	public boolean buttonStartDown;
	public boolean buttonSelectDown;
	public boolean dpadUpDown;
	public boolean dpadRightDown;
	public boolean dpadDownDown;
	public boolean dpadLeftDown;

	/** The left stick. */
	public float stickX;
	public float stickY;
	/** The right stick. */
	public float stickRX;
	public float stickRY;

	/** Set by parse: any button held. */
	public boolean pressed;
	/** Set by parse: either trigger (L2, R2) held. */
	public boolean triggerHeld;

	/** Reads a ControllerState record as ReplayFrame writes it. */
	public static ControllerState parse(String data)
	{
		DataReader reader = new DataReader(data);
		reader.header();
		ControllerState state = new ControllerState();
		while (reader.hasNext())
		{
			String key = reader.next();
			if (key.equals("type")) state.type = ControllerType.valueOf(reader.next());
			else if (key.equals("id")) state.index = reader.nextInt();
			else if (key.equals("button_north_down")) state.buttonNorthDown = reader.nextBoolean();
			else if (key.equals("button_east_down")) state.buttonEastDown = reader.nextBoolean();
			else if (key.equals("button_south_down")) state.buttonSouthDown = reader.nextBoolean();
			else if (key.equals("button_west_down")) state.buttonWestDown = reader.nextBoolean();
			else if (key.equals("button_l1_down")) state.buttonL1Down = reader.nextBoolean();
			else if (key.equals("button_l2_down")) state.buttonL2Down = reader.nextBoolean();
			else if (key.equals("button_l3_down")) state.buttonL3Down = reader.nextBoolean();
			else if (key.equals("button_r1_down")) state.buttonR1Down = reader.nextBoolean();
			else if (key.equals("button_r2_down")) state.buttonR2Down = reader.nextBoolean();
			else if (key.equals("button_r3_down")) state.buttonR3Down = reader.nextBoolean();
			else if (key.equals("button_start_down")) state.buttonStartDown = reader.nextBoolean();
			else if (key.equals("button_select_down")) state.buttonSelectDown = reader.nextBoolean();
			else if (key.equals("dpad_up_down")) state.dpadUpDown = reader.nextBoolean();
			else if (key.equals("dpad_right_down")) state.dpadRightDown = reader.nextBoolean();
			else if (key.equals("dpad_down_down")) state.dpadDownDown = reader.nextBoolean();
			else if (key.equals("dpad_left_down")) state.dpadLeftDown = reader.nextBoolean();
			else if (key.equals("stick_l_x")) state.stickX = reader.nextFloat();
			else if (key.equals("stick_l_y")) state.stickY = reader.nextFloat();
			else if (key.equals("stick_r_x")) state.stickRX = reader.nextFloat();
			else if (key.equals("stick_r_y")) state.stickRY = reader.nextFloat();
			else reader.next();
		}
		state.triggerHeld = state.buttonL2Down || state.buttonR2Down;
		state.pressed = state.triggerHeld || state.buttonNorthDown || state.buttonEastDown
			|| state.buttonSouthDown || state.buttonWestDown || state.buttonL1Down || state.buttonL3Down
			|| state.buttonR1Down || state.buttonR3Down || state.buttonStartDown || state.buttonSelectDown
			|| state.dpadUpDown || state.dpadRightDown || state.dpadDownDown || state.dpadLeftDown;
		return state;
	}

	/** The held buttons by event name (north, l1, start, dpad_up, ...). */
	boolean[] buttons()
	{
		return new boolean[] {buttonNorthDown, buttonEastDown, buttonSouthDown, buttonWestDown,
			buttonL1Down, buttonL2Down, buttonL3Down, buttonR1Down, buttonR2Down, buttonR3Down,
			buttonStartDown, buttonSelectDown, dpadUpDown, dpadRightDown, dpadDownDown, dpadLeftDown};
	}

	/** The event names of buttons(), in the same order. */
	static final String[] BUTTON_NAMES = {"north", "east", "south", "west", "l1", "l2", "l3",
		"r1", "r2", "r3", "start", "select", "dpad_up", "dpad_right", "dpad_down", "dpad_left"};
}
