/*
 * Recolours its parent through a palette-swap shader. Texels that are pure red at one of three
 * exact levels, with zero green and blue and full alpha, are replaced by three configurable
 * colours. Then every fragment's hue is shifted and its colour channels are reordered. setPalette
 * picks the hue offset and the channel order from two parallel tables, and the j_up key event
 * steps through them. On draw_start the entity loads the uniforms, draws the host itself and
 * rotates the three colours every tenth frame. The program is compiled once and shared statically
 * by all instances.
 */
package com.dranotec.heli_robo;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Event;
import com.dranotec.engine.EventType;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Geometry;
import com.dranotec.engine.Logger;

public final class PaletteEntity extends GameObject {
	/**
	 * The vertex stage passes the vertex colour and texture coordinates through unchanged and
	 * projects the position with u_projTrans.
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

	/**
	 * Only texels with g and b exactly 0, a exactly 1 and r exactly 30/255, 60/255 or 90/255
	 * become color1, color2 or color3, times the vertex colour; all others keep texture times
	 * vertex colour. The colour then goes through HSL: offset is added to the hue, the hue is
	 * wrapped back into 0..1, and the result is converted back to RGB. The order uniform selects
	 * one of six channel permutations. For example, 0 writes (b, g, r) and 4 leaves the order
	 * unchanged.
	 */
	private String[] fragmentSource = {
		"varying vec4 v_color;",
		"varying vec2 v_texCoord0;",
		"uniform sampler2D u_texture;",
		"uniform float color1_r;",
		"uniform float color1_g;",
		"uniform float color1_b;",
		"uniform float color2_r;",
		"uniform float color2_g;",
		"uniform float color2_b;",
		"uniform float color3_r;",
		"uniform float color3_g;",
		"uniform float color3_b;",
		"uniform float offset;",
		"uniform int order;",
		// RGB to HSL
		"vec4 RGBAToHSLA(vec4 my_in) {",
		"\tfloat maximum = max(my_in.r, my_in.g);",
		"\tmaximum = max(maximum, my_in.b);",
		"\tfloat minimum = min(my_in.r, my_in.g);",
		"\tminimum = min(minimum, my_in.b);",
		"\tvec4 my_out;",
		"\tmy_out[0] = (maximum + minimum) / 2.0;",
		"\tmy_out[1] = my_out[0];",
		"\tmy_out[2] = my_out[0];",
		"\tmy_out[3] = my_in.a;",
		"\tif(maximum == minimum) {",
		"\t\tmy_out[0] = my_out[1] = 0.0;",
		"\t} else {",
		"\t\tfloat d = maximum - minimum;",
		"\t\tmy_out[1] = my_out[2] > 0.5 ? d / (2.0 - maximum - minimum) : d / (maximum + minimum);",
		"\t\tif(maximum == my_in.r) my_out[0] = (my_in.g - my_in.b) / d + (my_in.g < my_in.b ? 6.0 : 0.0);",
		"\t\tif(maximum == my_in.g) my_out[0] = (my_in.b - my_in.r) / d + 2.0;",
		"\t\tif(maximum == my_in.b) my_out[0] = (my_in.r - my_in.g) / d + 4.0;",
		"\t\tmy_out[0] /= 6.0;",
		"\t}",
		"\treturn my_out;",
		"}",
		// HUE to RGB
		"float hueToRGB(float p, float q, float t) {",
		"\tif(t < 0.0) t += 1.0;",
		"\tif(t > 1.0) t -= 1.0;",
		"\tif(t < 1.0 / 6.0) return p + (q - p) * 6.0 * t;",
		"\tif(t < .5) return q;",
		"\tif(t < 2.0 / 3.0) return p + (q - p) * (2.0 / 3.0 - t) * 6.0;",
		"\treturn p;",
		"}",
		// HSL to RGB
		"vec4 HSLAToRGBA(vec4 my_in) {",
		"\tvec4 my_out;",
		"\tmy_out.a = my_in.a;",
		"\tif(my_in[1] == 0.0) {",
		"\t\tmy_out.r = my_out.g = my_out.b = my_in[2];",
		"\t} else {",
		"\t\tfloat q = my_in[2] < 0.5 ? my_in[2] * (1.0 + my_in[1]) : my_in[2] + my_in[1] - my_in[2] * my_in[1];",
		"\t\tfloat p = 2.0 * my_in[2] - q;",
		"\t\tmy_out.r = hueToRGB(p, q, my_in[0] + 1.0 / 3.0);",
		"\t\tmy_out.g = hueToRGB(p, q, my_in[0]);",
		"\t\tmy_out.b = hueToRGB(p, q, my_in[0] - 1.0 / 3.0);",
		"\t}",
		"\treturn my_out;",
		"}",
		"void main() {",
		"\tvec4 original_color = texture2D(u_texture, v_texCoord0);",
		"\tvec4 col = original_color * v_color;",
		"\tif(original_color.g == 0.0) {",
		"\t\tif(original_color.b == 0.0) {",
		"\t\t\tif(original_color.a == 1.0) {",
		"\t\t\t\tif(original_color.r == 30.0 / 255.0) col = vec4(color1_r, color1_g, color1_b, 1.0) * v_color;",
		"\t\t\t\telse if(original_color.r == 60.0 / 255.0) col = vec4(color2_r, color2_g, color2_b, 1.0) * v_color;",
		"\t\t\t\telse if(original_color.r == 90.0 / 255.0) col = vec4(color3_r, color3_g, color3_b, 1.0) * v_color;",
		"\t\t\t}",
		"\t\t}",
		"\t}",
		"\tvec4 hsla_color = RGBAToHSLA(col);",
		"\thsla_color[0] += offset;",
		"\twhile(hsla_color[0] > 1.0) hsla_color[0] -= 1.0;",
		"\twhile(hsla_color[0] < 0.0) hsla_color[0] += 1.0;",
		"\tcol = HSLAToRGBA(hsla_color);",
		"\tif(order == 0) gl_FragColor = vec4(col[2], col[1], col[0], col[3]);",
		"\telse if(order == 1) gl_FragColor = vec4(col[1], col[2], col[0], col[3]);",
		"\telse if(order == 2) gl_FragColor = vec4(col[1], col[0], col[2], col[3]);",
		"\telse if(order == 3) gl_FragColor = vec4(col[2], col[0], col[1], col[3]);",
		"\telse if(order == 4) gl_FragColor = vec4(col[0], col[1], col[2], col[3]);",
		"\telse if(order == 5) gl_FragColor = vec4(col[0], col[2], col[1], col[3]);",
		"}"};
	
