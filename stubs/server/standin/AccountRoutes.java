package standin;

/** Routes of the stand-in server (see StandInServer). */
class AccountRoutes {

    static void register(StandInServer server) {
    }
}
