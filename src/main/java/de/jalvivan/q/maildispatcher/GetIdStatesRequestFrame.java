package de.jalvivan.q.maildispatcher;

import java.util.ArrayList;
import java.util.List;

import quabedex.base.json.model.http.RequestFrame;

/**
 * Request frame of the getidstates action: the respondent IDs of a survey whose states are asked.
 */
public class GetIdStatesRequestFrame extends RequestFrame {
    private static final long serialVersionUID = 3402334496581745620L;

    private List<String> ids = new ArrayList<>();

    public List<String> getIds() {
        return ids;
    }
}
