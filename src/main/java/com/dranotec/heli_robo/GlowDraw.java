/*
 * Post-processes a sprite's scene each time that sprite sends draw_start: the scene is rendered
 * off-screen, its brightest pixels are isolated and blurred in alternating horizontal and vertical
 * passes, and the blur is added back on top as a glow. A lantern mode then lays the glow image
 * over the result with an opacity that grows with distance from a tracked position. While
 * trippy_amount is above zero, each finished image is also fed into a mask frame that persists
 * between calls, so earlier frames linger as tinted trails. The constructor compiles the shader
 * programs from string arrays, and handleEvent runs the whole pipeline within one draw_start
 * before drawing the no_glow children and the fps counter separately.
 */
package com.dranotec.heli_robo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.EaseType;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.FrameStats;
import com.dranotec.engine.Frame;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Logger;
import com.dranotec.engine.Range;
import com.dranotec.engine.Sprite;
import com.dranotec.engine.Units;
import com.dranotec.engine.Value;

import java.util.ArrayList;

/**
 * Scene post-processor driven entirely through events; it owns its shader programs and keeps only
 * the trail mask frame and its first-frame flag alive between calls.
 */
public final class GlowDraw extends GameObject {
	
	// horizontal blur vertex shader
    private String[] horizontalBlurVertex = {
    		"attribute vec4 a_color;",
    		"attribute vec3 a_position;",
    		"attribute vec2 a_texCoord0;",
    		"uniform mat4 u_projTrans;",
    		"varying vec4 v_color;",
    		"varying vec2 v_texCoord0;",
    		"varying vec2 v_blurTexCoords[14];",
    		
    		"uniform float radius;",
    		"uniform float resolution;",
    		
    		"void main() {",
    		"\tv_color = a_color;",
    		"\tv_texCoord0 = a_texCoord0;",
    		"\tgl_Position = u_projTrans * vec4(a_position, 1.0);",
    		"\tfloat step = radius / resolution;",
    		"\tv_blurTexCoords[0] = v_texCoord0 + vec2(-0.028 - step * 7.0, 0.0);",
    		"\tv_blurTexCoords[1] = v_texCoord0 + vec2(-0.024 - step * 6.0, 0.0);",
    		"\tv_blurTexCoords[2] = v_texCoord0 + vec2(-0.020 - step * 5.0, 0.0);",
    		"\tv_blurTexCoords[3] = v_texCoord0 + vec2(-0.016 - step * 4.0, 0.0);",
    		"\tv_blurTexCoords[4] = v_texCoord0 + vec2(-0.012 - step * 3.0, 0.0);",
    		"\tv_blurTexCoords[5] = v_texCoord0 + vec2(-0.008 - step * 2.0, 0.0);",
    		"\tv_blurTexCoords[6] = v_texCoord0 + vec2(-0.004 - step, 0.0);",
    		"\tv_blurTexCoords[7] = v_texCoord0 + vec2( 0.004 + step, 0.0);",
    		"\tv_blurTexCoords[8] = v_texCoord0 + vec2( 0.008 + step * 2.0, 0.0);",
    		"\tv_blurTexCoords[9] = v_texCoord0 + vec2( 0.012 + step * 3.0, 0.0);",
            "\tv_blurTexCoords[10] = v_texCoord0 + vec2( 0.016 + step * 4.0, 0.0);",
            "\tv_blurTexCoords[11] = v_texCoord0 + vec2( 0.020 + step * 5.0, 0.0);",
            "\tv_blurTexCoords[12] = v_texCoord0 + vec2( 0.024 + step * 6.0, 0.0);",
            "\tv_blurTexCoords[13] = v_texCoord0 + vec2( 0.028 + step * 7.0, 0.0);",
    		"}"                         
    };
    
