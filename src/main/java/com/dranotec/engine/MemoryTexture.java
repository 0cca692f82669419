package com.dranotec.engine;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Represents the possibly-modifiable contents of a frame.
 */
public final class MemoryTexture extends Frame {
    
    /**
     * CPU-side copy of the image. All edits go here and reach the GPU texture only when flush()
     * runs.
     */
    private Pixmap pixmap;
    private int width = 0;
    private int height = 0;
    /**
     * Starts true so the first flush() uploads the pixmap even if nothing has been edited yet.
     */
    private boolean dirty = true;
    
    /**
     * Creates a new, empty memory texture. The dimensions are taken from the
     * pixmap once one is loaded.
     * @param width Unused.
     * @param height Unused.
     */
    private MemoryTexture(int width, int height) {
        // The width and height arguments are ignored; fromString sets the fields from the loaded
        // pixmap.
        super("memory_texture", null);
    }
    
    /**
     * Flushes the changes made to the texture by writing it to the video card.
     * Does nothing if there are no changes to flush.
     */
    @Override
    public final void flush() {
        if(dirty) {
            // Cleared before the upload, so any number of edits since the last flush cost one
            // texture draw.
            dirty = false;
            texture.draw(pixmap, 0, 0);
        }
    }
    
    /**
     * Can off-thread operations currently be performed on this frame?
     * @return Always true.
     */
    @Override
    public final boolean isReady() {
        return true;
    }
    
    /**
     * Draws the source frame onto this memory-editable frame.
     * 
     * @param source The frame to draw.
     */
    private void drawTexture(Frame source) {
        TextureData data;
    
        data = source.getTexture().getTextureData();
        
        if(data.isPrepared() == false) {
            // consumePixmap may only be called on prepared texture data, so prepare it first.
            data.prepare();
        }
        
        Pixmap tempPixmap = data.consumePixmap();
        
        // Drawn at the origin with no scaling; any part of the source outside this pixmap is
        // clipped.
        pixmap.drawPixmap(tempPixmap, 0, 0);
        dirty = true;
        
        if(data.disposePixmap()) {
            tempPixmap.dispose();
        }
    }
    
    /**
     * Copies the contents of the memory frame into another memory frame.
     * The dimensions of the two frames must be equal.
     * 
     * @param frame The frame contents to copy into.
     */
    private void copyInto(MemoryTexture frame) {
        // Frames of different sizes are left untouched, and nothing signals that the copy was
        // skipped.
        if(frame.getWidth() != getWidth()
        || frame.getHeight() != getHeight()) {
            return;
        }
        
        TextureData data = getTexture().getTextureData();
        
        if(data.isPrepared() == false) {
            data.prepare();
        }
        
        Pixmap pixmap = data.consumePixmap();
        
        frame.getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        // Writes straight into the target's GPU texture and into the target's pixmap. The target's
        // dirty flag is left as it was.
        frame.getTexture().draw(pixmap, 0, 0);
        frame.pixmap.drawPixmap(pixmap, 0, 0);
    }
    
    /**
     * Gets the RGBA values for the specified pixel on the frame.
     * 
     * @param x The x coordinate of the pixel.
     * @param y The y coordinate of the pixel.
     * @return An float array of size 4 containing the RGBA values of the pixel.
     */
    private float[] getPixelColor(int x, int y) {
        // Out-of-range coordinates return null rather than an array, so callers must check for
        // null.
        if(x < 0 
        || y < 0 
        || x >= getWidth() 
        || y >= getHeight()) {
            return null;
        }
        
        int encodedColor = pixmap.getPixel(x, y);

        // Unpacks RGBA8888, with red in the top byte. For example, 0xFF8000FF gives {1.0, 0.502,
        // 0.0, 1.0}. The unsigned shift keeps a set top bit from turning the red value negative.
        return new float[] { 
                            ((encodedColor & 0xff000000) >>> 24) / 255f,
                            ((encodedColor & 0x00ff0000) >>> 16) / 255f,
                            ((encodedColor & 0x0000ff00) >>> 8) / 255f,
                            ((encodedColor & 0x000000ff)) / 255f};
    }
    
    /**
     * Sets the color of the specified pixel using the specified RGBA values.
     * 
     * @param color The RGBA values to pass to the color.
     * @param x The x coordinate of the pixel.
     * @param y The y coordinate of the pixel.
     */
    private void setPixelColor(float[] color, int x, int y) {
        if(x < 0 
        || y < 0 
        || x >= getWidth() 
        || y >= getHeight()) {
            // Out-of-range writes are dropped and do not mark the frame dirty.
            return;
        }
        
        pixmap.drawPixel(x, y, Color.rgba8888(color[0], color[1], color[2], color[3]));
        
        dirty = true;
    }
    
