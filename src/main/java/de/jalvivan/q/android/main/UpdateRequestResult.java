package de.jalvivan.q.android.main;

// holds result of update request
class UpdateRequestResult {

    public boolean error;
    public String message;
    public String revision;

}
