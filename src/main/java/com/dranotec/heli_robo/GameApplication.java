/*
 * Runs the game inside the libGDX application lifecycle. create sets the engine's static options,
 * initializes the engine, registers the title scene, makes it active and starts the engine. Each
 * render call then advances and draws one frame, resume forwards to the engine, and dispose cleans
 * up the level manager before the engine is disposed.
 */
package com.dranotec.heli_robo;

import com.badlogic.gdx.ApplicationListener;
import com.dranotec.engine.Engine;
import com.dranotec.engine.FileUtil;
import com.dranotec.engine.Logger;
import com.dranotec.engine.Units;

public final class GameApplication implements ApplicationListener
{
	@Override
	public void create()
	{
		//component setup
		FileUtil.config = new GameConfig();
		Logger.tag = "heli_robo";
		Engine.gameName = "heli_robo";
		Engine.enableSound = true;
		Engine.enableMusic = true;
		Engine.enableControllers = true;
		
		// The static options above are assigned before initialize runs.
		Engine.initialize();
		
		Units.setTitle("Atmocopter");
		
		TitleScene titleScene = new TitleScene();
		titleScene.active = true;

		Engine.addScene(titleScene);
		// This string must match the name the title scene registers under, or no scene becomes
		// active.
		Engine.setActiveScene("SceneTitle");

		Engine.start();
	}

	@Override
	public void render()
	{
		// The frame is updated before it is drawn, so each render shows the state that was just
		// advanced.
		Engine.update();
		Engine.render();
	}

	@Override
	public void resize(int width, int height)
	{

	}

	@Override
	public void pause()
	{
		boolean b = Engine.paused;
	}

	@Override
	public void resume()
	{
		Engine.resume();
	}

	@Override
	public void dispose()
	{
		// The play statistics are written while the scene still holds the player (quit location).
		LevelManager.cleanup();
		Engine.dispose();
	}
}