    /**
     * Fills this frame with the specified RGBA color.
     * 
     * @param r The red value of the color.
     * @param g The green value of the color.
     * @param b The blue value of the color.
     * @param a The alpha value of the color.
     */
    private void fillColor(float r, float g, float b, float a) {
        // setColor changes the pixmap's current colour, which the pixmap keeps for later fill and
        // drawLine calls.
        pixmap.setColor(Color.rgba8888(r, g, b, a));
        pixmap.fill();
        dirty = true;
    }
    
    /**
     * Draws a line on the frame using the specified coordinates and RGBA color.
     * 
     * @param color An array containing the RGBA values.
     * @param x1 The first x coordinate.
     * @param y1 The first y coordinate.
     * @param x2 The second x coordinate.
     * @param y2 The second y coordinate.
     */
    private void drawLine(float[] color, int x1, int y1, int x2, int y2) {
    	pixmap.setColor(Color.rgba8888(color[0], color[1], color[2], color[3]));
    	pixmap.drawLine(x1, y1, x2, y2);
    	dirty = true;
    }
    
    /**
     * Saves the texture to a file.
     * The file will be created or overwritten if needed.
     * If the filename does not end with .png, this extension will be appended
     * to the end of the filename.
     * 
     * @param filename The name of the file to save to.
     */
    @Override
    public final void saveToFile(String filename) {
        // Pushes pending edits to the texture first. The PNG itself is written from the pixmap.
        flush();
        
        // The check is case-sensitive: "shot" becomes "shot.png", and "shot.PNG" becomes
        // "shot.PNG.png".
        if(filename.endsWith(".png") == false) {
            filename += ".png";
        }
        
        // A bare FileHandle built from a string is a plain file-system path, not resolved through
        // Gdx.files.
        FileHandle fileHandle = new FileHandle(filename);
        
        PixmapIO.writePNG(fileHandle, pixmap);
        
        Logger.log("Saved texture to file: " + filename);
    }
    
    /**
     * Gets the direct buffer that stores the texture data.
     * 
     * @return The buffer that stores the texture data.
     */
    private ByteBuffer getPixelBuffer() {
        // This is the pixmap's own buffer. Writing to it changes the image without setting dirty,
        // so flush() will not upload those writes.
        return pixmap.getPixels();
    }
    
    /**
     * Creates a memory texture from an encoded image packed into a string.
     * <p>
     * Each pair of bytes of the string's UTF-8 form gives one byte of the
     * image: the second byte as it is when the first byte is zero, otherwise
     * the second byte minus 128.
     * 
     * @param string The string to read the image from.
     * @return The newly-created memory texture (not drawn to screen).
     */
    private static MemoryTexture fromString(String string) {
        MemoryTexture tex = new MemoryTexture(0, 0);
        // The UTF-8 form must have an even length. With an odd length, the last bytes[i + 1] reads
        // past the end of the array.
        byte[] bytes = string.getBytes(Charset.forName("UTF-8"));
        byte[] tempBuffer = new byte[bytes.length / 2];
        
        for(int i = 0; i < bytes.length; i+=2) {
            byte b1 = bytes[i];
            byte b2 = bytes[i + 1];
            
            // Subtracting 128 and truncating to a byte flips the top bit, so a second byte of 0xC1
            // becomes 0x41.
            if(b1 == 0) {
                tempBuffer[i / 2] = b2;
            } else {
                tempBuffer[i/2] = (byte)(b2 - 128);
            }
        }
        
        // The decoded bytes must be a complete encoded image file, which the Pixmap constructor
        // decodes.
        tex.pixmap = new Pixmap(tempBuffer, 0, tempBuffer.length);
        tex.texture = new Texture(tex.pixmap);
        tex.texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        // This is a static setting that affects every Pixmap. With None, drawn pixels replace the
        // destination rather than being alpha-blended.
        tex.pixmap.setBlending(Pixmap.Blending.None);
        // These fields are set only here. A texture built any other way keeps 0 for both.
        tex.width = tex.pixmap.getWidth();
        tex.height = tex.pixmap.getHeight();
        
        return tex;
    }
    
    /**
     * Encodes the memory texture as a PNG.
     * 
     * @return The ByteArrayOutputStream storing the PNG.
     */
    private ByteArrayOutputStream encodePng() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        
        DataOutputStream dataOS = new DataOutputStream(os);
        
        // Initial buffer size estimate of 1.5 bytes per pixel. For example, 64x64 gives 6144.
        PixmapIO.PNG png = new PixmapIO.PNG((int)(width * height * 1.5f));
        
        // Rows are written in pixmap order, top row first.
        png.setFlipY(false);
        
        try {
            png.write(dataOS, pixmap);
        } catch(IOException ex) {
            Logger.log("Error getting pixel output stream");
            Logger.log(ErrorReport.getStackTrace(ex));
            ex.printStackTrace();
        } finally {
            png.dispose();
        }
        
        return os;
    }
    
}
