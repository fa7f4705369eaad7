// Stand-in for a sync library's reply: told once the task has been processed.
package reply;

public interface ReplyCallback {
    void success(Object result);
}
