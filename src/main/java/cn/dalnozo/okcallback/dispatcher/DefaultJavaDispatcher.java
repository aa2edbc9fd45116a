/*
 * Dispatches by running each task at once on the calling thread, with no thread switch.
 */
package cn.dalnozo.okcallback.dispatcher;

class DefaultJavaDispatcher extends Dispatcher {

    @Override
    public void dispatch(Runnable runnable) {
        runnable.run();
    }
}
