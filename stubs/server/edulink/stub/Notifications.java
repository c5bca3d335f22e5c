// Part of the school server stand-in: notifications per user: GET notifications.
package edulink.stub;

final class Notifications {
    private Notifications() {}

    static void register(SchoolServer s) throws Exception {
    }
}
