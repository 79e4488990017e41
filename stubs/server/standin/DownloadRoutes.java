package standin;

/** Routes of the stand-in server (see StandInServer). */
class DownloadRoutes {

    static void register(StandInServer server) {
    }
}
