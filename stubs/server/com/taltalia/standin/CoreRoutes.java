// Backend stand-in: the core requests (sign-in, water, lessons, weekly plans).
package com.taltalia.standin;

final class CoreRoutes {

    private CoreRoutes() {
    }

    static void register(BackendServer server) {
    }
}
