/*
 * Replaces a sprite's normal draw with a glow post-process and an optional lantern darkening. On a
 * "draw_start" system event it hides "no_glow" children and the FPS counter, renders the scene
 * into frameBufferA and copies it to the sprite's output frame. It then alternates between the two
 * 1920×1080 buffers through one bright-pixel picker pass and four blur passes, and adds the result
 * on top. While the lantern is active, the blurred texture is drawn again through the lantern
 * shader, centred on the first Mocopter instance. The hidden objects and the counter are drawn
 * last, free of the glow. "grabbed_lantern" and "released_lantern" game events shrink or grow
 * lanternRadius.
 */
package com.dranotec.heli_robo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Frame;
import com.dranotec.engine.FrameStats;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Logger;
import com.dranotec.engine.Range;
import com.dranotec.engine.Sprite;
import com.dranotec.engine.Value;

import java.util.ArrayList;
import java.util.Iterator;

public final class TrippyDrawScene extends GameObject {
	
	/**
	 * Offscreen targets the glow passes alternate between: each pass reads one and writes the
	 * other.
	 */
	private Frame frameBufferA, frameBufferB;
	
	// Glow shader code
	
	private String [] glowVertexLines = new String [] {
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
		"}"	};

	/**
	 * One 1D blur step along dir, with taps spaced radius texels apart and nine symmetric weights
	 * that add up to 1, then boosted by 1.01. The blurred colour is used only when at least one of
	 * its channels is not darker than the original.
	 */
	private String [] glowFragmentLines = new String [] {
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
		"}"	};
	
	private String [] pickerVertexLines = new String [] {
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
		"}"	};

	/**
	 * Keeps pixels with any channel at 0.99 or above, or with a channel sum above 2.81, and clears
	 * the rest to transparent. A pixel of exactly 254/255 in red, green and blue is cleared first,
	 * even though its sum (about 2.988) would pass.
	 */
	private String [] pickerFragmentLines = new String [] {
		"varying vec4 v_color;",
		"varying vec2 v_texCoord0;",
		 
		"uniform sampler2D tex;",
		"void main() {",
	    "\tvec4 original_color = texture2D(tex, v_texCoord0);",
	    "\tif(original_color.r == 254.0 / 255.0 && original_color.g == 254.0 / 255.0 && original_color.b == 254.0 / 255.0) gl_FragColor = vec4(0, 0, 0, 0);",
	    "\telse {",
	    "\t\tif(original_color.r >= 0.99 || original_color.g >= 0.99 || original_color.b >= 0.99 || original_color.r + original_color.g + original_color.b > 2.81) gl_FragColor = original_color;",
	    "\t\telse gl_FragColor = vec4(0, 0, 0, 0);",
	    "\t}",   
		"}"	};
	
	private String [] lanternVertexLines = new String [] {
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
		"}"	};

	/**
	 * Multiplies each pixel by the square root of a weighted squared distance from (lantern_x,
	 * lantern_y) in texture space, so the pixel at that point is black and brightness rises with
	 * distance. Because the weights can be large, far pixels come out brighter than the source.
	 */
	private String [] lanternFragmentLines = new String [] {
		"varying vec4 v_color;",
		"varying vec2 v_texCoord0;",
		 
		"uniform sampler2D tex;",
		"uniform float lantern_radius;",		
		"uniform float lantern_radius_x;",		
		"uniform float lantern_radius_y;",		
		"uniform float lantern_x;", 
		"uniform float lantern_y;", 
        
		"void main() {",
	    "\tvec4 original_color = texture2D(tex, v_texCoord0);",
	    "\tgl_FragColor = v_color * original_color * sqrt(lantern_radius_x * (v_texCoord0.x - lantern_x) * (v_texCoord0.x - lantern_x) + lantern_radius_y * (v_texCoord0.y - lantern_y) * (v_texCoord0.y - lantern_y));",   
		"}"	};
	
	private ShaderProgram defaultShader, glowShader, pickerShader, lanternShader;
	private String glowVertexCode, glowFragmentCode;
	private String pickerVertexCode, pickerFragmentCode;
	private String lanternVertexCode, lanternFragmentCode;
	/**
	 * Set only by activateLantern; gates the lantern pass in the draw.
	 */
	private boolean lanternActive = false;
	
