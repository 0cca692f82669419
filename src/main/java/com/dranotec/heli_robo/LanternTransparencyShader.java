package com.dranotec.heli_robo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.Frame;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Logger;
import com.dranotec.engine.Sprite;
import com.dranotec.engine.Units;

/**
 * Shader that implements a 'lantern' that creates a transparent "hole"
 * in the attached object around the first mocopter.
 *
 */
public final class LanternTransparencyShader extends GameObject{
	/**
	 * Whether the draw_start event is handled here. Cleared while the
	 * attached object is drawn into the offscreen frame.
	 */
    private boolean allowDraw=true;
    /**
     * The shader's internal vertex shader.
     */
	private String vertexSource[]={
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
		"}",
	};
	/**
	 * Internal fragment shader source for the shader.
	 */
	private String fragmentSource[]={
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
		"\tfloat d = sqrt(lantern_radius_x * (v_texCoord0.x - lantern_x) * (v_texCoord0.x - lantern_x) + lantern_radius_y * (v_texCoord0.y - lantern_y) * (v_texCoord0.y - lantern_y));",
		//output colour is the same as input colour except alpha is scaled by the distance from the lantern
		"\tgl_FragColor = vec4(v_color.r * original_color.r, v_color.g * original_color.g, v_color.b * original_color.b, v_color.a * original_color.a * d);",
		"}",
	};
	/**
	 * The sprite batch's default shader program.
	 */
    private ShaderProgram defaultShader;
    /**
     * Shader source in a format that can be used by the renderer to
     * actually build the shader.
     */
    private String vertexCode;
    /**
     * Shader source in a format that can be used by the renderer to
     * actually build the shader.
     */
    private String fragmentCode; 
	/**
     * The shader program built from the shader source.
     */
	private ShaderProgram lanternShader;
	/**
	 * The size of the lantern.
	 */
	private float lanternSize=100.0f;
    /**
     * Creates a lantern transparency shader GameObject instance.
     */
    protected LanternTransparencyShader(){
    	super("CFGTransparencyShader");
    	// lantern_radius is declared but unused in the fragment shader, so with pedantic on,
    	// setting that uniform would throw.
    	ShaderProgram.pedantic=false;
    	defaultShader=SpriteBatch.createDefaultShader();
    	vertexCode="";
    	for (int i=0;i<vertexSource.length;i++){
    		vertexCode+=(vertexSource[i]+"\n");
    	}
    	fragmentCode="";
    	for (int i=0;i<fragmentSource.length;i++){
    		fragmentCode+=(fragmentSource[i]+"\n");
    	}
    	lanternShader=new ShaderProgram(vertexCode,fragmentCode);
    	System.err.println("CFGTransparency shader compiled: "+lanternShader.isCompiled());
    	System.err.println(lanternShader.getLog());
    	Logger.log("CFGTransparency shader compiled: "+lanternShader.isCompiled());
    	Logger.log(lanternShader.getLog());
    }
    /**
     * Activate the attached object and let it pass draw events here.
     */
    public final void update(){
    	if (this.skipUpdate==true) return;
		super.update();
		parent.active=true;
		((DrawableObject)parent).handleDrawEvent=true;
		Event.register(this,EventType.GAME);
    }
	public final void destroy(){
		super.destroy();
		lanternShader.dispose();
		defaultShader.dispose();
	}
	/**
	 * Draws the attached object into an offscreen frame, then draws that
	 * frame through the lantern shader centred on the first mocopter.
	 * @param ev Incoming event.
	 */
	public final void handleEvent(final Event ev){
		if (ev.name.equals("draw_start")&&allowDraw==true){
			// With no mocopter there is no lantern centre, and the event returns without being
			// consumed or passed on.
			if (Mocopter.instances.size()==0) return;
			// Event handling is paused while drawing so events raised by the draw do not re-enter
			// this handler.
			this.handlingEvents=false;
			Sprite sprite=Engine.getCurrentScene();
			Frame currentFrame=sprite.getFrame();
			DrawableObject drawable=(DrawableObject)parent;
			Frame sceneFrame=sprite.createFrame(Units.getWidth(),Units.getHeight());
			Engine.batch.setShader(defaultShader);
			sprite.setTarget(sceneFrame);
			Engine.begin();
				// Clearing to alpha 0 leaves areas the object does not cover fully transparent in
				// the frame.
				Gdx.gl.glClearColor(1.0f,1.0f,1.0f,0.0f);
				Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
			Engine.end();
			Frame buffer=sceneFrame;
			// Cleared while the attached object draws into the frame, so a draw_start that drawing
			// raises is not handled here again.
			allowDraw=false;
			sprite.setTarget(buffer);
				drawable.draw(Engine.camera);
			allowDraw=true;
			Engine.batch.setShader(defaultShader);
			sprite.setTarget(currentFrame);
			Engine.end();
			Engine.begin();
				Engine.batch.setShader(lanternShader);
				Engine.batch.setBlendFunction(GL20.GL_SRC_ALPHA,GL20.GL_ONE_MINUS_SRC_ALPHA);
				float[] mocopterPos=Mocopter.instances.get(0).location.getPosition();
				// The shader multiplies alpha by d, so alpha is 0 at the mocopter; at zoom 1 and
				// size 100, lantern_radius_y is 100, and d reaches 1 at a texture offset of 0.1 in
				// y.
				lanternShader.setUniformf("lantern_radius",5.0f*Engine.camera.location.getZoom());
				// At zoom 1 this is about 177.8, weighting x distance by the 1920 to 1080 ratio.
				lanternShader.setUniformf("lantern_radius_x",lanternSize*1920.0f/1080.0f*Engine.camera.location.getZoom());
				lanternShader.setUniformf("lantern_radius_y",lanternSize*1920.0f/1920.0f*Engine.camera.location.getZoom());
				// World position to texture coordinates: the camera centre maps to 0.5 and 1920
				// units span 1.0; y is negated to match the flipped draw below.
				lanternShader.setUniformf("lantern_x",(mocopterPos[0]-Engine.camera.location.getX())/1920.0f+0.5f);
				lanternShader.setUniformf("lantern_y",(-mocopterPos[1]+Engine.camera.location.getY())/1080.0f+0.5f);
				// With an identity transform, the 1920 by 1080 quad at -960,-540 is centred on the
				// origin; the final true flips the frame texture vertically.
				Engine.batch.setTransformMatrix(new Matrix4());
				Engine.batch.setColor(1.0f,1.0f,1.0f,1.0f);
				Engine.batch.draw(buffer.getTexture(),-960.0f,-540.0f,0.0f,0.0f,1920.0f,1080.0f,1.0f,1.0f,0.0f,0,0,buffer.getWidth(),buffer.getHeight(),false,true);
				Engine.batch.setBlendFunction(GL20.GL_SRC_ALPHA,GL20.GL_ONE_MINUS_SRC_ALPHA);
				Engine.batch.setShader(null);
			// The frame is created on every draw_start, so it is released here after one use.
			sprite.disposeFrame(buffer);
			ev.data=(Boolean)true; //set to indicate that the entity handled this particular event.
			this.handlingEvents=true;
			ev.consume();
		}
    	if (ev.isConsumed()==false) super.handleEvent(ev);
	}
}
