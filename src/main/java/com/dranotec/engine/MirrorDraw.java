/*
 * Draws another DrawableObject in place of its parent, using the parent's location, rotation,
 * scale, origin and color. Activation sets the parent's handleDrawEvent and changed flags. Each
 * "draw_start" event then copies the parent's values onto the source, draws the source to the
 * active layer, puts the source's own five values back and consumes the event.
 */
package com.dranotec.engine;

public final class MirrorDraw extends GameObject
{
	public MirrorDraw(DrawableObject source)
	{
		super("CMirrorDraw");
		this.source = source;
		return;
	}

	@Override
	public final void onActivate()
	{
		if(this.destroyed)
		{
			return;
		}
		super.onActivate();
		// A parent that is not a DrawableObject makes this cast throw.
		DrawableObject scene = (DrawableObject)this.parent;
		scene.handleDrawEvent = true;
		scene.changed = true;
		return;
	}

	private DrawableObject source;

	@Override
	public final void handleEvent(Event event)
	{
		if(event.name.equals("draw_start"))
		{
			// draw the source with this object's transform and color, then restore its own
			DrawableObject scene = (DrawableObject)this.parent;
			Point savedLoc = this.source.location;
			Rotation savedRot = this.source.rotation;
			Rotation2 savedRot2 = this.source.scale;
			Point savedOrig = this.source.origin;
			Color2 savedColor = this.source.color;
			this.source.color = scene.color;
			this.source.location = scene.location;
			this.source.rotation = scene.rotation;
			this.source.scale = scene.scale;
			this.source.origin = scene.origin;
			this.source.draw(Engine.activeLayer);
			this.source.color = savedColor;
			this.source.location = savedLoc;
			this.source.rotation = savedRot;
			this.source.scale = savedRot2;
			this.source.origin = savedOrig;
			event.consume();
		}
	}
}
