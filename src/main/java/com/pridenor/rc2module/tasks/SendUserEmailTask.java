package com.pridenor.rc2module.tasks;

import de.greenrobot.event.EventBus;

import java.util.HashSet;

import retrofit.client.Response;

/**
 * Sends a plain message (subject and text) to one user through POST /users/email, from the given
 * sender address and name. Nothing is stored; only the request status is posted.
 */
public class SendUserEmailTask extends GenericTask {
    private HashSet<Integer> userIds;
    private String fromEmail;
    private String fromName;
    private String subject;
    private String message;

    public SendUserEmailTask(int userId, String fromEmail, String fromName, String subject, String message) {
        this.userIds = new HashSet<>();
        this.userIds.add(userId);
        this.fromEmail = fromEmail;
        this.fromName = fromName;
        this.subject = subject;
        this.message = message;
        setReturnType(ReturnType.NONE);
    }

    @Override
    public Response performNetworkCall() {
        // No cc, bcc, scc or documents: null leaves those fields out of the form.
        return rc2RestClient.sendEmailFromTemplate(userIds, fromEmail, fromName, subject, message, null, null, null, null);
    }

    @Override
    protected void returnStatus(Response response) {
        EventBus.getDefault().post(new SendUserEmailComplete(getNetworkRequestStatus(response)));
    }

    public class SendUserEmailComplete extends Callback {
        public SendUserEmailComplete(int status) {
            setStatus(status);
        }
    }
}
