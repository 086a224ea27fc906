/*
 * Stand-in for the game's update server (not rebuilt here): it serves the files of one folder on
 * a free loopback port, with Content-Length and Range, through Jetty's ResourceHandler. Whoever
 * publishes writes the files and the replies into that folder.
 */
package com.dalralor.stubs;

import java.io.File;
import java.net.InetSocketAddress;

import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.http.content.ResourceHttpContentFactory;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

public class UpdateServer {
	public final File folder;
	private final Server mServer = new Server(new InetSocketAddress("127.0.0.1", 0));

	public UpdateServer(File folder) throws Exception {
		this.folder = folder;
		folder.mkdirs();
		ResourceHandler handler = new ResourceHandler() {
			// Files are read anew on each request, so a publisher may rewrite them at any time.
			@Override
			protected HttpContent.Factory newHttpContentFactory(ByteBufferPool.Sized pool) {
				return new ResourceHttpContentFactory(getBaseResource(), getMimeTypes(), pool);
			}
		};
		handler.setBaseResource(ResourceFactory.of(handler).newResource(folder.toPath()));
		handler.setDirAllowed(false);
		mServer.setHandler(handler);
		mServer.start();
	}

	public String url(String name) {
		return "http://127.0.0.1:" + ((ServerConnector) mServer.getConnectors()[0]).getLocalPort() + "/" + name;
	}

	public void stop() throws Exception {
		mServer.stop();
	}
}
