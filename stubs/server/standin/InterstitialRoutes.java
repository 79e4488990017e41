package standin;

/** Routes of the stand-in server (see StandInServer). */
class InterstitialRoutes {

    static void register(StandInServer server) {
    }
}
