/*
 * Process-wide URLStreamHandlerFactory backed by a static map from lowercase protocol names to
 * handler classes. Registration and removal edit that map, and each createURLStreamHandler call
 * builds a new handler of the mapped class. Unknown protocols return null, which lets java.net.URL
 * use its built-in handlers.
 */
package com.altero.pugpig.app;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.Map;

class PugpigStreamHandlerFactory implements URLStreamHandlerFactory {

    static private PugpigStreamHandlerFactory instance;
    static private Map<String, Class<? extends URLStreamHandler>> handlers = new HashMap<>();

    private PugpigStreamHandlerFactory() { }

    static PugpigStreamHandlerFactory getInstance() {
        if (instance == null) {
            instance = new PugpigStreamHandlerFactory();
        }
        return instance;
    }

    public static void registerProtocolHandler(String protocol, Class<? extends URLStreamHandler> handlerClass) {
        // Lowercasing makes "PUGPIG" and "pugpig" one entry; registering the same protocol again
        // replaces the earlier class.
        handlers.put(protocol.toLowerCase(), handlerClass);
    }

    public static void unregisterProtocolHandler(String protocol) {
        handlers.remove(protocol.toLowerCase());
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        URLStreamHandler handler = null;
        Class<? extends URLStreamHandler> handlerClass = handlers.get(protocol.toLowerCase());
        if (handlerClass != null) {
            try {
                // newInstance needs an accessible no-argument constructor; its checked failures
                // are rethrown as Error.
                handler = handlerClass.newInstance();
            } catch (InstantiationException e) {
                throw new Error(e);
            } catch (IllegalAccessException e) {
                throw new Error(e);
            }
        }
        return handler;
    }
}
