package com.pridenor.rc2module.tasks;

/**
 * Base of the task result events posted on the EventBus. It only carries the request status
 * (1 = success, 401/404/409 passed through, 0 = other HTTP error, -1 = no response); the payload
 * getters live in the subclasses.
 */
public class Callback {

    private int status;

    public Callback() {
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
