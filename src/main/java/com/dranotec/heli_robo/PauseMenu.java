/*
 * Pause screen shown over gameplay. On its first update it pauses all sound, places a title card
 * with the level's title and subtitle, fills the nut and bolt counters, and subscribes to game
 * events. Enter or the controller start button resumes sound and closes the menu. The controller
 * select button opens a yes/no "Exit stage?" dialog and blocks the menu's own input until that
 * dialog answers with an "exit_stage" or "pause_menu_resume" game event. Answering "exit_stage"
 * resumes sound, closes the menu and starts a transition to a new gameplay scene.
 */
package com.dranotec.heli_robo;

import com.dranotec.engine.Asset;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.SoundPlayer;
import com.dranotec.engine.Text;

public final class PauseMenu extends DialogScreen {
	/**
	 * Child built from the "dat/pause" asset; update looks up its "level_name_dummy", "nuts_text"
	 * and "bolts_text" children by name, so the asset must provide all three.
	 */
	private DrawableObject contents;
	/** Cleared while the "Exit stage?" dialog is open. */
	private boolean inputEnabled = true;

	public PauseMenu() {
		super("pause_menu");
		contents = DrawableObject.create("contents");
		contents.inheritFrom(Asset.get("dat/pause"));
		addChild(contents);
	}

	@Override
	public final void update() {
		// The setup below is skipped once initialized is set, so sound pausing, the title card and
		// the subscription are meant to happen a single time.
		if (initialized) return;
		super.update();

		SoundPlayer.pauseAll();

		float x = contents.getChildByName("level_name_dummy").location.getX();
		// Only the dummy's position is used: the title card goes at its x and 50 units less on y.
		float y = contents.getChildByName("level_name_dummy").location.getY() - 50.0f;
		TitleCard title = new TitleCard(LevelManager.getLevelTitle(), LevelManager.getLevelSubtitle(), true);
		title.location.setXY(x, y);
		contents.addChild(title);

		Text stat;
		stat = (Text) contents.getChildByName("nuts_text");
		stat.setText(LevelManager.getNutCount() + " / " + LevelManager.getNutTotal());
		// A full set, e.g. 12 / 12, turns the counter light green; any other count keeps the
		// asset's colour.
		if (LevelManager.getNutCount() == LevelManager.getNutTotal()) {
			stat.color.set(0.5f, 1.0f, 0.5f, 1.0f);
		}
		stat = (Text) contents.getChildByName("bolts_text");
		stat.setText(LevelManager.getBoltCount() + " / " + LevelManager.getBoltTotal());
		if (LevelManager.getBoltCount() == LevelManager.getBoltTotal()) {
			stat.color.set(0.5f, 1.0f, 0.5f, 1.0f);
		}

		// Without this subscription the dialog's GAME answers would never reach handleEvent.
		Event.subscribe(this, EventType.GAME);
	}

	@Override
	public final void close() {
		// Undoes the pauseAll from update before the normal close.
		SoundPlayer.resumeAll();
		super.close();
	}

	@Override
	public final void handleEvent(Event event) {
		if (inputEnabled) {
			if (event.type == EventType.KEYBOARD && event.name.equals("enter_up")) {
				SoundPlayer.resumeAll();
				// super.close is called directly after resuming sound, which does the same work as
				// this class's close.
				super.close();
				event.consume();
			}
			if (event.type == EventType.CONTROLLER) {
				if (event.name.equals("start_up")) {
					SoundPlayer.resumeAll();
					super.close();
					event.consume();
				}
				else if (event.name.equals("select_up")) {
					DialogYesNo dialog = new DialogYesNo("dialog");
					dialog.setText("Exit stage?");
					// The dialog sends one of these events on yes or no; the GAME branch below
					// handles both, and each turns input back on.
					dialog.setListener(new Event(null, EventType.GAME, "exit_stage"));
					dialog.setCancelListener(new Event(null, EventType.GAME, "pause_menu_resume"));
					Engine.scene.add(dialog);
					// While false, keyboard and controller events skip the branch above and reach
					// super.handleEvent unless something else consumed them.
					inputEnabled = false;
					event.consume();
				}
			}
		}

		if (event.type == EventType.GAME) {
			if (event.name.equals("exit_stage")) {
				inputEnabled = true;
				SoundPlayer.resumeAll();
				super.close();

				// A stage left is not cleared: the map then leaves its save state alone.
				LevelManager.levelStarted = true;
				LevelManager.startTransition(new GameplayScene(), true, true);
				event.consume();
			}
			else if (event.name.equals("pause_menu_resume")) {
				inputEnabled = true;
				event.consume();
			}
		}

		// Only events this menu did not consume fall through to the base dialog handling.
		if (!event.isConsumed()) {
			super.handleEvent(event);
		}
	}
}
