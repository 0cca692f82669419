/*
 * Animates a list of frames and draws the current one through Engine.batch. A float cursor, frame,
 * advances in update by playSpeed times delta divided by the current frame's delay. Its integer
 * part picks the frame, and stepping past either end loops or stops, with events sent to the owner
 * and, when notifyOwner is set, broadcast as well. When the integer index changes, update rebuilds
 * cached drawing values (texture, size, origin, UV and draw scale), and the draw methods rebuild
 * them whenever currentFrameData is null. update reads owner when the frame changes and the
 * instance draw methods always read it, so it must be set first; copies start with no owner, and
 * static helpers draw an asset's frame without a sprite.
 */
package com.dranotec.engine;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Extends Copyable so engine code can duplicate sprites through copy, copyInto and clone, which
 * all end in copyInto.
 */
public final class Sprite2 extends Copyable
{

  private static void initStatics()
  {
  }
  
  //// CONSTRUCTION ////////////////////////////////////////////////////  
  public static Sprite2 create(final String name, final Asset asset)
  {
    // Only two asset types yield a sprite: a texture becomes a fresh one-frame sprite, and a
    // sprite asset is duplicated. Null or any other type falls through to the logging below and
    // returns null, so callers must check the result.
    if (asset != null)
    {
      if (asset.getType() == AssetType.TEXTURE)
      { return new Sprite2(name, asset); }
      // Sprite assets are copied and renamed.
      else if (asset.getType() == AssetType.SPRITE)
      {
        // copyInto(null) gives the caller its own frame list, delays and cursor, so animating it
        // does not move the asset's stored sprite; the copy has no owner.
        Sprite2 sp = (Sprite2)((Sprite2)asset.getData(0)).copyInto(null);
        sp.name = name;
        return sp;
      }
    }
    // A new Exception's stack trace is printed only to show the calling code; it is never thrown.
    System.err.println("ATTEMPT TO CREATE SPRITE WITH NULL/WRONG ASSET!");
    new Exception().printStackTrace();
    if (asset != null)
      Logger.log ("ATTEMPT TO CREATE SPRITE WITH WRONG ASSET TYPE! " +
                "(Sprite name: " + name + ", " +
                "asset: " + asset + ", " +
                "asset type: " + asset.getType() + ")");
    else
      Logger.log ("ATTEMPT TO CREATE SPRITE WITH NULL ASSET! " +
                "(Sprite name: " + name + ", " + 
                "asset: " + asset + ")");
    return null;
  }
  
  public static Sprite2 fromFrame(final String name, final Frame frame)
  {
    Sprite2 s;
    // Assetless sprite:
    s = new Sprite2(name, null);
    // The constructor's null-asset branch has already made an empty frames list, so this frame
    // becomes index 0.
    s.frames.add(frame);
    // With one frame, play and update return before reading delays, so none are kept.
    s.frameDelays = null;
    return s;
  }
  
  //
  ////////////////////////////////////////////////////////////////////////  
  
  private Sprite2(final String spriteName, final Asset spriteAsset)
  {
    name = spriteName;
    asset = spriteAsset;
    // A texture asset is itself one frame, stored at data index 0, and needs no delays because
    // single-frame sprites never advance. Other asset types and null get empty lists for copyInto
    // or deserialize to fill.
    if (spriteAsset != null)
    {
      if (spriteAsset.getType() == AssetType.TEXTURE)
      {
        // Create 1-frame list.
        frames = new ArrayList();
        frames.add((Frame)spriteAsset.getData(0));
        frameDelays = null;
      }
      else
      {
        frames = new ArrayList();
        frameDelays = new ArrayList();
      }
    }
    else
    {
      frames = new ArrayList();
      frameDelays = new ArrayList();
    }
    // frame is a float cursor: the integer part selects the frame and the fraction is progress
    // through it. frameDelay starts at 1 so the division in update has a nonzero divisor before
    // play loads a real delay.
    frame = 0;
    frameDelay = 1;
    lastFrameIndex = 0;
    // A null currentFrameData tells every draw method to rebuild the cached texture, size and
    // origin from the current index before drawing.
    currentFrameData = null;
    
    // Setup drawing data.
    texture = null;
    frameHeight = frameWidth = 0;
    originY = originX = 0;
    // Neutral scales until a frame's values are computed.
    uvScaleX = uvScaleY = 1;
    drawScale = 1;
    tempVector = new Vector3();
    new Matrix4();
        
    // Setup animation.
    playSpeed = 1;
    playing = false;
    looping = true;
    owner = null;
    advanceOnDraw = false;
    // By default draw overwrites the caller's UVs with the frame's.
    useUv = true;
    frameTags = null;
    notifyOwner = false;
  }
  
  //
  /////////////////////////////////////////////////////////////////////////
  // PROPERTIES ///////////////////////////////////////////////////////////
  //

  public final Asset getAsset()
  {
    return this.asset;
  }
  
  // Set this Sprite's asset that is used for copies.
  // Only works if it's actually "null".
  public final void setAsset(final Asset spriteAsset)
  {
    if (this.asset == null)
    {
      this.asset = spriteAsset;
    }
  }
  
  // Get current frame's width.
  public final int getWidth()
  {
	     
    // The cursor is floored to pick the frame. Sizes are multiplied by Units.scale, except for a
    // frame exactly one pixel tall and wider than one, whose width is divided instead: with scale
    // 2, a 10x8 frame reports 20 but a 10x1 frame reports 5. The cast truncates the result.
    final Frame f = (Frame)frames.get((int)Math.floor(frame));
    final int rawWidth = f.getWidth();
    final int rawHeight = f.getHeight();

    // Hack for 1-px textures.
    if ((rawHeight == 1) && (rawWidth != 1))
    { return (int)(rawWidth / Units.scale); }
    else
    { return (int)(rawWidth * Units.scale); }
           
  }

  // Get current frame's height.
  public final int getHeight()
  {

    // Mirror of getWidth with the axes swapped: a frame one pixel wide and taller than one divides
    // its height by Units.scale, so with scale 2 a 1x10 frame reports 5 while an 8x10 frame
    // reports 20.
    final Frame f = (Frame)frames.get((int)Math.floor(frame));
    final int rawWidth = f.getWidth();
    final int rawHeight = f.getHeight();

    // Hack for 1px textures
    if ((rawWidth == 1) && (rawHeight != 1))
    { return (int)(rawHeight / Units.scale); }
    else { return (int)(rawHeight * Units.scale); }

  }
  
