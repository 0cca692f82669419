package com.dranotec.engine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Matrix4;

/**
 * A component that renders its layer (a tile layer kept on a hidden layer) each frame into a
 * screen-sized texture, as the main camera sees it. Objects show the layer by taking that texture
 * (getTexture) as their image on a camera-fixed layer; LevelManager draws a shaded copy of it as
 * a shadow.
 */
public final class LayerEffect extends GameObject
{
	private static final Matrix4 IDENTITY = new Matrix4();

	private final DrawableObject layer;
	private final Frame frame;
	private final Asset texture;

	public LayerEffect(DrawableObject layer)
	{
		super("layer_effect");
		this.layer = layer;
		frame = Frame.create(Units.getWidth(), Units.getHeight());
		// A frame buffer's rows run bottom-up: show it upright.
		frame.v0 = 1;
		frame.v1 = 1;
		frame.v2 = 0;
		frame.v3 = 0;
		texture = Asset.create("layer_effect_" + layer.name, AssetType.TEXTURE, frame);
	}

	/** The texture the layer is rendered into. */
	public Asset getTexture()
	{
		return texture;
	}

	@Override
	public void update(float frameTime)
	{
		Sprite scene = Engine.getCurrentScene();
		if (Engine.batch == null || scene == null || Engine.camera == null)
		{
			return;
		}
		Frame previous = scene.getFrame();
		scene.setTarget(frame);
		Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		Engine.camera.updateView();
		Engine.batch.setProjectionMatrix(Engine.camera.getProjectionMatrix());
		Engine.batch.setTransformMatrix(IDENTITY);
		Engine.begin();
		layer.draw(Engine.camera);
		Engine.end();
		scene.setTarget(previous);
	}

	@Override
	public void dispose()
	{
		frame.dispose();
		super.dispose();
	}
}
