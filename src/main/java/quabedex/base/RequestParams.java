package quabedex.base;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.tokenizer.tokens.Token;

/**
 * Holds all parameters that have been sent via the HTTP request
 */
public class RequestParams {

    private Map<String, List<DataEntity>> content;

    private QServletRequest request;

    public RequestParams() {
        content = new HashMap<String, List<DataEntity>>();
    }

    public RequestParams(String srcString) {
        content = new HashMap<String, List<DataEntity>>();
        // The source is split on '&', and each part is parsed into a name and value pair.
        Token[] tokens = Token.split(srcString, '&');
        for (Token token : tokens) {
            DataEntity de = new DataEntity(token.getText());
            add(de.getName(), de.getValue());
        }
    }

    public RequestParams(QServletRequest request) {
        super();
        this.request = request;
        content = new HashMap<String, List<DataEntity>>();
        // Every value of a multi-valued parameter is added, in the order given by the request.
        for (String name : request.getParameterNames()) {
            String[] parameterValues = request.getParameterValues(name);
            for (String value : parameterValues) {
                add(name, value);
            }
        }
    }

    /**
     * Keys may repeat: each call appends another entity, so earlier values are kept and the first
     * one added stays first.
     */
    public void add(String key, String value) {
        List<DataEntity> entities = content.get(key);
        if (entities == null) {
            entities = new LinkedList<DataEntity>();
            content.put(key, entities);
        }

        DataEntity dataEntity = new DataEntity(key, value);
        entities.add(dataEntity);
    }

    /**
     * This method is used to change the key of all entities
     * in order to get to a new screen-ID.
     *
     * @param originalKey This is the key to change
     * @param newKey      This is the new key to set
     */
    public void changeKey(String originalKey, String newKey) {

        // Does nothing when originalKey is absent. The entities are renamed in place, and any list
        // already stored under newKey is replaced, not merged.
        List<DataEntity> entities = content.get(originalKey);

        if (entities != null) {
            content.remove(originalKey);

            for (DataEntity entity : entities) {
                entity.setName(newKey);
            }

            content.put(newKey, entities);
        }


    }

    /**
     * This method always returns the first element it finds
     *
     * @param key The key to find
     * @return The first value set or null
     */
    public String getValue(String key) {

        List<DataEntity> entities = content.get(key);

        // Returns null both for an unknown key and for a key with an empty list.
        if (entities != null && !entities.isEmpty()) {
            return entities.get(0).getValue();
        }

        return null;
    }

    /**
     * @param key The key to find
     * @return A List containing all data for the given key
     */
    public StringList getValueList(String key) {

        // Never returns null; an unknown key gives an empty list.
        StringList stringlist = new StringList();

        List<DataEntity> entities = content.get(key);

        if (entities != null && !entities.isEmpty()) {
            for (DataEntity entity : entities) {
                stringlist.add(entity.getValue());
            }
        }

        return stringlist;
    }

    /**
     * @param key The prefix, e.g. 'qd[]' to get everything starting with this prefix
     * @return A List with all values found
     */
    public StringList getPrefixValueList(String key) {

        StringList stringlist = new StringList();
        // The match is case-sensitive. With prefix "qd[", the names "qd[1]" and "qd[" match, but
        // "qd" is shorter and is skipped.
        int prefixlng = key.length();

        // Values are collected across all keys in hash-map order, so their order between different
        // keys is not fixed.
        for (List<DataEntity> entityList : content.values()) {
            for (DataEntity entity : entityList) {
                String name = entity.getName();
                String pfx = null;

                int lng = name.length();

                if (lng == prefixlng) {
                    pfx = name;
                }

                if (lng > prefixlng) {
                    pfx = name.substring(0, prefixlng);
                }

                if (pfx != null && key.equals(pfx)) {
                    stringlist.add(entity.getValue());
                }
            }
        }

        return stringlist;
    }

    public String toString() {

        String result = "";

        for (List<DataEntity> entityList : content.values()) {
            for (DataEntity entity : entityList) {
                // Each entity is followed by ';', so a non-empty result always ends with ';'.
                result += entity.toString() + ";";
            }
        }

        return result;
    }

    public Collection<DataEntity> getAll() {

        // A new list is returned, but it holds the same entity objects, so renaming them here
        // changes the stored data.
        Collection<DataEntity> entityList = new LinkedList<DataEntity>();

        for (List<DataEntity> entities : content.values()) {
            entityList.addAll(entities);
        }

        return entityList;
    }

    public Set<String> getParamNames() {
        // Returns the map's live key set, so later adds and key changes show up in it.
        return content.keySet();
    }

    public QServletRequest getRequest() {
        return request;
    }

}
