package com.solsatra.android.GAND.GloftTR2M.S800x480;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public final class HttpRequest
  implements Runnable
{
  public Exception error;
  public String responseBody;
  public long responseDate;
  public int responseCode;
  public String responseMessage;
  public Hashtable responseHeaders;
  public boolean finished;
  private boolean busy;
  private boolean cancelled;
  private boolean post;
  private boolean sendFormBody;
  private String contentType;
  private String body;
  private String url;
  private Thread thread;
  private HttpURLConnection connection;
  private InputStream inputStream;
  private OutputStream outputStream;
  private String label;
  private Vector requestHeaderNames;
  
  public HttpRequest()
  {
    this(true);
  }
  
  public HttpRequest(boolean paramBoolean)
  {
    this.sendFormBody = paramBoolean;
    this.contentType = "application/x-www-form-urlencoded";
  }
  
  private synchronized void reset()
  {
    if (!this.cancelled)
    {
      this.cancelled = true;
      if (this.connection != null)
      {
        if (this.inputStream != null) {
          try
          {
            synchronized (this.connection)
            {
              this.inputStream.close();
            }
          }
          catch (Exception localException1)
          {
            this.error = localException1;
          }
        }
        if (this.connection != null) {
          try
          {
            synchronized (this.connection)
            {
              this.connection.disconnect();
            }
          }
          catch (Exception localException2)
          {
            this.error = localException2;
          }
        }
        if (this.outputStream != null) {
          try
          {
            synchronized (this.outputStream)
            {
              this.outputStream.close();
            }
          }
          catch (Exception localException3)
          {
            this.error = localException3;
          }
        }
        this.outputStream = null;
      }
      this.inputStream = null;
      this.connection = null;
      this.busy = false;
      this.thread = null;
    }
  }
  
  public final void requestGet(String paramString1, String paramString2)
  {
    this.post = false;
    while (this.busy) {
      try
      {
        synchronized (this)
        {
          wait(50L);
        }
      }
      catch (Exception localException1)
      {
        this.error = localException1;
      }
    }
    cancel();
    this.busy = true;
    this.cancelled = false;
    this.url = (paramString1 + paramString2);
    Thread localThread = this.thread;
    this.finished = false;
    this.thread = new Thread(this);
    this.thread.start();
  }
  
  public final void cancel()
  {
    reset();
    this.finished = false;
    this.responseBody = null;
  }
  
  public final void addResponseHeader(String paramString)
  {
    if (this.requestHeaderNames == null) {
      this.requestHeaderNames = new Vector();
    }
    if (!this.requestHeaderNames.contains(paramString)) {
      this.requestHeaderNames.addElement(paramString);
    }
    if (this.responseHeaders == null) {
      this.responseHeaders = new Hashtable();
    }
  }
  
  public final void requestPost(String paramString1, String paramString2)
  {
    this.post = true;
    while (this.busy) {
      try
      {
        synchronized (this)
        {
          wait(50L);
        }
      }
      catch (Exception localException1)
      {
        this.error = localException1;
      }
    }
    cancel();
    this.busy = true;
    this.cancelled = false;
    this.url = paramString1;
    this.body = paramString2;
    if (this.thread != null) {
      try
      {
        this.thread.join();
      }
      catch (Exception localException2)
      {
        this.error = localException2;
      }
    }
    this.finished = false;
    this.thread = new Thread(this);
    this.thread.start();
  }
  
  @Override
  public final void run()
  {
    if (this.url == null)
    {
      reset();
      this.finished = true;
      this.busy = false;
      return;
    }
    if ((this.post) && (this.body == null))
    {
      reset();
      this.finished = true;
      this.busy = false;
      return;
    }
    try
    {
      Object localObject1;
      this.finished = false;
      if (this.cancelled)
      {
        this.busy = false;
        return;
      }
      String str1 = GLLib.getUrlProtocol(this.url);
      String str2 = GLLib.getUrlHost(this.url);
      String port = GLLib.getUrlPort(this.url);
      String str3 = GLLib.getUrlFile(this.url);
      if (port == null) {
        if ("https".equals(str1)) {
          port = "443";
        } else {
          port = "80";
        }
      }
      this.connection = ((HttpURLConnection)new URL(str1, str2, Integer.parseInt(port), str3).openConnection());
      this.connection.setDoOutput(this.post);
      if (this.post) {
        this.connection.setRequestMethod("POST");
      } else {
        this.connection.setRequestMethod("GET");
      }
      this.connection.setRequestProperty("Connection", "close");
      if (this.post)
      {
        this.connection.setRequestProperty("Content-Type", this.contentType);
        String str4;
        if (this.sendFormBody) {
          str4 = "b=" + this.body;
        } else {
          str4 = this.body;
        }
        this.connection.setRequestProperty("Content-Length", String.valueOf(str4.getBytes().length));
        this.outputStream = this.connection.getOutputStream();
        this.outputStream.write(str4.getBytes());
        this.outputStream.flush();
      }
      this.responseCode = this.connection.getResponseCode();
      this.responseMessage = this.connection.getResponseMessage();
      this.responseDate = this.connection.getDate();
      if ((this.requestHeaderNames != null) && (this.requestHeaderNames.size() > 0))
      {
        for (int k = 0; k < this.requestHeaderNames.size(); k++)
        {
          localObject1 = (String)this.requestHeaderNames.elementAt(k);
          String str5 = this.connection.getHeaderField((String)localObject1);
          if (str5 != null) {
            this.responseHeaders.put(localObject1, str5);
          }
        }
        this.requestHeaderNames.removeAllElements();
      }
      if ((this.responseCode != 200) && (this.responseCode != 202))
      {
        reset();
        this.finished = true;
        this.busy = false;
        return;
      }
      if (this.cancelled)
      {
        this.busy = false;
        return;
      }
      synchronized (this.connection)
      {
        this.inputStream = this.connection.getInputStream();
      }
      Thread localThread = this.thread;
      Thread.yield();
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      byte[] arrayOfByte = new byte[256];
      int m = 0;
      while (m != -1)
      {
        if (this.cancelled)
        {
          this.busy = false;
          return;
        }
        for (int i1 = 0; i1 < 256; i1++) {
          arrayOfByte[i1] = 0;
        }
        // only the bytes the read reports are used, zero bytes included
        m = this.inputStream.read(arrayOfByte, 0, 256);
        if (m == -1) {
          break;
        }
        localByteArrayOutputStream.write(arrayOfByte, 0, m);
      }
      this.responseBody = localByteArrayOutputStream.toString();
      localByteArrayOutputStream.toByteArray();
    }
    catch (Exception localException)
    {
      this.finished = true;
      this.busy = false;
      this.error = localException;
    }
    finally
    {
      reset();
    }
  }
  
  public final void setLabel(String paramString)
  {
    this.label = paramString;
  }
  
  @Override
  public final String toString()
  {
    return this.label + ": " + this.url;
  }
}