  // Get width of widest frame.
  private int maxWidth()
  {
    
    // Starts at -1, so an empty frame list yields -1; sizes here are raw, not scaled.
    int maxWidth = -1;
    
    for (int i = 0; i < frames.size(); i++)
    {
      final int w = ((Frame)frames.get(i)).getWidth();
      if (w > maxWidth)
      { maxWidth = w; }
    }
    
    return maxWidth;
    
  }
  
  // Get height of tallest frame.
  private int maxHeight()
  {
    
    // Same scan as maxWidth over heights; -1 when there are no frames.
    int maxHeight = -1;
    
    for (int i = 0; i < frames.size(); i++)
    {
      final int h = ((Frame)frames.get(i)).getHeight();
      if (h > maxHeight)
      { maxHeight = h; }
    }
    
    return maxHeight;
    
  }
  
  //
  /////////////////////////////////////////////////////////////////////////
  // FRAME DATA ///////////////////////////////////////////////////////////
  //
  
  public final int getFrameCount()
  {
    
    return frames.size();
    
  }
  
  // Get current frame number.
  public final int getFrameIndex()
  {
    
    // The cast drops the fractional progress, so 2.7 reports frame 2; for the non-negative values
    // update keeps, this equals floor.
    return (int)frame;
    
  }
  
  public final float getFrame()
  {
	  
	  return this.frame;
	  
  }
  
  public final void setFrame(float frameNum)
  {
	  
	  // Unlike seekFrame, there is no clamping, no play and no cache reset: draw keeps using
	  // currentFrameData until update sees a new integer index or something clears it.
	  this.frame = frameNum;
	  
  }
  
  public final Frame getCurrentFrameData()
  {
    
    // Reads the list at the cursor directly rather than the cached currentFrameData, so it
    // reflects setFrame at once.
    return (Frame)frames.get((int)frame);
    
  }
  
  private Frame getFrameAt(int index)
  {
    
    return (Frame)frames.get(index);
    
  }
  
  private ArrayList copyFrames()
  {
    
    // Shallow copy: the list is new but the Frame objects are shared with this sprite.
    return new ArrayList(frames);
    
  }
  
  //
  /////////////////////////////////////////////////////////////////////////  
  // ANIMATION STUFF //////////////////////////////////////////////////////  
  //
  
  public final boolean isPlaying()
  {

    return playing;
    
  }
  
  public final void play()
  {
    
    // playing is set before the single-frame exit, so isPlaying reports true even though update
    // will not advance such a sprite.
    playing = true;
    final int maxFrameCount = frames.size();
    if (maxFrameCount == 1)
    { return; }
    // Wraps an out-of-range cursor by subtracting the count once: with 4 frames, 5.5 becomes 1.5.
    if (frame >= maxFrameCount)
    { frame -= maxFrameCount; }
    // A sprite without a delay list keeps playing set and its old frameDelay, and no play event is
    // sent.
    if (frameDelays == null)
    {
      System.err.println("The asset does not have frame delays loaded: " +
                         asset.getName());
      Logger.log("The asset does not have frame delays loaded: " +
                         asset.getName());
      return;
    }
    // Loads the current frame's delay, which the next update divides its step by.
    frameDelay = (Float)frameDelays.get((int)frame);
    // The owner always handles its own animation events; notifyOwner also passes the same Event to
    // Event.broadcast.
    if (owner != null)
    {
      Event event = 
        new Event(owner, 
                  EventType.GAME, 
                  "animation_play", 
                  name);
      owner.handleEvent(event);
      if (notifyOwner)
      { Event.broadcast(event); }
    }
    
  }
  
  public final void seekFrame(int frameNum)
  {
    
    // Clamp
    if (frameNum < 0)
    { frameNum = 0; }
    // Clamps into 0..size-1, so 9 on a 4-frame sprite seeks to 3 and -2 seeks to 0.
    if (frameNum >= frames.size())
    { frameNum = frames.size() - 1; }
    // Okay seek to it.
    this.frame = frameNum;
    // Clearing the cache makes the next draw rebuild from the new index even if update does not
    // run first; play then resumes animation from here.
    currentFrameData = null;
    this.play();
    
  }

  public final void restart() { seekFrame(0); }

  public final void stop()
  {
    
    // The event is sent only on a real change from playing, so repeated stop calls do not repeat
    // animation_stop; playing is cleared below in every case, including when there is no owner.
    if ((owner != null) && (playing == true))
    {
      playing = false;
      Event event = 
        new Event(owner, 
                  EventType.GAME, 
                  "animation_stop", 
                  name);
      owner.handleEvent(event);
      if (notifyOwner)
      { Event.broadcast(event); }
    }
    playing = false;
    
  }
  
  public final void jumpToFrame(int frameNum)
  {
    
    // Set frame and stop animating.
    // Clamp
    if (frameNum < 0)
    { frameNum = 0; }
    if (frameNum >= frames.size())
    { frameNum = frames.size() - 1; }
    // Okay set it.
    frame = frameNum;
    currentFrameData = null;
    // Unlike stop, animation_stop is sent whenever an owner exists, even if the sprite was already
    // stopped.
    playing = false;
    if (owner != null)
    {
      Event event = 
        new Event(owner, 
                  EventType.GAME, 
                  "animation_stop", 
                  name);
      owner.handleEvent(event);
      if (notifyOwner)
      { Event.broadcast(event); }
    }
    
  }
  
  private void addFrameTag(int frameNum, String eventName)
  {
    
    // The map is created on first use. Keys are autoboxed frame numbers, each holding event names
    // in the order added; adding the same name twice makes it fire twice.
    if (frameTags == null)
    { frameTags = new HashMap(); }
    
    ArrayList tagList = (ArrayList)frameTags.get(frameNum);
    if (tagList == null)
    {
      tagList = new ArrayList();
      frameTags.put(frameNum, tagList);
    }
    tagList.add(eventName);
    
  }

