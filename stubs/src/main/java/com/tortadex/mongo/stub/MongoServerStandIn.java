/*
 * Stand-in for the MongoDB server, which cannot be had here: it starts mongo-java-server with its
 * memory backend on localhost, at the port given as the first argument (default 27017), and keeps
 * running until it is stopped. The data lives in memory only and is lost when it stops.
 */
package com.tortadex.mongo.stub;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoServerStandIn {

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("localhost", port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
		System.out.println("MongoDB stand-in listening on localhost:" + port);
		Thread.currentThread().join();
	}
}