	/**
	 * The two tables are parallel, 30 entries each, and setPalette reads both at the same index.
	 * The pair at a given index sets the hue offset and the channel-order uniform, and every order
	 * value in the table falls within 0..5.
	 */
	private final static float[] hueOffsets = { 0.6032f, 0.0283f, 0.18885f, 0.2f, 0.6188f, 0.0686f, 0.2613f, 0.4f, 0.60645f, 0.65065f, 0.7072f, 0.8606f, 0.9438f, 0.5f, 0.4108f, 0.5187f, 0.8879f, 0.0348f, 0.0f, 0.61295f, 0.70915f, 0.8437f, 0.9178f, 0.2335f, 0.28145f, 0.33215f, 0.38285f, 0.54535f, 0.99125f, 0.08f };
	private final static int[] hueOrders = { 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5 };
	private ShaderProgram shader;
	/**
	 * Set by the first constructor call, so the shader source is joined and compiled only once.
	 */
	private static boolean shaderReady = false;
	private static String vertexCode;
	private static String fragmentCode;
	private static ShaderProgram paletteShader;
	private static boolean paletteFlag;

	private boolean enabled = true;

	/**
	 * Normalised RGBA values. Only elements 0 to 2 are sent to the shader, which always uses 1.0
	 * for the alpha of a replaced texel.
	 */
	private float[] color1 = new float[] { 255f / 255f, 136f / 255f, 0f / 255f, 1f };
	private float[] color2 = new float[] { 255f / 255f, 170f / 255f, 69f / 255f, 1f };
	private float[] color3 = new float[] { 255f / 255f, 202f / 255f, 139f / 255f, 1f };

	/**
	 * Offset 0 with order 4 leaves the hue unshifted and the channels in place, so only the
	 * palette replacement shows until setPalette is called.
	 */
	private float hueOffset = 0.0f;
	private int hueOrder = 4;
	private int paletteIndex = 0;

	/**
	 * The loop draws again until the result is neither -1 nor last. Passing the previous index
	 * therefore guarantees a different one, so with last = 5 any draw of 5 is rejected. Passing -1
	 * accepts the first draw.
	 */
	public static int pickRandomIndex(int last) {
		int result = -1;
		while( result == -1 || result == last ) {
			result = Geometry.randomInt(0, 29);
		}
		return result;
	}