  public final void update(final float delta)
  {   

    // A single-frame sprite never advances and nothing moves while stopped; both exit before the
    // delay list is read.
    if (frames == null) { return; }
    final int maxFrameCount = frames.size();
    if (maxFrameCount == 1) { return; }
    // Never playing? Oh well.
    if (!playing) { return; }
    
    // Records the integer frame before advancing so the tag scan can tell which frames were
    // entered during this call.
    int previousFrame = (int)frame;
    // The step uses the delay stored by play or the previous update, before the refresh below, so
    // a newly entered frame's delay applies from the next call. Example: playSpeed 1, delta 0.02
    // and frameDelay 0.1 give 0.2 frames per update, so a frame lasts five updates.
    float adjDelta = (playSpeed * delta) / frameDelay;
    if (playing)
    {
      // Get current frame's delay.
      frameDelay = (Float)frameDelays.get((int)frame);    
      // Advance.
      frame += adjDelta;
    }

    // A large step can pass the end more than once; each pass subtracts the count and raises one
    // animation_loop. With 4 frames, 9.2 becomes 5.2 then 1.2, sending two events. Without looping
    // the cursor parks on the last frame, stop is called, and the cursor is then in range so the
    // loop exits.
    while (frame >= maxFrameCount)
    {
      if (looping)
      {
        // 'Loop' animation, but possibly squash a couple loops together.        
        frame -= maxFrameCount;
        if (owner != null)
        {
          Event event = 
            new Event(owner, 
                      EventType.GAME, 
                      "animation_loop",
                      name);
          owner.handleEvent(event);
          if (notifyOwner)
          { Event.broadcast(event); }
        }
      }
      else
      {
        // 'Stop' animation at end.
        frame = maxFrameCount - 1;
        this.stop();
      }  
    }

    // Negative playSpeed moves backward and wraps the same way: with 4 frames, -0.5 becomes 3.5; a
    // non-looping sprite stops at frame 0.
    while (frame < 0)
    {
      if (looping)
      {
        // 'Loop' animation, but possibly squash a couple loops together.
        frame += maxFrameCount;
        if (owner != null)
        {
          Event event = 
            new Event(owner, 
                      EventType.GAME, 
                      "animation_loop",
                      name);
          owner.handleEvent(event);
          if (notifyOwner)
          { Event.broadcast(event); }
        }
      }
      else
      {
        // 'Stop' animation at beginning.
        frame = 0;
        this.stop();
      }
    }
      
    // Clamp to within playable frames.
    if (frame > (maxFrameCount - 1e-05f))
    { frame = (maxFrameCount - 1e-05f); }
    if (frame < 0)
    { frame = 0; }
             
    // Check for got-to-frame tag events.
    if (frameTags != null)
    {
      // Tags fire only when the integer frame rose within this call, for each frame after the
      // previous one up to the new one: moving from 1.8 to 3.2 fires tags on frames 2 and 3. A
      // wrap or backward play lowers the frame, so no tags fire then. Tag events are sent to
      // owner, which must be set.
      if ((int)frame > previousFrame) // Forward 
      {
        // record all events between
        for (int i = previousFrame + 1; i <= (int)frame; i++)
        {
          ArrayList tagList = (ArrayList)frameTags.get(i);
          if (tagList != null)
          {
            for (String eventName : (ArrayList<String>)tagList)
            {
              Event event = 
                new Event(owner, 
                          EventType.GAME,
                          "animation_frame_" + eventName, 
                          name);
              owner.handleEvent(event);
              if (notifyOwner)
              { Event.broadcast(event); }
            }
          }
        }
      }
    }

    // Get frame data.
    // Frame change?
    int flr = (int)Math.floor(frame);
    // Drawing values are rebuilt only when the integer index changes, and the owner's vertex cache
    // is marked stale so it recomputes its quad.
    if (flr != lastFrameIndex)
    {

      owner.vertexCacheValid = false;

      final float drawUnits = Units.scale;
      lastFrameIndex = flr;

      // Recalculate origin and such:
      currentFrameData = (Frame)frames.get(lastFrameIndex);
      texture = currentFrameData.getTexture();
      frameWidth = currentFrameData.getWidth();
      frameHeight = currentFrameData.getHeight();

      // The origin is the frame's centre in scaled units: a 32x16 frame at scale 2 gets origin
      // (32, 16) and UV and draw scale 2.
      originX = (frameWidth * 0.5f * drawUnits);
      originY = (frameHeight * 0.5f * drawUnits);

      uvScaleX = drawUnits;
      uvScaleY = drawUnits;
      drawScale = drawUnits;

      // Hack for 1-px textures
      if (frameWidth == 1)
      {
        // A frame one pixel wide is not scaled on that axis: originX is 0.5, UV and draw scale
        // drop to 1, and originY is divided back to raw pixels, so a 1x16 frame at scale 2 gets
        // origin (0.5, 8). One-pixel-tall frames get the same treatment on the other axis.
        originX = 0.5f;
        uvScaleX = 1;
        drawScale = 1;
        if (frameHeight != 1)
        { originY /= drawUnits; }
      }
      if (frameHeight == 1) 
      {
        originY = 0.5f;
        uvScaleY = 1;
        drawScale = 1;
        if (frameWidth != 1)
        { originX /= drawUnits; } 
      }

    }

  }

  //
  ///////////////////////////////////////////////////////////////////////
  // DRAW METHOD
  //

