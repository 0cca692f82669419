/*
 * Draws a solid-coloured outline around its parent drawable. On "draw_start" it draws the parent
 * four times, shifted left, right, up and down by the outline size, with a shader that paints the
 * flat colour. On "draw_finish" it draws the parent normally on top. The shader is static and
 * shared by every instance; update advances the outline colour each frame.
 */
package com.dranotec.heli_robo;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.dranotec.engine.Color2;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Value;
import com.dranotec.engine.Logger;

public final class OutlineDrawer extends GameObject {
	
	private String[] vertexLines = new String[] {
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
		"}"
	};
	
	/**
	 * Ignores the texel's colour and outputs r, g, b with the texel's alpha times a. Transparent
	 * texels stay transparent, so the copy is a flat-coloured silhouette of the sprite.
	 */
	private String[] fragmentLines = new String[] {
		"varying vec4 v_color;",
		"varying vec2 v_texCoord0;",
		"uniform sampler2D u_texture;",
		"uniform float r;",
		"uniform float g;",
		"uniform float b;",
		"uniform float a;",
		"void main() {",
		"\tvec4 original_color = texture2D(u_texture, v_texCoord0);",
		"\tgl_FragColor = vec4(r, g, b, original_color[3] * a);",
		"}"
	};

	private static String sharedVertexSource;
	private static String sharedFragmentSource;
	private static ShaderProgram outlineShader;
	private static boolean shaderReady;
	private static boolean shaderFlag;
	public Color2 color;
	private Value outlineSize;
	public boolean enabled;

	static {
		shaderReady = false;
	}
	
	public OutlineDrawer(String n) {
		super(n);
		
		this.enabled = true;
		
		// The shader is shared by all instances and compiled only once
		if(!OutlineDrawer.shaderReady) {
			OutlineDrawer.shaderReady = true;
			
			OutlineDrawer.sharedVertexSource = "";
			for(int i = 0; i < this.vertexLines.length; i++) {
				OutlineDrawer.sharedVertexSource += this.vertexLines[i] + "\n";
			}
			OutlineDrawer.sharedFragmentSource = "";
			for(int i = 0; i < this.fragmentLines.length; i++) {
				OutlineDrawer.sharedFragmentSource += this.fragmentLines[i] + "\n";
			}
			OutlineDrawer.outlineShader = new ShaderProgram(OutlineDrawer.sharedVertexSource, OutlineDrawer.sharedFragmentSource);
	    	Logger.log("Outline shader compiled: " + OutlineDrawer.outlineShader.isCompiled());
	    	Logger.log(outlineShader.getLog());
	    	OutlineDrawer.shaderFlag = OutlineDrawer.outlineShader.isCompiled();
		}
		
		this.color = new Color2(1.0f, 1.0f, 1.0f, 1.0f);
		// Outline thickness in pixels, 4 by default. It is a child Value, and each draw reads its
		// wrapped value.
		this.outlineSize = new Value("outline_size", 4.0f, null);
		
		this.addChild(this.outlineSize);
	}
	
	@Override
	public final void onActivate() {
		if(this.initialized) return;
		
		super.onActivate();
		
		// The parent is set up to hand its draw events to this object, with children snapped to
		// pixels.
		this.parent.throwSuppressed = false;
		((DrawableObject)this.parent).handleDrawEvent = true;
		((DrawableObject)this.parent).pixelSnapChildren = true;
	}
	
	@Override
	public final void handleEvent(Event e) {
		if(e.name.equals("draw_start")) {
			if(this.enabled) {
				Engine.batch.setShader(OutlineDrawer.outlineShader);
				OutlineDrawer.outlineShader.setUniformf("r", this.color.red);
				OutlineDrawer.outlineShader.setUniformf("g", this.color.green);
				OutlineDrawer.outlineShader.setUniformf("b", this.color.blue);
				OutlineDrawer.outlineShader.setUniformf("a", this.color.alpha);
				DrawableObject owner = (DrawableObject)this.parent;
				// handlingEvents stays false while the four shifted copies are drawn and is
				// restored right after.
				handlingEvents = false;
				
				float currentValue = this.outlineSize.getWrappedValue();
				
				// Draw the owner shifted in four directions to form the outline
				owner.pixelOffsetX = -currentValue;
				owner.draw(Engine.activeLayer);
				owner.pixelOffsetX = currentValue;
				owner.draw(Engine.activeLayer);
				owner.pixelOffsetX = 0.0f;
				owner.pixelOffsetY = -currentValue;
				owner.draw(Engine.activeLayer);
				owner.pixelOffsetY = currentValue;
				owner.draw(Engine.activeLayer);
				handlingEvents = true;
				e.cancel();
			}
		}
		else if(e.name.equals("draw_finish")) {
			if(this.enabled) {
				// Restores the default shader first, so the final draw uses the sprite's real
				// colours.
				Engine.batch.setShader(null);
				DrawableObject owner = (DrawableObject)this.parent;
				handlingEvents = false;
				owner.pixelOffsetY = 0.0f;
				owner.pixelOffsetX = 0.0f;
				// Draws the unshifted parent over the four coloured copies, leaving only the rim
				// of the outline visible.
				owner.draw(Engine.activeLayer);
				handlingEvents = true;
				e.cancel();
			}	
		}
		
		if(!e.isConsumed()) super.handleEvent(e);
	}
	
	@Override
	public final void update(float delta) {
		super.update(delta);
		
		// The outline colour is advanced every frame, and each draw_start reads its current
		// channels into the shader.
		this.color.update(delta);
	}
	
}