	/**
	 * Distance weight for the lantern pass, ranging from 1 to 20 and starting at 20.
	 */
	private Value lanternRadius;
	
	public TrippyDrawScene() {
		super("CTrippyDraw");
		
		this.frameBufferA = Frame.create(1920, 1080);
		this.frameBufferB = Frame.create(1920, 1080);
		
		this.lanternRadius = new Value("lantern_radius", 20f, Range.create(1f, 20f));
		this.addValue(this.lanternRadius);
		
		// Compile the shaders
		
		ShaderProgram.pedantic = false;
		// With pedantic turned off just above, libGDX does not throw when a uniform that is set is
		// missing from a compiled program.
		this.defaultShader = SpriteBatch.createDefaultShader();
		
		this.glowVertexCode = "";		
		// Joins the lines with newlines into one source string; the other five arrays are joined
		// the same way.
		for(int i = 0; i < this.glowVertexLines.length; i++)
			this.glowVertexCode += this.glowVertexLines[i] + "\n";
		
		this.glowFragmentCode = "";		
		for(int i = 0; i < this.glowFragmentLines.length; i++)
			this.glowFragmentCode += this.glowFragmentLines[i] + "\n";
		
		this.glowShader = new ShaderProgram(this.glowVertexCode, this.glowFragmentCode);
		
		// Compile status and log go to both stderr and Logger; construction continues whatever the
		// result.
		System.err.println("Glow shader compiled: " + this.glowShader.isCompiled());
		System.err.println(this.glowShader.getLog());
		Logger.log("Glow shader compiled: " + this.glowShader.isCompiled());
		Logger.log(this.glowShader.getLog());
		
		this.pickerVertexCode = "";		
		for(int i = 0; i < this.pickerVertexLines.length; i++)
			this.pickerVertexCode += this.pickerVertexLines[i] + "\n";
		
		this.pickerFragmentCode = "";		
		for(int i = 0; i < this.pickerFragmentLines.length; i++)
			this.pickerFragmentCode += this.pickerFragmentLines[i] + "\n";
		
		this.pickerShader = new ShaderProgram(this.pickerVertexCode, this.pickerFragmentCode);
		
		System.err.println("Picker shader compiled: " + this.pickerShader.isCompiled());
		System.err.println(this.pickerShader.getLog());
		Logger.log("Picker shader compiled: " + this.pickerShader.isCompiled());
		Logger.log(this.pickerShader.getLog());
		
		this.lanternVertexCode = "";		
		for(int i = 0; i < this.lanternVertexLines.length; i++)
			this.lanternVertexCode += this.lanternVertexLines[i] + "\n";
				
		this.lanternFragmentCode = "";		
		for(int i = 0; i < this.lanternFragmentLines.length; i++)
			this.lanternFragmentCode += this.lanternFragmentLines[i] + "\n";
		
        this.lanternShader = new ShaderProgram(this.lanternVertexCode, this.lanternFragmentCode);
		
		System.err.println("Lantern shader compiled: " + this.lanternShader.isCompiled());
		System.err.println(this.lanternShader.getLog());
		Logger.log("Lantern shader compiled: " + this.lanternShader.isCompiled());
		Logger.log(this.lanternShader.getLog());
	}	
	@Override
	public void update() {
		// Registration for both event types is repeated on every update until disposed.
		if(this.disposed) return;
		
		super.update();
		
		// Register for events
		
		Event.register(this, EventType.SYSTEM);
		Event.register(this, EventType.GAME);	
	}
	/**
	 * Frees both offscreen buffers and the four shader programs before the base teardown.
	 */
	@Override
	public void destroy() {		
		this.frameBufferA.dispose();
		this.frameBufferB.dispose();
		this.glowShader.dispose();
		this.pickerShader.dispose();
		this.lanternShader.dispose();
		this.defaultShader.dispose();
		
		super.destroy();
	}
	private void activateLantern() {
		this.lanternActive = true;
		// Starts at the minimum of 1 and tweens to 20 with second argument 2, using hermite
		// easing.
		this.lanternRadius.setValue(this.lanternRadius.getMinimum());
		this.lanternRadius.tweenTo(this.lanternRadius.getMaximum(), 2f, EaseType.HERMITE);
	}
	@Override
	public void handleEvent(Event event) {
		if(event.type == EventType.SYSTEM) {
			if(event.name.equals("draw_start")) {
				// Stays false across the nested render and the per-child draw events below, and is
				// set back to true only once the frame is complete.
				this.handlingEvents = false;
					
				// Render the frame buffers for glow pass
				
				Sprite sprite = (Sprite)event.source;					
				Frame outputFrame = sprite.getFrame();
				
				// Every scene node is cast to DrawableObject. Visible "no_glow" nodes are hidden so they
				// never reach the glow input; they are shown and drawn again at the end.
				ArrayList children = sprite.objects.getAll();
				ArrayList noGlows = new ArrayList();
				DrawableObject child;
				for(Iterator iterator = children.iterator(); iterator.hasNext();) {
					child = (DrawableObject)iterator.next();
					if(child.hasTag("no_glow") && !child.isInvisible) {
						noGlows.add(child);
						child.isInvisible = true;
					}
				}
		
				// Stops the sprite from drawing itself, since this handler performs every draw for
				// the frame.
				sprite.setAutoRender(false);
				
				// Clear the screen initially
				
				Engine.batch.setShader(this.defaultShader);
				sprite.setTarget(outputFrame);
				// Clears the output frame to the sprite's clear colour before anything is
				// composited onto it.
				Engine.beginFrame();
				Gdx.gl.glClearColor(sprite.clearColor.red, sprite.clearColor.green, sprite.clearColor.blue, sprite.clearColor.alpha);
				Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
				Engine.end();

				// Disable the FPS counter temporarily

				FrameStats fps = (FrameStats)Engine.scene.find("fps_counter");
				// The counter's visibility is saved so it can be kept out of the glow input and
				// restored at the end.
				boolean isInvisible = fps.isInvisible;
				fps.isInvisible = true;
				
				// Render to frame buffer A
				
				Frame frame = this.frameBufferA;
				sprite.setTarget(frame);
	
				// Renders the scene, without the hidden objects, into buffer A.
				sprite.render();
			
				Engine.batch.setShader(this.defaultShader);
				sprite.setTarget(outputFrame);
				Engine.end();
				Engine.beginFrame();
				Engine.batch.getTransformMatrix().idt();
				Engine.batch.setColor(1f, 1f, 1f, 1f);
				frame.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
				
				// Draw the unprocessed scene to the output frame

				Engine.batch.draw(frame.getTexture(), -960f, -540f, 1920f, 1080f, 0, 0, 1920, 1080, false, true);
								
				Engine.end();
				Engine.batch.setShader(this.defaultShader);
				
				// Pick the bright pixels, then blur them alternately horizontally and vertically
				
				for(int i = 0; i < 5; i++) {				
					Frame inputFrame = frame;
					frame = frame == this.frameBufferA? this.frameBufferB : this.frameBufferA;
				
					sprite.setTarget(frame);	
					Engine.beginFrame();
					Gdx.gl.glClearColor(sprite.clearColor.red, sprite.clearColor.green, sprite.clearColor.blue, sprite.clearColor.alpha);
					Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
					
					if(i > 0) {
						Engine.batch.setShader(this.glowShader);
						
						if(i % 2 != 0) this.glowShader.setUniformf("dir", 1f, 0f);
						else this.glowShader.setUniformf("dir", 0f, 1f);
						
						// A radius of 3 over 1920 and 1080 spaces the taps three texels apart on
						// either axis.
						this.glowShader.setUniformf("radius", 3f);
						this.glowShader.setUniformf("resolution_x", 1920);
						this.glowShader.setUniformf("resolution_y", 1080);
					}
					else Engine.batch.setShader(this.pickerShader);
				
					// The quad at (−960, −540), 1920×1080 in size, covers the whole frame centred
					// on the origin; the final flag flips the texture vertically.
					Engine.batch.draw(inputFrame.getTexture(), -960f, -540f, 1920f, 1080f, 0, 0, 1920, 1080, false, true);
				
					Engine.end();
				}
				
				// Render the final frame buffer to the screen
		
				Engine.batch.setShader(null);					
				sprite.setTarget(outputFrame);
				Engine.beginFrame();	
				Engine.batch.setShader(null);
				// Additive blending with the colour at 0.75 adds three quarters of the glow onto
				// the unprocessed scene; standard alpha blending is restored right after.
				Engine.batch.setBlendFunction(GL20.GL_ONE, GL20.GL_ONE);
				Engine.batch.setTransformMatrix(new Matrix4());
				Engine.batch.setColor(0.75f, 0.75f, 0.75f, 0.75f);
				Engine.batch.draw(frame.getTexture(), -960f, -540f, 1920f, 1080f, 0, 0, 1920, 1080, false, true);					
				Engine.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
				
				if(this.lanternActive) {
					Engine.batch.setShader(this.lanternShader);
					// The lantern is centred on the first Mocopter instance.
					float playerPosition[] = Mocopter.instances.get(0).location.toArray();
					this.lanternShader.setUniformf("lantern_radius", 5f * Engine.camera.location.getZoom());
					// The 1920/1080 factor makes the horizontal weight larger than the vertical
					// one; at radius 20 and zoom 1 the weights are about 35.6 and 20.
					this.lanternShader.setUniformf("lantern_radius_x", this.lanternRadius.getWrappedValue() * 1920f / 1080f * Engine.camera.location.getZoom());
					this.lanternShader.setUniformf("lantern_radius_y", this.lanternRadius.getWrappedValue() * 1920f / 1920f * Engine.camera.location.getZoom());						
					// Maps the player's offset from the camera into texture space: 480 units right
					// of the camera gives 480/1920 + 0.5 = 0.75. The y offset is taken with the
					// opposite sign.
					this.lanternShader.setUniformf("lantern_x", (playerPosition[0] - Engine.camera.location.getX()) / 1920f + 0.5f);
					this.lanternShader.setUniformf("lantern_y", (-playerPosition[1] + Engine.camera.location.getY()) / 1080f + 0.5f);
					Engine.batch.setTransformMatrix(new Matrix4());
					Engine.batch.setColor(1f, 1f, 1f, 1f);
					Engine.batch.draw(frame.getTexture(), -960f, -540f, 1920f, 1080f, 0, 0, 1920, 1080, false, true);
					Engine.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
				}
				
				Engine.batch.setShader(null);
				
				// Render no glow objects

				for(Iterator iterator = noGlows.iterator(); iterator.hasNext();) {
					child = (DrawableObject)iterator.next();									
					child.isInvisible = false;
												
					Event drawStart = new Event(child, EventType.GAME, "draw_start");
					child.handleEvent(drawStart);
					
					// A child whose own draw_start handler answers with data true gets
					// draw_finish; any other child gets the engine's draw event for its layer.
					if(drawStart.data != null && (Boolean)drawStart.data) child.handleEvent(new Event(child, EventType.GAME, "draw_finish"));
					else child.handleEvent(Engine.createDrawEvent(child.layerIndex));
				}
				
				// If the FPS counter was initially enabled render it now
				
				fps.isInvisible = isInvisible;
				// Drawn last, so the counter sits above the glow and the lantern.
				if(!isInvisible) fps.handleEvent(Engine.createDrawEvent(((DrawableObject)fps.getOwner()).layerIndex));
				
				// Render the final frame
				
				Engine.end();
				
				// Marks the frame as drawn, the same reply the no_glow loop above checks for.
				event.data = true;
				this.handlingEvents = true;
				event.consume();				
			}								
		}
		if(event.type == EventType.GAME) {
			if(event.name.equals("grabbed_lantern")) {
				// Grabbing shrinks the radius to 1 with second argument 0.75; releasing grows it
				// back to 20 the same way.
				this.lanternRadius.tweenTo(this.lanternRadius.getMinimum(), 0.75f, EaseType.HERMITE);
				event.consume();
			}
			else if(event.name.equals("released_lantern")) {
				this.lanternRadius.tweenTo(this.lanternRadius.getMaximum(), 0.75f, EaseType.HERMITE);
				event.consume();
			}	
		}
		
		if(!event.isConsumed()) super.handleEvent(event);		
	}
}
