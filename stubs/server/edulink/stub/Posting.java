// Part of the school server stand-in: a teacher's classes and posting materials: GET classes, POST materials.
package edulink.stub;

final class Posting {
    private Posting() {}

    static void register(SchoolServer s) throws Exception {
    }
}
