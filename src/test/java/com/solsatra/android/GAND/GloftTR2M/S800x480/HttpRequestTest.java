/*
 * Runs HttpRequest against a local JDK HttpServer and polls its public fields until a response
 * arrives. Each test starts its own server that sends a header and a fixed body, echoes POST
 * bodies and answers one path with 404, so GET, POST and not-found handling are each checked.
 */
package com.solsatra.android.GAND.GloftTR2M.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest
{
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port; base is built from the one it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // "/missing" is not found; others answer with a header and "hello", or echo a POST's body
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestURI().getPath().equals("/missing"))
            {
                // A length of -1 sends the 404 with no body at all.
                exchange.sendResponseHeaders(404, -1);
            }
            else
            {
                byte[] out = exchange.getRequestMethod().equals("POST") ? body : "hello".getBytes();
                exchange.getResponseHeaders().add("X-Token", "abc");
                exchange.sendResponseHeaders(200, out.length);
                exchange.getResponseBody().write(out);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private static void await(HttpRequest request) throws InterruptedException
    {
        // Waits at most 500 times 10 ms, 5 s, stopping once the request is finished or a body has
        // arrived.
        for (int i = 0; i < 500 && !request.finished && request.responseBody == null; i++)
        {
            Thread.sleep(10);
        }
    }

    @Test
    public void aGetReturnsTheBodyAndAHeaderAskedFor() throws Exception
    {
        HttpRequest request = new HttpRequest();
        // The header is named before the request is sent, so it can be collected from the
        // response.
        request.addResponseHeader("X-Token");
        request.requestGet(base + "/get", "?a=1");
        await(request);

        assertEquals("hello", request.responseBody);
        assertEquals(200, request.responseCode);
        assertEquals("abc", request.responseHeaders.get("X-Token"));
    }

    @Test
    public void aPostSendsItsBodyWithTheFormPrefix() throws Exception
    {
        HttpRequest request = new HttpRequest();
        request.requestPost(base + "/post", "x=1");
        await(request);

        // The server echoes the body it got, so the request sent x=1 with b= in front.
        assertEquals("b=x=1", request.responseBody);
    }

    @Test
    public void aNotFoundEndsFinishedWithoutABody() throws Exception
    {
        HttpRequest request = new HttpRequest();
        request.requestGet(base + "/missing", "");
        await(request);

        assertTrue(request.finished);
        assertEquals(404, request.responseCode);
        assertNull(request.responseBody);
    }
}