  public final void draw(final float[] colorA, final Camera camera)
  {

      // Nothing is drawn when there is no frame list.
      if (frames == null) { return; }
      final float drawUnits = Units.scale;

      // Get current frame's texture and such. (If it's null).
      if (currentFrameData == null)
      {
        // The same cached values update computes, built here whenever the cache was cleared; see
        // update for the origin and one-pixel rules.
        currentFrameData = (Frame)frames.get((int)frame);
        texture = currentFrameData.getTexture();
        frameWidth = currentFrameData.getWidth();
        frameHeight = currentFrameData.getHeight();

        originX = (frameWidth * 0.5f * drawUnits);
        originY = (frameHeight * 0.5f * drawUnits);

        uvScaleX = drawUnits;
        uvScaleY = drawUnits;
        drawScale = drawUnits;

        // Hack for 1-px textures
        if (frameWidth == 1)
        {
          originX = 0.5f;
          uvScaleX = 1;
          drawScale = 1;
          if (frameHeight != 1)
          { originY /= drawUnits; }
        }
        if (frameHeight == 1) 
        {
          originY = 0.5f;
          uvScaleY = 1;
          drawScale = 1;
          if (frameWidth != 1)
          { originX /= drawUnits; } 
        }

      }

      // Get frame's texture in case it was loaded.
      currentFrameData.load();
      // Frames may load their texture lazily, so texture is read again after load rather than
      // trusting the cached one.
      texture = currentFrameData.getTexture();

      // colorA must hold a finished quad of 20 floats, five per corner (x, y, packed colour, u,
      // v), copied into the one static array shared by every sprite so the caller's array is left
      // unchanged. Bottom-right uses indices 10 to 14.
      System.arraycopy(colorA, 0, vertices, 0, 20);
      // Vertex Order:
      // [0]:Top-Left, [1]:Bottom-Left, [2]:Bottom-Right, [3]:Top-Right
      // Top Left = Indices 0, 1 (then 2,3,4)
      // Bottom Left = Indices 5, 6 (then 7,8,9)
      // Top Right = Indices 15, 16 (then 17,18,19)
      
      if (owner.alwaysDrawAtInt)
      {
        // Positions are floored before the camera transform, so snapping happens in world units,
        // not screen pixels.
        vertices[0] = (float)Math.floor(vertices[0]);
        vertices[1] = (float)Math.floor(vertices[1]);
        //
        vertices[5] = (float)Math.floor(vertices[5]);
        vertices[6] = (float)Math.floor(vertices[6]);
        //
        vertices[10] = (float)Math.floor(vertices[10]);
        vertices[11] = (float)Math.floor(vertices[11]);
        //
        vertices[15] = (float)Math.floor(vertices[15]);
        vertices[16] = (float)Math.floor(vertices[16]);
      }
      
      // Each corner is multiplied by the camera's view matrix and then moved by the owner's pixel
      // offset.
      Matrix4 cam = camera.getViewMatrix();
      
      // Top Left
      tempVector.set(vertices[0], vertices[1], 0);
      tempVector.mul(cam);
      vertices[0] = tempVector.x + owner.pixelOffsetX;
      vertices[1] = tempVector.y + owner.pixelOffsetY;
 
      // Bottom Left
      tempVector.set(vertices[5], vertices[6], 0);
      tempVector.mul(cam);
      vertices[5] = tempVector.x + owner.pixelOffsetX;
      vertices[6] = tempVector.y + owner.pixelOffsetY;

      // Bottom Right
      tempVector.set(vertices[10], vertices[11], 0);
      tempVector.mul(cam);
      vertices[10] = tempVector.x + owner.pixelOffsetX;
      vertices[11] = tempVector.y + owner.pixelOffsetY;

      // Top-Right
      tempVector.set(vertices[15], vertices[16], 0);
      tempVector.mul(cam);
      vertices[15] = tempVector.x + owner.pixelOffsetX;
      vertices[16] = tempVector.y + owner.pixelOffsetY;
      
      // With useUv off, the u and v values supplied in colorA are drawn as given.
      if (useUv)
      {
        vertices[3] = currentFrameData.u0;
        vertices[4] = currentFrameData.v0;
        vertices[8] = currentFrameData.u1;
        vertices[9] = currentFrameData.v1;
        vertices[13] = currentFrameData.u2;
        vertices[14] = currentFrameData.v2;
        vertices[18] = currentFrameData.u3;
        vertices[19] = currentFrameData.v3;
      }

      // Submits the 20 floats as a single textured quad.
      Engine.batch.draw(texture, vertices, 0, 20);
      
  }
  
  //
  ////////////////////////////////////////////////////////////////////////
  // draw method
  
