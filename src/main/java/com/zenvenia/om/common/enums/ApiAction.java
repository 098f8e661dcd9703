package com.zenvenia.om.common.enums;

/**
 * Enum for various API actions.
 */
public enum ApiAction {

    /**
     * Mixed-case names; name() returns them as written, e.g. "Modify".
     */
    Manage, Create, Modify, Delete;
}
