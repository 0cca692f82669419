/*
 * Renders its parent through a libGDX shader that gives each texel the tint color's hue while
 * keeping the texel's own saturation and lightness. It then optionally grays the result, scales
 * its channels and blends it with the original by the tint alpha. The GLSL source is joined from
 * the two line arrays and compiled once, on the first construction, into static fields shared by
 * every instance. Activation flags the parent for draw events. "draw_start" installs the shader on
 * Engine.batch, uploads the uniforms and redraws the parent, and "draw_finish" clears the shader
 * again.
 */
package com.dranotec.engine;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public final class TintShader extends GameObject
{
	/**
	 * Attribute and uniform names follow the libGDX SpriteBatch conventions; color and texture
	 * coordinate pass through unchanged, and position is transformed by u_projTrans.
	 */
	private String[] vertexLines =
	{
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
	 * Worked case with tint alpha 1: a red texel (1,0,0) has HSL (0,1,0.5), a green tint gives hue
	 * 1/3, and HSLAToRGBA(1/3,1,0.5) yields (0,1,0). Gray, white and black texels have saturation
	 * 0, so they come back unchanged whatever the hue. A gray tint, white included, has hue 0, the
	 * hue of red. Uniform a is both the tint's alpha and the blend weight, output alpha is texel
	 * alpha times obj_a, and grayscale uses the Rec. 601 luma weights.
	 */
	private String[] fragmentLines =
	{
		"float lerp(float start, float end, float value) {",
		"return ((1.0 - value) * start) + (value * end);",
		"}",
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
		"float hueToRGB(float p, float q, float t) {",
		"\tif(t < 0.0) t += 1.0;",
		"\tif(t > 1.0) t -= 1.0;",
		"\tif(t < 1.0 / 6.0) return p + (q - p) * 6.0 * t;",
		"\tif(t < .5) return q;",
		"\tif(t < 2.0 / 3.0) return p + (q - p) * (2.0 / 3.0 - t) * 6.0;",
		"\treturn p;",
		"}",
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
		"varying vec4 v_color;",
		"varying vec2 v_texCoord0;",
		"uniform sampler2D u_texture;",
		"uniform float r;",
		"uniform float g;",
		"uniform float b;",
		"uniform float a;",
		"uniform float obj_a;",
		"uniform float mul_r;",
		"uniform float mul_g;",
		"uniform float mul_b;",
		"uniform int grayscale;",
		"void main() {",
		"\tvec4 original_color = texture2D(u_texture, v_texCoord0);",
		"\tvec4 original_hsla = RGBAToHSLA(original_color);",
		"\tvec4 tint_hsla = RGBAToHSLA(vec4(r, g, b, a));",
		"\toriginal_hsla[0] = tint_hsla[0];",
		"\tvec4 target_color = HSLAToRGBA(original_hsla);",
		"\tif(grayscale != 0) {",
		"\t\tfloat gray = dot(target_color.rgb, vec3(0.299, 0.587, 0.114));",
		"\t\ttarget_color.r = target_color.g = target_color.b = gray;",
		"\t}",
		"\ttarget_color.r *= mul_r;",
		"\ttarget_color.g *= mul_g;",
		"\ttarget_color.b *= mul_b;",
		"\tgl_FragColor = vec4(lerp(original_color.r, target_color.r, a), lerp(original_color.g, target_color.g, a), lerp(original_color.b, target_color.b, a), original_color.a * obj_a);",
		"}"
	};

	private static boolean initialized = false;
	private static String vertexSource;
	private static String fragmentSource;
	private static ShaderProgram shader;
	private static boolean logEnabled;
	public Color2 tint;
	/**
	 * Cleared during the nested scene.draw, so a "draw_start" reaching this object during that
	 * call goes to the superclass instead of starting another redraw.
	 */
	private boolean enabled = true;
	/**
	 * Per-channel multipliers, applied after the hue swap and grayscale but before blending; 1
	 * leaves a channel as it is.
	 */
	private float mulRed = 1.0F;
	private float mulGreen = 1.0F;
	private float mulBlue = 1.0F;
	public boolean grayscale = false;

	private TintShader(String id)
	{
		super(id);
		// Compiling here needs a current GL context, since a libGDX ShaderProgram creates GL
		// objects when constructed.
		if(!initialized)
		{
			TintShader.initialized = true;
			TintShader.vertexSource = "";
			for(int i = 0; i < this.vertexLines.length; i++)
			{
				TintShader.vertexSource = TintShader.vertexSource + this.vertexLines[i] + "\n";
			}
			TintShader.fragmentSource = "";
			for(int i = 0; i < this.fragmentLines.length; i++)
			{
				TintShader.fragmentSource = TintShader.fragmentSource + this.fragmentLines[i] + "\n";
			}
			TintShader.shader = new ShaderProgram(TintShader.vertexSource, TintShader.fragmentSource);
			// A failed compile does not throw here; the compile status and the shader log are only
			// written to the Logger.
			Logger.log("Tint shader compiled: " + TintShader.shader.isCompiled());
			Logger.log(TintShader.shader.getLog());
			TintShader.shader.isCompiled();
		}
		this.tint = new Color2(1.0F, 1.0F, 1.0F, 1.0F);
		return;
	}

	public TintShader(float r, float g, float b, float a)
	{
		this("CTintShader");
		this.tint.set(r, g, b, a);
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
		this.parent.changed = true;
		((DrawableObject)this.parent).handleDrawEvent = true;
		((DrawableObject)this.parent).pixelSnapChildren = true;
		return;
	}

	@Override
	public final void handleEvent(Event event)
	{
		if(event.name.equals("draw_start"))
		{
			if(this.enabled)
			{
				DrawableObject scene = (DrawableObject)this.parent;
				Engine.batch.setShader(TintShader.shader);
				TintShader.shader.begin();
				// These names must match the fragment shader's uniform declarations; obj_a comes
				// from the parent's color alpha.
				TintShader.shader.setUniformf("r", this.tint.red);
				TintShader.shader.setUniformf("g", this.tint.green);
				TintShader.shader.setUniformf("b", this.tint.blue);
				TintShader.shader.setUniformf("a", this.tint.alpha);
				TintShader.shader.setUniformf("obj_a", scene.color.alpha);
				TintShader.shader.setUniformf("mul_r", this.mulRed);
				TintShader.shader.setUniformf("mul_g", this.mulGreen);
				TintShader.shader.setUniformf("mul_b", this.mulBlue);
				TintShader.shader.setUniformi("grayscale", this.grayscale ? 1 : 0);
				this.enabled = false;
				scene.draw(Engine.activeLayer);
				this.enabled = true;
				event.data = true;
				event.consume();
			}
		}
		else if(event.name.equals("draw_finish"))
		{
			// Runs whether or not enabled was set, passing null to setShader to remove the custom
			// shader.
			Engine.batch.setShader(null);
			event.consume();
		}
		if(!event.isHandled())
		{
			super.handleEvent(event);
		}
		return;
	}

	@Override
	public final void update(float frameTime)
	{
		super.update(frameTime);
		this.tint.update(frameTime);
		return;
	}
}
