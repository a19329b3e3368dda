package com.vallevel.transfer;

/**
 * Kind of a contact field that could not be transferred.
 */
public enum EPIMFieldType {
    X_SNAPI_UNKNOWN_ATTR,
    X_SNAPI_CUSTOM,
    X_SNAPI_TWITTER,
    X_SNAPI_FACEBOOK,
    X_SNAPI_FLICKR,
    X_SNAPI_LINKEDIN,
    X_SNAPI_MYSPACE,
    X_SNAPI_SINA_WEIBO,
    TEL_UNKNOWN_ATTR,
    TEL_X_IPHONE,
    TEL_X_UNTYPED_VOICE,
    RELATED_UNKNOWN_ATTR,
    RELATED_OTHER,
    ADR_UNKNOWN_ATTR,
    ADR_X_CUSTOM,
    URL_UNKNOWN_ATTR,
    URL_X_CUSTOM,
    URL_X_UNTYPED,
    DATE_UNKNOWN_ATTR,
    DATE_ANNIVERSARY,
    UNKNOWN_FIELD
}
