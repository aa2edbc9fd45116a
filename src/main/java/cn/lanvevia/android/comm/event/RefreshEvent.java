package cn.lanvevia.android.comm.event;

/**
 * EventBus message asking the screens of one class to reload their data.
 */
public class RefreshEvent {
    private final Class<?> target;

    private RefreshEvent(Class<?> target) {
        this.target = target;
    }

    public static RefreshEvent newInstance(Class<?> target) {
        return new RefreshEvent(target);
    }

    /** True when the subscriber is an instance of the class the event was made for. */
    public boolean isReceivable(Object subscriber) {
        // isInstance also matches subclasses, so a subclass screen reloads too. A null subscriber
        // gets false.
        return target.isInstance(subscriber);
    }
}
