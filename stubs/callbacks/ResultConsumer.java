// Stand-in for a library's result callback: takes the value a background call produced.
package callbacks;

public interface ResultConsumer {
    void accept(Object result);
}
