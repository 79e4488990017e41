package standin;

/** Routes of the stand-in server (see StandInServer). */
class SdkRoutes {

    static void register(StandInServer server) {
    }
}
