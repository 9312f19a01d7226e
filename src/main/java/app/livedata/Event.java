package app.livedata;

/**
 * One-shot wrapper for a value posted through LiveData or a flow: the first
 * {@link #getContentIfNotHandled()} takes the content, later calls get null;
 * {@link #peekContent()} reads it without taking it.
 */
public class Event<T> {

    private final T content;

    private boolean hasBeenHandled = false;

    public Event(T content) {
        this.content = content;
    }

    public boolean getHasBeenHandled() {
        return hasBeenHandled;
    }

    /** Marks the content taken, or (false) makes it available to the next getContentIfNotHandled again. */
    public void setHandled(boolean handled) {
        hasBeenHandled = handled;
    }

    public T getContentIfNotHandled() {
        if (hasBeenHandled) {
            return null;
        }
        hasBeenHandled = true;
        return content;
    }

    public T peekContent() {
        return content;
    }
}
