package com.dranotec.engine;

import com.badlogic.gdx.Gdx;

/**
 * The timing overlay, kept in the scene as "fps_counter" (TitleScene adds it hidden). While shown
 * it reads the frames per second and the collision system's last run (record): its time and the
 * pairs and checks it counted. It keeps to the top-left corner of the main camera's view.
 */
public final class FrameStats extends Text {
	private long collisionNanos;
	private int pairs;
	private int checks;

	public FrameStats(Asset font) {
		super("fps_counter", font);
		setAlign(HorizontalAlign.LEFT, VerticalAlign.TOP);
	}

	/** Keeps the timing of one collision run: nanos taken, n pairs and c checks. */
	public void record(long nanos, int n, int c) {
		collisionNanos = nanos;
		pairs = n;
		checks = c;
	}

	@Override
	public void update(float dt) {
		super.update(dt);
		if (isInvisible || Engine.camera == null) {
			return;
		}
		int fps = Gdx.graphics == null ? 0 : Gdx.graphics.getFramesPerSecond();
		setText("FPS " + fps + "\ncollision " + (collisionNanos / 1000L) + " us, " + pairs + " pairs, " + checks + " checks");
		location.set(Engine.camera.getMinX() + 8f, Engine.camera.getMinY() + 8f);
	}
}
