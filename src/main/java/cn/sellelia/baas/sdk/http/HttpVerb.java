package cn.sellelia.baas.sdk.http;

/**
 * Enum representing HTTP verbs
 */
public enum HttpVerb {
    /**
     * These are the methods passed to sendRequest, for example GET for queries and PATCH for
     * AppUser updates.
     */
    GET, POST, PUT, PATCH, DELETE
}
