package app.codec;

/** Where a job stopped: the SDK's own frame nearest the throw, as Class.method. */
final class Stops {
    private Stops() {
    }

    /**
     * Returns the innermost frame from the listed packages as SimpleClass.method, or null when no
     * frame matches.
     */
    static String where(Throwable thrown) {
        for (StackTraceElement frame : thrown.getStackTrace()) {
            String name = frame.getClassName();
            if (name.startsWith("app.codec.") || name.startsWith("com.assaabloy.") || name.startsWith("com.zalberix.")) {
                return name.substring(name.lastIndexOf('.') + 1) + "." + frame.getMethodName();
            }
        }
        return null;
    }
}
