package com.dranotec.window;

import com.dranotec.engine.Color2;
import com.dranotec.engine.DrawableObject;
import com.dranotec.engine.GameObject;
import com.dranotec.engine.Point;

/**
 * A drop shadow for a window part (the caster): a darkened copy of the caster's picture, put
 * beside it in its parent and offset down and right. Added as a component, it keeps the shadow on
 * the caster every update unless switches.fixedInPlace is set. A null caster casts no shadow.
 */
public final class ShadowEffect extends GameObject {

  /** The shadow's switches. */
  public final Switches switches = new Switches();

  private final DrawableObject caster;
  private final Color2 color;
  private final Point offset;
  private final DrawableObject holder;
  private DrawableObject shadow;

  /**
   * @param caster The object that casts the shadow, or null for none.
   * @param color The shadow colour; null gives half-transparent black.
   * @param offset The shadow's offset from the caster; null gives (6, 6).
   * @param holder The object the shadow is put in; null gives the caster's parent.
   */
  public ShadowEffect(DrawableObject caster, Color2 color, Point offset, DrawableObject holder) {
    super("shadow_effect");
    this.caster = caster;
    this.color = color == null ? new Color2(0f, 0f, 0f, 0.5f) : color;
    this.offset = offset == null ? Point.create(6f, 6f) : offset;
    this.holder = holder;
  }

  /** Puts the shadow on the caster again: size, place, depth and whether it shows. */
  public void refresh() {
    if (caster == null) {
      return;
    }
    DrawableObject into = holder != null ? holder : (DrawableObject) caster.getParent();
    if (into == null) {
      return;
    }
    if (shadow == null) {
      shadow = DrawableObject.create("shadow");
      shadow.addFlag("unserializable");
      caster.graphics.copyInto(shadow.graphics);
    }
    if (shadow.getParent() != into) {
      into.addChild(shadow);
    }
    shadow.color.set(color.red, color.green, color.blue, color.alpha);
    shadow.scale.set(caster.scale.getX(), caster.scale.getY());
    shadow.location.set(caster.location.getX() + offset.getX(), caster.location.getY() + offset.getY(),
      caster.location.getZ() + (switches.inFront ? 0.5f : -0.5f));
    shadow.isInvisible = !switches.isEnabled();
  }

  @Override
  public void update() {
    super.update();
    if (!switches.fixedInPlace) {
      refresh();
    }
  }

  /** Switches of a ShadowEffect. */
  public static final class Switches {
    /** Keep the shadow where the last refresh() put it instead of following the caster. */
    public boolean fixedInPlace = true;
    /** The shadow is shown. */
    public boolean enabled = false;
    /** The shadow is drawn in front of the caster instead of behind it. */
    public boolean inFront = false;

    public boolean isEnabled() {
      return enabled;
    }
  }
}