  public final void drawInBatch(final RenderContext rc, final float[] colorA, float zoom)
  {

      if (frames == null) { return; }
      final float drawUnits = Units.scale;

      // Get current frame's texture and such. (If it's null).
      if (currentFrameData == null)
      {
        // Rebuilt exactly as in draw when the cache is empty.
        currentFrameData = (Frame)frames.get((int)frame);
        texture = currentFrameData.getTexture();
        frameWidth = currentFrameData.getWidth();
        frameHeight = currentFrameData.getHeight();

        originX = (frameWidth * 0.5f * drawUnits);
        originY = (frameHeight * 0.5f * drawUnits);

        uvScaleX = drawUnits;
        uvScaleY = drawUnits;
        drawScale = drawUnits;

        // Hack for 1-px textures
        if (frameWidth == 1)
        {
          originX = 0.5f;
          uvScaleX = 1;
          drawScale = 1;
          if (frameHeight != 1)
          { originY /= drawUnits; }
        }
        if (frameHeight == 1) 
        {
          originY = 0.5f;
          uvScaleY = 1;
          drawScale = 1;
          if (frameWidth != 1)
          { originX /= drawUnits; } 
        }

      }

      // Get frame's texture in case it was loaded.
      currentFrameData.load();
      texture = currentFrameData.getTexture();

      // Identity defaults, used as they are by the skew path and by static owners.
      float scalex = 1;
      float scaley = 1;
      float rot = 0;

      // Without skew, rc.matrix is moved by minus the origin in its local space, and its
      // translation, read into tempVector, becomes the frame's draw position for the batch's scale
      // and rotation.
      if (!owner.enableSkew)
      {
        
        Engine.batch.setColor(colorA[0], colorA[1], colorA[2], colorA[3]);
        
        // Assign other transformation matrix data
        if (!owner.isStatic)
        {
          // Owner rotation is in radians and flipped in sign for the batch's degrees, so 1.5708
          // becomes about -90. Static owners skip rotation and scale.
          rot = -owner.rotation.getValue();
          if (rot != 0)
          { rot *= (180 / 3.1415927f); }
          float[] scaleA = owner.scale.getValues();
          scalex = scaleA[0];
          scaley = scaleA[1];
        }
  
        if (zoom != 1)
        {
          // Scale is divided by zoom, so zoom 2 turns a scale of 1 into 0.5.
          scalex /= zoom;
          scaley /= zoom;
        }
        
        // Transform.
        rc.matrix.translate(-originX, -originY, 0);
        
        // Get sprite's position for after rotation and scale fix
        // from current matrix value ONLY
        rc.matrix.getTranslation(tempVector);
        
      }

      // For skewing
      float x0 = 0;
      // Corner positions for the skew path, filled only when enableSkew is on.
      float y0 = 0;
      float x1 = 0;
      float y1 = 0;
      float x2 = 0;
      float y2 = 0;
      float x3 = 0;
      float y3 = 0;
      
      // For skewing:
      if (owner.enableSkew)
      {
        
        // Work with the flipped Y skew data.
        
        float sk0x, sk0y;
        // Each skew offset moves one corner; Y values are negated to match the flipped Y axis used
        // in drawing.
        sk0x = owner.skew0.getX();
        sk0y = -owner.skew0.getY();
        //
        float sk1x, sk1y;
        sk1x = owner.skew1.getX();
        sk1y = -owner.skew1.getY();
        //
        float sk2x, sk2y;
        sk2x = owner.skew2.getX();
        sk2y = -owner.skew2.getY();
        //
        float sk3x, sk3y;
        sk3x = owner.skew3.getX();
        sk3y = -owner.skew3.getY();

        
        // useZeroPivot writes the cached origin fields themselves, so the zero origin stays for
        // later draws until the cache is rebuilt.
        if (owner.useZeroPivot)
        {
          originX = 0;
          originY = 0;
        }
                
        // Vertex order: top-left, bottom-left, bottom-right, top-right
        
        float oy2 = originY * 2;
        // Twice the origin is the full frame size in scaled units, used to step across the quad.
        float ox2 = originX * 2;
        
        // Each translate below is relative to the previous corner in the matrix's local space, so
        // it subtracts the previous skew and adds the next. With ox, oy the origin, the corners
        // sum to (-ox+sk3x, -oy+sk3y), (-ox+sk0x, oy+sk0y), (ox+sk1x, oy+sk1y) and (ox+sk2x,
        // -oy+sk2y) from the start point, each read back after the matrix's transform.
        Matrix4 mat = rc.matrix;
        
        // Top Left ==
        mat.translate(-originX + sk3x, -originY + sk3y, 0);
        mat.getTranslation(tempVector);
        x0 = tempVector.x;
        y0 = tempVector.y;
        
        // Bottom Left ==
        mat.translate(-sk3x + sk0x, oy2 - sk3y + sk0y, 0);
        mat.getTranslation(tempVector);
        x1 = tempVector.x;
        y1 = tempVector.y;
        
        // Bottom-right ==
        mat.translate(ox2 - sk0x + sk1x, -sk0y + sk1y, 0);
        mat.getTranslation(tempVector);
        x2 = tempVector.x;
        y2 = tempVector.y;

        // Top-right ==
        mat.translate(-sk1x + sk2x, -oy2 -sk1y + sk2y, 0);
        mat.getTranslation(tempVector);
        x3 = tempVector.x;
        y3 = tempVector.y;

      }

      // The translates above changed rc.matrix in place. It is restored only after every
      // translation has been read, and before anything else draws through it.
      rc.flush();

      // Snap to whole pixels if requested.
      if (owner.alwaysDrawAtInt)
      {
        // The int cast truncates toward zero, unlike the floor used by draw, so -2.7 becomes -2.
        tempVector.x = (int)tempVector.x;
        tempVector.y = (int)tempVector.y;
        if (owner.enableSkew)
        {
          x0 = (int)x0;
          y0 = (int)y0;
          x1 = (int)x1;
          y1 = (int)y1;
          x2 = (int)x2;
          y2 = (int)y2;
          x3 = (int)x3;
          y3 = (int)y3;
        }
      }

      // Add in placement offset.
      tempVector.x += owner.pixelOffsetX;
      tempVector.y += owner.pixelOffsetY;
      
      if (owner.enableSkew)
      {
        
        if (owner.enableVertexColor)
        {
          
          // Each corner's colour is the tint multiplied channel by channel by the owner's colour
          // for that corner: vertexColor0 bottom-left, 1 bottom-right, 2 top-right, 3 top-left.
          float cf = Color.toFloatBits(colorA[0] * owner.vertexColor0.red, 
                                       colorA[1] * owner.vertexColor0.green, 
                                       colorA[2] * owner.vertexColor0.blue, 
                                       colorA[3] * owner.vertexColor0.alpha);
          float cf2 = Color.toFloatBits(colorA[0] * owner.vertexColor1.red, 
                                        colorA[1] * owner.vertexColor1.green, 
                                        colorA[2] * owner.vertexColor1.blue, 
                                        colorA[3] * owner.vertexColor1.alpha);
          float cf3 = Color.toFloatBits(colorA[0] * owner.vertexColor2.red, 
                                        colorA[1] * owner.vertexColor2.green, 
                                        colorA[2] * owner.vertexColor2.blue, 
                                        colorA[3] * owner.vertexColor2.alpha);
          float cf4 = Color.toFloatBits(colorA[0] * owner.vertexColor3.red, 
                                        colorA[1] * owner.vertexColor3.green, 
                                        colorA[2] * owner.vertexColor3.blue, 
                                        colorA[3] * owner.vertexColor3.alpha);
          
          // The quad is listed bottom-left, bottom-right, top-right, top-left with UVs from 0 to
          // 1, so skewed sprites show the whole texture regardless of the frame's region. A new
          // array is allocated for each draw.
          Engine.batch.draw(texture, new float[]{x1, y1, cf, 0, 0, 
                                              x2, y2, cf2, 1, 0,
                                              x3, y3, cf3, 1, 1,
                                              x0, y0, cf4, 0, 1},
                                              0, 20);
          
        }
        else
        {

          // Else just use solid color vertices.
          float cf = Color.toFloatBits(colorA[0], colorA[1], colorA[2], colorA[3]);
          
          Engine.batch.draw(texture, new float[]{x1, y1, cf, 0, 0, 
                                              x2, y2, cf, 1, 0,
                                              x3, y3, cf, 1, 1,
                                              x0, y0, cf, 0, 1},
                                              0, 20);

        }
        
      }
      else
      {
        
        // Draw the whole texture if the frame has no region.
        if (currentFrameData.srcX == -1) // -1 region = no region
        {
          // Pivot 0,0 rotates and scales about the draw position; the frame size is multiplied by
          // drawScale and the owner scale.
          Engine.batch.draw(texture, 
                          tempVector.x, tempVector.y,
                          0, 0,
                          frameWidth, frameHeight, 
                          scalex * drawScale, scaley * drawScale, rot, 
                          0, 0, 
                          frameWidth, frameHeight, 
                          false, false);
        }
        else
        {
          // A region draws only its source rectangle, at srcWidth by srcHeight.
          Engine.batch.draw(texture, 
                          tempVector.x, tempVector.y, 
                          0, 0,
                          currentFrameData.srcWidth, currentFrameData.srcHeight, 
                          scalex * drawScale, scaley * drawScale, rot, 
                          currentFrameData.srcX, currentFrameData.srcY, 
                          currentFrameData.srcWidth, currentFrameData.srcHeight, 
                          false, false);
        }
        
      }
      
      // advanceOnDraw steps one whole frame per draw, wraps to 0, and clears the cache so the next
      // draw rebuilds: with 3 frames, 2.5 goes to 0.
      if (this.advanceOnDraw == true)
      {
          currentFrameData = null;
          frame += 1;
          if (frame >= frames.size())
          { frame = 0; }
      }
      
  }
  
