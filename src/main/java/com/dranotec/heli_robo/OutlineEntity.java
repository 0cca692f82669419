/*
 * Attached under a DrawableObject, this entity redraws its host as a single flat colour. On every
 * update it sets flags on the host so the host keeps dispatching draw events to it. On draw_start
 * it swaps the shared Engine.batch to a one-colour shader, loads the tint into its uniforms and
 * draws the host itself. On draw_finish it hands the batch back its default shader. The shader is
 * compiled once, by the first instance built, and all instances share it through static fields.
 */
package com.dranotec.heli_robo;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.dranotec.engine.Color2;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Logger;

/**
 * Draws its host as a flat shape in the tint colour. Every fragment of the host's quads is written
 * with r, g, b from the tint and alpha from the tint scaled by the texture alpha.
 */
public final class OutlineEntity extends GameObject {
	/**
	 * The vertex stage only passes the texture coordinates and vertex colour through and projects
	 * the position. The constructor joins these lines with newlines before compiling.
	 */
	private String[] vertexSource = { 
		"attribute vec4 a_color;",
		"attribute vec3 a_position;",
		"attribute vec2 a_texCoord0;",
		"uniform mat4 u_projTrans;",
		"varying vec4 v_color;",
		"varying vec2 v_texCoord0;",
		"void main() {",
		"\tv_color = a_color;",
		"\tv_texCoord0 = a_texCoord0;",
		"\tgl_Position = u_projTrans * vec4(a_position, 1.0);",
		"}"};

	private String[] fragmentSource = {
		"varying vec4 v_color;",
		"varying vec2 v_texCoord0;",
		"uniform sampler2D u_texture;",
		"uniform float r;",
		"uniform float g;",
		"uniform float b;",
		"uniform float a;",
		"void main() {",
		"\tvec4 original_color = texture2D(u_texture, v_texCoord0);",
		"\tgl_FragColor = vec4(r, g, b, a * original_color.a);",
		"}"};
	/**
	 * Set by the first constructor call, so joining the sources and compiling happen only once for
	 * all instances.
	 */
	private static boolean initialized = false;
	private static String vertexCode;
	private static String fragmentCode;
	private static ShaderProgram shader;
	private static boolean shaderFlag;
	public Color2 tint;
	/**
	 * When false, draw_start is not consumed and goes on to the base handler instead.
	 */
	private boolean outlineEnabled = true;

	public OutlineEntity(final String name) {
		super(name);

		if( !OutlineEntity.initialized ) {
			OutlineEntity.initialized = true;
			
			OutlineEntity.vertexCode = "";
			// Each source line gets a trailing newline so the GLSL keeps its line structure once
			// joined.
			for( int i = 0; i < this.vertexSource.length; i++ ) {
				OutlineEntity.vertexCode = OutlineEntity.vertexCode + this.vertexSource[i] + "\n";
			}
			
			OutlineEntity.fragmentCode = "";
			for( int i = 0; i < this.fragmentSource.length; i++ ) {
				OutlineEntity.fragmentCode = OutlineEntity.fragmentCode + this.fragmentSource[i] + "\n";
			}
	
			OutlineEntity.shader = new ShaderProgram( OutlineEntity.vertexCode, OutlineEntity.fragmentCode );
			Logger.log("Outline shader compiled: " + OutlineEntity.shader.isCompiled());
			Logger.log(OutlineEntity.shader.getLog());
			if( !OutlineEntity.shader.isCompiled() ) {
				// Something's gone wrong...
			}
		}
		
		// Opaque white by default, so each visible texel draws white with its own texture alpha.
		this.tint = new Color2(1f, 1f, 1f, 1f);
	}
	
	@Override
	public final void update() {
		if( this.destroyed ) {
			return;
		}
		super.update();

		// Set entity specific stuff
		this.parent.changed = true;		
		((DrawableObject)this.parent).handleDrawEvent = true;
		((DrawableObject)this.parent).pixelSnapChildren = true;
	}

	@Override
	public final void handleEvent(final Event event) {
		if( event.name.equals("draw_start") ) {
			if( this.outlineEnabled ) {
				// The batch takes the shader first, so the uniforms below go to the program the
				// batch is now using.
				Engine.batch.setShader(OutlineEntity.shader);
				OutlineEntity.shader.setUniformf("r", this.tint.red);
				OutlineEntity.shader.setUniformf("g", this.tint.green);
				OutlineEntity.shader.setUniformf("b", this.tint.blue);
				OutlineEntity.shader.setUniformf("a", this.tint.alpha);			
				final DrawableObject host = (DrawableObject)this.parent;
				// Event handling is off during the nested draw, so the draw_start raised by the
				// host's own draw is not handled here again, which would recurse.
				this.handlingEvents = false;
				host.draw(Engine.activeLayer);
				this.handlingEvents = true;
	
				event.consume();
			}
		} else if( event.name.equals("draw_finish") ) {
			// Passing null makes the SpriteBatch fall back to its built-in default shader.
			Engine.batch.setShader(null);
			event.consume();
		}
			
		// Only events this entity did not consume reach the base handler.
		if( !event.isHandled() ) {
			super.handleEvent(event);
		}
	}

	@Override
	public final void tick(final float delta) {
		super.tick(delta);

		// The tint is advanced once per tick, so any change in it shows in the uniforms at the
		// next draw_start.
		this.tint.update(delta);
	}
}
