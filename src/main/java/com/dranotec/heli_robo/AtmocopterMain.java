/*
 * Desktop launcher: it records the desktop platform and the command-line arguments on the shared
 * Engine fields, sets JVM properties and a fixed, non-resizable 960x540 vsynced window with 8
 * samples and 8 stencil bits, adds shader prelude code, and then starts an LWJGL application that
 * runs GameApplication.
 */
package com.dranotec.heli_robo;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.dranotec.engine.Engine;
import com.dranotec.engine.Platform;

import java.util.ArrayList;

import javax.swing.JFrame;

public class AtmocopterMain extends JFrame {
	
	public static void main(String[] args) {
		// These Engine fields are filled before the LwjglApplication is constructed, so they
		// already hold desktop values when the game starts.
		Engine.platform = Platform.DESKTOP;
		Engine.args = new ArrayList<String>();
		for (String arg : args) {
			Engine.args.add(arg);
		}
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Atmocopter");
		System.setProperty("org.lwjgl.opengl.Display.enableHighDPI", "true");
		LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
		cfg.title = "Atmocopter";
		cfg.samples = 8;
		cfg.stencil = 8;
		cfg.resizable = false;
		cfg.vSyncEnabled = true;
		cfg.width = 960;
		cfg.height = 540;
		// Shaders are written in GLSL 1.x style and mapped onto a 1.40 context
		ShaderProgram.prependVertexCode = "#version 140\n#define varying out\n#define attribute in\n";
		// The fragment prelude declares fragColor as the output and renames gl_FragColor and
		// texture2D onto it and texture.
		ShaderProgram.prependFragmentCode = "#version 140\n#define varying in\n#define texture2D texture\n#define gl_FragColor fragColor\nout vec4 fragColor;\n";
		new LwjglApplication(new GameApplication(), cfg);
	}

}
