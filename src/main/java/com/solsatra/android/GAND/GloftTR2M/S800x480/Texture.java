/*
 * Turns ARGB pixels into an OpenGL ES texture, and separately maps a URL string to a connection
 * endpoint. fromBytes decodes an image with BitmapFactory into a SpriteSheet scratch array and
 * fromPixels takes raw pixels; both feed the constructor. The constructor creates and binds a
 * texture, optionally resizes to power-of-two sizes, converts the pixels to one of three formats
 * chosen by FeatureFlags and GLLib, and uploads them. delete frees the texture name.
 */
package com.solsatra.android.GAND.GloftTR2M.S800x480;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import compat.messaging.sms.SmsEndpoint;
import compat.platform.graphics.GLContextHolder;
import compat.platform.io.Endpoint;
import compat.platform.io.HttpEndpoint;
import compat.platform.io.HttpsEndpoint;
import compat.platform.io.SocketEndpoint;
import app.sensor.SensorHandler;

import java.io.IOException;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Texture
{
  /**
   * One texture name, filled by glGenTextures; stays 0 when no GL context existed.
   */
  int[] textureId;
  /**
   * Uploaded size: the power-of-two size when the pixels were resized, otherwise the source size.
   */
  public final int textureHeight;
  public final int textureWidth;
  public int originalHeight;
  public int originalWidth;
  
  /**
   * With no GL context nothing is created and all sizes are 0. Otherwise the new texture is left
   * bound, with GL_TEXTURE_2D disabled again at the end.
   */
  private Texture(int[] pixels, int width, int height)
  {
    this.textureId = new int[1];
    GL10 gl = GLContextHolder.getGL();
    if (gl == null)
    {
      this.textureHeight = (this.textureWidth = 0);
      this.originalHeight = 0;
      this.originalWidth = 0;
    }
    else
    {
      this.originalWidth = width;
      this.originalHeight = height;
      gl.glEnable(GL10.GL_TEXTURE_2D);
      gl.glGenTextures(1, this.textureId, 0);
      gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId[0]);
      // GLLib.useLinearFiltering picks linear or nearest sampling for both filters.
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GLLib.useLinearFiltering() ? GL10.GL_LINEAR : GL10.GL_NEAREST);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GLLib.useLinearFiltering() ? GL10.GL_LINEAR : GL10.GL_NEAREST);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
      // Resizes only when the flag is set and a side differs from its GLLib.toPowerOfTwo value;
      // later steps use the new size.
      if ((FeatureFlags.powerOfTwoTextures) && ((width != GLLib.toPowerOfTwo(width)) || (height != GLLib.toPowerOfTwo(height))))
      {
        int[] scaled = SpriteSheet.getPixelScratch(pixels);
        int scaledWidth = GLLib.toPowerOfTwo(width);
        int scaledHeight = GLLib.toPowerOfTwo(height);
        GLLib.resizePixels(pixels, scaled, width, height, scaledWidth, scaledHeight);
        this.textureWidth = scaledWidth;
        this.textureHeight = scaledHeight;
        pixels = scaled;
      }
      else
      {
        this.textureWidth = width;
        this.textureHeight = height;
      }
      int pixelCount = this.textureWidth * this.textureHeight;
      int j;
      if ((FeatureFlags.use16BitTextures) && (GLLib.getTextureFormat() == 1))
      {
        // RGBA5551 with error-diffusion dithering
        short[] packed = SpriteSheet.getShortScratch();
        // Red, green and blue widen to 12 bits (value << 4) so diffused error keeps four fraction
        // bits; alpha stays 8-bit and is not dithered.
        int[][] channels = new int[4][pixelCount];
        for (j = 0; j < pixelCount; j++)
        {
          int k = pixels[j];
          channels[0][j] = ((k >> 16 & 0xFF) << 4);
          channels[1][j] = ((k >> 8 & 0xFF) << 4);
          channels[2][j] = ((k & 0xFF) << 4);
          channels[3][j] = (k >>> 24);
        }
        for (j = 0; j < this.textureHeight; j++) {
          for (int m = 0; m < this.textureWidth; m++)
          {
            int k = j * this.textureWidth + m;
            int red = channels[0][k];
            int green = channels[1][k];
            int blue = channels[2][k];
            // The mask keeps the top 5 of 12 bits; e.g. red 255 is 4080, quantizes to 3968 with
            // error 112, and 112*7>>4 = 49 goes to the right neighbour.
            channels[0][k] &= 0xFFFFFF80;
            channels[1][k] &= 0xFFFFFF80;
            channels[2][k] &= 0xFFFFFF80;
            int redError = red - channels[0][k];
            int greenError = green - channels[1][k];
            int blueError = blue - channels[2][k];
            // Error spreads 7/16 right, 3/16 below-left, 5/16 below and 1/16 below-right, skipping
            // neighbours past an edge.
            if (m + 1 < this.textureWidth)
            {
              channels[0][(k + 1)] += (redError * 7 >> 4);
              channels[1][(k + 1)] += (greenError * 7 >> 4);
              channels[2][(k + 1)] += (blueError * 7 >> 4);
            }
            if (j + 1 < this.textureHeight)
            {
              if (m > 0)
              {
                channels[0][(this.textureWidth + k - 1)] += (redError * 3 >> 4);
                channels[1][(this.textureWidth + k - 1)] += (greenError * 3 >> 4);
                channels[2][(this.textureWidth + k - 1)] += (blueError * 3 >> 4);
              }
              channels[0][(this.textureWidth + k)] += (redError * 5 >> 4);
              channels[1][(this.textureWidth + k)] += (greenError * 5 >> 4);
              channels[2][(this.textureWidth + k)] += (blueError * 5 >> 4);
              if (m + 1 < this.textureWidth)
              {
                channels[0][(this.textureWidth + k + 1)] += redError >> 4;
                channels[1][(this.textureWidth + k + 1)] += greenError >> 4;
                channels[2][(this.textureWidth + k + 1)] += blueError >> 4;
              }
            }
            if (channels[0][k] < 0) {
              channels[0][k] = 0;
            } else if (channels[0][k] > 4095) {
              channels[0][k] = 4095;
            }
            if (channels[1][k] < 0) {
              channels[1][k] = 0;
            } else if (channels[1][k] > 4095) {
              channels[1][k] = 4095;
            }
            if (channels[2][k] < 0) {
              channels[2][k] = 0;
            } else if (channels[2][k] > 4095) {
              channels[2][k] = 4095;
            }
          }
        }
        for (j = 0; j < pixelCount; j++) {
          // Each channel >> 7 gives its 5 bits, placed at bits 11, 6 and 1; alpha >> 7 is the
          // 1-bit alpha, set for alpha 128 or more; e.g. 3968 >> 7 = 31.
          packed[j] = ((short)((channels[0][j] >> 3 >> 4 << 11) + (channels[1][j] >> 3 >> 4 << 6) + (channels[2][j] >> 3 >> 4 << 1) + (channels[3][j] >> 7)));
        }
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, this.textureWidth, this.textureHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_5_5_5_1, ShortBuffer.wrap(packed));
      }
      else if ((FeatureFlags.use16BitTextures) && (GLLib.getTextureFormat() == 0))
      {
        // RGBA4444
        short[] packed = SpriteSheet.getShortScratch();
        for (j = 0; j < pixelCount; j++)
        {
          int pixel = pixels[j];
          // Top nibble of each channel in R,G,B,A order; ARGB 0x80FF8040 packs to 0xF848.
          packed[j] = ((short)(((pixel >> 4 & 0xF) << 4) | (((pixel >> 20 & 0xF) << 12) + ((pixel >> 12 & 0xF) << 8) + (pixel >> 28 & 0xF))));
        }
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, this.textureWidth, this.textureHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_4_4_4_4, ShortBuffer.wrap(packed));
      }
      else
      {
        // ARGB to RGBA byte order
        for (j = 0; j < pixelCount; j++)
        {
          int pixel = pixels[j];
          // Swaps red and blue, 0xAARRGGBB to 0xAABBGGRR, e.g. 0x80FF8040 to 0x804080FF,
          // overwriting the array in place.
          pixels[j] = (pixel >> 16 & 0xFF | (pixel & 0xFF00FF) << 16 | pixel & 0xFF00 | pixel >> 24 << 24);
        }
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, this.textureWidth, this.textureHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
      }
      gl.glDisable(GL10.GL_TEXTURE_2D);
    }
  }
  
  /**
   * Decodes data[offset, offset+length) with BitmapFactory; on failure it returns null and
   * getWidth then throws. The scratch array must hold width*height ints for getPixels.
   */
  public static Texture fromBytes(byte[] data, int offset, int length)
  {
    Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] pixels = SpriteSheet.getPixelScratch(null);
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    return new Texture(pixels, width, height);
  }
  
  /**
   * pixels are ARGB rows of width*height; without a resize, the 32-bit path rewrites this array in
   * place.
   */
  public static Texture fromPixels(int[] pixels, int width, int height)
  {
    return new Texture(pixels, width, height);
  }
  
  public static Endpoint openConnection(String url)
    throws IOException
  {
    if ("android://sensorinfo_JSR256_acceleration".equals(url)) {
      return SensorHandler.getInstance();
    }
    if ((!url.startsWith("sms:")) && (!url.startsWith("sms:".toUpperCase())))
    {
      if (url.startsWith("http://")) {
        return new HttpEndpoint(url, 3);
      }
      if (url.startsWith("https://")) {
        return new HttpsEndpoint(url, 3);
      }
      if (url.startsWith("socket://")) {
        return new SocketEndpoint(url);
      }
      return null;
    }
    return new SmsEndpoint(url);
  }
  
  /**
   * Frees the texture name; call it while the GL context is available.
   */
  public final void delete()
  {
    GLContextHolder.getGL().glDeleteTextures(1, this.textureId, 0);
  }
}