  /**
   * Draws the current frame at (dx, dy) with angle in radians and scales scx, scy, combining the
   * caller's origin with the cached one for both placement and pivot.
   */
  private void drawRotated(final float dx, final float dy, 
      final float angle,
      final float scx, final float scy,
      final float originX2, final float originY2,
      final float[] colorA)
  {

      if (frames == null) { return; }
      final float drawUnits = Units.scale;

      // Get current frame's texture and such. (If it's null).
      if (currentFrameData == null)
      {
        currentFrameData = (Frame)frames.get((int)frame);
        texture = currentFrameData.getTexture();
        frameWidth = currentFrameData.getWidth();
        frameHeight = currentFrameData.getHeight();

        originX = (frameWidth * 0.5f * drawUnits);
        originY = (frameHeight * 0.5f * drawUnits);

        uvScaleX = drawUnits;
        uvScaleY = drawUnits;
        drawScale = drawUnits;

        // Hack for 1-px textures
        if (frameWidth == 1)
        {
          originX = 0.5f;
          uvScaleX = 1;
          drawScale = 1;
          if (frameHeight != 1)
          { originY /= drawUnits; }
        }
        if (frameHeight == 1) 
        {
          originY = 0.5f;
          uvScaleY = 1;
          drawScale = 1;
          if (frameWidth != 1)
          { originX /= drawUnits; } 
        }

      }

      // Get frame's texture in case it was loaded.
      currentFrameData.load();
      texture = currentFrameData.getTexture();

      Engine.batch.setColor(colorA[0], colorA[1], colorA[2], colorA[3]);

      // Shifts the draw position by the difference between the cached and caller origins in
      // unscaled units, with y negated: scale 2, originX 16 and originX2 4 give dx - 6.
      float drawX = dx - ((originX - originX2) / drawUnits);
      float drawY = -dy - ((originY - originY2) / drawUnits);

      // Snap to whole pixels if requested.
      if (owner.alwaysDrawAtInt)
      {
        drawX = (int)drawX;
        drawY = (int)drawY;
      }
      
      // Add in placement offset.
      drawX += owner.pixelOffsetX;
      drawY += owner.pixelOffsetY;
      
      // Radians to degrees with the sign flipped; 3.1415927f is pi, so pi/2 becomes -90.
      float degrees = (180 * -angle) / 3.1415927f;
      // Regionless...
      if (currentFrameData.srcX == -1) // -1 region = no region
      {
        // The pivot sums both origins and divides by the UV scale; at scale 2, origins 16 and 4
        // give 10.
        Engine.batch.draw(texture, 
                        drawX, drawY,
                        (originX2 + originX) / uvScaleX, (-originY2 + originY) / uvScaleY,
                        frameWidth, frameHeight, 
                        scx * drawScale, scy * drawScale,
                        degrees, 
                        0, 0, 
                        frameWidth, frameHeight, 
                        false, false);
      }
      else
      {
        // The destination stays frameWidth by frameHeight while the source rectangle comes from
        // the region.
        Engine.batch.draw(texture, 
                        drawX, drawY,
                        (originX2 + originX) / uvScaleX, (-originY2 + originY) / uvScaleY,
                        frameWidth, frameHeight, 
                        scx * drawScale, scy * drawScale,
                        degrees, 
                        currentFrameData.srcX, currentFrameData.srcY, 
                        currentFrameData.srcWidth, currentFrameData.srcHeight,
                        false, false);
      }

      // Unlike drawInBatch, the cache is not cleared here, so the next draw still uses the
      // previous frame's data until update sees the new index.
      if (this.advanceOnDraw == true)
      {
          frame += 1;
          if (frame >= frames.size())
          { frame = 0; }
      }
      
  }
  
  //
  ////////////////////////////////////////////////////////////////////////////
  // ASSET DRAWING
  //
  
  public static void drawAsset(final Asset asset, 
                               final int frameNo,
                               final float x, final float y,
                               final float angle,
                               final float scx, final float scy,
                               final float ox2, final float oy2,
                               final float[] colorA)
  {

    // Bad assets are logged and skipped.
    if (asset.isBad()) 
    {
      Logger.log("Can't draw bad asset!");
      return;
    }

    Frame currentFrameData;
    
    // A sprite asset picks frame frameNo from its stored sprite, rejecting indices outside
    // 0..count-1; any other asset is read as a single Frame and frameNo is ignored.
    if (asset.getType() == AssetType.SPRITE)
    {
      Sprite2 spr = (Sprite2)asset.getData(0);
      if ((frameNo < 0) || (frameNo >= spr.getFrameCount()))
      {
        Logger.log("Invalid frame given to drawSprite: " + frameNo);
        return;
      }
      currentFrameData = (Frame)spr.frames.get(frameNo);
    }
    else
    {
      currentFrameData = (Frame)asset.getData(0);
    }
    
    // Get frame's texture in case it was loaded.
    currentFrameData.load();

    Texture texture;
    
    texture = currentFrameData.getTexture();

    // Same origin and one-pixel rules as update, kept in locals so no sprite state changes.
    final float drawUnits = Units.scale;
    final int frameWidth = currentFrameData.getWidth();
    final int frameHeight = currentFrameData.getHeight();
    float originX = (frameWidth * 0.5f * drawUnits);
    float originY = (frameHeight * 0.5f * drawUnits);
    float uvScaleX = drawUnits;
    float uvScaleY = drawUnits;
    float drawScale = drawUnits;

    // Hack for 1-px textures
    if (frameWidth == 1)
    {
      originX = 0.5f;
      drawScale = 1;
      uvScaleX = 1;
      if (frameHeight != 1)
      { originY /= drawUnits; }
    }
    if (frameHeight == 1) 
    {
      originY = 0.5f;
      drawScale = 1;
      uvScaleY = 1;
      if (frameWidth != 1)
      { originX /= drawUnits; } 
    }
    
    // The tint is applied before the null-texture exit, so it stays set on the batch even when
    // nothing is drawn.
    Engine.batch.setColor(colorA[0], colorA[1], colorA[2], colorA[3]);

    if (texture == null) 
    { return; }

    // Centres the frame on (x, y) with y negated: a 32-pixel-wide frame at scale 2 has originX 32
    // and draws from x - 16.
    final float drawX = x - (originX / drawUnits);
    final float drawY = -y - (originY / drawUnits);

    if (currentFrameData.srcX == -1) // -1 region = no region
    {
      // The pivot is the centre in raw pixels, so rotation and scaling happen about the frame's
      // middle; angle is radians turned into negated degrees.
      Engine.batch.draw(texture, 
                      drawX, drawY,
                      originX / uvScaleX, originY / uvScaleY,
                      frameWidth, frameHeight, 
                      scx * drawScale, scy * drawScale,
                      (-angle * 180) / 3.1415927f,
                      0, 0, 
                      frameWidth, frameHeight, 
                      false, false);
    }
    else
    {
      Engine.batch.draw(texture, 
                      drawX, drawY, 
                      originX / uvScaleX, originY / uvScaleY,
                      frameWidth, frameHeight, 
                      scx * drawScale, scy * drawScale,
                      (-angle * 180) / 3.1415927f,
                      currentFrameData.srcX, currentFrameData.srcY, 
                      currentFrameData.srcWidth, currentFrameData.srcHeight,
                      false, false);
    }
    
    
  }
  
