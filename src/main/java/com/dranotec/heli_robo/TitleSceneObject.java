package com.dranotec.heli_robo;

import com.dranotec.engine.GameObject;

/**
 * The component that marks a built title scene (TitleScene.buildScene adds one).
 */
public final class TitleSceneObject extends GameObject {
    public TitleSceneObject() {
        super("title_scene_object");
    }
}
