package server;

/**
 * Part of the stand-in for the app's backend (stubs/server): one area of the backend (users, books, homework...),
 * one class each, listed in {@link Server#newAreas()}. Each server makes its own instance, which adds its endpoints
 * to the routes when the server starts. Endpoints run one at a time (under the store's lock), so an area may keep
 * state in its fields without locking.
 */
public interface Area {
    void register(Routes routes);
}