  // Draws an asset through the render context's transform matrix.
  public static void drawAssetTransformed(final Asset asset, 
      final float x, final float y,
      float angle,
      float xscale, float yscale,
      final float ox2, final float oy2,
      final float[] colorA, final RenderContext rc, final float zoom)
  {

    if (asset.isBad()) 
    {
      Logger.log("Can't draw bad asset!");
      return;
    }
    
    // rc.matrix is changed in place: moved to (x, -y), rotated about z and scaled, then shifted by
    // minus the origin; its translation is read before rc.flush.
    Matrix4 mat = rc.matrix;
    mat.translate(x, -y, 0);
    
    // Resolve rotation and scale
    if (angle != 0)
    {
      // Rotation and scale go into the matrix so they decide where the origin-shifted corner
      // lands; the same angle and scale are passed to the batch again for the image itself.
      mat.rotate(0, 0, 1, (-angle * 180) / 3.1415927f);
    }
    if (xscale != 1 || yscale != 1)
    {
      mat.scale(xscale, yscale, 0);
    }

    Frame currentFrameData;
    // Only the asset's first data item is drawn, as a Frame.
    currentFrameData = (Frame)asset.getData(0);

    // Get frame's texture in case it was loaded.
    currentFrameData.load();

    Texture texture;
    
    texture = currentFrameData.getTexture();

    final float drawUnits = Units.scale;
    final int frameWidth = currentFrameData.getWidth();
    final int frameHeight = currentFrameData.getHeight();
    float originX = (frameWidth * 0.5f * drawUnits);
    float originY = (frameHeight * 0.5f * drawUnits);
    
    float drawScale = drawUnits;

    // Hack for 1-px textures
    if (frameWidth == 1)
    {
      originX = 0.5f;
      drawScale = 1;
      if (frameHeight != 1)
      { originY /= drawUnits; }
    }
    if (frameHeight == 1) 
    {
      originY = 0.5f;
      drawScale = 1;
      if (frameWidth != 1)
      { originX /= drawUnits; } 
    }

    Engine.batch.setColor(colorA[0], colorA[1], colorA[2], colorA[3]);

    // Converted in place to negated degrees for the batch.
    if (angle != 0)
    { angle *= (-180 / 3.1415927f); }
    // Additional scaling based on zoom.
    if (zoom != 1)
    {
      // Zoom divides only the scale passed to the batch; the matrix already holds the undivided
      // scale.
      xscale = xscale / zoom;
      yscale = yscale / zoom;
    }
    
    // Transform.
    mat.translate(-originX, -originY, 0);
    // The read must come before rc.flush, which restores the matrix.
    Vector3 translation = rc.matrix.getTranslation(new Vector3());
    
    rc.flush();

    if (currentFrameData.srcX == -1) // -1 region = no region
    {
      // Pivot 0,0 rotates about the computed position.
      Engine.batch.draw(texture, 
                      translation.x, translation.y,
                      0, 0,
                      frameWidth, frameHeight, 
                      xscale * drawScale, yscale * drawScale,
                      angle,
                      0, 0, 
                      frameWidth, frameHeight, 
                      false, false);
    }
    else
    {
      Engine.batch.draw(texture, 
                      translation.x, translation.y, 
                      0, 0,
                      currentFrameData.srcWidth, currentFrameData.srcHeight, 
                      xscale * drawScale, yscale * drawScale,
                      angle, 
                      currentFrameData.srcX, currentFrameData.srcY, 
                      currentFrameData.srcWidth, currentFrameData.srcHeight,
                      false, false);
    }
    
  }
  
  //
  ////////////////////////////////////////////////////////////////////////
  
  @Override
  public final Copyable copy()
  {
    
    return copyInto(null);
    
  }
  
  // Makes a copy of the Sprite. Copies asset.
  @Override
  public final Copyable copyInto(Copyable obj)
  {
    
    // A null target gets a new instance; otherwise the given Sprite2 is overwritten and returned.
    if (obj == null)
    { obj = new Sprite2(name, asset); } // create new instance
    Sprite2 n = (Sprite2)obj;
    n.asset = asset;
    // The target's frame list is refilled with the same Frame objects, so frames are shared, not
    // duplicated.
    n.frames.clear();
    n.frames.addAll(frames);
    // A source without delays makes the target delayless too; otherwise the target's list is
    // created if needed and refilled.
    if (frameDelays == null) { n.frameDelays = null; }
    else
    {
      if (n.frameDelays == null)
      { n.frameDelays = new ArrayList(); }
      n.frameDelays.clear();
      n.frameDelays.addAll(frameDelays);
    }
    n.playing = playing;
    n.frame = frame;
    n.frameDelay = frameDelay;
    // The copy is never attached to this sprite's owner; it needs its own before update or
    // drawing.
    n.owner = null;
    n.name = name;
    n.looping = looping;
    n.playSpeed = playSpeed;
    n.advanceOnDraw = advanceOnDraw;
    // Clearing the cache makes the copy rebuild its drawing values on first draw.
    n.currentFrameData = null;
    n.notifyOwner = notifyOwner;
    n.frameTags = null;
    if (frameTags != null)
    {
      // Tags are rebuilt through addFrameTag for keys 0 to size inclusive, giving the copy its own
      // map and lists; tags stored under other keys are not copied.
      for (int i = 0; i <= frames.size(); i++)
      {
        ArrayList tagList = (ArrayList)frameTags.get(i);
        if (tagList != null)
        {
          for (String eventName : (ArrayList<String>)tagList)
          {
            n.addFrameTag(i, eventName);
          }
        }
      }
    }
    return n;
    
  }
  
  // Serialize
  public final void serialize(final DataWriter writer)
  {
    
    // Writes only the name, the asset name and, unless the owner has simple_serialize, playback
    // state; frames, delays and tags are not written, so deserialize rebuilds frames from the
    // named asset. Both asset and owner must be set.
    writer.beginObject("Sprite");
    writer.writeString("name", name);
    writer.writeString("asset", asset.getName());
    if (!owner.hasFlag("simple_serialize")) // Simple serialization excludes animation data.
    {
      writer.writeBoolean("is_playing", playing);
      writer.writeFloat("current_frame", frame);
      writer.writeBoolean("is_looping", looping);
      writer.writeFloat("play_speed", playSpeed);
      writer.writeBoolean("advance_on_draw", advanceOnDraw);
    }
    writer.endObject();
    
  }
  
