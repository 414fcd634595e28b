package com.aliyun.asapi;

import com.aliyun.asapi.request.CommonRequest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import standin.StandInServer;

/**
 * Servers and requests shared by the tests.
 */
public final class TestSupport {

    private static String standIn;

    private TestSupport() {
    }

    /**
     * The stand-in gateway's address, started once per test JVM.
     */
    public static synchronized String standIn() throws IOException {
        if (standIn == null) {
            standIn = "http://127.0.0.1:" + StandInServer.start(0, null).getLocalPort();
        }
        return standIn;
    }

    /**
     * A loopback server whose every call the handler answers.
     */
    public static HttpServer server(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * A loopback port where nothing listens.
     */
    public static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * A request with every field that checkRequest wants, apart from those the profile gives.
     */
    public static CommonRequest request() {
        CommonRequest request = new CommonRequest();
        request.setAccessKeyId("testKeyId");
        request.setAccessKeySecret("testSecret");
        request.setSysProduct("ecs");
        request.setSysAction("DescribeRegions");
        request.setSysVersion("2018-01-01");
        return request;
    }

    /**
     * What the stand-in echoed: method, path, query, headers and body.
     */
    public static JsonNode echoed(String answer) {
        return json(answer).get("data");
    }

    public static JsonNode json(String text) {
        try {
            return new ObjectMapper().readTree(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
