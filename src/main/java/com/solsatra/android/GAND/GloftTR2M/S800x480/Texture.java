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
  int[] textureId;
  public final int textureHeight;
  public final int textureWidth;
  public int originalHeight;
  public int originalWidth;
  
  private Texture(int[] paramArrayOfInt, int paramInt1, int paramInt2)
  {
    this.textureId = new int[1];
    GL10 localGL10 = GLContextHolder.getGL();
    if (localGL10 == null)
    {
      this.textureHeight = (this.textureWidth = 0);
      this.originalHeight = 0;
      this.originalWidth = 0;
    }
    else
    {
      this.originalWidth = paramInt1;
      this.originalHeight = paramInt2;
      localGL10.glEnable(3553);
      localGL10.glGenTextures(1, this.textureId, 0);
      localGL10.glBindTexture(3553, this.textureId[0]);
      localGL10.glTexParameterf(3553, 10241, GLLib.useLinearFiltering() ? 9729.0F : 9728.0F);
      localGL10.glTexParameterf(3553, 10240, GLLib.useLinearFiltering() ? 9729.0F : 9728.0F);
      localGL10.glTexParameterf(3553, 10242, 33071.0F);
      localGL10.glTexParameterf(3553, 10243, 33071.0F);
      if ((FeatureFlags.powerOfTwoTextures) && ((paramInt1 != GLLib.toPowerOfTwo(paramInt1)) || (paramInt2 != GLLib.toPowerOfTwo(paramInt2))))
      {
        int[] arrayOfInt = SpriteSheet.getPixelScratch(paramArrayOfInt);
        int i = GLLib.toPowerOfTwo(paramInt1);
        int j = GLLib.toPowerOfTwo(paramInt2);
        GLLib.resizePixels(paramArrayOfInt, arrayOfInt, paramInt1, paramInt2, i, j);
        this.textureWidth = i;
        this.textureHeight = j;
        paramArrayOfInt = arrayOfInt;
      }
      else
      {
        this.textureWidth = paramInt1;
        this.textureHeight = paramInt2;
      }
      int i = this.textureWidth * this.textureHeight;
      int j;
      if ((FeatureFlags.use16BitTextures) && (GLLib.getTextureFormat() == 1))
      {
        // RGBA5551 with error-diffusion dithering
        short[] arrayOfShort = SpriteSheet.getShortScratch();
        int[][] arrayOfInt1 = new int[4][i];
        for (j = 0; j < i; j++)
        {
          int k = paramArrayOfInt[j];
          arrayOfInt1[0][j] = ((k >> 16 & 0xFF) << 4);
          arrayOfInt1[1][j] = ((k >> 8 & 0xFF) << 4);
          arrayOfInt1[2][j] = ((k & 0xFF) << 4);
          arrayOfInt1[3][j] = (k >>> 24);
        }
        for (j = 0; j < this.textureHeight; j++) {
          for (int m = 0; m < this.textureWidth; m++)
          {
            int k = j * this.textureWidth + m;
            int n = arrayOfInt1[0][k];
            int i1 = arrayOfInt1[1][k];
            int i2 = arrayOfInt1[2][k];
            arrayOfInt1[0][k] &= 0xFFFFFF80;
            arrayOfInt1[1][k] &= 0xFFFFFF80;
            arrayOfInt1[2][k] &= 0xFFFFFF80;
            int i3 = n - arrayOfInt1[0][k];
            int i4 = i1 - arrayOfInt1[1][k];
            int i5 = i2 - arrayOfInt1[2][k];
            if (m + 1 < this.textureWidth)
            {
              arrayOfInt1[0][(k + 1)] += (i3 * 7 >> 4);
              arrayOfInt1[1][(k + 1)] += (i4 * 7 >> 4);
              arrayOfInt1[2][(k + 1)] += (i5 * 7 >> 4);
            }
            if (j + 1 < this.textureHeight)
            {
              if (m > 0)
              {
                arrayOfInt1[0][(this.textureWidth + k - 1)] += (i3 * 3 >> 4);
                arrayOfInt1[1][(this.textureWidth + k - 1)] += (i4 * 3 >> 4);
                arrayOfInt1[2][(this.textureWidth + k - 1)] += (i5 * 3 >> 4);
              }
              arrayOfInt1[0][(this.textureWidth + k)] += (i3 * 5 >> 4);
              arrayOfInt1[1][(this.textureWidth + k)] += (i4 * 5 >> 4);
              arrayOfInt1[2][(this.textureWidth + k)] += (i5 * 5 >> 4);
              if (m + 1 < this.textureWidth)
              {
                arrayOfInt1[0][(this.textureWidth + k + 1)] += i3 >> 4;
                arrayOfInt1[1][(this.textureWidth + k + 1)] += i4 >> 4;
                arrayOfInt1[2][(this.textureWidth + k + 1)] += i5 >> 4;
              }
            }
            if (arrayOfInt1[0][k] < 0) {
              arrayOfInt1[0][k] = 0;
            } else if (arrayOfInt1[0][k] > 4095) {
              arrayOfInt1[0][k] = 4095;
            }
            if (arrayOfInt1[1][k] < 0) {
              arrayOfInt1[1][k] = 0;
            } else if (arrayOfInt1[1][k] > 4095) {
              arrayOfInt1[1][k] = 4095;
            }
            if (arrayOfInt1[2][k] < 0) {
              arrayOfInt1[2][k] = 0;
            } else if (arrayOfInt1[2][k] > 4095) {
              arrayOfInt1[2][k] = 4095;
            }
          }
        }
        for (j = 0; j < i; j++) {
          arrayOfShort[j] = ((short)((arrayOfInt1[0][j] >> 3 >> 4 << 11) + (arrayOfInt1[1][j] >> 3 >> 4 << 6) + (arrayOfInt1[2][j] >> 3 >> 4 << 1) + (arrayOfInt1[3][j] >> 7)));
        }
        localGL10.glTexImage2D(3553, 0, 6408, this.textureWidth, this.textureHeight, 0, 6408, 32820, ShortBuffer.wrap(arrayOfShort));
      }
      else if ((FeatureFlags.use16BitTextures) && (GLLib.getTextureFormat() == 0))
      {
        // RGBA4444
        short[] arrayOfShort = SpriteSheet.getShortScratch();
        for (j = 0; j < i; j++)
        {
          int k = paramArrayOfInt[j];
          arrayOfShort[j] = ((short)((short)((k >> 4 & 0xF) << 4) | (short)((((k >> 20 & 0xF) << 12) + ((k >> 12 & 0xF) << 8) + (k >> 28 & 0xF)) << 0)));
        }
        localGL10.glTexImage2D(3553, 0, 6408, this.textureWidth, this.textureHeight, 0, 6408, 32819, ShortBuffer.wrap(arrayOfShort));
      }
      else
      {
        // ARGB to RGBA byte order
        for (j = 0; j < i; j++)
        {
          int k = paramArrayOfInt[j];
          paramArrayOfInt[j] = (k >> 16 & 0xFF | (k & 0xFF00FF) << 16 | k & 0xFF00 | k >> 24 << 24);
        }
        localGL10.glTexImage2D(3553, 0, 6408, this.textureWidth, this.textureHeight, 0, 6408, 5121, IntBuffer.wrap(paramArrayOfInt));
      }
      localGL10.glDisable(3553);
    }
  }
  
  public static Texture fromBytes(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    Bitmap localBitmap = BitmapFactory.decodeByteArray(paramArrayOfByte, paramInt1, paramInt2);
    int i = localBitmap.getWidth();
    int j = localBitmap.getHeight();
    int[] arrayOfInt = SpriteSheet.getPixelScratch((int[])null);
    localBitmap.getPixels(arrayOfInt, 0, i, 0, 0, i, j);
    return new Texture(arrayOfInt, i, j);
  }
  
  public static Texture fromPixels(int[] paramArrayOfInt, int paramInt1, int paramInt2)
  {
    return new Texture(paramArrayOfInt, paramInt1, paramInt2);
  }
  
  public static Endpoint openConnection(String paramString)
    throws IOException
  {
    if ("android://sensorinfo_JSR256_acceleration".equals(paramString)) {
      return SensorHandler.getInstance();
    }
    if ((!paramString.startsWith("sms:")) && (!paramString.startsWith("sms:".toUpperCase())))
    {
      if (paramString.startsWith("http://")) {
        return new HttpEndpoint(paramString, 3);
      }
      if (paramString.startsWith("https://")) {
        return new HttpsEndpoint(paramString, 3);
      }
      if (paramString.startsWith("socket://")) {
        return new SocketEndpoint(paramString);
      }
      return null;
    }
    return new SmsEndpoint(paramString);
  }
  
  public final void delete()
  {
    GLContextHolder.getGL().glDeleteTextures(1, this.textureId, 0);
  }
}
