package standin;

/** Routes of the stand-in server (see StandInServer). */
class NewsletterRoutes {

    static void register(StandInServer server) {
    }
}
