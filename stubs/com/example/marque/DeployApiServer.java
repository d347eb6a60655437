/*
 * Stand-in for the companion app's deploy API (https://marque-p.example/api/deploy/countries/<CC>,
 * and marque-c.example for the other brand), which can't be reached here. It serves the same path on
 * this machine: GET /api/deploy/countries/<CC> answers "1" when it has been told that the companion
 * app is deployed in country CC, "0" for any other country. Utils.isMyMarqueAvailable asks it when
 * the system property sa.deploy.url holds url().
 * On its own: java -cp target/classes com.example.marque.DeployApiServer PORT [CC,CC...]
 */
package com.example.marque;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DeployApiServer {

    private static final String PATH = "/api/deploy/countries/";

    private final HttpServer server;
    private final Set<String> deployed = ConcurrentHashMap.newKeySet();

    /** Listens on this machine's loopback address; port 0 takes any free port. */
    public DeployApiServer(int port, String... deployedCountries) throws IOException {
        setDeployed(deployedCountries);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            String country = exchange.getRequestURI().getPath().substring(PATH.length());
            byte[] body = (deployed.contains(country) ? "1" : "0").getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The countries where the companion app is deployed from now on. */
    public void setDeployed(String... countries) {
        deployed.clear();
        deployed.addAll(Arrays.asList(countries));
        deployed.remove("");
    }

    /** The base URL to put in sa.deploy.url; the country code goes at its end. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        DeployApiServer server = new DeployApiServer(Integer.parseInt(args[0]),
                args.length > 1 ? args[1].split(",") : new String[0]);
        System.out.println("Deploy API stand-in at " + server.url());
    }
}
