/*
 * Runs one HTTP GET or POST at a time on a background thread and leaves the result in public
 * fields for the caller to poll. requestGet and requestPost wait in 50 ms steps while busy is set,
 * clear old state through cancel, then start run on a new thread. run opens the connection, sends
 * any POST body, records status, date and registered headers, and reads a 200 or 202 reply into
 * responseBody. reset is the shared teardown: it closes the streams and connection, clears busy
 * and the thread, and sets cancelled, which run checks between steps to stop early.
 */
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
  /**
   * Last exception caught anywhere in the class; nothing clears it, so it may come from an earlier
   * request.
   */
  public Exception error;
  public String responseBody;
  public long responseDate;
  public int responseCode;
  public String responseMessage;
  public Hashtable responseHeaders;
  /**
   * Set true on the early exits, on a status other than 200 or 202, and on an exception; after a
   * full read it stays false, so success shows as a non-null responseBody.
   */
  public boolean finished;
  private boolean busy;
  /**
   * Makes reset do its teardown only once per request and makes run stop at its next check; a new
   * request clears it.
   */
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
  /**
   * Names queued by addResponseHeader; run copies each value into responseHeaders, then empties
   * this list.
   */
  private Vector responseHeaderNames;
  
  public HttpRequest()
  {
    this(true);
  }
  
  public HttpRequest(boolean sendFormBody)
  {
    this.sendFormBody = sendFormBody;
    this.contentType = "application/x-www-form-urlencoded";
  }
  
  /**
   * Does nothing when cancelled is already set, so the finally in run after a cancel does not
   * repeat the work. Close failures are stored in error, not thrown; the connection lock matches
   * the one run takes around getInputStream.
   */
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
          catch (Exception e)
          {
            this.error = e;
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
          catch (Exception e)
          {
            this.error = e;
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
          catch (Exception e)
          {
            this.error = e;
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
  
  public final void requestGet(String url, String query)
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
      catch (Exception e)
      {
        this.error = e;
      }
    }
    cancel();
    this.busy = true;
    // Must follow cancel, whose reset sets cancelled; clearing it lets the new run proceed.
    this.cancelled = false;
    this.url = (url + query);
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
  
  /**
   * Registers a header to copy from the next response, ignoring duplicates, and creates
   * responseHeaders for run to fill; call it before each request that needs the header.
   */
  public final void addResponseHeader(String name)
  {
    if (this.responseHeaderNames == null) {
      this.responseHeaderNames = new Vector();
    }
    if (!this.responseHeaderNames.contains(name)) {
      this.responseHeaderNames.addElement(name);
    }
    if (this.responseHeaders == null) {
      this.responseHeaders = new Hashtable();
    }
  }
  
  /**
   * Same wait-and-cancel steps as requestGet; a null body makes run finish at once.
   */
  public final void requestPost(String url, String body)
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
      catch (Exception e)
      {
        this.error = e;
      }
    }
    cancel();
    this.busy = true;
    this.cancelled = false;
    this.url = url;
    this.body = body;
    if (this.thread != null) {
      try
      {
        this.thread.join();
      }
      catch (Exception e)
      {
        this.error = e;
      }
    }
    this.finished = false;
    this.thread = new Thread(this);
    this.thread.start();
  }
  
  /**
   * Every exit calls reset, directly on the early exits or through the finally block.
   */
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
      String headerName;
      this.finished = false;
      if (this.cancelled)
      {
        this.busy = false;
        return;
      }
      String protocol = GLLib.getUrlProtocol(this.url);
      String host = GLLib.getUrlHost(this.url);
      String port = GLLib.getUrlPort(this.url);
      String file = GLLib.getUrlFile(this.url);
      if (port == null) {
        if ("https".equals(protocol)) {
          port = "443";
        } else {
          port = "80";
        }
      }
      this.connection = ((HttpURLConnection)new URL(protocol, host, Integer.parseInt(port), file).openConnection());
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
        String content;
        // In form mode body "x" is sent as "b=x"; Content-Length is counted from the same
        // default-charset bytes that are written.
        if (this.sendFormBody) {
          content = "b=" + this.body;
        } else {
          content = this.body;
        }
        this.connection.setRequestProperty("Content-Length", String.valueOf(content.getBytes().length));
        this.outputStream = this.connection.getOutputStream();
        this.outputStream.write(content.getBytes());
        this.outputStream.flush();
      }
      this.responseCode = this.connection.getResponseCode();
      this.responseMessage = this.connection.getResponseMessage();
      this.responseDate = this.connection.getDate();
      if ((this.responseHeaderNames != null) && (this.responseHeaderNames.size() > 0))
      {
        for (int k = 0; k < this.responseHeaderNames.size(); k++)
        {
          headerName = (String)this.responseHeaderNames.elementAt(k);
          String value = this.connection.getHeaderField(headerName);
          if (value != null) {
            this.responseHeaders.put(headerName, value);
          }
        }
        this.responseHeaderNames.removeAllElements();
      }
      // Other statuses end the request without a body; status, message, date and headers are still
      // kept.
      if ((this.responseCode != 200) && (this.responseCode != 202))
      {
        reset();
        this.finished = true;
        this.busy = false;
        return;
      }
      // Rechecked because cancel may run while the status call blocks.
      if (this.cancelled)
      {
        this.busy = false;
        return;
      }
      synchronized (this.connection)
      {
        this.inputStream = this.connection.getInputStream();
      }
      Thread.yield();
      ByteArrayOutputStream response = new ByteArrayOutputStream();
      byte[] buffer = new byte[256];
      int count = 0;
      while (count != -1)
      {
        if (this.cancelled)
        {
          this.busy = false;
          return;
        }
        for (int i = 0; i < 256; i++) {
          buffer[i] = 0;
        }
        // only the bytes the read reports are used, zero bytes included
        count = this.inputStream.read(buffer, 0, 256);
        if (count == -1) {
          break;
        }
        response.write(buffer, 0, count);
      }
      this.responseBody = response.toString();
      response.toByteArray();
    }
    catch (Exception e)
    {
      // Failures from port parsing to reading end up here and mark the request finished.
      this.finished = true;
      this.busy = false;
      this.error = e;
    }
    finally
    {
      reset();
    }
  }
  
  public final void setLabel(String label)
  {
    this.label = label;
  }
  
  @Override
  public final String toString()
  {
    return this.label + ": " + this.url;
  }
}
