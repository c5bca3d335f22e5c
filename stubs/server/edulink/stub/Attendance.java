// Part of the school server stand-in: the school calendar and attendance: attendance/classes, attendance/classes/{id}.
package edulink.stub;

final class Attendance {
    private Attendance() {}

    static void register(SchoolServer s) throws Exception {
    }
}
