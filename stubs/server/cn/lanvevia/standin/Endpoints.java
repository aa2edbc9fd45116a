package cn.lanvevia.standin;

/**
 * Part of the stand-in for the app's server: the endpoints of one area (e.g. CoreEndpoints). Each
 * area class registers its routes with {@link StandInServer#route}; the server calls register once at
 * start, for every class in {@link StandInServer}'s AREAS list.
 */
public interface Endpoints {

    void register(StandInServer server);
}
