/*
 * Adds a bloom-style glow to the whole scene when the active Sprite raises a SYSTEM "draw_start"
 * event and the object is enabled; the numpad-6 key-up toggles it. The handler renders the scene,
 * minus objects tagged "no_glow" and the FPS counter, into primaryBuffer and copies it unchanged
 * to the sprite's own frame. It then ping-pongs between the two 1920x1080 buffers: one
 * bright-pixel picking pass, then four blur passes that alternate horizontal and vertical. The
 * result is added on top of the scene, and the hidden objects and FPS counter are drawn last so
 * they stay sharp.
 */
package com.dranotec.heli_robo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Frame;
import com.dranotec.engine.FrameStats;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Logger;
import com.dranotec.engine.Sprite;

import java.util.ArrayList;

public final class GlowDrawer extends GameObject {
	/**
	 * Off-screen render targets with the fixed 1920x1080 size that every full-screen draw below
	 * also assumes; each blur pass reads from one and writes into the other.
	 */
	private Frame primaryBuffer;
	private Frame secondaryBuffer;
	
	private String[] glowVertexLines = new String[] {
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
	 * Blurs along dir with nine taps; the symmetric weights add up to about 1.0
	 * (2*(0.0162+0.0541+0.1216+0.1946)+0.2270). Each tap is radius/resolution texture units apart,
	 * so radius 3 reaches 12 pixels each way. The blurred colour is kept only if one of its
	 * channels is at least the original's, after a 1% boost; otherwise the original texel is kept.
	 */
	private String[] glowFragmentLines = new String[] {
			"varying vec4 v_color;",
			"varying vec2 v_texCoord0;",
			"uniform sampler2D tex;",
			"uniform float resolution_x;",
			"uniform float resolution_y;",
			"uniform float radius;",
	        "uniform vec2 dir;",
	        "void main() {",
	        "\tvec4 original_color = texture2D(tex, vec2(v_texCoord0.x, v_texCoord0.y));",
			"\tvec4 sum = vec4(0.0);",
			"\tvec2 tc = v_texCoord0;",
			"\tfloat blur_x = radius / resolution_x;",
			"\tfloat blur_y = radius / resolution_y;",
			"\tfloat hstep = dir.x * blur_x;",
			"\tfloat vstep = dir.y * blur_y;",
			"\tsum += texture2D(tex, vec2(tc.x - 4.0 * hstep, tc.y - 4.0 * vstep)) * 0.0162162162;",
			"\tsum += texture2D(tex, vec2(tc.x - 3.0 * hstep, tc.y - 3.0 * vstep)) * 0.0540540541;",
			"\tsum += texture2D(tex, vec2(tc.x - 2.0 * hstep, tc.y - 2.0 * vstep)) * 0.1216216216;",
			"\tsum += texture2D(tex, vec2(tc.x - hstep, tc.y - vstep)) * 0.1945945946;",
			"\tsum += original_color * 0.2270270270;",
			"\tsum += texture2D(tex, vec2(tc.x + hstep, tc.y + vstep)) * 0.1945945946;",
			"\tsum += texture2D(tex, vec2(tc.x + 2.0 * hstep, tc.y + 2.0 * vstep)) * 0.1216216216;",
			"\tsum += texture2D(tex, vec2(tc.x + 3.0 * hstep, tc.y + 3.0 * vstep)) * 0.0540540541;",
			"\tsum += texture2D(tex, vec2(tc.x + 4.0 * hstep, tc.y + 4.0 * vstep)) * 0.0162162162;",
			"\tsum *= 1.01;",
			"\tif(sum.r >= original_color.r || sum.g >= original_color.g || sum.b >= original_color.b) gl_FragColor = v_color * sum;",
			"\telse gl_FragColor = v_color * original_color;",
			"}"
	};
	
	private String[] pickerVertexLines = new String[] {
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
	 * Passes a texel through unchanged if any channel is at least 0.99 or the three channels add
	 * up to more than 2.8. Every other texel becomes transparent black, so only bright pixels go
	 * on to be blurred.
	 */
	private String[] pickerFragmentLines = new String[] {
			"varying vec4 v_color;",
			"varying vec2 v_texCoord0;",
			"uniform sampler2D tex;",
			"void main() {",
			"\tvec4 original_color = texture2D(tex, v_texCoord0);",
			"\tif(original_color.r >= 0.99 || original_color.g >= 0.99 || original_color.b >= 0.99 || original_color.r + original_color.g + original_color.b > 2.8) gl_FragColor = original_color;",
			"\telse gl_FragColor = vec4(0, 0, 0, 0);",
			"}"
	};

	private String glowVertexSource;
	private String glowFragmentSource;
	private ShaderProgram glowShader;
	private String pickerVertexSource;
	private String pickerFragmentSource;
	private ShaderProgram pickerShader;
	
	protected GlowDrawer() {
		super("CGlowDraw");
		
		// Both buffers and both shaders hold GPU resources; onDeactivate frees them.
		this.primaryBuffer = Frame.create(1920, 1080);
		this.secondaryBuffer = Frame.create(1920, 1080);
		
		// With pedantic off, setting a uniform the shader lacks does not throw. This matters
		// because SpriteBatch sets u_texture, which neither shader declares; the sampler is named
		// tex and is left at its default unit.
		ShaderProgram.pedantic = false;
		
		glowVertexSource = "";
		// Joins the lines with newlines so each GLSL statement sits on its own line of the source
		// that is compiled and logged.
		for(int i = 0; i < glowVertexLines.length; i++) {
			glowVertexSource += glowVertexLines[i] + "\n";
		}
		
		glowFragmentSource = "";
		for(int i = 0; i < glowFragmentLines.length; i++) {
			glowFragmentSource += glowFragmentLines[i] + "\n";
		}
		
		glowShader = new ShaderProgram(glowVertexSource, glowFragmentSource);
		
		System.err.println("Glow shader compiled: " + glowShader.isCompiled());
    	System.err.println(glowShader.getLog());
    	
    	Logger.log("Glow shader compiled: " + glowShader.isCompiled());
    	Logger.log(glowShader.getLog());
    	
    	pickerVertexSource = "";
    	for(int i = 0; i < pickerVertexLines.length; i++) {
    		pickerVertexSource += pickerVertexLines[i] + "\n";
    	}
    	
    	pickerFragmentSource = "";
    	for(int i = 0; i < pickerFragmentLines.length; i++) {
    		pickerFragmentSource += pickerFragmentLines[i] + "\n";
    	}
    	
    	pickerShader = new ShaderProgram(pickerVertexSource, pickerFragmentSource);
    	
    	System.err.println("Picker shader compiled: " + pickerShader.isCompiled());
    	System.err.println(pickerShader.getLog());
    	
    	Logger.log("Picker shader compiled: " + pickerShader.isCompiled());
    	Logger.log(pickerShader.getLog());
	}
	
	@Override
	public final void onActivate() {
		// Guards against subscribing to the SYSTEM and KEYBOARD events a second time.
		if(initialized) return;
		
		super.onActivate();
		
		Event.subscribe(this, EventType.SYSTEM);
		Event.subscribe(this, EventType.KEYBOARD);
	}
	
	@Override
	public final void onDeactivate() {
		// Releases the frame buffers and shaders created in the constructor.
		this.primaryBuffer.dispose();
		this.secondaryBuffer.dispose();
		this.glowShader.dispose();
		this.pickerShader.dispose();
		
		super.onDeactivate();
	}
	
	@Override
	public final void handleEvent(Event e) {
		if(e.type == EventType.KEYBOARD && e.name.equals("num_6_up")) {
			this.enabled = !this.enabled;
		}
		
		// The event source is cast to Sprite, so this branch expects draw_start to come from a
		// Sprite.
		if(e.type == EventType.SYSTEM && e.name.equals("draw_start") && this.enabled) {
			handlingEvents = false;
			Sprite sprite = (Sprite)e.source;
			Frame finalFrame = sprite.getFrame();
			Frame currentFrame = null;
			Frame tempFrame = null;
			
			ArrayList drawables = sprite.objects.getAll();
			ArrayList<DrawableObject> defaultItems = new ArrayList<DrawableObject>();
			
			// Hide objects tagged "no_glow" while the glow pass is rendered
			for(Object drawable : drawables) {
				DrawableObject currentItem = (DrawableObject)drawable;
				if(currentItem.hasTag("no_glow")) {
					defaultItems.add(currentItem);
					currentItem.isInvisible = true;
				}
			}
			
			
			sprite.setAutoRender(false);
			
			// Clears all three targets to the sprite's clear colour before any pass draws into
			// them.
			Engine.batch.setShader(null);
			sprite.setTarget(primaryBuffer);
			Engine.beginBatch();
			Gdx.gl.glClearColor(sprite.clearColor.red, sprite.clearColor.green, sprite.clearColor.blue, sprite.clearColor.alpha);
			Gdx.gl.glClear(Gdx.gl.GL_COLOR_BUFFER_BIT | Gdx.gl.GL_DEPTH_BUFFER_BIT);
			
			Engine.endBatch();
			sprite.setTarget(secondaryBuffer);
			Engine.beginBatch();
			Gdx.gl.glClearColor(sprite.clearColor.red, sprite.clearColor.green, sprite.clearColor.blue, sprite.clearColor.alpha);
			Gdx.gl.glClear(Gdx.gl.GL_COLOR_BUFFER_BIT | Gdx.gl.GL_DEPTH_BUFFER_BIT);
			Engine.endBatch();
			
			sprite.setTarget(finalFrame);
			Engine.beginBatch();
			Gdx.gl.glClearColor(sprite.clearColor.red, sprite.clearColor.green, sprite.clearColor.blue, sprite.clearColor.alpha);
			Gdx.gl.glClear(Gdx.gl.GL_COLOR_BUFFER_BIT | Gdx.gl.GL_DEPTH_BUFFER_BIT);
			Engine.endBatch();
			
			 
			 // Expects a FrameStats object named "fps_counter" in the scene. Its visibility is
			 // saved so it can be kept out of the glow and restored at the end.
			 FrameStats stats = (FrameStats)Engine.scene.find("fps_counter");
			 boolean statsWasInvisible = stats.isInvisible;
			 stats.isInvisible = true;
			 
			 // Render drawables to primary frame
			 
			currentFrame = primaryBuffer;
			sprite.setTarget(currentFrame);
			sprite.render();
			
			
			Engine.batch.setShader(null);
			sprite.setTarget(finalFrame);
			
			Engine.endBatch();
			Engine.beginBatch();
			
			// Identity transform, white tint and linear filtering draw the buffer one-to-one over
			// the 1920x1080 area centred on the origin, flipped vertically. This copies the
			// glow-free scene into the final frame as the base image.
			Engine.batch.setTransformMatrix(new Matrix4());
			Engine.batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
			currentFrame.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			Engine.batch.draw(currentFrame.getTexture(), -960.0f, -540.0f, 1920.0f, 1080.0f, 0, 0, 1920, 1080, false, true);
			Engine.endBatch();
			
			Engine.batch.setShader(null);
			
			// Ping-pong between the two buffers: first pick the bright pixels, then blur alternately horizontally and vertically
			for(int i = 0; i < 5; i++) {
				tempFrame = currentFrame;
				
				// Swaps the target each pass, reading from what the last pass wrote. Trace: i=0
				// picks primary→secondary, i=1 blurs horizontally secondary→primary, i=2
				// vertically primary→secondary, i=3 horizontally secondary→primary, i=4 vertically
				// primary→secondary. The finished glow therefore ends up in secondaryBuffer.
				if(currentFrame == primaryBuffer) currentFrame = secondaryBuffer;
				else currentFrame = primaryBuffer;
				
				sprite.setTarget(currentFrame);
				Engine.beginBatch();
				Gdx.gl.glClearColor(sprite.clearColor.red, sprite.clearColor.green, sprite.clearColor.blue, sprite.clearColor.alpha);
				Gdx.gl.glClear(Gdx.gl.GL_COLOR_BUFFER_BIT | Gdx.gl.GL_DEPTH_BUFFER_BIT);
				
				if(i > 0) {
					Engine.batch.setShader(glowShader);
					
					// Odd passes (1, 3) blur along x and even passes (2, 4) along y, so each axis
					// is blurred twice.
					if(i % 2 != 0) { 
						glowShader.setUniformf("dir", 1.0f, 0.0f);
					}
					else {
						glowShader.setUniformf("dir", 0.0f, 1.0f);
					}
					
					// Uniforms are set after setShader, while the batch is active with this
					// shader.
					glowShader.setUniformf("radius", 3.0f);
					glowShader.setUniformf("resolution_x", 1920.0f);
					glowShader.setUniformf("resolution_y", 1080.0f);
				}
				else {
					Engine.batch.setShader(pickerShader);
				}
				
				Engine.batch.draw(tempFrame.getTexture(), -960.0f, -540.0f, 1920.0f, 1080.0f, 0, 0, 1920, 1080, false, true);
				Engine.endBatch();
			}
			
			Engine.batch.setShader(null);
			
			sprite.setTarget(finalFrame);
			Engine.beginBatch();
			
			// Additive blending adds the glow to the scene instead of covering it. The 0.75 tint
			// scales the glow's colour and alpha to three quarters before the add.
			Engine.batch.setBlendFunction(Gdx.gl.GL_ONE, Gdx.gl.GL_ONE);
			Engine.batch.setTransformMatrix(new Matrix4());
			Engine.batch.setColor(0.75f, 0.75f, 0.75f, 0.75f);
			Engine.batch.draw(currentFrame.getTexture(), -960.0f, -540.0f, 1920.0f, 1080.0f, 0, 0, 1920, 1080, false, true);
			// Restores standard alpha blending before the hidden objects and the counter are drawn
			// normally.
			Engine.batch.setBlendFunction(Gdx.gl.GL_SRC_ALPHA, Gdx.gl.GL_ONE_MINUS_SRC_ALPHA);
			
			// Draw the hidden objects on top of the glow
			for(DrawableObject drawable : defaultItems) {
				// The no_glow objects are made visible again and drawn straight into the final
				// frame, each with its own layer's camera.
				drawable.isInvisible = false;
				drawable.draw(Engine.getCamera(drawable.layerIndex));
			}
			
			stats.isInvisible = statsWasInvisible;
			// Draws the counter only if it was visible before the glow pass hid it.
			if(!statsWasInvisible) {
				stats.draw(Engine.getCamera(((DrawableObject)stats.getParent()).layerIndex));
			}
			
			Engine.endBatch();
			
			// Consuming the event keeps the base handler below from processing this draw_start.
			e.consume();
			handlingEvents = true;
			
			e.consume();
		}
		
		if(!e.isConsumed()) {
			super.handleEvent(e);
		}
	}
}