    /**
     * Same 14-tap layout as the horizontal variant, but the offsets run along the y texture axis;
     * it shares blurFragment as its fragment stage.
     */
    private String[] verticalBlurVertex = {
    		"attribute vec4 a_color;",
    		"attribute vec3 a_position;",
    		"attribute vec2 a_texCoord0;",
    		"uniform mat4 u_projTrans;",
    		"varying vec4 v_color;",
    		"varying vec2 v_texCoord0;",
    		"varying vec2 v_blurTexCoords[14];",
    		
    		"uniform float radius;",
    		"uniform float resolution;",
    		
    		"void main() {",
    		"\tv_color = a_color;",
    		"\tv_texCoord0 = a_texCoord0;",
    		"\tgl_Position = u_projTrans * vec4(a_position, 1.0);",
    		"\tfloat step = radius / resolution;",
    		"\tv_blurTexCoords[0] = v_texCoord0 + vec2(0.0, -0.028 - step * 7.0);",
    		"\tv_blurTexCoords[1] = v_texCoord0 + vec2(0.0, -0.024 - step * 6.0);",
    		"\tv_blurTexCoords[2] = v_texCoord0 + vec2(0.0, -0.020 - step * 5.0);",
    		"\tv_blurTexCoords[3] = v_texCoord0 + vec2(0.0, -0.016 - step * 4.0);",
    		"\tv_blurTexCoords[4] = v_texCoord0 + vec2(0.0, -0.012 - step * 3.0);",
    		"\tv_blurTexCoords[5] = v_texCoord0 + vec2(0.0, -0.008 - step * 2.0);",
    		"\tv_blurTexCoords[6] = v_texCoord0 + vec2(0.0, -0.004 - step);",
    		"\tv_blurTexCoords[7] = v_texCoord0 + vec2(0.0, 0.004 + step);",
    		"\tv_blurTexCoords[8] = v_texCoord0 + vec2(0.0, 0.008 + step * 2.0);",
    		"\tv_blurTexCoords[9] = v_texCoord0 + vec2(0.0, 0.012 + step * 3.0);",
            "\tv_blurTexCoords[10] = v_texCoord0 + vec2(0.0, 0.016 + step * 4.0);",
            "\tv_blurTexCoords[11] = v_texCoord0 + vec2(0.0, 0.020 + step * 5.0);",
            "\tv_blurTexCoords[12] = v_texCoord0 + vec2(0.0, 0.024 + step * 6.0);",
            "\tv_blurTexCoords[13] = v_texCoord0 + vec2(0.0, 0.028 + step * 7.0);",
    		"}"                         
    };
    
    /**
     * Computes 8 sample coordinates at ±1..4 multiples of (hstep, vstep); setting one of the two
     * to zero makes a pass purely horizontal or purely vertical, which is how handleEvent
     * alternates the blur direction.
     */
    private String[] glowVertex = {
    		"attribute vec4 a_color;",
    		"attribute vec3 a_position;",
    		"attribute vec2 a_texCoord0;",
    		"uniform mat4 u_projTrans;",
    		"varying vec4 v_color;",
    		"varying vec2 v_texCoord0;",
    		"varying vec2 v_blurTexCoords[8];",
    		
    		"uniform float hstep;",
    		"uniform float vstep;",
    		
    		"void main() {",
    		"\tv_color = a_color;",
    		"\tv_texCoord0 = a_texCoord0;",
    		"\tgl_Position = u_projTrans * vec4(a_position, 1.0);",
    		"\tv_blurTexCoords[0] = v_texCoord0 + vec2(-4.0 * hstep, -4.0 * vstep);",
    		"\tv_blurTexCoords[1] = v_texCoord0 + vec2(-3.0 * hstep, -3.0 * vstep);",
    		"\tv_blurTexCoords[2] = v_texCoord0 + vec2(-2.0 * hstep, -2.0 * vstep);",
    		"\tv_blurTexCoords[3] = v_texCoord0 + vec2(-hstep, -vstep);",
            "\tv_blurTexCoords[4] = v_texCoord0 + vec2(hstep, vstep);",
            "\tv_blurTexCoords[5] = v_texCoord0 + vec2(2.0 * hstep, 2.0 * vstep);",
            "\tv_blurTexCoords[6] = v_texCoord0 + vec2(3.0 * hstep, 3.0 * vstep);",
            "\tv_blurTexCoords[7] = v_texCoord0 + vec2(4.0 * hstep, 4.0 * vstep);",
    		"}"                         
    };
    
    /**
     * 9-tap blur whose weights sum to 1.0 (2 × (0.0162 + 0.0541 + 0.1216 + 0.1946) + 0.2270),
     * boosted by 1.01; the blurred colour replaces the pixel only when at least one of r, g, b
     * reaches the original, so a pixel is never replaced by a result that is darker in all three
     * channels.
     */
    private String[] glowFragment = {
    		"varying vec4 v_color;",
    		"varying vec2 v_texCoord0;",
    		"uniform sampler2D tex;",
    		"varying vec2 v_blurTexCoords[8];",
    		
    		"void main() {",
    		"\tvec4 original_color = texture2D(tex, v_texCoord0);",
    		"\tvec4 sum = vec4(0.0);",
    		"\tsum += texture2D(tex, v_blurTexCoords[0]) * 0.0162162162;",
    		"\tsum += texture2D(tex, v_blurTexCoords[1]) * 0.0540540541;",
    		"\tsum += texture2D(tex, v_blurTexCoords[2]) * 0.1216216216;",
    		"\tsum += texture2D(tex, v_blurTexCoords[3]) * 0.1945945946;",
            "\tsum += original_color * 0.2270270270;",
            "\tsum += texture2D(tex, v_blurTexCoords[4]) * 0.1945945946;",
            "\tsum += texture2D(tex, v_blurTexCoords[5]) * 0.1216216216;",
            "\tsum += texture2D(tex, v_blurTexCoords[6]) * 0.0540540541;",
            "\tsum += texture2D(tex, v_blurTexCoords[7]) * 0.0162162162;",
            "\tsum *= 1.01;",
            "\tif(sum.r >= original_color.r || sum.g >= original_color.g || sum.b >= original_color.b) gl_FragColor = v_color * sum;",
            "\telse gl_FragColor = v_color * original_color;",
    		"}"                         
    };
    
