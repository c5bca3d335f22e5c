// Part of the school server stand-in: courses and materials for reading: classes/{id}/courses, materials, materials/{id}, download, stream, delete.
package edulink.stub;

final class Learning {
    private Learning() {}

    static void register(SchoolServer s) throws Exception {
    }
}
