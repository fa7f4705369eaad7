// Stand-in for a library's delivery runnable: hands the value to the consumer on the thread that runs it.
package dispatch;

import callbacks.ResultConsumer;

public final class ResultDelivery implements Runnable {
    public final ResultConsumer consumer;
    public final Object value;
    public final int selector;

    public ResultDelivery(ResultConsumer consumer, Object value, int selector) {
        this.consumer = consumer;
        this.value = value;
        this.selector = selector;
    }

    @Override
    public void run() {
        consumer.accept(value);
    }
}