    // guaussian blur fragment shader
    private String[] blurFragment = {
    		"varying vec4 v_color;",
    		"varying vec2 v_texCoord0;",
    		"varying vec2 v_blurTexCoords[14];",
    		"uniform sampler2D tex;",
    		
    		"void main() {",
    		"\tvec4 sum = vec4(0.0, 0.0, 0.0, 0.0);",
    		"\tvec4 original_color = texture2D(tex, v_texCoord0);",
    		
	    	"\tsum += texture2D(tex, v_blurTexCoords[ 0])*0.0044299121055113265;",
	    	"\tsum += texture2D(tex, v_blurTexCoords[ 1])*0.00895781211794;",
	    	"\tsum += texture2D(tex, v_blurTexCoords[ 2])*0.0215963866053;",
	    	"\tsum += texture2D(tex, v_blurTexCoords[ 3])*0.0443683338718;",
	    	"\tsum += texture2D(tex, v_blurTexCoords[ 4])*0.0776744219933;",
	    	"\tsum += texture2D(tex, v_blurTexCoords[ 5])*0.115876621105;",
	    	"\tsum += texture2D(tex, v_blurTexCoords[ 6])*0.147308056121;",
	    	"\tsum += original_color * 0.159576912161;",
	    	"\tsum += texture2D(tex, v_blurTexCoords[ 7])*0.147308056121;",
	    	"\tsum += texture2D(tex, v_blurTexCoords[ 8])*0.115876621105;",
	    	"\tsum += texture2D(tex, v_blurTexCoords[ 9])*0.0776744219933;",
	    	"\tsum += texture2D(tex, v_blurTexCoords[10])*0.0443683338718;",
	    	"\tsum += texture2D(tex, v_blurTexCoords[11])*0.0215963866053;",
	    	"\tsum += texture2D(tex, v_blurTexCoords[12])*0.00895781211794;",
	    	"\tsum += texture2D(tex, v_blurTexCoords[13])*0.0044299121055113265;",
            "\tsum *= 1.01;",
            "\tif(sum.r >= original_color.r || sum.g >= original_color.g || sum.b >= original_color.b) gl_FragColor = v_color * sum;",
            "\telse gl_FragColor = v_color * original_color;",
    		"}"                         
    };
    
