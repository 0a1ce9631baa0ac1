package com.pridenor.hello;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;

/** Runs the tests on Robolectric with the app pointed, by its settings, at a free local port for the server replacement. */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        if (System.getProperty("stub.port") == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                String url = "http://127.0.0.1:" + socket.getLocalPort();
                System.setProperty("stub.port", String.valueOf(socket.getLocalPort()));
                System.setProperty("hello.portal.url", url);
                System.setProperty("hello.recpass.url", url);
            } catch (IOException e) {
                throw new InitializationError(e);
            }
        }
    }
}
