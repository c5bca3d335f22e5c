// Part of the school server stand-in: terms, grade entry and grade cards: grades/....
package edulink.stub;

final class Grades {
    private Grades() {}

    static void register(SchoolServer s) throws Exception {
    }
}