    /**
     * Pass-through vertex stage that only forwards colour and texture coordinate to
     * pickerFragment.
     */
    private String[] pickerVertex = {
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
     * Extracts glow sources: pixels exactly at 254/255 grey become fully transparent, pixels with
     * any channel at 0.99 or above or a channel sum above 2.82 keep their colour, and everything
     * else becomes opaque black.
     */
    private String[] pickerFragment = {
    		"varying vec4 v_color;",
    		"varying vec2 v_texCoord0;",
    		"uniform sampler2D tex;",
    		
    		"const float false_white = 254.0 / 255.0;",
    		
    		"void main() {",
    		"\tvec4 original_color = texture2D(tex, v_texCoord0);",
    		"\tif(original_color.r == false_white && original_color.g == false_white && original_color.b == false_white) gl_FragColor = vec4(0, 0, 0, 0);",
    		"\telse {",
    		"\t\tif(original_color.r >= 0.99 || original_color.g >= 0.99 || original_color.b >= 0.99 || original_color.r + original_color.g + original_color.b > 2.82) gl_FragColor = original_color;",
    		"\t\telse gl_FragColor = vec4(0, 0, 0, 1);",
    		"\t}",
    		"}"                         
    };
    
    /**
     * Pass-through vertex stage for the lantern fragment shader.
     */
    private String[] lanternVertex = {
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
     * Scales colour and alpha by sqrt(rx·dx² + ry·dy²), where dx and dy are texture-space
     * distances to (lantern_x, lantern_y); the factor is 0 at that point and rises with distance.
     */
    private String[] lanternFragment = {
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
    		"}"                         
    };
    
    /**
     * SpriteBatch's standard libGDX shader, used for the plain copies in the trippy steps.
     */
    private ShaderProgram defaultShader;
    
    private String glowVertexSource;
    private String glowFragmentSource;
    private ShaderProgram glowShader;
    
    private String horizontalBlurVertexSource;
    private String verticalBlurVertexSource;
    private String blurFragmentSource;
    private ShaderProgram horizontalBlurShader;
    private ShaderProgram verticalBlurShader;
    
    private String pickerVertexSource;
    private String pickerFragmentSource;
    private ShaderProgram pickerShader;
    
    private String lanternVertexSource;
    private String lanternFragmentSource;
    private ShaderProgram lanternShader;
    
    /**
     * Public switch for the lantern overlay; it is only set to true here, by activateLantern.
     */
    public boolean lanternLit = false;
    /**
     * Radius factor for the lantern shader, limited to 1..20; smaller values make the shader
     * factor grow more slowly with distance.
     */
    private Value lanternRadius;
    
    /**
     * Recomputed at every draw_start from trippyAmount; it decides whether colorMaskFrame becomes
     * the render target and whether the trail mask is kept.
     */
    private boolean trippyActive = false;
    /**
     * Strength of the trail effect in 0..1; any value above zero switches trippy mode on, and it
     * also sets the alpha of the old mask and the tint of the new one.
     */
    public Value trippyAmount;
    /**
     * True until the first trippy frame has written into trippyMaskFrame; while it is true, the
     * empty mask is neither drawn onto the image nor tinted.
     */
    private boolean firstFrame = true;
    /**
     * Trail accumulator that lives across draw_start calls; it is created lazily and disposed as
     * soon as trippy mode is off.
     */
    private Frame trippyMaskFrame;
    
    /**
     * Number of ping-pong passes: pass 0 runs the picker, and the later passes alternate
     * horizontal (odd) and vertical (even) glow blurs.
     */
    private int blurPasses = 5;
    
    /**
     * Builds every shader in the constructor, so it needs a current GL context when the object is
     * created.
     */
    public GlowDraw() {
    	super("CGlowDraw");
    	
    	// Starts at its maximum of 20, so the lantern begins at its widest setting.
    	lanternRadius = new Value("lantern_radius", 20f, Range.of(1f, 20f));
    	addValue(lanternRadius);
    	
    	trippyAmount = new Value("trippy_amount", 0f, Range.of(0f, 1f));
    	addValue(trippyAmount);
    	
    	// With pedantic off, libGDX does not throw when a uniform is set that the compiled program
    	// does not expose, such as one the GLSL compiler dropped.
    	ShaderProgram.pedantic = false;
    	// Kept as a separate instance so the trippy steps can switch back to default rendering
    	// explicitly, whatever shader the batch holds.
    	defaultShader = SpriteBatch.createDefaultShader();
    	
    	// Each array is joined with newline endings, giving one GLSL source string per stage; the
    	// other shaders below are built the same way.
    	horizontalBlurVertexSource = "";
    	for(int i = 0; i < horizontalBlurVertex.length; i++) {
    		horizontalBlurVertexSource += horizontalBlurVertex[i] + "\n";
    	}
    	blurFragmentSource = "";
    	for(int i = 0; i < blurFragment.length; i++) {
    		blurFragmentSource += blurFragment[i] + "\n";
    	}
    	// Compile status and log go to both stderr and Logger; a failed compile is reported but
    	// not stopped.
    	horizontalBlurShader = new ShaderProgram(horizontalBlurVertexSource, blurFragmentSource);
    	System.err.println("HGlow shader compiled: " + horizontalBlurShader.isCompiled());
        System.err.println(horizontalBlurShader.getLog());
    	Logger.log("HGlow shader compiled: " + horizontalBlurShader.isCompiled());
    	Logger.log(horizontalBlurShader.getLog());
    	
    	verticalBlurVertexSource = "";
    	for(int i = 0; i < verticalBlurVertex.length; i++) {
    		verticalBlurVertexSource += verticalBlurVertex[i] + "\n";
    	}
    	// Reuses blurFragmentSource, so both blur directions share one fragment stage.
    	verticalBlurShader = new ShaderProgram(verticalBlurVertexSource, blurFragmentSource);
    	System.err.println("VGlow shader compiled: " + verticalBlurShader.isCompiled());
        System.err.println(verticalBlurShader.getLog());
    	Logger.log("VGlow shader compiled: " + verticalBlurShader.isCompiled());
    	Logger.log(verticalBlurShader.getLog());
    	
    	glowVertexSource = "";
    	for(int i = 0; i < glowVertex.length; i++) {
    		glowVertexSource += glowVertex[i] + "\n";
    	}
    	glowFragmentSource = "";
    	for(int i = 0; i < glowFragment.length; i++) {
    		glowFragmentSource += glowFragment[i] + "\n";
    	}
    	// This is the program the blur passes in handleEvent actually bind.
    	glowShader = new ShaderProgram(glowVertexSource, glowFragmentSource);
    	System.err.println("Glow shader compiled: " + glowShader.isCompiled());
        System.err.println(glowShader.getLog());
    	Logger.log("Glow shader compiled: " + glowShader.isCompiled());
    	Logger.log(glowShader.getLog());
    	
    	pickerVertexSource = "";
    	for(int i = 0; i < pickerVertex.length; i++) {
    		pickerVertexSource += pickerVertex[i] + "\n";
    	}
    	pickerFragmentSource = "";
    	for(int i = 0; i < pickerFragment.length; i++) {
    		pickerFragmentSource += pickerFragment[i] + "\n";
    	}
    	// The picker program runs in pass 0 to reduce the scene to its glow sources before any
    	// blurring.
    	pickerShader = new ShaderProgram(pickerVertexSource, pickerFragmentSource);
    	System.err.println("Picker shader compiled: " + pickerShader.isCompiled());
        System.err.println(pickerShader.getLog());
    	Logger.log("Picker shader compiled: " + pickerShader.isCompiled());
    	Logger.log(pickerShader.getLog());
    	
    	lanternVertexSource = "";
    	for(int i = 0; i < lanternVertex.length; i++) {
    		lanternVertexSource += lanternVertex[i] + "\n";
    	}
    	lanternFragmentSource = "";
    	for(int i = 0; i < lanternFragment.length; i++) {
    		lanternFragmentSource += lanternFragment[i] + "\n";
    	}
    	// The lantern program is bound only while lanternLit is true.
    	lanternShader = new ShaderProgram(lanternVertexSource, lanternFragmentSource);
    	System.err.println("Lantern shader compiled: " + lanternShader.isCompiled());
        System.err.println(lanternShader.getLog());
    	Logger.log("Lantern shader compiled: " + lanternShader.isCompiled());
    	Logger.log(lanternShader.getLog());
    }
    
    @Override
    public final void onActivate() {
        // Guards against subscribing twice if the object is activated again.
        if(initialized) return;
        
        super.onActivate();
        
        // SYSTEM delivers the parent's draw_start, and GAME delivers the lantern grab and release
        // events.
        Event.subscribe(this, EventType.SYSTEM);
        Event.subscribe(this, EventType.GAME);
    }
    
    @Override
    public final void onDeactivate() {
    	super.onDeactivate();
    }
    
    /**
     * Turns the lantern on and animates the radius from its minimum up to its maximum over a
     * duration of 2 with Hermite easing.
     */
    public final void activateLantern() {
    	lanternLit = true;
    	lanternRadius.setValue(lanternRadius.getMinimum());
    	lanternRadius.tweenTo(lanternRadius.getMaximum(), 2f, EaseType.HERMITE);
    }
    
    /**
     * One draw_start from the parent runs the full pipeline: capture scene → copy into result →
     * pick bright pixels → blur passes → add glow → optional lantern → optional trail mask → draw
     * excluded objects; events left unconsumed fall through to GameObject.
     */
    @Override
    public final void handleEvent(Event event) {
    	if(event.type == EventType.SYSTEM) {
            // Only its own scene: it stays subscribed after that scene is left.
            if(event.name.equals("draw_start") && event.source == parent) {
                // Set to false for the duration of the pipeline and set back to true just before
                // the event is consumed.
                handlingEvents = false;
                
                // The cast is valid because the guard above has already checked that source is the
                // parent.
                Sprite s = (Sprite)event.source;

                // Without trippy mode the composite goes into the sprite's own frame; with it,
                // result is redirected to colorMaskFrame below.
                Frame result = s.getFrame();
                
                // check trippiness
                if(trippyAmount.getWrappedValue() > 0f) {
                	trippyActive = true;
                } else {
                	trippyActive = false;
                }
                
                // hide all no_glow children
            	ArrayList<DrawableObject> children = s.objects.getAll();
            	// Remembers what was hidden so that exactly those objects are made visible again
            	// and drawn by hand after the composite.
            	ArrayList<DrawableObject> disabledChildren = new ArrayList<DrawableObject>();
            	for(DrawableObject d : children) {
            		DrawableObject c = d;
            		if(c.hasTag("no_glow")) {
            			disabledChildren.add(c);
            			// Hidden objects are left out of both the captured scene and the glow
            			// sources.
            			c.isInvisible = true;
            		}
            	}
            	
            	// render to frame
            	s.setAutoRender(false);
            	// Scratch pair for the ping-pong blur, sized to the current frame dimensions and
            	// disposed again at the end of this call.
            	Frame frame1 = s.createFrame(Units.getFrameWidth(), Units.getFrameHeight());
            	Frame frame2 = s.createFrame(Units.getFrameWidth(), Units.getFrameHeight());
            	// Created only when missing, so its contents survive to the next draw_start while
            	// trippy mode stays on.
            	if(trippyMaskFrame == null) trippyMaskFrame = s.createFrame(Units.getFrameWidth(), Units.getFrameHeight());
            	// Recreated every call and cleared to the sprite's clear colour, so it starts each
            	// frame as an empty background.
            	Frame colorMaskFrame = s.createFrame(Units.getFrameWidth(), Units.getFrameHeight());
            	
            	// write nothing to trippy mask
            	Engine.batch.setShader(defaultShader);
            	// The trippy mask is cleared to transparent only on the first frame where trippy
            	// is active. firstFrame is cleared inside the trippy branch and set back to true
            	// when the mask is released.
            	if(firstFrame && trippyActive) {
	            	// A fresh mask starts transparent (alpha 0), so nothing stale is blended from
	            	// it.
	            	s.setTarget(trippyMaskFrame);
	            	Engine.begin();
	            	Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
	            	Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
	            	Engine.end();
            	}
            	
            	if(trippyActive) {
            		s.setTarget(colorMaskFrame);
	            	Engine.begin();
	            	// Clears to the sprite's own clear colour so the composite has the same
	            	// background the sprite would normally show.
	            	Gdx.gl.glClearColor(s.clearColor.red, s.clearColor.green, s.clearColor.blue, s.clearColor.alpha);
	            	Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
	            	Engine.end();
            	}
            	
            	if(trippyActive) result = colorMaskFrame;
                
                // hide the fps counter
                FrameStats counter = ((FrameStats)Engine.scene.find("fps_counter"));
                // The cast assumes the scene holds an object named fps_counter that is a
                // FrameStats; its original visibility is restored after the composite.
                boolean orig_invisible = counter.isInvisible;
                // Hiding the counter keeps its text from glowing or ending up in the trail mask;
                // it is drawn separately afterwards.
                counter.isInvisible = true;
                
            	// Renders the full scene once into frame1, which is both the source of the copy
            	// below and the input of blur pass 0.
            	s.setTarget(frame1);
            	Engine.begin();
            	s.render();
	            Engine.end();
	            
	            // copy the rendered scene into the result frame
	            s.setTarget(result);
	            Engine.begin();
	            // Resets any transform left by the scene render so the full-screen quad lands
	            // exactly on the frame.
	            Engine.batch.getTransformMatrix().idt();
	            Engine.batch.setColor(1f, 1f, 1f, 1f);
	            frame1.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
	            // Quad from (-960,-540) to (960,540) with flipY true; frame buffer textures are
	            // stored upside down, so every full-frame copy in this method flips in the same
	            // way.
	            Engine.batch.draw(frame1.getTexture(), -960f, -540f, 0f, 0f, 1920f, 1080f, 1f, 1f, 0f, 0, 0, frame1.getWidth(), frame1.getHeight(), false, true);
	            Engine.end();
	            
            	// build pipeline rendering textures to sprites
	            Frame currentFrame = frame1;
	            
            	// Ping-pong trace with 5 passes: pass 0 picker frame1→frame2, then horizontal
            	// frame2→frame1, vertical frame1→frame2, horizontal frame2→frame1, vertical
            	// frame1→frame2, so currentFrame ends as frame2. Frame1's scene is overwritten in
            	// pass 1, which is why the copy into result must come first.
            	for(int i = 0; i < blurPasses; i++) {
            		Frame lastFrame = currentFrame;
            		
            		if(currentFrame == frame1) {
            			currentFrame = frame2;
            		} else {
            			currentFrame = frame1;
            		}
            		
            		s.setTarget(currentFrame);
            		Engine.begin();
            		
            		// Only pass 0 uses the picker; every later pass blurs what the previous pass
            		// produced.
            		if(i > 0) {
            			Engine.batch.setShader(glowShader);
            			if(i % 2 != 0) {
            				// 0.0015625 is 1/640 of the texture width, so the outermost of the 8
            				// taps lies 4 × 0.0015625 = 0.00625 of the width from the centre.
            				glowShader.setUniformf("hstep", 0.0015625f);
            				glowShader.setUniformf("vstep", 0f);
            			} else {
	            			glowShader.setUniformf("hstep", 0f);
	            			// 0.0027777778 is 1/360 of the texture height, applied vertically on
	            			// even passes.
	            			glowShader.setUniformf("vstep", 0.0027777778f);
            			}
            		} else {
            			Engine.batch.setShader(pickerShader);
            		}
            		
            		// Each pass reads the frame written by the previous pass and writes the other
            		// frame, so one texture is never both read and written in the same pass.
            		Engine.batch.draw(lastFrame.getTexture(), -960f, -540f, 0f, 0f, 1920f, 1080f, 1f, 1f, 0f, 0, 0, lastFrame.getWidth(), lastFrame.getHeight(), false, true);

                	Engine.end();
            	}
            	
            	// Restores the batch's default shader before compositing.
            	Engine.batch.setShader(null);
            	
            	// render glow to mask
            	if(blurPasses > 0) {
            		// With blurPasses at 0, currentFrame would still be the raw scene, so the glow
            		// step is skipped entirely.
            		s.setTarget(result);
	            	Engine.begin();
	            	Engine.batch.setShader(null);
            		// Additive blending, so the glow can only brighten result; the 0.75 colour
            		// below scales its contribution to three quarters.
            		Engine.batch.setBlendFunction(GL20.GL_ONE, GL20.GL_ONE);
	            	Engine.batch.setTransformMatrix(new Matrix4());
	            	Engine.batch.setColor(0.75f, 0.75f, 0.75f, 0.75f);
	            	Engine.batch.draw(currentFrame.getTexture(), -960f, -540f, 0f, 0f, 1920f, 1080f, 1f, 1f, 0f, 0, 0, currentFrame.getWidth(), currentFrame.getHeight(), false, true);
            		// Restores standard alpha blending so the later steps blend normally.
            		Engine.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            	}
            	
            	// draw lantern
            	if(lanternLit) {
            		Engine.begin();
            		Engine.batch.setShader(lanternShader);
            		Engine.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            		
            		// Uses the position of the first registered Mocopter instance as the lantern
            		// centre; the list must hold at least one instance.
            		float[] lanternPos = Mocopter.instances.get(0).location.getPosition();
            		// Set for completeness; the lantern fragment code reads only the x and y
            		// radius factors.
            		lanternShader.setUniformf("lantern_radius", 5f * Engine.camera.location.getZoom());
            		// With value 20 and zoom 1, rx = 20·1920/1080 ≈ 35.56 and ry = 20, so the
            		// factor reaches 1 at about 0.168 of the width (≈322 px) and 0.224 of the
            		// height (≈241 px); at value 1, rx ≈ 1.78 and the factor only reaches 1 at
            		// 0.75 of the width, past the screen edge.
            		lanternShader.setUniformf("lantern_radius_x", lanternRadius.getWrappedValue() * 1920f / 1080f * Engine.camera.location.getZoom());
            		lanternShader.setUniformf("lantern_radius_y", lanternRadius.getWrappedValue() * 1920f / 1920f * Engine.camera.location.getZoom());
            		// Converts world to texture space: a lantern 480 px right of the camera gives
            		// (480/1920) + 0.5 = 0.75; y is negated because texture y runs opposite to
            		// world y.
            		lanternShader.setUniformf("lantern_x", ((lanternPos[0] - Engine.camera.location.getX()) / 1920f) + 0.5f);
            		lanternShader.setUniformf("lantern_y", ((-lanternPos[1] + Engine.camera.location.getY()) / 1080f) + 0.5f);
            		
            		Engine.batch.setTransformMatrix(new Matrix4());
	            	Engine.batch.setColor(1f, 1f, 1f, 1f);
	            	// Draws the blurred picker output through the lantern shader; because the
	            	// picker turned non-bright pixels opaque black, this overlay covers the image
	            	// more and more away from the lantern while bright spots keep their colour.
	            	Engine.batch.draw(currentFrame.getTexture(), -960f, -540f, 0f, 0f, 1920f, 1080f, 1f, 1f, 0f, 0, 0, currentFrame.getWidth(), currentFrame.getHeight(), false, true);
                	Engine.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            	}
            	
            	Engine.batch.setShader(null);
            	
            	// color mask trippyness
            	if(trippyActive) {
            		// From the second trippy frame on, the accumulated mask is blended onto result
            		// with alpha trippyAmount before result itself is fed back into the mask.
            		if(!firstFrame) {
	            		Engine.end();
	            		Engine.begin();
		            	Engine.batch.setShader(defaultShader);
		            	// The alpha comes from trippyAmount, so a stronger setting lets more of
		            	// the old trail show through.
		            	Engine.batch.setColor(1f, 1f, 1f, trippyAmount.getWrappedValue());
		            	Engine.batch.setBlendFunction(0x8004, GL20.GL_ONE_MINUS_SRC_ALPHA);
		            	// Linear filtering smooths the mask when it is sampled onto the full-frame
		            	// quad.
		            	trippyMaskFrame.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		            	Engine.batch.draw(trippyMaskFrame.getTexture(), -960f, -540f, 0f, 0f, 1920f, 1080f, 1f, 1f, 0f, 0, 0, trippyMaskFrame.getWidth(), trippyMaskFrame.getHeight(), false, true);
		            	Engine.batch.setColor(1f, 1f, 1f, 1f);
		            	Engine.batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            		}
            		
            		Engine.end();
            		// Feedback step: the current composite is drawn into the mask, which carries
            		// it into the next frame's blend.
            		s.setTarget(trippyMaskFrame);
	            	Engine.begin();
	            	
	            	float trippyAmountValue = trippyAmount.getWrappedValue();
	            	Engine.batch.getTransformMatrix().idt();
            		if(!firstFrame) {
            			// Tints the frame stored in the mask: with trippyAmount 0.5 the colour is
            			// (0.4625, 0.4625, 0.575) at alpha 0.91, so older frames fade toward blue
            			// as they repeat.
            			Engine.batch.setColor(0.925f * trippyAmountValue, 0.925f * trippyAmountValue, 1f * (trippyAmountValue + 0.075f), .91f);
            		} else {
            			// The first write stores the composite untinted because the mask holds
            			// nothing yet.
            			Engine.batch.setColor(1f, 1f, 1f, 1f);
            		}
            		colorMaskFrame.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
	            	Engine.batch.draw(colorMaskFrame.getTexture(), -960f, -540f, 0f, 0f, 1920f, 1080f, 1f, 1f, 0f, 0, 0, colorMaskFrame.getWidth(), colorMaskFrame.getHeight(), false, true);
	            	
	            	Engine.end();
	            	// Rebinds result only long enough to clear the first-frame flag.
	            	s.setTarget(result);
	            	Engine.begin();
	            	Engine.batch.setColor(1f, 1f, 1f, 1f);
	            	
	            	if(firstFrame) firstFrame = false;
	            	
	            	Engine.end();
	            	
	            	Engine.batch.setShader(null);
	            	// A null target draws to the screen, so in trippy mode colorMaskFrame is shown
	            	// directly here.
	            	s.setTarget((Frame) null);
	            	Engine.begin();
	            	Engine.batch.getTransformMatrix().idt();
	            	Engine.batch.setColor(1f, 1f, 1f, 1f);
	            	colorMaskFrame.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
	            	// The source region uses currentFrame's size; all the frames are created with
	            	// the same dimensions.
	            	Engine.batch.draw(colorMaskFrame.getTexture(), -960f, -540f, 0f, 0f, 1920f, 1080f, 1f, 1f, 0f, 0, 0, currentFrame.getWidth(), currentFrame.getHeight(), false, true);
	            	Engine.end();
            	}
            	
            	// Excluded objects are drawn after the composite so they appear without glow or
            	// trails.
            	for(DrawableObject c : disabledChildren) {
            		c.isInvisible = false;

                    // Each object first gets its own draw_start; if it answers data true it only
                    // receives draw_finish, otherwise a standard draw event for its layer draws
                    // it.
                    Event ev = new Event(c, EventType.GAME, "draw_start");
                    c.handleEvent(ev);
                    if(ev.data != null && (Boolean)ev.data) {
                        c.handleEvent(new Event(c, EventType.GAME, "draw_finish"));
                    } else {
                    	c.handleEvent(Engine.createDrawEvent(c.layerIndex));
                    }
            	}
            	// Restores the counter's visibility and draws it last, over everything else.
            	counter.isInvisible = orig_invisible;
                if(!counter.isInvisible) {
                	// The draw event uses the layer of the counter's parent, so the parent must be
                	// a DrawableObject.
                	counter.handleEvent(Engine.createDrawEvent(((DrawableObject) counter.getParent()).layerIndex));
                }
                // Closes the batch that was left open by the preceding draw steps.
                Engine.end();

            	// dispose frame buffers
            	s.disposeFrame(frame1);
            	// Scratch frames are disposed on every call, so each draw_start allocates its own
            	// set again.
            	s.disposeFrame(frame2);
            	// Turning trippy off discards the trail and resets firstFrame, so the next trippy
            	// period starts with an empty mask.
            	if(!trippyActive) {
            		s.disposeFrame(trippyMaskFrame);
            		trippyMaskFrame = null;
            		firstFrame = true;
            	}
            	s.disposeFrame(colorMaskFrame);
            	
            	// Marks this draw_start as handled and consumes it, so it does not fall through to
            	// GameObject.handleEvent.
            	event.data = true;
            	handlingEvents = true;
                event.consume();
            }
            
    	}
    	// GAME events only animate the lantern radius; lanternLit is not changed here.
    	if(event.type == EventType.GAME) {
			if(event.name.equals("grabbed_lantern")) {
				// Grabbing shrinks the radius value to its minimum over a duration of 0.75, which
				// pushes the point where the overlay factor reaches 1 outward (about 0.75 of the
				// width at value 1).
				lanternRadius.tweenTo(lanternRadius.getMinimum(), 0.75f, EaseType.HERMITE);
				event.consume();
			} else if(event.name.equals("released_lantern")) {
				// Releasing animates back to the maximum over the same duration, restoring the
				// initial setting of 20.
				lanternRadius.tweenTo(lanternRadius.getMaximum(), 0.75f, EaseType.HERMITE);
				event.consume();
			}
		}
        // pass to the default handler unless consumed
        if(!event.isConsumed()) super.handleEvent(event);
    }
    
}