	/**
	 * Each instance restores the batch's own default shader (set as null) after drawing its
	 * host.
	 */
	public PaletteEntity(String name) {
		super(name);

		// Load entity specific stuff
		this.shader = null;

		if( !PaletteEntity.shaderReady ) {
			PaletteEntity.shaderReady = true;
			
			PaletteEntity.vertexCode = "";
			for( int i = 0; i < this.vertexSource.length; i++ ) {
				PaletteEntity.vertexCode = PaletteEntity.vertexCode + this.vertexSource[i] + "\n";
			}
			
			PaletteEntity.fragmentCode = "";
			for( int i = 0; i < this.fragmentSource.length; i++ ) {
				PaletteEntity.fragmentCode = PaletteEntity.fragmentCode + this.fragmentSource[i] + "\n";
			}
	
			PaletteEntity.paletteShader = new ShaderProgram( PaletteEntity.vertexCode, PaletteEntity.fragmentCode );
			Logger.log("Palette shader compiled: " + PaletteEntity.paletteShader.isCompiled());
			Logger.log(PaletteEntity.paletteShader.getLog());
			if( !PaletteEntity.paletteShader.isCompiled() ) {
				// Something's gone wrong...
			}
		}
	}

	/**
	 * The arrays are stored by reference, and each must have at least three elements because
	 * indices 0 to 2 are read on every draw. The rotation only swaps these references between the
	 * three fields.
	 */
	public PaletteEntity(String name, float[] _color1, float[] _color2, float[] _color3) {
		this( name );
		
		this.color1 = _color1;
		this.color2 = _color2;
		this.color3 = _color3;
	}
	
	@Override
	public final void update() {
		if( this.destroyed ) {
			return;
		}
		super.update();

		// Set entity specific stuff
		this.handlingEvents = true;
		this.parent.changed = true;		
		((DrawableObject)this.parent).handleDrawEvent = true;
		((DrawableObject)this.parent).pixelSnapChildren = true;
		// Registers for keyboard events so that j_up reaches handleEvent. This runs on every
		// update.
		Event.register(this, EventType.KEYBOARD);
	}

	/**
	 * No bounds check is made: an index outside 0..29 throws on the first table read, before any
	 * field changes.
	 */
	public final void setPalette(int paletteIndex) {
		this.hueOffset = PaletteEntity.hueOffsets[paletteIndex];
		this.hueOrder = PaletteEntity.hueOrders[paletteIndex];
		this.paletteIndex = paletteIndex;
	}

	public final void shiftHue() {
		// The offset grows without wrapping here because the shader wraps the shifted hue. After
		// 11 shifts the offset is 1.0725, which acts like 0.0725. setPalette replaces the
		// accumulated value with the table entry.
		this.hueOffset += 0.0975f;
	}

	@Override
	public final void handleEvent(Event event) {
		if( event.name.equals("j_up") ) {		
			// The index wraps at the table length, so 29 steps to 0.
			paletteIndex = ( paletteIndex + 1 ) % PaletteEntity.hueOffsets.length;
			setPalette( paletteIndex );
			System.err.println( "Palette: " + paletteIndex );
		}
		
		// If the shader did not compile, or the entity is disabled, draw_start is left unconsumed
		// and goes to the base handler.
		if( event.name.equals("draw_start") && this.enabled && PaletteEntity.paletteShader.isCompiled() ) {
			Engine.batch.setShader(PaletteEntity.paletteShader);
			PaletteEntity.paletteShader.setUniformf("color1_r", this.color1[0]);
			PaletteEntity.paletteShader.setUniformf("color1_g", this.color1[1]);
			PaletteEntity.paletteShader.setUniformf("color1_b", this.color1[2]);
			PaletteEntity.paletteShader.setUniformf("color2_r", this.color2[0]);
			PaletteEntity.paletteShader.setUniformf("color2_g", this.color2[1]);
			PaletteEntity.paletteShader.setUniformf("color2_b", this.color2[2]);
			PaletteEntity.paletteShader.setUniformf("color3_r", this.color3[0]);
			PaletteEntity.paletteShader.setUniformf("color3_g", this.color3[1]);
			PaletteEntity.paletteShader.setUniformf("color3_b", this.color3[2]);
			PaletteEntity.paletteShader.setUniformf("offset", this.hueOffset);
			PaletteEntity.paletteShader.setUniformi("order", this.hueOrder);			
			final DrawableObject host = (DrawableObject)this.parent;
			// Event handling is off during the nested draw, so the host's own draw_start is not
			// handled again here, which would recurse.
			this.handlingEvents = false;
			host.draw(Engine.getCamera(host.layerIndex));
			this.handlingEvents = true;

			// Rotate the three palette colours every 10 frames
			if( Engine.getFrameCount() % 10 == 0 ) {
				final float[] temp = this.color1;
				this.color1 = this.color3;
				this.color3 = this.color2;
				this.color2 = temp;
			}
			
			Engine.batch.setShader(this.shader);
			event.consume();
			event.consume();
		}

		// Events left unconsumed go to the base handler, including j_up and draw_finish.
		if( !event.isHandled() ) {
			super.handleEvent(event);
		}
	}

	@Override
	public final void tick(float delta) {
		super.tick(delta);
	}
}
