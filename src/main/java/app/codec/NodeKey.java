package app.codec;

/** The name of a child of a {@link JsonTree}. */
public final class NodeKey {
    private final String name;

    public NodeKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
