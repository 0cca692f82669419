package com.dranotec.engine;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;

/** Starts the engine once per test run the way GameApplication.create does, on the headless backend. */
public final class HeadlessEngine
{
	/** A scene that keeps the names of the events it is handed and counts its hooks. */
	public static class RecordingScene extends Sprite
	{
		public final ArrayList<String> names = new ArrayList<String>();
		public int loads;
		public int enters;

		public RecordingScene(String name)
		{
			super(name);
		}

		@Override
		protected void onLoad()
		{
			loads++;
		}

		@Override
		public void onEnter()
		{
			enters++;
		}

		@Override
		public void onEvent(Event event)
		{
			names.add(event.type + " " + event.name);
			super.onEvent(event);
		}

		public int count(String entry)
		{
			int n = 0;
			for(String name : names)
			{
				if(name.equals(entry))
				{
					n++;
				}
			}
			return n;
		}
	}

	private HeadlessEngine()
	{
	}

	/** Initializes the engine (once) and makes a new recording scene the active, started one. */
	public static RecordingScene startScene(String name)
	{
		startApp();
		if(!Engine.initialized)
		{
			FileUtil.config = new com.dranotec.heli_robo.GameConfig();
			Engine.initialize();
		}
		RecordingScene scene = new RecordingScene(name);
		scene.active = true;
		Engine.addScene(scene);
		Engine.setActiveScene(name);
		Engine.start();
		return scene;
	}

	/** Starts the headless backend (once) with an input that keeps its processor. */
	public static void startApp()
	{
		if(Gdx.app == null)
		{
			new HeadlessApplication(new ApplicationAdapter() {}, new HeadlessApplicationConfiguration());
			// The headless input drops its processor; this one keeps it, as a desktop backend does.
			Gdx.input = new MockInput()
			{
				private InputProcessor processor;

				@Override
				public void setInputProcessor(InputProcessor processor)
				{
					this.processor = processor;
				}

				@Override
				public InputProcessor getInputProcessor()
				{
					return processor;
				}
			};
			// No GL device: shaders made in constructors (PaletteEntity, GlowDraw) and the game-over screen
			// capture run against this no-op GL20, which reports success. Engine.render still draws
			// nothing, as the mock graphics offer no GL20 for a batch.
			Gdx.gl20 = (GL20)Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class}, (proxy, method, args) -> {
				if(method.getName().matches("glGet(Shader|Program)iv"))
				{
					int pname = (Integer)args[1];
					((IntBuffer)args[2]).put(0, pname == GL20.GL_ACTIVE_ATTRIBUTES || pname == GL20.GL_ACTIVE_UNIFORMS ? 0 : 1);
				}
				Class<?> type = method.getReturnType();
				return type == int.class ? Integer.valueOf(1) : type == boolean.class ? Boolean.FALSE : type == String.class ? "" : null;
			});
			Gdx.gl = Gdx.gl20;
		}
	}

	/** Runs the given number of frames as GameApplication.render does. */
	public static void frames(int count)
	{
		for(int i = 0; i < count; i++)
		{
			Engine.update();
			Engine.render();
		}
	}
}