  // Deserialize
  public static Sprite2 deserialize(final String data)
  {
    
    // Keys are applied in the order read: name must come before asset because create uses the name
    // read so far, and playback keys need a sprite already made by asset or frame_data.
    final DataReader reader = new DataReader(data);
    String layerName;
    
    // Cast correct?
    if (!reader.getHeader().equals("<Sprite>"))
    { 
      // A wrong header raises a data_cast_fail error event but parsing still continues.
      ErrorReport e = ErrorReport.create("data_cast_fail");
      e.addLine(reader.getHeader() + " =/= <Sprite>");
      Event.raise(null, EventType.ERROR, "data_cast_fail", e);
    }
    
    Sprite2 spr = null;
    String name = "";
    boolean useAbsolutePath = false;
    
    while (reader.hasNext())
    {
      
      layerName = reader.readString();
      
      if (layerName.equals("name"))
      {
        name = reader.readString();
      }
      else if (layerName.equals("asset"))
      {
        spr = Sprite2.create(name, Asset.load(reader.readString()));
      }
      else if (layerName.equals("use_absolute_path"))
      {
        useAbsolutePath = reader.readBoolean();
      }
      else if (layerName.equals("frame_data"))
      {
        if (spr == null)
        {
          // The first frame_data entry without an asset starts an assetless sprite whose lists are
          // then filled entry by entry.
          spr = new Sprite2(name, null);
        }
        // Frame data is written as delay_assetName.
        String testName = reader.readString();
        try
        {
          // Split off the delay, then load the frame's asset.
          float delay = Float.parseFloat(testName.substring(0, testName.indexOf("_")));
          // Entries split at the first underscore: with name hero, 0.1_walk0 gives delay 0.1 and
          // loads hero/walk0, or just walk0 once use_absolute_path has been read as true.
          testName = testName.substring(testName.indexOf("_") + 1);
          Asset frameAsset;
          if (!useAbsolutePath)
          {
            frameAsset = Asset.load(name + "/" + testName);
          }
          else
          {
            frameAsset = Asset.load(testName);
          }
          // A bad asset is turned into an exception so it reaches the same error report.
          if (frameAsset.isBad())
          { throw new Exception(); }
          // A frame asset is added as it is; otherwise the asset's sprite supplies its current
          // frame.
          if (frameAsset.getData(0) instanceof Frame)
          { spr.frames.add((Frame)frameAsset.getData(0)); }
          else
          { spr.frames.add(((Sprite2)frameAsset.getData(0)).getCurrentFrameData()); }
          // The delay is appended only after its frame, keeping the two lists aligned by index.
          spr.frameDelays.add(delay);
        }
        catch (Exception ex)
        {
          // A failed entry adds nothing and raises bad_frame_data; parsing goes on with the next
          // key.
          ex.printStackTrace();
          ErrorReport e = ErrorReport.create("bad_frame_data");
          e.addLine("Check to make sure your datafile's sprite name is correct.");
          e.addLine(ErrorReport.describe(ex));
          Event.raise(null, EventType.ERROR, "bad_frame_data", e);
        }
      }
      else if (layerName.equals("is_playing"))
      {
        spr.playing = reader.readBoolean();
      }
      else if (layerName.equals("current_frame"))
      {
        spr.frame = reader.readFloat();
      }
      else if (layerName.equals("is_looping"))
      {
        spr.looping = reader.readBoolean();
      }
      else if (layerName.equals("play_speed"))
      {
        spr.playSpeed = reader.readFloat();
      }
      else if (layerName.equals("advance_on_draw"))
      {
        spr.advanceOnDraw = reader.readBoolean();
      }
      else if (layerName.equals("frame_tag"))
      {
        // A tag is read as a frame number followed by an event name.
        int frameNum = reader.readInt();
        String tagEvent = reader.readString();
        spr.addFrameTag(frameNum, tagEvent);
      }
      
    }

    if (spr == null) // No data = at least return a NEW one, instead of a null one.
    {
      return new Sprite2("sprite", null);
    }
    
    return spr;
    
  }
  
  @Override
  public final Object clone()
  {
    
    // Returns an independent Sprite2 through copyInto.
    return copyInto(null);
    
  }
  
  
  //////////////////////////////////////////////////////////////////////////////
    
  Asset asset;
  
  // Internal animation variables.
  private List frames;
  /**
   * One Float delay per frame, parallel to frames, or null for sprites that never read delays.
   */
  private List frameDelays;
  /**
   * Read by update; set by play, stop, jumpToFrame, copyInto and deserialize.
   */
  boolean playing;
  //
  float frame;
  /**
   * Delay of the current frame, dividing each update's step.
   */
  private float frameDelay;
  private boolean paused;
  
  /**
   * Integer frame that update last built the cached drawing values below for.
   */
  private int lastFrameIndex;
  /**
   * Null means the draw methods must rebuild texture, size, origin and scales before use.
   */
  private Frame currentFrameData;
  private Texture texture;
  private int frameWidth, frameHeight;
  /**
   * Half the frame size in scaled units, or 0.5 on a one-pixel axis.
   */
  private float originX, originY;
  private float uvScaleX, uvScaleY;
  /**
   * Multiplier applied to the sprite's scale when drawing; 1 for one-pixel frames.
   */
  private float drawScale;
  
  /**
   * Per-instance scratch vector for corner and translation math.
   */
  private Vector3 tempVector;
  
  private static float defaultSpeed;   
  
  /**
   * Quad buffer shared by every instance; draw fills and submits it within one call.
   */
  private static float vertices[];
  
  static
  {
    Color.toFloatBits(1, 1, 1, 1);
    vertices = new float[20];
  }
  
  // DO NOT CLONE, SERIALIZE, COPYTO!!
  private Matrix4 transform;

  /**
   * Receives animation events and supplies the flags, offsets, transforms and skew data used when
   * drawing; must be set before update or drawing.
   */
  public DrawableObject owner;
  
  /**
   * Sent as the payload of every animation event and used as the folder for relative frame paths
   * in deserialize.
   */
  public String name;
  
  public boolean looping;
  /**
   * Multiplies delta in update; negative values play backward.
   */
  public float playSpeed;
  public boolean advanceOnDraw;
  public boolean useUv;
  
  /**
   * Maps frame numbers to lists of event names, each fired as animation_frame_ plus the name when
   * update enters that frame.
   */
  private HashMap frameTags;
  
  /**
   * When true, animation events go to Event.broadcast as well as to the owner.
   */
  public boolean notifyOwner;

}
