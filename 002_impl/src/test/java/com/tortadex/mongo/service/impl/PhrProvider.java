package com.tortadex.mongo.service.impl;

import java.io.IOException;
import java.net.ServerSocket;

import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.tortadex.mongo.service.Service4PHR;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Starts, once per test JVM, mongo-java-server in-process and the provider from its own Spring XML
 * pointed at that server and at a free port; SERVICE is a Dubbo reference to the exported service.
 */
final class PhrProvider {

	static final Service4PHR SERVICE = start();

	private static Service4PHR start() {
		MongoServer mongoServer = new MongoServer(new MemoryBackend());
		System.setProperty("phr.mongo.uri", "mongodb://localhost:" + mongoServer.bind().getPort() + "/phr");
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("phr.dubbo.port", String.valueOf(port));
		new ClassPathXmlApplicationContext("META-INF/spring/phr-provider.xml");
		ReferenceConfig<Service4PHR> reference = new ReferenceConfig<Service4PHR>();
		reference.setApplication(new ApplicationConfig("phr-test-caller"));
		reference.setInterface(Service4PHR.class);
		reference.setUrl("dubbo://localhost:" + port + "?serialization=java");
		reference.setTimeout(30000);
		reference.setRetries(0);
		return reference.get();
	}

	private PhrProvider() {
	}
}
